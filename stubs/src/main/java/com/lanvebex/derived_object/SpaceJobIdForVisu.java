// Stand-in for the maker's derived-object library: not the real product. Only what the code calls.
package com.lanvebex.derived_object;

/**
 * The id of a visualisation job started for a business object: {@code space:<action>:<tenant>:<physicalid>}.
 */
public class SpaceJobIdForVisu {
    private static final String PREFIX = "space";

    public enum Action {
        PR
    }

    public final Action action;
    public final String tenant;
    public final String physicalid;

    public SpaceJobIdForVisu(Action action, String tenant, String physicalid) {
        this.action = action;
        this.tenant = tenant;
        this.physicalid = physicalid;
    }

    /** The job id read back, or null when it is not one. */
    public static SpaceJobIdForVisu fromString(String jobId) {
        if (jobId == null) {
            return null;
        }
        String[] parts = jobId.split(":", -1);
        if (parts.length != 4 || !PREFIX.equals(parts[0]) || parts[2].isEmpty() || parts[3].isEmpty()) {
            return null;
        }
        try {
            return new SpaceJobIdForVisu(Action.valueOf(parts[1]), parts[2], parts[3]);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** action, tenant and physical id joined by the separator. */
    public String toURI(String separator) {
        return action + separator + tenant + separator + physicalid;
    }

    @Override
    public String toString() {
        return PREFIX + ":" + toURI(":");
    }
}
