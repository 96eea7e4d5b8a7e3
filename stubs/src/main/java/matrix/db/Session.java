// Stand-in for the PLM database client: not the real product. The server side of a context.
package matrix.db;

public class Session {
    private final String host;
    private final String sessionId;

    Session(String host, String sessionId) {
        this.host = host;
        this.sessionId = sessionId;
    }

    /** The id of the context's session, the same for every call on one context. */
    public String getSessionId() {
        return sessionId;
    }

    /** The server host the context was opened on (may be null). */
    public String getHost() {
        return host;
    }
}
