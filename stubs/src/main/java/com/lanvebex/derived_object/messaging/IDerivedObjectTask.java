// Stand-in for the maker's derived-object library: not the real product. Only what the code calls.
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.ProcessingSpec;

public class IDerivedObjectTask {

    /** One representation to (re)compute. */
    public static class Rep {
        public final String physicalid;
        public final ProcessingSpec spec;

        public Rep(String physicalid, ProcessingSpec spec) {
            this.physicalid = physicalid;
            this.spec = spec;
        }
    }
}
