// Stand-in for the PLM database client: not the real product. The server side of a context.
package matrix.db;

public class Session {
    private final String host;

    Session(String host) {
        this.host = host;
    }

    /** The server host the context was opened on (may be null). */
    public String getHost() {
        return host;
    }
}
