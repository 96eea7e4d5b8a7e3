// Stand-in for the search engine: not the real product. The few HTTP pages of the engine server that
// the program reads over plain HTTP (checkpoints and health), answered from the in-memory engine.
package stubs.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.plm.Settings;

/**
 * Listens on stubs.engine.host (default localhost) at the search port stubs.engine.port (default 10000)
 * and at the config port (search port + 1, as in CrawlerConfig):
 * <ul>
 * <li>search port, GET /checkpoints?target=T: the engine's checkpoints as IndexedCheckpointsList XML
 * (one IndexedCheckpoints, ok, a KeyValue per checkpoint); they advance when documents are pushed;</li>
 * <li>search port, GET /search-api/isAlive: "alive" and the number of documents;</li>
 * <li>search port, GET /index6/indexIsReady: &lt;IndexIsReadyResult ready="true"/&gt;;</li>
 * <li>config port, GET /services?index_is_ready_list=true: JSON [[{"search-api":{host,port}},
 * {"index6":{port,url}}], ...], one entry per search server the engine has clients for, its index
 * pages being the ones above.</li>
 * </ul>
 * Threads are daemons. A port already in use gets one warning and the engine carries on without HTTP.
 */
final class EngineHttp {
    private static final Logger logger = LoggerFactory.getLogger(EngineHttp.class);

    private EngineHttp() {
    }

    static void start(Engine engine) {
        String host = Settings.get("stubs.engine.host", "localhost");
        int port = Settings.getInt("stubs.engine.port", 10000);
        HttpServer search = null;
        HttpServer config;
        try {
            search = HttpServer.create(new InetSocketAddress(host, port), 0);
            config = HttpServer.create(new InetSocketAddress(host, port + 1), 0);
        } catch (IOException e) {
            if (search != null) search.stop(0);
            logger.warn("[ENGINE] no HTTP on {}:{}/{}: {}", host, port, port + 1, e.toString());
            return;
        }
        search.createContext("/checkpoints", handler("application/xml", () -> checkpoints(engine)));
        search.createContext("/search-api/isAlive", handler("text/plain", () -> "alive, " + engine.docs().size() + " documents\n"));
        search.createContext("/index6/indexIsReady", handler("application/xml", () -> "<IndexIsReadyResult ready=\"true\"/>"));
        config.createContext("/services", handler("application/json", () -> services(engine, port)));
        // the dispatcher threads take the daemon flag of the thread that starts them
        HttpServer s = search;
        Thread t = new Thread(() -> {
            s.start();
            config.start();
        }, "engine-http-start");
        t.setDaemon(true);
        t.start();
        logger.info("[ENGINE] HTTP on {}:{} and {}", host, port, port + 1);
    }

    private static HttpHandler handler(String type, Supplier<String> body) {
        return exchange -> {
            try (HttpExchange x = exchange) {
                byte[] b = body.get().getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
                x.sendResponseHeaders(200, b.length);
                try (OutputStream out = x.getResponseBody()) {
                    out.write(b);
                }
            }
        };
    }

    private static String checkpoints(Engine engine) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IndexedCheckpointsList>")
                .append("<IndexedCheckpoints buildGroup=\"bg0\" indexSlice=\"0\" sliceInstance=\"0\" ok=\"true\">");
        engine.checkpoints().forEach((k, v) -> sb.append("<KeyValue key=\"").append(xml(k)).append("\" value=\"").append(xml(v)).append("\"/>"));
        return sb.append("</IndexedCheckpoints></IndexedCheckpointsList>\n").toString();
    }

    private static String services(Engine engine, int port) {
        Set<String> servers = new LinkedHashSet<>();
        for (String url : engine.searchUrls()) {
            try {
                URI u = URI.create(url);
                if (u.getHost() == null || u.getPort() < 0) continue;
                servers.add("[{\"search-api\":{\"host\":\"" + json(u.getHost()) + "\",\"port\":\"" + u.getPort()
                        + "\"}},{\"index6\":{\"port\":" + port + ",\"url\":\"/index6\"}}]");
            } catch (IllegalArgumentException e) {
                // not a URL: no search server
            }
        }
        return "[" + String.join(",", servers) + "]";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
