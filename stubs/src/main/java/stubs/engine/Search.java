// Stand-in for the search engine: not the real product. Answers one search query from the index.
package stubs.engine;

import com.exalead.search.internal.answer.FullHit;
import com.exalead.search.internal.answer.MetaMapping;
import com.exalead.searchapi.xmlv10.client.ArgUtils;
import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchParameter;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.exalead.searchapi.xmlv10.client.results.fleaimpl.CategoryGroupImpl;
import com.exalead.searchapi.xmlv10.client.results.fleaimpl.HitImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * One search. Reads the query text from qt (else eq, else q), the named parts #query(name) from
 * q.name / eq.name, then: s (asc(meta),desc(meta),desc(text_relevance); _none_ or 0: index order;
 * absent: relevance), b and hf (page; hf -1: all), use_logic_hit_metas or use_logic_metas (metas of
 * the hits; absent, false or no: all), hit_meta.NAME.expr (@tag or @field), allow_unknown_hit_meta,
 * use_logic_facets / find_logic_facets (facets; no or false: none), synthesis (false: no facets on the
 * answer, only on hits), use_logic_hit_facets, facet.NAME.max_per_level / max_depth / in_hits /
 * in_synthesis, facets declared by facet.NAME.root (categories under that root), and the
 * dynamic numeric range facets f.NAME.expr with f.NAME.type=num_dynamic and f.NAME.nb_ranges.
 */
final class Search {
    private final Engine engine;
    final SearchQuery q;
    final Query.Ctx ctx;

    Search(Engine engine, SearchQuery q) {
        this.engine = engine;
        this.q = q;
        this.ctx = new Query.Ctx(engine.docs(), this::named);
    }

    String named(String name) {
        String v = q.getParameterValue("q." + name);
        return v != null ? v : q.getParameterValue("eq." + name);
    }

    String mainQuery() throws SearchClientException {
        for (String p : new String[] {"qt", "eq", "q"}) {
            String v = q.getParameterValue(p);
            if (v != null && !v.isBlank()) return v;
        }
        throw new SearchClientException("Query parsing failed: the query has no q, eq or qt parameter");
    }

    int intParam(String name, int dflt) throws SearchClientException {
        String v = q.getParameterValue(name);
        try {
            return v == null || v.isBlank() ? dflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new SearchClientException("Invalid value for parameter " + name + ": " + v);
        }
    }

    SearchAnswer run() throws SearchClientException {
        long start = System.currentTimeMillis();
        Query.Result result = Query.parse(mainQuery()).eval(ctx);
        List<Map.Entry<Doc, Query.Match>> ordered = sort(result);
        int b = Math.max(0, intParam("b", 0));
        int hf = intParam("hf", 10);
        int end = hf < 0 ? ordered.size() : Math.min(ordered.size(), b + hf);
        List<Map.Entry<Doc, Query.Match>> page = b >= end ? List.of() : ordered.subList(b, end);

        MetaMapping mapping = new MetaMapping();
        List<String> errors = new ArrayList<>();
        List<String> facets = facetNames(result.keySet(), "use_logic_hit_facets");
        List<Hit> hits = new ArrayList<>();
        for (Map.Entry<Doc, Query.Match> e : page) hits.add(new HitImpl(fullHit(e.getKey(), e.getValue(), mapping, errors, facets), mapping));
        if (!errors.isEmpty()) throw new SearchClientException(errors.get(0));

        Map<String, CategoryGroup> groups = new LinkedHashMap<>();
        if (!ArgUtils.isFalse(q.getParameterValue("synthesis"))) {
            for (CategoryGroupImpl g : facets(result.keySet(), facetNames(result.keySet(), "use_logic_facets"))) {
                if (!ArgUtils.isFalse(facetOption(g.getName(), "in_synthesis"))) groups.put(g.getName(), g);
            }
        }
        for (CategoryGroupImpl g : rangeFacets(result.keySet())) groups.put(g.getName(), g);

        Map<String, String> infos = new LinkedHashMap<>();
        infos.put("nmatches", String.valueOf(result.size()));
        infos.put("nhits", String.valueOf(result.size()));
        infos.put("start", String.valueOf(b));
        infos.put("last", String.valueOf(Math.max(b, end) - 1));
        // Both flags are fixed to false in this stub, which counts every match exactly and never
        // corrects the query text; the real engine can return an estimated match count and can
        // autocorrect the query.
        infos.put("estimated", "false");
        infos.put("autocorrected", "false");
        infos.put("context", "gen" + engine.generation());
        Map<String, String> stats = new LinkedHashMap<>();
        stats.put("status", "ok");
        stats.put("totalTime", String.valueOf(System.currentTimeMillis() - start));
        return new Answer(hits, groups, infos, stats, result.size());
    }

