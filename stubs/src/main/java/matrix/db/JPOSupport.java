// Stand-in for the PLM database client: not the real product. No code runs inside the database
// here, so no thread is a database program thread.
package matrix.db;

public final class JPOSupport {

    private JPOSupport() {
    }

    public static boolean isJPOThread() {
        return false;
    }
}
