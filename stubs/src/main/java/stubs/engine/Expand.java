// Stand-in for the search engine: not the real product. Answers expand queries from the relationship
// links of the index, in the flea encoding (or JSON for the progressive expand).
package stubs.engine;

import com.exalead.flea.FleaOutputStream;
import com.exalead.search.internal.answer.AnswerFooter;
import com.exalead.search.internal.answer.AnswerHeader;
import com.exalead.search.internal.answer.CategorySynthesis;
import com.exalead.search.internal.answer.Checkpoint;
import com.exalead.search.internal.answer.ExpandError;
import com.exalead.search.internal.answer.FullHit;
import com.exalead.search.internal.answer.MetaMapping;
import com.exalead.search.internal.answer.SliceInfo;
import com.exalead.searchapi.xmlv10.client.ArgUtils;
import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchParameter;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.exalead.searchapi.xmlv10.client.SynthesisCategory;
import com.exalead.searchapi.xmlv10.client.SynthesisCategoryGroup;
import com.exalead.searchapi.xmlv10.client.results.fleaimpl.CategoryGroupImpl;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * An expand answer. The query (qt, eq or q) is a path operator:
 * <ul>
 * <li>#securedgraph(graph kept sure): the paths of graph, each cut before its first document not
 * matched by kept (the documents the user may see, some to be checked again by the caller); the tags
 * of sure (documents needing no check) are merged in, the lowest needSecu winning;</li>
 * <li>#attrgraph{options}(fields..., "config filter", depth, root instances refsAndReps configDico
 * iterativeFilter ...): from each root (a document, or the last one of a #path / #path_union), the
 * paths root, instance, child, ... following the instances (from.physicalid = parent) that match
 * instances and the iterative filter, to children matching refsAndReps and the iterative filter, at
 * most depth instance levels (-1: all); one path per document reached, the root alone included;</li>
 * <li>#subpaths(root, graph, depth), #cut_path(graph, depth) (depth in instance levels),
 * #path_union / #path_intersection / #path_minus(graph ...), #find_graph_roots(fields...
 * instances refsAndReps ...) (refs and reps that no instance points to), #path(doc doc ...).</li>
 * <li>#wrapquery(fields..., "config", volume, root instances refsAndReps configDico iterativeFilter
 * ..., filters): the paths of the 3D #attrgraph at all depths that the volume keeps, then each filter:
 * #none, #cut_path(depth), #find_path_filter(field, paths...) (the paths that begin with one of the
 * given paths, or with which one begins); #viewquery(..., filters, pass, camera...): then only those
 * ending at a document in the camera's view cone ({@link Volume#cone}).</li>
 * </ul>
 * #find_in_context(graph query): the paths of graph ending at a document the query matches. In the 3D
 * form of #attrgraph (or #attrgraphinverted) a volume follows the config filter: only the paths ending
 * at a document the volume keeps ({@link Volume}) stay.
 * Other path operators (sequence filters, find-path filters around a graph) are refused.
 * Parameters: attrgraph=max_output_paths:N (paths sent; all are counted), hf (0: no hit), synthesis
 * (true: category synthesis of the object hits, facets as for a search), the hit metas as for a
 * search; an unknown meta without allow_unknown_hit_meta becomes error 12 in the footer.
 * With progressive_api=1 the JSON request expand_req is answered in JSON (see {@link #progressive}).
 */
final class Expand {
    private final Engine engine;
    private final SearchQuery q;
    private final Search search;

    Expand(Engine engine, SearchQuery q) {
        this.engine = engine;
        this.q = q;
        this.search = new Search(engine, q);
    }

    /** Paths (lists of documents from the root down) and the tags of their documents. */
    static final class Paths {
        final List<List<Doc>> list = new ArrayList<>();
        final Map<Doc, Query.Match> matches = new HashMap<>();

        void add(List<Doc> path) {
            for (List<Doc> p : list) if (p.equals(path)) return;
            list.add(path);
        }
    }

    byte[] run() throws SearchClientException {
        if ("1".equals(q.getParameterValue("progressive_api"))) return progressive();
        Query.Node root = Query.parse(search.mainQuery());
        Paths paths;
        if (root instanceof Query.Op op && isPathOperator(op.name)) {
            paths = paths(op);
        } else {
            paths = new Paths();
            Query.Result r = root.eval(search.ctx);
            r.forEach((d, m) -> {
                paths.list.add(List.of(d));
                paths.matches.put(d, m);
            });
        }
        return write(paths, root instanceof Query.Op op && isPathOperator(op.name));
    }

    static boolean isPathOperator(String name) {
        return Set.of("securedgraph", "attrgraph", "subpaths", "cut_path", "path_union", "path_intersection", "path_minus",
                "find_graph_roots", "path", "sequence_filter", "find_path_filter", "find_in_context", "attrgraph3d",
                "attrgraphinverted", "wrapquery", "viewquery", "progressiveexpandquery").contains(name);
    }

    // ------------------------------------------------------------------ path operators

    Paths paths(Query.Node node) throws SearchClientException {
        if (!(node instanceof Query.Op op) || !isPathOperator(op.name)) {
            throw new SearchClientException("Query parsing failed: a path operator is expected here");
        }
        List<Query.Node> args = op.flat();
        switch (op.name) {
            case "securedgraph": {
                Paths graph = paths(op.arg(0));
                Query.Result allowed = op.arg(1).eval(search.ctx);
                Query.Result sure = op.arg(2).eval(search.ctx);
                Map<String, String> min = Map.of("needSecu.policy", "MIN");
                allowed.replaceAll((d, m) -> sure.containsKey(d) ? Query.merge(m, sure.get(d), min) : m);
                return cut(graph, allowed);
            }
            case "attrgraph":
            case "attrgraphinverted":
                return attrgraph(op);
            case "wrapquery":
            case "viewquery":
                return wrap(op);
            case "find_graph_roots":
                return graphRoots(op);
            case "path": {
                Paths p = new Paths();
                List<Doc> path = new ArrayList<>();
                for (Query.Node n : args) {
                    Query.Result r = n.eval(search.ctx);
                    if (r.size() != 1) return p; // no such path in the index
                    path.addAll(r.keySet());
                }
                p.add(path);
                return p;
            }
            case "cut_path": {
                return cut(paths(op.arg(0)), Integer.parseInt(op.lit(1).trim()));
            }
            case "subpaths": {
                if (args.size() < 3) throw new SearchClientException("Query parsing failed: #subpaths(root, graph, depth) expected");
                Set<Doc> roots = op.arg(0).eval(search.ctx).keySet();
                Paths in = paths(op.arg(1));
                int depth = Integer.parseInt(op.lit(2).trim());
                Paths out = new Paths();
                out.matches.putAll(in.matches);
                for (List<Doc> p : in.list) {
                    for (int i = 0; i < p.size(); i++) {
                        if (roots.contains(p.get(i))) {
                            out.add(p.subList(i, Math.min(p.size(), i + 2 * depth + 1)));
                            break;
                        }
                    }
                }
                return out;
            }
            case "path_union":
            case "path_intersection":
            case "path_minus": {
                Paths out = null;
                for (Query.Node n : args) {
                    Paths p = paths(n);
                    if (out == null) {
                        out = p;
                        continue;
                    }
                    out.matches.putAll(p.matches);
                    if (op.name.equals("path_union")) p.list.forEach(out::add);
                    else if (op.name.equals("path_intersection")) out.list.retainAll(p.list);
                    else out.list.removeAll(p.list);
                }
                return out == null ? new Paths() : out;
            }
            case "find_in_context": {
                // the paths of graph that end at a document the query matches
                Paths in = paths(op.arg(0));
                Query.Result found = op.arg(1).eval(search.ctx);
                Paths out = new Paths();
                out.matches.putAll(in.matches);
                for (List<Doc> p : in.list) if (found.containsKey(p.get(p.size() - 1))) out.add(p);
                return out;
            }
            default:
                throw new SearchClientException("Query parsing failed: operator #" + op.name + " is not supported by this search engine");
        }
    }

    /** Keeps of each path the documents before the first one not allowed (a trailing relationship goes too). */
    private static Paths cut(Paths graph, Query.Result allowed) {
        Paths out = new Paths();
        for (List<Doc> p : graph.list) {
            int n = 0;
            while (n < p.size() && allowed.containsKey(p.get(n))) n++;
            if (n > 0 && p.get(n - 1).isRelationship()) n--;
            if (n > 0) out.add(new ArrayList<>(p.subList(0, n)));
        }
        for (List<Doc> p : out.list) {
            for (Doc d : p) {
                Query.Match m = graph.matches.containsKey(d) ? graph.matches.get(d).copy() : new Query.Match();
                m.props.putAll(allowed.get(d).props);
                out.matches.put(d, m);
            }
        }
        return out;
    }

    /** Each path cut after depth instance levels. */
    private static Paths cut(Paths in, int depth) {
        Paths out = new Paths();
        out.matches.putAll(in.matches);
        for (List<Doc> p : in.list) out.add(p.subList(0, Math.min(p.size(), 2 * depth + 1)));
        return out;
    }

    /** The paths of in whose last document passes. */
    private static Paths keep(Paths in, Predicate<Doc> passes) {
        Paths out = new Paths();
        out.matches.putAll(in.matches);
        for (List<Doc> p : in.list) if (passes.test(p.get(p.size() - 1))) out.add(p);
        return out;
    }

    /** The paths of in that begin with one of the given paths, or with which one begins. */
    private static Paths along(Paths in, List<List<Doc>> given) {
        Paths out = new Paths();
        out.matches.putAll(in.matches);
        for (List<Doc> p : in.list) {
            for (List<Doc> g : given) {
                List<Doc> shorter = p.size() < g.size() ? p : g, longer = shorter == p ? g : p;
                if (longer.subList(0, shorter.size()).equals(shorter)) {
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }

    /** The documents a query finds: the last one of each path of a path operator, else its matches. */
    Collection<Doc> found(Query.Node n) throws SearchClientException {
        if (!(n instanceof Query.Op op && isPathOperator(op.name))) return n.eval(search.ctx).keySet();
        List<Doc> ends = new ArrayList<>();
        for (List<Doc> p : paths(n).list) ends.add(p.get(p.size() - 1));
        return ends;
    }

    private Paths wrap(Query.Op op) throws SearchClientException {
        List<List<Query.Node>> s = op.segments;
        int c = 0;
        while (c < s.size() && !(s.get(c).size() == 1 && s.get(c).get(0) instanceof Query.Term t && t.quoted && t.field == null)) c++;
        if (s.size() < c + 4 || s.get(c + 2).size() < 3) throw new SearchClientException("Query parsing failed: #" + op.name + "(fields..., \"config\", volume, root instances refs ..., filters) expected");
        if (!s.get(c).get(0).literal().isEmpty()) throw new SearchClientException("Configuration filters are not supported by this search engine: " + s.get(c).get(0).literal());
        Paths paths = keep(graph(s.get(c + 2), -1), Volume.of(s.get(c + 1).get(0), this));
        for (Query.Node n : s.get(c + 3)) {
            Query.Op f = n instanceof Query.Op o ? o : null;
            if (f != null && f.name.equals("cut_path")) {
                paths = cut(paths, Integer.parseInt(f.lit(0).trim()));
            } else if (f != null && f.name.equals("find_path_filter")) {
                List<List<Doc>> given = new ArrayList<>();
                for (Query.Node g : f.flat()) if (g.literal() == null) given.addAll(roots(g));
                paths = along(paths, given);
            } else if (f == null || !f.name.equals("none")) {
                throw new SearchClientException("Query parsing failed: #" + (f == null ? n.literal() : f.name) + " is not supported after #" + op.name);
            }
        }
        return op.name.equals("viewquery") ? keep(paths, Volume.cone(s.subList(c + 4, s.size()))) : paths;
    }

    private Paths attrgraph(Query.Op op) throws SearchClientException {
        List<Query.Node> args = new ArrayList<>(op.flat());
        int config = -1;
        for (int i = 0; i < args.size() && config < 0; i++) {
            if (args.get(i) instanceof Query.Term t && t.quoted && t.field == null) config = i;
        }
        // 3D form: a volume argument follows the config filter
        Predicate<Doc> volume = d -> true;
        if (config >= 0 && args.size() > config + 1 && args.get(config + 1) instanceof Query.Op v) {
            volume = Volume.of(v, this);
            args.remove(config + 1);
        }
        if (config < 0 || args.size() < config + 5) throw new SearchClientException("Query parsing failed: #attrgraph(fields..., \"config\", depth, root instances refs ...) expected");
        if (!op.lit(config).isEmpty()) throw new SearchClientException("Configuration filters are not supported by this search engine: " + op.lit(config));
        int depth;
        try {
            depth = Integer.parseInt(String.valueOf(args.get(config + 1).literal()).trim());
        } catch (NumberFormatException e) {
            throw new SearchClientException("Query parsing failed: #attrgraph depth " + args.get(config + 1).literal());
        }
        return keep(graph(args.subList(config + 2, args.size()), depth), volume);
    }

    /** The paths from the roots of exprs (root instances refsAndReps configDico iterativeFilter ...), depth instance levels. */
    private Paths graph(List<Query.Node> exprs, int depth) throws SearchClientException {
        Query.Result instances = exprs.get(1).eval(search.ctx);
        Query.Result refs = exprs.get(2).eval(search.ctx);
        Query.Result filter = exprs.size() > 4 ? exprs.get(4).eval(search.ctx) : null;
        List<List<Doc>> starts = roots(exprs.get(0));
        Paths out = new Paths();
        for (List<Doc> start : starts) walk(start, depth, instances, refs, filter, out);
        return out;
    }

    /** The root paths: those of a #path / #path_union, else each document matched. */
    private List<List<Doc>> roots(Query.Node rootNode) throws SearchClientException {
        Query.Node n = rootNode;
        if (n instanceof Query.Ref ref) {
            String text = search.named(ref.name);
            if (text == null) throw new SearchClientException("Query parsing failed: unknown query '" + ref.name + "'");
            n = Query.parse(text);
        }
        List<List<Doc>> starts = new ArrayList<>();
        if (n instanceof Query.Op op && (op.name.equals("path") || op.name.equals("path_union"))) {
            starts.addAll(paths(op).list);
        } else {
            for (Doc d : n.eval(search.ctx).keySet()) starts.add(List.of(d));
        }
        return starts;
    }

    private void walk(List<Doc> path, int depth, Query.Result instances, Query.Result refs, Query.Result filter, Paths out) {
        out.add(path);
        if (depth == 0) return;
        Doc parent = path.get(path.size() - 1);
        for (Doc inst : instances.keySet()) {
            if (inst.from == null || !inst.from.equalsIgnoreCase(parent.physicalid)) continue;
            if (filter != null && !filter.containsKey(inst)) continue;
            Doc child = engine.byPhysicalId(inst.to);
            if (child == null || !refs.containsKey(child) || (filter != null && !filter.containsKey(child)) || path.contains(child)) continue;
            List<Doc> next = new ArrayList<>(path);
            next.add(inst);
            next.add(child);
            walk(next, depth - 1, instances, refs, filter, out);
        }
    }

    private Paths graphRoots(Query.Op op) throws SearchClientException {
        List<Query.Node> exprs = new ArrayList<>();
        for (Query.Node n : op.flat()) if (n.literal() == null) exprs.add(n);
        if (exprs.size() < 2) throw new SearchClientException("Query parsing failed: #find_graph_roots(fields... instances refs ...) expected");
        Query.Result instances = exprs.get(0).eval(search.ctx);
        Query.Result refs = exprs.get(1).eval(search.ctx);
        Set<String> pointed = new java.util.HashSet<>();
        for (Doc i : instances.keySet()) if (i.to != null) pointed.add(i.to.toLowerCase(java.util.Locale.ROOT));
        Paths out = new Paths();
        for (Doc d : refs.keySet()) if (!pointed.contains(d.physicalid.toLowerCase(java.util.Locale.ROOT))) out.add(List.of(d));
        return out;
    }

    // ------------------------------------------------------------------ flea answer

    private int maxOutputPaths() {
        int max = -1;
        for (SearchParameter p : q.getParametersList("attrgraph")) {
            String v = p.getValue();
            if (v != null && v.startsWith("max_output_paths:")) max = Integer.parseInt(v.substring("max_output_paths:".length()).trim());
        }
        return max;
    }

    private byte[] write(Paths paths, boolean withPaths) throws SearchClientException {
        long start = System.currentTimeMillis();
        int maxPaths = maxOutputPaths();
        int hf = search.intParam("hf", -1);
        List<List<Doc>> sent = maxPaths >= 0 && paths.list.size() > maxPaths ? paths.list.subList(0, maxPaths) : paths.list;
        if (hf >= 0 && !withPaths && sent.size() > hf) sent = sent.subList(0, hf);

        MetaMapping mapping = new MetaMapping();
        List<String> errors = new ArrayList<>();
        List<String> facets = search.facetNames(docsOf(paths.list), "use_logic_hit_facets");
        FleaOutputStream body = new FleaOutputStream();
        Set<Doc> emitted = new LinkedHashSet<>();
        for (List<Doc> p : sent) {
            if (hf == 0) break;
            for (Doc d : p) {
                if (emitted.add(d)) {
                    body.writeByte(1);
                    search.fullHit(d, paths.matches.getOrDefault(d, new Query.Match()), mapping, errors, facets).write(body);
                }
            }
            if (withPaths) {
                body.writeByte(3);
                body.writeLong(0);
                int[] dids = new int[p.size()];
                for (int i = 0; i < dids.length; i++) dids[i] = p.get(i).did;
                body.writeIntarray(dids);
            }
        }
        body.writeByte(0);

        AnswerFooter footer = new AnswerFooter();
        footer.searchContext = "gen" + engine.generation();
        footer.nmatches = docsOf(paths.list).size();
        footer.nhits = emitted.size();
        footer.first = 0;
        footer.last = emitted.size() - 1;
        footer.ellql = search.mainQuery();
        footer.numPaths = paths.list.size();
        footer.searchStats.status = 0;
        footer.searchStats.totalTime = System.currentTimeMillis() - start;
        SliceInfo si = new SliceInfo();
        si.instance = "ss0";
        si.internalGeneration = engine.generation();
        si.lastCommit = engine.lastCommit();
        si.lastJobId = "job" + engine.generation();
        engine.checkpoints().forEach((k, v) -> si.checkpoints.add(new Checkpoint(k, v)));
        footer.slicesInfo.sliceInfos.add(si);
        for (String e : new LinkedHashSet<>(errors)) footer.errors.add(new ExpandError(12, 2, "Invalid query", e, ""));
        footer.write(body);

        if (ArgUtils.isTrue(q.getParameterValue("synthesis"))) {
            body.writeByte(1);
            CategorySynthesis cs = new CategorySynthesis();
            List<Doc> objects = new ArrayList<>();
            for (Doc d : emitted) if (!d.isRelationship()) objects.add(d);
            for (CategoryGroupImpl g : search.facets(objects, search.facetNames(objects, "use_logic_facets"))) {
                SynthesisCategoryGroup sg = new SynthesisCategoryGroup(g.getName(), g.getRoot());
                copy(g.getCategories(), sg.getCategories());
                cs.groups.add(sg);
            }
            cs.write(body);
        } else {
            body.writeByte(0);
        }

        FleaOutputStream out = new FleaOutputStream();
        AnswerHeader.write(out, mapping);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static Set<Doc> docsOf(List<List<Doc>> paths) {
        Set<Doc> all = new LinkedHashSet<>();
        paths.forEach(all::addAll);
        return all;
    }

    private static void copy(List<Category> from, List<SynthesisCategory> to) {
        for (Category c : from) {
            SynthesisCategory sc = new SynthesisCategory(c.getTitle(), c.getHitCount());
            copy(c.getCategories(), sc.getCategories());
            to.add(sc);
        }
    }

    // ------------------------------------------------------------------ progressive expand (JSON)

    private static final Set<String> VIEW_KEYS = Set.of("near_plane", "far_plane", "pixel_culling", "last_screen_width_px",
            "last_screen_height_px", "last_eye_position", "last_sight", "last_up", "last_angle", "last_near_plane",
            "last_far_plane", "last_pixel_culling", "eye_position", "sight", "up", "angle", "screen_width_px",
            "screen_height_px", "zoom", "zfighting", "label", "output_version", "advanced_options", "riipath",
            "ignoreInvalid", "enable_fcs_url_warnings", "fcs_url_mode", "dos_bucket", "max_query_time", "max_total_time",
            "max_hits_per_slice", "synthesis_mode", "synthesis_hierarchical", "select_ds6w_facet", "select_unit",
            "select_pgp", "get_materials", "enable_mono_sixw", "unescape_slashes_in_attribute_values", "nbchildren",
            "compute_select_bo", "maybe3d", "config_filter_id");

    /**
     * The progressive expand: expand_req is a JSON object with root_physicalid, multi_root_physicalid or
     * root_path_physicalid, expand_iter (levels, -1 all), type_filter_bo / no_type_filter_bo /
     * type_filter_rel / no_type_filter_rel (type names), select_bo / select_rel (metas written for
     * objects / relationships), max_path; camera and output keys are accepted and have no effect here.
     * With expand_internal_req (and its named parts expand_internal_req.NAME) only the documents it
     * matches are kept, paths cut as for #securedgraph. The answer: {"results":[{"attributes":[{"name":
     * "did","value":...},...]}, ..., {"path":[dids]}, ...], "infos":{"nhits":..,"npaths":..}}.
     */
    private byte[] progressive() throws SearchClientException {
        String req = q.getParameterValue("expand_req");
        if (req == null || req.isBlank()) throw new SearchClientException("Progressive expand without expand_req");
        JsonObject o;
        try (JsonReader r = Json.createReader(new StringReader(req))) {
            o = r.readObject();
        } catch (RuntimeException e) {
            throw new SearchClientException("Invalid expand_req: " + e.getMessage());
        }
        List<List<Doc>> starts = new ArrayList<>();
        int depth = -1;
        int maxPath = -1;
        List<String> typesBo = List.of(), noTypesBo = List.of(), typesRel = List.of(), noTypesRel = List.of();
        List<String> selectBo = List.of(), selectRel = List.of();
        for (Map.Entry<String, JsonValue> e : o.entrySet()) {
            JsonValue v = e.getValue();
            switch (e.getKey()) {
                case "root_physicalid" -> addRoot(starts, List.of(text(v)));
                case "multi_root_physicalid" -> {
                    for (String id : strings(v)) addRoot(starts, List.of(id));
                }
                case "root_path_physicalid" -> {
                    if (v instanceof JsonArray a && !a.isEmpty() && a.get(0) instanceof JsonArray) {
                        for (JsonValue p : a) addRoot(starts, strings(p));
                    } else {
                        addRoot(starts, strings(v));
                    }
                }
                case "expand_iter" -> depth = Integer.parseInt(text(v).trim());
                case "max_path" -> maxPath = Integer.parseInt(text(v).trim());
                case "type_filter_bo" -> typesBo = strings(v);
                case "no_type_filter_bo" -> noTypesBo = strings(v);
                case "type_filter_rel" -> typesRel = strings(v);
                case "no_type_filter_rel" -> noTypesRel = strings(v);
                case "select_bo" -> selectBo = strings(v);
                case "select_rel" -> selectRel = strings(v);
                case "config_filter" -> {
                    if (!text(v).isEmpty()) throw new SearchClientException("Configuration filters are not supported by this search engine");
                }
                default -> {
                    if (!VIEW_KEYS.contains(e.getKey())) throw new SearchClientException("Progressive expand: '" + e.getKey() + "' is not supported by this search engine");
                }
            }
        }
        Query.Result instances = new Query.Result(), refs = new Query.Result();
        for (Doc d : engine.docs()) {
            List<String> tax = d.values("flattenedtaxonomies");
            if ("2".equals(d.first("typecode")) && typed(tax, "reltypes/", typesRel, noTypesRel)) instances.put(d, new Query.Match());
            if (("0".equals(d.first("typecode")) || "1".equals(d.first("typecode"))) && typed(tax, "types/", typesBo, noTypesBo)) refs.put(d, new Query.Match());
        }
        Paths paths = new Paths();
        for (List<Doc> s : starts) walk(s, depth, instances, refs, null, paths);
        String secured = q.getParameterValue("expand_internal_req");
        if (secured != null) {
            Query.Ctx ctx = new Query.Ctx(engine.docs(), n -> q.getParameterValue("expand_internal_req." + n));
            paths = cut(paths, Query.parse(secured).eval(ctx));
        }
        List<List<Doc>> sent = maxPath >= 0 && paths.list.size() > maxPath ? paths.list.subList(0, maxPath) : paths.list;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Set<Doc> emitted = new LinkedHashSet<>();
        try (JsonGenerator g = Json.createGenerator(bytes)) {
            g.writeStartObject().writeStartArray("results");
            for (List<Doc> p : sent) {
                for (Doc d : p) {
                    if (!emitted.add(d)) continue;
                    g.writeStartObject().writeStartArray("attributes");
                    attribute(g, "did", String.valueOf(d.did));
                    attribute(g, "physicalid", d.physicalid);
                    attribute(g, "type", d.first("type"));
                    Query.Match m = paths.matches.get(d);
                    if (m != null && m.props.containsKey("needSecu")) attribute(g, "needSecu", String.valueOf(m.props.get("needSecu")));
                    for (String s : d.isRelationship() ? selectRel : selectBo) {
                        List<String> values = d.values(Doc.escape(s));
                        if (values.isEmpty()) values = d.values(s);
                        if (!values.isEmpty()) attribute(g, s, String.join(",", values));
                    }
                    g.writeEnd().writeEnd();
                }
                g.writeStartObject().writeStartArray("path");
                for (Doc d : p) g.write(d.did);
                g.writeEnd().writeEnd();
            }
            g.writeEnd();
            g.writeStartObject("infos").write("nhits", emitted.size()).write("npaths", paths.list.size()).writeEnd();
            g.writeEnd();
        }
        return bytes.toByteArray();
    }

    private void addRoot(List<List<Doc>> starts, List<String> ids) {
        List<Doc> path = new ArrayList<>();
        for (String id : ids) {
            Doc d = engine.byPhysicalId(id);
            if (d == null) return;
            path.add(d);
        }
        if (!path.isEmpty()) starts.add(path);
    }

    private static boolean typed(List<String> taxonomies, String prefix, List<String> types, List<String> noTypes) {
        for (String t : noTypes) if (taxonomies.contains(prefix + t)) return false;
        if (types.isEmpty()) return true;
        for (String t : types) if (taxonomies.contains(prefix + t)) return true;
        return false;
    }

    private static void attribute(JsonGenerator g, String name, String value) {
        if (value != null) g.writeStartObject().write("name", name).write("value", value).writeEnd();
    }

    private static String text(JsonValue v) {
        return v instanceof JsonString s ? s.getString() : v.toString();
    }

    private static List<String> strings(JsonValue v) {
        List<String> out = new ArrayList<>();
        if (v instanceof JsonArray a) for (JsonValue x : a) out.add(text(x));
        else out.add(text(v));
        return out;
    }
}