    // ------------------------------------------------------------------ sorting

    List<Map.Entry<Doc, Query.Match>> sort(Query.Result result) throws SearchClientException {
        List<Map.Entry<Doc, Query.Match>> list = new ArrayList<>(result.entrySet());
        list.sort(Comparator.comparingInt(e -> e.getKey().did));
        String s = q.getParameterValue("s");
        if (s == null) {
            if (!ArgUtils.isFalse(q.getParameterValue("relevance"))) list.sort((x, y) -> Double.compare(y.getValue().score, x.getValue().score));
            return list;
        }
        String st = s.trim();
        if (st.isEmpty() || st.equals("0") || st.matches("_*none_*")) return list;
        Comparator<Map.Entry<Doc, Query.Match>> cmp = null;
        for (String item : st.split(",")) {
            java.util.regex.Matcher m = Pattern.compile("\\s*(asc|desc)\\((.+)\\)\\s*").matcher(item);
            if (!m.matches()) throw new SearchClientException("Invalid sort: " + s);
            boolean desc = m.group(1).equals("desc");
            String key = m.group(2).trim();
            Comparator<Map.Entry<Doc, Query.Match>> c;
            if (key.equals("text_relevance") || key.equals("relevance")) {
                c = Comparator.comparingDouble(e -> e.getValue().score);
                if (desc) c = c.reversed();
            } else {
                c = (x, y) -> compareValues(x.getKey().first(key), y.getKey().first(key), desc);
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
        return list;
    }

    /** Missing values come last whatever the order. */
    static int compareValues(String a, String b, boolean desc) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        int c;
        try {
            c = Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException e) {
            c = a.compareToIgnoreCase(b);
        }
        return desc ? -c : c;
    }

    // ------------------------------------------------------------------ hits

    /** The metas asked for, or null for every field of the document. */
    List<String> askedMetas() {
        String v = q.getParameterValue("use_logic_hit_metas");
        if (v == null) v = q.getParameterValue("use_logic_metas");
        if (v == null || v.isBlank() || ArgUtils.isFalse(v) || ArgUtils.isTrue(v)) return null;
        List<String> names = new ArrayList<>();
        for (String n : v.split(",")) if (!n.isBlank()) names.add(n.trim());
        return names;
    }

    /** Builds the hit of a document; an unknown meta (when not allowed) is added to errors. */
    FullHit fullHit(Doc d, Query.Match match, MetaMapping mapping, List<String> errors, List<String> facets) throws SearchClientException {
        FullHit h = new FullHit();
        h.did = d.did;
        // Every hit gets slice 0, source "default" and build group "bg0" in this stub, whereas the
        // real engine reports the slice, source and build group the document was actually indexed
        // in.
        h.slice = 0;
        h.score = Math.round(match.score * 1000);
        h.url = d.physicalid;
        h.source = "default";
        h.buildGroup = "bg0";
        h.infos.put("did", String.valueOf(d.did));
        h.infos.put("url", d.physicalid);
        h.infos.put("score", String.valueOf(h.score));
        boolean allowUnknown = ArgUtils.isTrue(q.getParameterValue("allow_unknown_hit_meta"));
        List<String> asked = askedMetas();
        if (asked == null) {
            d.fields.forEach((name, values) -> h.metas.put(mapping.index(name, typeOf(values)), new ArrayList<>(values)));
        } else {
            for (String name : asked) {
                List<String> values = d.values(name);
                if (!values.isEmpty()) {
                    h.metas.put(mapping.index(name, typeOf(values)), new ArrayList<>(values));
                } else if (!allowUnknown && !known(name)) {
                    errors.add("No meta named '" + name + "' in search logic");
                }
            }
        }
        for (SearchParameter p : q.getParameters()) {
            String n = p.getName();
            if (!n.startsWith("hit_meta.") || !n.endsWith(".expr")) continue;
            String meta = n.substring("hit_meta.".length(), n.length() - ".expr".length());
            String expr = p.getValue().trim();
            if (!expr.matches("@[\\w.]+")) throw new SearchClientException("Cannot evaluate hit meta expression " + expr);
            String key = expr.substring(1);
            Double v = Query.number(d, match, key);
            if (v == null && key.startsWith("bb.")) v = key.equals("bb.nbchildren") ? (double) children(d) : Query.number(d, match, key.substring(3));
            if (v != null) h.metas.put(mapping.index(meta, Meta.MetaType.LONG), List.of(String.valueOf(v.longValue())));
        }
        for (String path : d.categories) {
            String facet = CategoryGroupImpl.split(path).get(0);
            if ((facets == null || facets.contains(facet) || facets.contains(Doc.escape(facet))) && !ArgUtils.isFalse(facetOption(facet, "in_hits"))) {
                h.categories.computeIfAbsent(facet, k -> new ArrayList<>()).add(path);
            }
        }
        return h;
    }

    private boolean known(String name) {
        for (Doc d : engine.docs()) if (!d.values(name).isEmpty()) return true;
        return false;
    }

    /** The number of relationships going out of the object. */
    int children(Doc d) {
        int n = 0;
        for (Doc r : engine.docs()) if (r.from != null && r.from.equalsIgnoreCase(d.physicalid)) n++;
        return n;
    }

    static Meta.MetaType typeOf(List<String> values) {
        boolean isLong = true, isDouble = true;
        for (String v : values) {
            isLong &= v.matches("-?\\d{1,18}");
            isDouble &= v.matches("-?\\d+\\.\\d+([eE][-+]?\\d+)?") || v.matches("-?\\d{1,18}");
        }
        return isLong ? Meta.MetaType.LONG : isDouble ? Meta.MetaType.DOUBLE : Meta.MetaType.STRING;
    }

    // ------------------------------------------------------------------ facets

    /** Facets asked by the parameter (and find_logic_facets): null for all, empty for none. */
    List<String> facetNames(Collection<Doc> docs, String param) {
        String v = q.getParameterValue(param);
        if (v == null && param.equals("use_logic_hit_facets")) v = q.getParameterValue("use_logic_facets");
        String regex = q.getParameterValue("find_logic_facets");
        if (v == null && regex == null) return null;
        List<String> names = new ArrayList<>();
        if (v != null && !v.isBlank() && !ArgUtils.isFalse(v)) {
            if (ArgUtils.isTrue(v)) return null;
            for (String n : v.split(",")) if (!n.isBlank()) names.add(n.trim());
        }
        if (regex != null) {
            Pattern p = Pattern.compile(regex);
            for (Doc d : docs) {
                for (String c : d.categories) {
                    String facet = CategoryGroupImpl.split(c).get(0);
                    if ((p.matcher(facet).matches() || p.matcher(Doc.escape(facet)).matches()) && !names.contains(facet)) names.add(facet);
                }
            }
        }
        return names;
    }

    /**
     * The facets of these documents: those named (null: all), plus those declared by facet.X.root=R:
     * the categories under R, where a leading Top/ClassProperties/ of R is optional in the paths.
     */
    List<CategoryGroupImpl> facets(Collection<Doc> docs, List<String> names) {
        Map<String, CategoryGroupImpl> groups = new LinkedHashMap<>();
        for (Doc d : docs) {
            for (String path : d.categories) {
                String facet = CategoryGroupImpl.split(path).get(0);
                List<String> levels = CategoryGroupImpl.split(path);
                String predicate = levels.size() > 2 ? levels.get(1) : "";
                if (names != null && (names.contains(predicate) || names.contains(Doc.escape(predicate)))) {
                    // a 6W predicate's own facet (ds6w:type of ds6w/ds6w:type/...): the categories under vocabulary/predicate
                    groups.computeIfAbsent(predicate, k -> new CategoryGroupImpl(k, facet + "/" + k)).add(levels.subList(2, levels.size()), 1);
                }
                if (names != null && !names.contains(facet) && !names.contains(Doc.escape(facet))) continue;
                groups.computeIfAbsent(facet, CategoryGroupImpl::new).add(path, 1);
            }
        }
        for (SearchParameter p : q.getParameters()) {
            String n = p.getName();
            if (!n.startsWith("facet.") || !n.endsWith(".root")) continue;
            String name = n.substring(6, n.length() - 5);
            String root = p.getValue();
            List<String> rootLevels = CategoryGroupImpl.split(root.replaceFirst("^Top/ClassProperties/", ""));
            CategoryGroupImpl g = new CategoryGroupImpl(name, root);
            for (Doc d : docs) {
                for (String path : d.categories) {
                    List<String> levels = CategoryGroupImpl.split(path.replaceFirst("^Top/ClassProperties/", ""));
                    if (levels.size() > rootLevels.size() && levels.subList(0, rootLevels.size()).equals(rootLevels)) {
                        g.add(levels.subList(rootLevels.size(), levels.size()), 1);
                    }
                }
            }
            groups.put(name, g);
        }
        for (CategoryGroupImpl g : groups.values()) {
            String key = Doc.escape(g.getName());
            g.clip(facetLimit(g.getName(), key, "max_per_level"), facetLimit(g.getName(), key, "max_depth"));
        }
        return new ArrayList<>(groups.values());
    }

    /** facet.NAME.what (NAME as given or escaped), or null. */
    private String facetOption(String name, String what) {
        String v = q.getParameterValue("facet." + name + "." + what);
        return v != null ? v : q.getParameterValue("facet." + Doc.escape(name) + "." + what);
    }

    private int facetLimit(String name, String key, String what) {
        for (String n : new String[] {"facet." + name + "." + what, "facet." + key + "." + what, "f." + name + "." + what}) {
            String v = q.getParameterValue(n);
            if (v != null) {
                try {
                    return Integer.parseInt(v.trim());
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /** f.NAME.expr=field with f.NAME.type=num_dynamic: nb_ranges ranges "[low;high]" of equal size. */
    List<CategoryGroupImpl> rangeFacets(Collection<Doc> docs) throws SearchClientException {
        List<CategoryGroupImpl> out = new ArrayList<>();
        for (SearchParameter p : q.getParameters()) {
            String n = p.getName();
            if (!n.startsWith("f.") || !n.endsWith(".expr")) continue;
            String name = n.substring(2, n.length() - 5);
            String type = q.getParameterValue("f." + name + ".type");
            if (!"num_dynamic".equals(type)) throw new SearchClientException("Facet type " + type + " of f." + name + " is not supported");
            int ranges = Math.max(1, intParam("f." + name + ".nb_ranges", 1));
            TreeSet<Long> values = new TreeSet<>();
            Map<Long, Integer> counts = new HashMap<>();
            for (Doc d : docs) {
                for (String v : d.values(p.getValue())) {
                    try {
                        long l = Long.parseLong(v.trim());
                        values.add(l);
                        counts.merge(l, 1, Integer::sum);
                    } catch (NumberFormatException ignored) {
                        // not a number: not in a range
                    }
                }
            }
            CategoryGroupImpl g = new CategoryGroupImpl(name);
            List<Long> sorted = new ArrayList<>(values);
            int per = (sorted.size() + ranges - 1) / Math.max(1, ranges);
            for (int i = 0; per > 0 && i < sorted.size(); i += per) {
                List<Long> chunk = sorted.subList(i, Math.min(sorted.size(), i + per));
                long hits = 0;
                for (Long l : chunk) hits += counts.get(l);
                g.add(name + "/[" + chunk.get(0) + ";" + chunk.get(chunk.size() - 1) + "]", hits);
            }
            out.add(g);
        }
        return out;
    }

    /** The answer handed to the program. */
    static final class Answer implements SearchAnswer {
        private final List<Hit> hits;
        private final Map<String, CategoryGroup> groups;
        private final Map<String, String> infos, stats;
        private final long matches;

        Answer(List<Hit> hits, Map<String, CategoryGroup> groups, Map<String, String> infos, Map<String, String> stats, long matches) {
            this.hits = hits;
            this.groups = groups;
            this.infos = infos;
            this.stats = stats;
            this.matches = matches;
        }

        @Override
        public List<Hit> getHits() {
            return hits;
        }

        @Override
        public Iterator<Hit> getHitsIterator() {
            return hits.iterator();
        }

        @Override
        public Collection<CategoryGroup> getCategoryGroups() {
            return new ArrayList<>(groups.values());
        }

        @Override
        public CategoryGroup getCategoryGroup(String name) {
            CategoryGroup g = groups.get(name);
            if (g == null) {
                for (CategoryGroup c : groups.values()) if (Doc.escape(c.getName()).equals(name.toLowerCase(Locale.ROOT))) g = c;
            }
            return g;
        }

        @Override
        public Map<String, String> getInfos() {
            return infos;
        }

        @Override
        @SuppressWarnings("rawtypes")
        public Map getStats() {
            return stats;
        }

        @Override
        public long getNumberOfMatches() {
            return matches;
        }

        @Override
        public long getNumberOfRetrievableHits() {
            return matches;
        }
    }
}
