// Stand-in for the search engine: not the real product. The in-memory index that the search client,
// push API and management client stand-ins of com.exalead.* work on.
package stubs.engine;

import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.world.SampleWorld;

/**
 * The index: one document per object and per relationship of the sample world (stubs.world.SampleWorld,
 * file named by the setting stubs.world / STUBS_WORLD), one per access entry, plus the documents pushed
 * through the push API. Every search client, whatever its URL, reads this one index.
 * <p>
 * Fields of an object: physicalid, type, name, revision, current, owner, modified, created, vault,
 * policy, tenant, mxobjecttype (BUSINESSOBJECT), typecode (0 reference, 1 representation: a type named
 * *Rep*, or the "typecode" meta), taxonomies and flattenedtaxonomies ("types/T" and the parents of T),
 * availability, mxov, each attribute and meta under its escaped name ({@link Doc#escape}), and each
 * category path "facet/a/b" as field facet with values "a" and "a/b" (a vocabulary predicate's
 * "ds6w/predicate/field/xsd:type/value" also as field predicate_cf with value "value"), bovault (the vault) and
 * mxindexingdate (when it was indexed, epoch ms). A relationship has typecode 2, mxobjecttype
 * RELATIONSHIP, reltypes/T taxonomies and from.physicalid/to.physicalid/from.type/to.type.
 * <p>
 * Security: an object's mxov is the oid of the access list naming it, or of a list made for its
 * readers, or 1 (readable by all). Each access entry is a document acl=true, mxov, mxpass (yes, no,
 * maybeYes, maybeNo; other passes count as yes) and mxentry (the token the entry grants, e.g. a
 * security space); mxov 1 gets a yes entry for every token of the world. The program joins its hits
 * to these through #innerjoin(mxov,...) with the query of {@link #securityQuery}.
 */
public final class Engine {
    private static final Logger logger = LoggerFactory.getLogger(Engine.class);

    private static volatile Engine instance;

    private volatile List<Doc> docs = new ArrayList<>();
    private long generation = 1;
    private long lastCommit = System.currentTimeMillis();
    private final Set<String> searchUrls = new LinkedHashSet<>();
    private final Map<String, String> lineages = new LinkedHashMap<>();

    /** The engine of the configured sample world, loaded once; its HTTP pages start with it ({@link EngineHttp}). */
    public static Engine get() {
        if (instance == null) {
            synchronized (Engine.class) {
                if (instance == null) {
                    instance = new Engine(SampleWorld.get());
                    EngineHttp.start(instance);
                }
            }
        }
        return instance;
    }

