package com.lanvebex.cv.servlet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.cv.CVServletApplication;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.CVSGenericAPIListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.output.TeeOutputStream;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The web application as web.xml joins it, in an embedded Jetty: its listeners start and stop,
 * and the config manager logs, reloads cvServlet.properties and refuses other queries.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebApplicationTest {
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static PrintStream stderr;
    private static Server server;
    private static Path config;
    /** the providers of META-INF/services/com.lanvebex.cv.CVServletListener */
    private static final List<Class<?>> LISTENERS = List.of(CVServletApplication.class, CVSGenericAPIListener.class);

    @BeforeAll
    static void start() throws Exception {
        // a cvServlet.properties ahead of the app's own on the class path, for the reload
        config = Path.of(WebApplicationTest.class.getResource("/").toURI()).resolve("cvServlet.properties");
        Files.writeString(config, "service_unavailable=false\n");
        stderr = System.err;
        System.setErr(new PrintStream(new TeeOutputStream(stderr, log), true));
        server = new Server(0);
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        app.setParentLoaderPriority(true);
        // a container scanning annotations registers it through its @WebListener
        app.addEventListener(new CVServletWebApplication());
        server.setHandler(app);
        server.start();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        server.stop();
        System.setErr(stderr);
        Files.deleteIfExists(config);
        CVServletConfig.load(true);
    }

    private static int get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) server.getURI().resolve(path).toURL().openConnection();
        return connection.getResponseCode();
    }

    private static String logSince(int from) {
        return log.toString(UTF_8).substring(from);
    }

    @Test
    @Order(1)
    void everyListenerStartsWithoutError() {
        for (Class<?> listener : LISTENERS) {
            assertTrue(logSince(0).contains("[" + listener.getCanonicalName() + "] Service startup done"), listener.getName());
        }
        assertFalse(logSince(0).contains("Service startup failure"));
    }

    @Test
    @Order(2)
    void managerLogsReloadsAndRefusesOtherQueries() throws Exception {
        int from = log.size();
        assertEquals(200, get("/manager?query=log"));
        assertTrue(logSince(from).contains("service_unavailable"));
        assertEquals(400, get("/manager?query=other"));
        assertEquals(400, get("/manager"));

        Files.writeString(config, "service_unavailable=true\n");
        assertEquals(200, get("/manager?query=reload"));
        assertEquals(503, get("/manager?query=log"));
    }

    @Test
    @Order(3)
    void stopShutsEveryListenerDown() throws Exception {
        int from = log.size();
        server.stop();
        for (Class<?> listener : LISTENERS) {
            assertTrue(logSince(from).contains("[" + listener.getCanonicalName() + "] Service shutdown done"), listener.getName());
        }
        assertFalse(logSince(from).contains("Service shutdown failure"));
    }
}
