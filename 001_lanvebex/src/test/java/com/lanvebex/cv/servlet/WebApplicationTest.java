/*
 * Runs the web application in one embedded Jetty server for the whole class, with System.err
 * copied into an in-memory log that tests read to see what the listeners and the config manager
 * printed. The tests run in @Order order and share that server, the log and a cvServlet.properties
 * written at the root of the test class path, so a test that rewrites the file writes
 * service_unavailable=false back and reloads before later tests run. Requests go through open,
 * which signs in with HTTP Basic using the user name as password; call also checks for 200 and
 * returns the body. The last test stops the server, and cleanUp then restores System.err, deletes
 * the file and loads the config again.
 */
package com.lanvebex.cv.servlet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.cv.CVServletApplication;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.CVSGenericAPIListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.json.Json;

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
 * The web application as web.xml joins it, in an embedded Jetty with the stand-ins' sign-in and
 * sample world: its listeners start and stop, the config manager logs, reloads cvServlet.properties
 * and refuses other queries, and the search jobs answer what the signed-in user may read.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebApplicationTest {
    /**
     * Collects every byte written to System.err once start has swapped the stream; tests note its
     * size before an action and read only the text added since, through logSince.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The System.err in place before start, kept so cleanUp can put it back.
     */
    private static PrintStream stderr;
    private static Server server;
    /**
     * Kept so the federated search test can read the host URL held for its servlet context.
     */
    private static WebAppContext app;
    /**
     * The cvServlet.properties that tests rewrite and then reload through the manager; cleanUp
     * deletes it.
     */
    private static Path config;
    /**
     * Physical ids of the sample world's objects; across the tests alice reads Bike and Wheel but
     * not the drawing, while bob reads the drawing but not Bike.
     */
    private static final String BIKE = "A0000000000000000000000000000001", DRAWING = "A0000000000000000000000000000003",
            WHEEL = "A0000000000000000000000000000002";
    /** the providers of META-INF/services/com.lanvebex.cv.CVServletListener */
    private static final List<Class<?>> LISTENERS = List.of(CVServletApplication.class, CVSGenericAPIListener.class);

    /**
     * The tee is set up before the server starts, so the listeners' startup lines already reach
     * log when the first tests look for them.
     */
    @BeforeAll
    static void start() throws Exception {
        // a cvServlet.properties ahead of the app's own on the class path, for the reload
        config = Path.of(WebApplicationTest.class.getResource("/").toURI()).resolve("cvServlet.properties");
        // Starting with service_unavailable=false keeps the application answering until the
        // manager test flips it.
        Files.writeString(config, "service_unavailable=false\n");
        stderr = System.err;
        // The tee still prints to the real stderr while copying into log, and autoflush pushes
        // each println through at once, so the log is current whenever a test reads it.
        System.setErr(new PrintStream(new TeeOutputStream(stderr, log), true));
        // Port 0 lets Jetty bind any free port; open resolves paths against server.getURI(), so
        // the chosen port never has to be known in advance.
        server = new Server(0);
        app = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading lets the web application find classes and resources on the test
        // class path before those of the application itself.
        app.setParentLoaderPriority(true);
        // An override descriptor from the stubs folder is applied on top of the application's
        // web.xml.
        app.setOverrideDescriptor("../stubs/jetty/override-web.xml");
        // a container scanning annotations registers it through its @WebListener
        app.addEventListener(new CVServletWebApplication());
        server.setHandler(app);
        server.start();
    }

    /**
     * The last test has already stopped the server; stopping it again here still covers a run in
     * which that test did not get to stop it.
     */
    @AfterAll
    static void cleanUp() throws Exception {
        server.stop();
        System.setErr(stderr);
        Files.deleteIfExists(config);
        // Comes after the delete, so this load cannot find the file that this class wrote on the
        // test class path.
        CVServletConfig.load(true);
    }

    /**
     * Opens a connection to path on the running server without sending anything yet; with a user
     * it adds a Basic Authorization header whose password equals the user name, while a null user
     * sends none, which the federated search answers with 401.
     */
    private static HttpURLConnection open(String path, String user) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) server.getURI().resolve(path).toURL().openConnection();
        if (user != null) {
            // For alice this encodes the text alice:alice in Base64.
            String credentials = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + credentials);
        }
        return connection;
    }

    /** The status of a request whose body is sent as text/plain. */
    private static int postText(String path, String body) throws IOException {
        HttpURLConnection connection = open(path, "alice");
        // Asking for output before writing turns the request into a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain");
        connection.getOutputStream().write(body.getBytes(UTF_8));
        return connection.getResponseCode();
    }

    /**
     * Status of a GET sent as alice; the body is never read.
     */
    private static int get(String path) throws IOException {
        return open(path, "alice").getResponseCode();
    }

    /** The answer's body, after checking its status is 200; the JSON request is written with ' for ". */
    private static String call(String path, String user, String json) throws IOException {
        HttpURLConnection connection = open(path, user);
        // Without JSON the request stays a GET; writing a body makes it a POST.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Because every ' becomes ", the JSON written in tests cannot hold an apostrophe
            // inside a value.
            connection.getOutputStream().write(json.replace('\'', '"').getBytes(UTF_8));
        }
        // Checked before reading, since HttpURLConnection throws from getInputStream on error
        // statuses, which would hide the status behind an IOException.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /**
     * Text the log holds past position from: 0 gives the whole log, and a size noted before an
     * action gives only what that action printed.
     */
    private static String logSince(int from) {
        return log.toString(UTF_8).substring(from);
    }

    /**
     * Order 0 makes this the first request to the cache loader since startup; it must get 204, and
     * one sent right after must get 304.
     */
    @Test
    @Order(0)
    void cacheLoaderRefreshesOnceInItsDelay() throws Exception {
        assertEquals(204, get("/cacheloader"));
        assertEquals(304, get("/cacheloader"));
    }

    /**
     * Each listener in LISTENERS must have printed its startup line tagged with its canonical name
     * in brackets, and no failure line may appear anywhere since startup.
     */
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
        // Only output from this point on is searched, so earlier lines cannot satisfy the next
        // check.
        int from = log.size();
        assertEquals(200, get("/manager?query=log"));
        assertTrue(logSince(from).contains("service_unavailable"));
        // Only the log and reload queries are accepted: any other value, or no query at all, gets
        // 400.
        assertEquals(400, get("/manager?query=other"));
        assertEquals(400, get("/manager"));

        // With service_unavailable=true reloaded, the manager's own log query answers 503, which
        // shows the reload read the new file; the file is then set back and reloaded for the later
        // tests.
        Files.writeString(config, "service_unavailable=true\n");
        assertEquals(200, get("/manager?query=reload"));
        assertEquals(503, get("/manager?query=log"));
        Files.writeString(config, "service_unavailable=false\n");
        get("/manager?query=reload");
        assertEquals(200, get("/manager?query=log"));

        // other threads read the config all along its reloads
        AtomicInteger missing = new AtomicInteger();
        // The reader thread keeps calling CVServletConfig.load() while 50 reloads run and counts
        // every null it sees; the test needs none, so a reload must never leave the config briefly
        // unset.
        AtomicBoolean reloading = new AtomicBoolean(true);
        Thread reader = new Thread(() -> {
            while (reloading.get()) {
                if (CVServletConfig.load() == null) {
                    missing.incrementAndGet();
                }
            }
        });
        reader.start();
        for (int i = 0; i < 50; i++) {
            get("/manager?query=reload");
        }
        // Clearing the flag ends the reader's loop, and join makes its final count visible before
        // the assertion.
        reloading.set(false);
        reader.join();
        assertEquals(0, missing.get());
    }

    @Test
    @Order(3)
    void federatedSearchAnswersWhatTheUserMayRead() throws Exception {
        // the first search names a host in its headers: it is not kept for the application
        HttpURLConnection forwarded = open("/federatedsearch?query=bike&select_file=icon", "alice");
        forwarded.setRequestProperty("X-Forwarded-Host", "elsewhere.example");
        assertEquals(200, forwarded.getResponseCode());
        // A second search without the header must give links without the forwarded host, and the
        // host URL held for the servlet context must not contain that host either.
        String links = call("/federatedsearch?query=bike&select_file=icon", "alice", null);
        assertTrue(links.contains("iconSmallVPMReference") && !links.contains("elsewhere"), links);
        assertFalse(String.valueOf(CVServletWebApplication.getHostURL(app.getServletContext())).contains("elsewhere"));
        // With with_synthesis, the answer carries a synthesis whose type facet lists VPMReference,
        // alongside the Bike label asked for in select_predicate.
        String alice = call("/federatedsearch", "alice",
                "{'query':'bike','select_predicate':['ds6w:label'],'with_synthesis':true,'select_synthesis':['ds6w:type']}");
        assertTrue(alice.contains(BIKE) && alice.contains("\"Bike\""), alice);
        assertTrue(alice.contains("{\"sixw\":\"ds6w:what/ds6w:type\",\"type\":\"string\",\"field\":\"implicit\",\"object\":[\"VPMReference\"]"), alice);
        assertFalse(alice.contains(DRAWING), alice);
        String bob = call("/federatedsearch", "bob", "{'query':'bike'}");
        assertTrue(bob.contains(DRAWING) && !bob.contains(BIKE), bob);
        // A request with no Authorization header at all gets 401.
        assertEquals(401, open("/federatedsearch", null).getResponseCode());
        // an unknown object in the source block is passed over
        String unknown = call("/federatedsearch", "alice", "{'3dspace':{'extra':{'a':1},'option':{'fcs_url_mode':'REDIRECT'}},'query':'bike'}");
        assertTrue(unknown.contains(BIKE), unknown);
        // the first version's lenient indexed security
        Files.writeString(config, "service_unavailable=false\nindexed_security_version=ONE\nenable_indexed_security=LENIENT\n");
        get("/manager?query=reload");
        // With indexed security version ONE reloaded in lenient mode, alice still gets Bike and
        // not the drawing.
        String lenient = call("/federatedsearch", "alice", "{'query':'bike'}");
        // The file is restored and reloaded before the assertion, so a failing check cannot leave
        // the lenient settings in force for later tests.
        Files.writeString(config, "service_unavailable=false\n");
        get("/manager?query=reload");
        assertTrue(lenient.contains(BIKE) && !lenient.contains(DRAWING), lenient);
    }

    @Test
    @Order(4)
    void refineByAFacetValueKeepsOrDropsItsObjects() throws Exception {
        // The %s takes the excluded flag: false keeps only objects whose status is RELEASED, and
        // true keeps only the others.
        String refine = "{'query':'wheel OR bike','select_predicate':['ds6w:label'],'refine':{'ds6w:what/ds6w:status':"
                + "[{'field':['implicit'],'type':'string','object':['RELEASED'],'excluded':%s}]}}";
        // In the sample world Wheel is RELEASED and Bike is not, so the two refinements split the
        // same wheel OR bike query between them.
        String released = call("/federatedsearch", "alice", refine.formatted(false));
        assertTrue(released.contains(WHEEL) && !released.contains(BIKE), released);
        String notReleased = call("/federatedsearch", "alice", refine.formatted(true));
        assertTrue(notReleased.contains(BIKE) && !notReleased.contains(WHEEL), notReleased);
    }

    /**
     * Shares order 4 with the refine test; neither rewrites the config, so either may run first.
     */
    @Test
    @Order(4)
    void suggestResultsGroupOnAnAllowedOrderField() throws Exception {
        String alice = call("/federatedsuggestresult", "alice", "{'query':'bike','order_field':['ds6w:label']}");
        assertTrue(alice.contains(BIKE) && !alice.contains(DRAWING), alice);
        // ds6w:description as order field is refused with a non-200 status, while ds6w:label above
        // is accepted.
        HttpURLConnection refused = open("/federatedsuggestresult?query=bike&order_field=ds6w:description", "alice");
        assertNotEquals(200, refused.getResponseCode());
    }

    /**
     * The prefix Bi completes to Bike for alice but not to Bike drawing, which she cannot read.
     */
    @Test
    @Order(5)
    void preSuggestCompletesReadableLabels() throws Exception {
        String answer = call("/federatedsuggest?q=Bi", "alice", null);
        assertTrue(answer.contains("\"Bike\"") && !answer.contains("Bike drawing"), answer);
    }

    /**
     * A large interval is asked for so that the sample objects fall inside it; Wheel must come
     * before Bike, making Wheel the newer of the two.
     */
    @Test
    @Order(6)
    void recentContentListsNewestFirst() throws Exception {
        String answer = call("/recentcontent", "alice",
                "{'delta_time_interval':1000000000,'select_predicate':['ds6w:label']}");
        // Checking indexOf >= 0 first matters: a missing Wheel gives -1, which would otherwise
        // pass as less than Bike's position.
        assertTrue(answer.indexOf("\"Wheel\"") >= 0 && answer.indexOf("\"Wheel\"") < answer.indexOf("\"Bike\""), answer);
        assertFalse(answer.contains(DRAWING), answer);
    }

    /**
     * Pattern p1 applies primitive 1, which follows relationships and stops at the object reached;
     * with returnPaths, its first output from Bike is Wheel.
     */
    @Test
    @Order(7)
    void navigateFollowsRelationshipsFromParentToChild() throws Exception {
        String answer = call("/navigate", "alice", "{'input_physical_ids':['" + BIKE + "'],'primitives':[{'id':1,"
                + "'navigate_to_rel':{'mode':'stop_at_bo'}}],'patterns':[{'id':'p1','order':[{'id':1}],'flags':['returnPaths']}]}");
        assertTrue(answer.contains("\"outputs\":{\"p1\":[{\"physicalid\":\"" + WHEEL + "\""), answer);
    }

    /**
     * Asked for both Bike and the drawing, each user gets back only the one they may read.
     */
    @Test
    @Order(8)
    void fetchGivesOnlyReadableObjects() throws Exception {
        String request = "{'physicalid':['" + BIKE + "','" + DRAWING + "'],'select_predicate':['ds6w:label']}";
        String alice = call("/fetch_v2", "alice", request);
        assertTrue(alice.contains(BIKE) && !alice.contains(DRAWING), alice);
        String bob = call("/fetch_v2", "bob", request);
        assertTrue(bob.contains(DRAWING) && !bob.contains(BIKE), bob);
        // The same request sent as text/plain is refused with 415, even with redirectQueryToSGI
        // set.
        assertEquals(415, postText("/fetch_v2?redirectQueryToSGI=true", request.replace('\'', '"')));
    }

    @Test
    @Order(9)
    void expandJobsWalkFromBikeToWheel() throws Exception {
        // results: Bike is did 0, Wheel did 1, their relationship did 4
        String zone = call("/zone", "alice", "{'label':'z','root_physicalid':'" + BIKE + "'}");
        assertTrue(zone.contains("{\"path\":[0,4,1]}"), zone);
        // the default output format: one JSON document
        String progressive = Json.createReader(new StringReader(call("/progressiveexpand_v2", "alice",
                "{'root_physicalid':'" + BIKE + "'}"))).readObject().toString();
        // Parsed as one JSON object above, the answer must still hold Wheel and the path from Bike
        // through their relationship to Wheel.
        assertTrue(progressive.contains(WHEEL) && progressive.contains("{\"path\":[0,4,1]}"), progressive);
        // A text/plain body is refused with 415 whatever it contains.
        assertEquals(415, postText("/progressiveexpand_v2", "{}"));
        // The union expands Bike with expand_iter -1 and the drawing as a second root; alice gets
        // Wheel through Bike, while the drawing's label never reaches her.
        String multi = call("/multiexpand", "alice", "{'label':'m','select_bo':['ds6w:label'],"
                + "'union':{'expand':[{'root_physicalid':'" + BIKE + "','expand_iter':-1},{'root_physicalid':'" + DRAWING + "'}]}}");
        assertTrue(multi.contains("\"Wheel\"") && !multi.contains("Bike drawing"), multi);
    }

    /**
     * Only objects with no parent are roots: Wheel sits under Bike, and the drawing does not show
     * for alice either, as in the other tests.
     */
    @Test
    @Order(10)
    void rootQueriesGiveObjectsWithoutParent() throws Exception {
        String roots = call("/rootQueries", "alice", "{'return_names':true}");
        assertTrue(roots.contains(BIKE) && !roots.contains(WHEEL) && !roots.contains(DRAWING), roots);
    }

    // boxes (sample world): Bike 0..20 x 0..10 x 0..10, Wheel 0..6 x 0..6 x 0..6, Frame 10..20 x 0..8 x 0..6
    private static final String WRAP_AROUND_WHEEL = "{'label':'w','root_physicalid':'" + BIKE + "','select_bo':['ds6w:label'],"
            + "'volume_filter':{'box':{'corner_min':['-1','-1','-1'],'corner_max':['7','7','7'],"
            + "'transformation_matrix':['1','0','0','0','1','0','0','0','1','0','0','0'],'intersection_mode':'inside'}}}";

    /**
     * The box runs from -1 to 7 on each axis, so Wheel's 0..6 box lies fully inside while Frame's
     * x range 10..20 lies beyond 7; in inside mode only Wheel and its path from Bike are kept.
     */
    @Test
    @Order(11)
    void wrapKeepsThePartInsideTheBox() throws Exception {
        String answer = call("/wrap", "alice", WRAP_AROUND_WHEEL);
        assertTrue(answer.contains("\"Wheel\"") && answer.contains("{\"path\":[0,4,1]}") && !answer.contains("Frame"), answer);
    }

    @Test
    @Order(12)
    void viewKeepsThePartTheCameraLooksAt() throws Exception {
        // looking down at Frame's centre (15, 4, 3) with a 10 degree cone
        String answer = call("/view", "alice", "{'label':'v','root_physicalid':'" + BIKE + "','select_bo':['ds6w:label'],'pass':'1',"
                + "'screen_width_px':'800','screen_height_px':'600','eye_position':['15','4','30'],'sight':['0','0','-1'],"
                + "'up':['0','1','0'],'angle':'10','zoom':'1'}");
        // Frame's centre lies on the line of sight; Wheel's centre (3, 3, 3) is about 12 off that
        // axis at a depth of 27, roughly 24 degrees, outside the 10 degree cone. Frame is reached
        // from Bike through did 5 to did 3.
        assertTrue(answer.contains("\"Frame\"") && answer.contains("{\"path\":[0,5,3]}") && !answer.contains("Wheel"), answer);
    }

    /**
     * Only the intersection mode is changed, to around, so any refusal comes from that value, and
     * the error body must quote it.
     */
    @Test
    @Order(13)
    void anUnknownIntersectionModeIsRefused() throws Exception {
        HttpURLConnection connection = open("/wrap", "alice");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(WRAP_AROUND_WHEEL.replace("inside", "around").replace('\'', '"').getBytes(UTF_8));
        assertNotEquals(200, connection.getResponseCode());
        // A non-200 answer carries its body in the error stream, not the input stream.
        assertTrue(new String(connection.getErrorStream().readAllBytes(), UTF_8).contains("'around'"));
    }

    @Test
    @Order(14)
    void stopShutsEveryListenerDown() throws Exception {
        int from = log.size();
        // Stopping the server here, inside the test, is what makes each listener print its
        // shutdown line into log.
        server.stop();
        for (Class<?> listener : LISTENERS) {
            assertTrue(logSince(from).contains("[" + listener.getCanonicalName() + "] Service shutdown done"), listener.getName());
        }
        assertFalse(logSince(from).contains("Service shutdown failure"));
    }
}