    Engine(SampleWorld world) {
        Map<String, String> parents = new HashMap<>();
        String tenant = "OnPremise";
        for (JsonValue t : list(world.json, "types")) {
            JsonObject o = t.asJsonObject();
            if (o.containsKey("parent")) parents.put(o.getString("name"), o.getString("parent"));
        }
        List<JsonValue> tenants = list(world.json, "tenants");
        if (!tenants.isEmpty()) tenant = tenants.get(0).asJsonObject().getString("name", tenant);

        // access: physical id -> oid, and the entry documents
        Map<String, Long> ovOf = new HashMap<>();
        List<String[]> entries = new ArrayList<>(); // oid, pass, token
        Set<String> tokens = new TreeSet<>();
        long nextOid = 2;
        for (JsonValue v : list(world.json, "accessLists")) {
            JsonObject acl = v.asJsonObject();
            long oid = acl.getJsonNumber("oid").longValue();
            nextOid = Math.max(nextOid, oid + 1);
            for (JsonValue pid : list(acl, "objects")) ovOf.put(((jakarta.json.JsonString) pid).getString(), oid);
            for (JsonValue e : list(acl, "entries")) {
                JsonObject entry = e.asJsonObject();
                String[] access = entry.getString("access", "").split("\\|");
                String token = access.length > 1 ? access[1] : "";
                entries.add(new String[] {String.valueOf(oid), pass(entry.getString("pass", "")), token});
                tokens.add(token);
            }
        }
        Map<List<String>, Long> readerLists = new HashMap<>();
        for (SampleWorld.BusObject o : world.objects) {
            if (ovOf.containsKey(o.physicalid) || o.readers.isEmpty()) continue;
            Long oid = readerLists.get(o.readers);
            if (oid == null) {
                oid = nextOid++;
                readerLists.put(o.readers, oid);
                for (String r : o.readers) entries.add(new String[] {String.valueOf(oid), "yes", r});
            }
            ovOf.put(o.physicalid, oid);
        }
        for (SampleWorld.BusObject o : world.objects) tokens.addAll(o.readers);
        for (SampleWorld.User u : world.users) tokens.addAll(u.tokens);
        for (String t : tokens) entries.add(new String[] {"1", "yes", t});

        List<Doc> all = new ArrayList<>();
        Map<String, SampleWorld.BusObject> byId = new HashMap<>();
        for (SampleWorld.BusObject o : world.objects) {
            byId.put(o.physicalid, o);
            Doc d = new Doc(all.size(), o.physicalid);
            for (String[] f : new String[][] {{"type", o.type}, {"name", o.name}, {"revision", o.revision},
                    {"current", o.current}, {"owner", o.owner}, {"modified", o.modified}, {"created", o.created},
                    {"vault", o.vault}, {"policy", o.policy}}) {
                d.add(f[0], f[1]);
            }
            d.add("mxobjecttype", "BUSINESSOBJECT");
            d.add("bovault", o.vault);
            d.add("mxindexingdate", String.valueOf(lastCommit));
            if (!o.metas.containsKey("typecode")) d.add("typecode", o.type.contains("Rep") ? "1" : "0");
            if (!o.metas.containsKey("tenant")) d.add("tenant", tenant);
            if (!o.metas.containsKey("availability")) d.add("availability", "multibgStandardDistinct");
            d.add("taxonomies", "types/" + o.type);
            for (String t = o.type; t != null; t = parents.get(t)) d.add("flattenedtaxonomies", "types/" + t);
            d.add("mxov", String.valueOf(ovOf.getOrDefault(o.physicalid, 1L)));
            o.attributes.forEach((k, v) -> d.add(Doc.escape(k), v));
            o.metas.forEach((k, vs) -> vs.forEach(v -> d.add(Doc.escape(k), v)));
            for (String c : o.categories) addCategory(d, c);
            all.add(d);
        }
        for (SampleWorld.Relationship r : world.relationships) {
            Doc d = new Doc(all.size(), r.physicalid);
            d.from = r.from;
            d.to = r.to;
            d.add("type", r.type);
            d.add("mxobjecttype", "RELATIONSHIP");
            if (byId.containsKey(r.from)) d.add("bovault", byId.get(r.from).vault);
            d.add("mxindexingdate", String.valueOf(lastCommit));
            d.add("typecode", "2");
            d.add("tenant", tenant);
            d.add("availability", "multibgStandardDistinct");
            d.add("taxonomies", "reltypes/" + r.type);
            for (String t = r.type; t != null; t = parents.get(t)) d.add("flattenedtaxonomies", "reltypes/" + t);
            d.add(Doc.escape("from.physicalid"), r.from);
            d.add(Doc.escape("to.physicalid"), r.to);
            if (byId.containsKey(r.from)) d.add(Doc.escape("from.type"), byId.get(r.from).type);
            if (byId.containsKey(r.to)) d.add(Doc.escape("to.type"), byId.get(r.to).type);
            d.add("mxov", String.valueOf(ovOf.getOrDefault(r.physicalid, 1L)));
            r.attributes.forEach((k, v) -> d.add(Doc.escape(k), v));
            all.add(d);
        }
        for (String[] e : entries) {
            Doc d = new Doc(all.size(), "acl-" + e[0] + "-" + all.size());
            d.add("acl", "true");
            d.add("mxov", e[0]);
            d.add("mxpass", e[1]);
            d.add("mxentry", e[2]);
            d.add("tenant", tenant);
            all.add(d);
        }
        docs = all;
        logger.info("[ENGINE] {} documents from the sample world", all.size());
    }

    private static String pass(String pass) {
        for (String p : new String[] {"yes", "no", "maybeYes", "maybeNo"}) if (p.equalsIgnoreCase(pass)) return p;
        return "yes";
    }

    private static List<JsonValue> list(JsonObject o, String key) {
        return o == null || !o.containsKey(key) ? List.of() : o.getJsonArray(key);
    }

    static void addCategory(Doc d, String path) {
        d.categories.add(path);
        List<String> levels = com.exalead.searchapi.xmlv10.client.results.fleaimpl.CategoryGroupImpl.split(path);
        StringBuilder v = new StringBuilder();
        for (int i = 1; i < levels.size(); i++) {
            if (i > 1) v.append('/');
            v.append(levels.get(i));
            d.add(levels.get(0), v.toString());
        }
        // a vocabulary predicate's category (vocabulary/predicate/field/xsd:type/value...): its value also
        // under predicate_cf, the field that refines read
        if (levels.size() > 4 && levels.get(3).startsWith("xsd:")) d.add(Doc.escape(levels.get(1)) + "_cf", String.join("/", levels.subList(4, levels.size())));
    }

