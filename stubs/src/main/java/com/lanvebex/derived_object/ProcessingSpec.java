// Stand-in for the maker's derived-object library: not the real product. Only what the code calls.
package com.lanvebex.derived_object;

import com.lanvebex.thbbuilderclient.status.ConvertActions;

import java.util.Set;

/** What to convert (the input stream) and what to produce from it. */
public class ProcessingSpec {
    public enum ConversionInputFormat {
        CGR
    }

    public final StreamInfos.Implicit input;
    public final Set<ConvertActions> actions;

    public ProcessingSpec(StreamInfos.Implicit input, Set<ConvertActions> actions) {
        this.input = input;
        this.actions = Set.copyOf(actions);
    }
}
