// Stand-in for the PLM database client: not the real product. Database programs do not run in
// this stand-in: every call fails.
package matrix.db;

import java.util.HashMap;

import matrix.util.MatrixException;

public final class JPO {

    private JPO() {
    }

    public static Object invoke(Context context, String program, Object args, String method, Object params,
            Class<HashMap> result) throws MatrixException {
        throw new MatrixException("Program '" + program + "' cannot run: no database programs in the stand-in");
    }
}