    /**
     * The indexed-security query for a user holding these tokens, in the form the program reads back
     * (one quoted, '~'-separated token list): mxentry:"token1~token2"; null without tokens. It selects
     * the access entries granting one of the tokens (see the class comment).
     */
    public static String securityQuery(Collection<String> tokens) {
        if (tokens == null || tokens.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("mxentry:\"");
        String sep = "";
        for (String t : tokens) {
            sb.append(sep).append(t.replace("\\", "\\\\").replace("\"", "\\\""));
            sep = "~";
        }
        return sb.append('"').toString();
    }

    // ------------------------------------------------------------------ state

    List<Doc> docs() {
        return docs;
    }

    Doc byPhysicalId(String physicalid) {
        for (Doc d : docs) if (d.physicalid.equalsIgnoreCase(physicalid)) return d;
        return null;
    }

    /** Adds or replaces (same id) pushed documents: uri, metas, type, arcs. */
    public synchronized void push(List<Pushed> pushed) {
        List<Doc> next = new ArrayList<>(docs);
        for (Pushed p : pushed) {
            int did = next.size();
            for (Doc d : next) if (d.physicalid.equals(p.uri)) did = d.did;
            Doc d = new Doc(did, p.uri);
            p.metas.forEach((k, vs) -> vs.forEach(v -> d.add(k, v)));
            if (d.values("mxov").isEmpty()) d.add("mxov", "1");
            d.add("mxindexingdate", String.valueOf(System.currentTimeMillis()));
            if (did == next.size()) next.add(d);
            else next.set(did, d);
        }
        docs = next;
        generation++;
        lastCommit = System.currentTimeMillis();
        logger.info("[ENGINE] {} documents pushed, generation {}", pushed.size(), generation);
    }

    /** A document as the push API hands it over: uri and metas (index names). */
    public static final class Pushed {
        public final String uri;
        public final Map<String, List<String>> metas = new LinkedHashMap<>();

        public Pushed(String uri) {
            this.uri = uri;
        }
    }

    synchronized void registerUrl(String url) {
        searchUrls.add(url);
    }

    public synchronized List<String> searchUrls() {
        return new ArrayList<>(searchUrls);
    }

    synchronized long generation() {
        return generation;
    }

    synchronized long lastCommit() {
        return lastCommit;
    }

    /** The checkpoints of the index: the serial checkpoint of the consolidation connector. */
    public synchronized Map<String, String> checkpoints() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("consolidation-sxiconsolidation0_default_serial", String.valueOf(generation));
        return m;
    }

    public synchronized void lineage(String tenant, String json) {
        lineages.put(tenant, json);
    }

    public synchronized Map<String, String> lineages() {
        return new LinkedHashMap<>(lineages);
    }

    // ------------------------------------------------------------------ queries

    /** Runs a search query: see {@link Search}. */
    public com.exalead.searchapi.xmlv10.client.SearchAnswer search(SearchQuery q) throws SearchClientException {
        return new Search(this, q).run();
    }

    /** Runs an expand query (flea encoding) or a progressive expand (JSON): see {@link Expand}. */
    public InputStream stream(SearchQuery q) throws SearchClientException {
        return new ByteArrayInputStream(new Expand(this, q).run());
    }

    /**
     * Suggestions for a prefix: the distinct labels (ds6w:label, else name) of the business objects whose
     * label or name, or a word of it, starts with the prefix (case aside), readable with these security
     * tokens (null: no check), sorted, at most max (max &lt; 0: all).
     */
    public List<String> suggest(String prefix, int max, Collection<String> tokens) {
        String p = prefix == null ? "" : prefix.trim().toLowerCase(Locale.ROOT);
        Set<String> readable = tokens == null ? null : readableOvs(tokens);
        TreeSet<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Doc d : docs) {
            if (!"BUSINESSOBJECT".equals(d.first("mxobjecttype"))) continue;
            if (readable != null && !readable.contains(d.first("mxov"))) continue;
            String label = d.first(Doc.escape("ds6w:label")) != null ? d.first(Doc.escape("ds6w:label")) : d.first("name");
            if (label == null) continue;
            for (String candidate : new String[] {label, d.first("name")}) {
                if (candidate == null) continue;
                String lc = candidate.toLowerCase(Locale.ROOT);
                boolean hit = lc.startsWith(p);
                for (String w : Query.words(lc)) hit |= w.startsWith(p);
                if (hit) out.add(label);
            }
        }
        List<String> list = new ArrayList<>(out);
        return max >= 0 && list.size() > max ? list.subList(0, max) : list;
    }

    /** The mxov values a user with these tokens may read: 1 and those of the yes entries granting a token. */
    Set<String> readableOvs(Collection<String> tokens) {
        Set<String> ovs = new java.util.HashSet<>();
        ovs.add("1");
        for (Doc d : docs) {
            if ("true".equals(d.first("acl")) && "yes".equals(d.first("mxpass")) && tokens.contains(d.first("mxentry"))) ovs.add(d.first("mxov"));
        }
        return ovs;
    }
}
