// Stand-in for the PLM database client: not the real product. A session on the in-memory sample
// world (stubs.world.SampleWorld) for a user, with tenant, security context (role) and vault.
package matrix.db;

import matrix.util.MatrixException;

import stubs.plm.PlmWorld;
import stubs.world.SampleWorld;

public class Context implements AutoCloseable {

    private final String host;
    private final String sessionId = java.util.UUID.randomUUID().toString();
    private String user = "";
    private String password = "";
    private String tenant = "";
    private String role = "";
    private String vault = "";
    private boolean closed;

    public Context(String host) {
        this.host = host;
    }

    /** Stand-in only: the connected context of a signed-in sample-world user in one of their security contexts. */
    public static Context signedIn(SampleWorld.User user, String role, String host) {
        Context c = new Context(host);
        c.user = user.name;
        c.tenant = user.tenant;
        c.role = role;
        c.vault = defaultVault();
        return c;
    }

    public void setUser(String user) {
        this.user = user == null ? "" : user;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    /**
     * Signs in: user "" is the anonymous global context, "@@TENANT" the anonymous context of that
     * tenant, any other name a sample-world user who must give their password.
     */
    public void connect() throws MatrixException {
        if (user.startsWith("@@")) {
            tenant = user.substring(2);
            if (PlmWorld.section("tenants").stream().noneMatch(t -> t.asJsonObject().getString("name").equals(tenant))) {
                throw new MatrixException("Tenant '" + tenant + "' does not exist");
            }
        } else if (!user.isEmpty()) {
            SampleWorld.User u = PlmWorld.world().user(user);
            if (u == null || !u.password.equals(password)) {
                throw new MatrixException("Authentication failed for user '" + user + "'");
            }
            tenant = u.tenant;
            role = u.securityContexts.isEmpty() ? "" : u.securityContexts.get(0);
        }
        vault = defaultVault();
        closed = false;
    }

    private static String defaultVault() {
        SampleWorld w = PlmWorld.world();
        return w.objects.isEmpty() ? "vplm" : w.objects.get(0).vault;
    }

    /** Another context of the same user, security context and tenant; the caller closes it. */
    public Context getFrameContext() throws MatrixException {
        return getFrameContext("");
    }

    public Context getFrameContext(String name) throws MatrixException {
        checkOpen();
        Context c = new Context(host);
        c.user = user;
        c.tenant = tenant;
        c.role = role;
        c.vault = vault;
        return c;
    }

    /** Fails on a closed context. */
    public void checkOpen() throws MatrixException {
        if (closed) {
            throw new MatrixException("The context is closed");
        }
    }

    public String getUser() {
        return user;
    }

    public String getTenant() {
        return tenant;
    }

    public boolean isTenant() {
        return !tenant.isEmpty();
    }

    public String getRole() {
        return role;
    }

    public String getVault() {
        return vault;
    }

    public Session getSession() {
        return new Session(host, sessionId);
    }

    @Override
    public void close() {
        closed = true;
    }
}
