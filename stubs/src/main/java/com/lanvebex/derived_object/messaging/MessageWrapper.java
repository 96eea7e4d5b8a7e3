// Stand-in for the maker's derived-object library: not the real product. Only what the code calls.
package com.lanvebex.derived_object.messaging;

import java.util.List;

public class MessageWrapper {

    /** A batch of representations of one tenant, as sent to the processing queue. */
    public static class ForReps {
        public final List<IDerivedObjectTask.Rep> reps;
        public final String tenant;

        public ForReps(List<IDerivedObjectTask.Rep> reps, String tenant) {
            this.reps = List.copyOf(reps);
            this.tenant = tenant;
        }
    }
}
