// Stand-in for the PLM database client: not the real product. Server environment values.
package matrix.db;

import matrix.util.MatrixException;

public final class Environment {

    private Environment() {
    }

    /** The system property or else the environment variable of this exact name; "" when unset. */
    public static String getValue(Context context, String name) throws MatrixException {
        String v = System.getProperty(name, System.getenv(name));
        return v == null ? "" : v;
    }
}
