// Stand-in for the sign-in service: not the real product. Signs sample-world users in with HTTP
// Basic against their passwords and leaves in the session the CAS assertion the CAS client would
// leave after a ticket check. Registered in front of the app by stubs/jetty/override-web.xml.
package stubs.plm;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.AssertionImpl;

import stubs.world.SampleWorld;

public class SignInFilter implements Filter {

    /** The session attribute where the CAS client keeps the assertion. */
    public static final String ASSERTION = "_const_cas_assertion_";

    /**
     * A request with an Authorization: Basic header signs that user in (401 on a wrong name or
     * password); one without it passes only with a valid assertion in its session.
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String header = request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            SampleWorld.User user = basicUser(header.substring(6).trim());
            if (user == null) {
                refuse((HttpServletResponse) res);
                return;
            }
            Map<String, Object> attributes = Map.of("tenant", user.tenant, "securityContexts", user.securityContexts);
            request.getSession(true).setAttribute(ASSERTION,
                    new AssertionImpl(new AttributePrincipalImpl(user.name, attributes), attributes));
        } else {
            HttpSession session = request.getSession(false);
            Object assertion = session == null ? null : session.getAttribute(ASSERTION);
            if (!(assertion instanceof Assertion a) || !a.isValid()) {
                refuse((HttpServletResponse) res);
                return;
            }
        }
        chain.doFilter(req, res);
    }

    private static SampleWorld.User basicUser(String credentials) {
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        SampleWorld.User user = colon < 0 ? null : SampleWorld.get().user(decoded.substring(0, colon));
        return user != null && user.password.equals(decoded.substring(colon + 1)) ? user : null;
    }

    private static void refuse(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"sample world\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
