// Stand-in for the search engine: not the real product. Parser and evaluator of the query language
// the program sends (field:value terms, phrases, AND/OR/BOR/NOT/OPT, {k=v} tags, #operators).
package stubs.engine;

import com.exalead.searchapi.xmlv10.client.SearchClientException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed query. {@link #parse} reads one expression; {@link Node#eval} gives the matching documents,
 * each with a score and the numeric tags set by {k=v} annotations (e.g. needSecu, pattern).
 */
final class Query {

    /** One matching document: its text score and its tags. */
    static final class Match {
        double score;
        final Map<String, Long> props = new HashMap<>();

        Match copy() {
            Match m = new Match();
            m.score = score;
            m.props.putAll(props);
            return m;
        }
    }

    /** Documents matched by a node, in index order of insertion. */
    static final class Result extends LinkedHashMap<Doc, Match> {
    }

    /** What evaluation reads: the documents and the named parts of the query (#query(name)). */
    static final class Ctx {
        final List<Doc> docs;
        final Function<String, String> named;
        private final Map<String, Result> cache = new HashMap<>();
        private final Set<String> running = new java.util.HashSet<>();

        Ctx(List<Doc> docs, Function<String, String> named) {
            this.docs = docs;
            this.named = named;
        }

        Result ref(String name) throws SearchClientException {
            Result r = cache.get(name);
            if (r != null) return r;
            String text = named.apply(name);
            if (text == null) throw new SearchClientException("Query parsing failed: unknown query '" + name + "' in #query(" + name + ")");
            if (!running.add(name)) throw new SearchClientException("Query parsing failed: #query(" + name + ") refers to itself");
            r = parse(text).eval(this);
            running.remove(name);
            cache.put(name, r);
            return r;
        }
    }

    abstract static class Node {
        abstract Result eval(Ctx ctx) throws SearchClientException;

        /** The literal text of a bare word or quoted string, else null. */
        String literal() {
            return null;
        }
    }

    private Query() {
    }

    // ------------------------------------------------------------------ nodes

    static final class Const extends Node {
        final boolean all;

        Const(boolean all) {
            this.all = all;
        }

        @Override
        Result eval(Ctx ctx) {
            Result r = new Result();
            if (all) for (Doc d : ctx.docs) r.put(d, new Match());
            return r;
        }
    }

    /**
     * field:value, field>=value ..., or a bare word/phrase (field null: any field). A quoted value
     * holding '~' is a token list (as in security queries): it matches any of its tokens.
     */
    static final class Term extends Node {
        final String field, op, value;
        final boolean quoted;

        Term(String field, String op, String value, boolean quoted) {
            this.field = field == null ? null : field.toLowerCase(Locale.ROOT);
            this.op = op;
            this.value = value;
            this.quoted = quoted;
        }

        @Override
        String literal() {
            return field == null ? value : null;
        }

        @Override
        Result eval(Ctx ctx) {
            Result r = new Result();
            for (Doc d : ctx.docs) {
                if (matches(d)) {
                    Match m = new Match();
                    // Each document that a term matches gets a fixed score of 1 here, whatever the
                    // word's frequency or the field it is found in, so scores from this stub only
                    // count matched terms plus any b= and w= boosts; a real search engine ranks
                    // matches by relevance.
                    m.score = 1;
                    r.put(d, m);
                }
            }
            return r;
        }

        boolean matches(Doc d) {
            if (field == null) {
                for (List<String> vs : d.fields.values()) for (String v : vs) if (textMatch(v, value)) return true;
                return false;
            }
            for (String v : d.values(field)) {
                if (quoted && value.indexOf('~') >= 0) {
                    // a token list "a~b~c" (security tokens): any of them
                    for (String part : value.split("~")) if (!part.isEmpty() && textMatch(v, part)) return true;
                } else if (":".equals(op) || "=".equals(op)) {
                    if (textMatch(v, value)) return true;
                } else if (compare(v, value, op)) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class And extends Node {
        final List<Node> items;

        And(List<Node> items) {
            this.items = items;
        }

        @Override
        Result eval(Ctx ctx) throws SearchClientException {
            Result acc = null;
            for (Node n : items) {
                Result r = n.eval(ctx);
                if (acc == null) {
                    acc = copy(r);
                    continue;
                }
                Result next = new Result();
                for (Map.Entry<Doc, Match> e : acc.entrySet()) {
                    Match other = r.get(e.getKey());
                    if (other != null) next.put(e.getKey(), merge(e.getValue(), other, null));
                }
                acc = next;
            }
            return acc == null ? new Const(true).eval(ctx) : acc;
        }
    }

    static final class Or extends Node {
        final List<Node> items;
        final Map<String, String> opts;

        Or(List<Node> items, Map<String, String> opts) {
            this.items = items;
            this.opts = opts;
        }

        @Override
        Result eval(Ctx ctx) throws SearchClientException {
            Result acc = new Result();
            for (Node n : items) {
                for (Map.Entry<Doc, Match> e : n.eval(ctx).entrySet()) {
                    Match old = acc.get(e.getKey());
                    acc.put(e.getKey(), old == null ? e.getValue().copy() : merge(old, e.getValue(), opts));
                }
            }
            return acc;
        }
    }

    static final class Not extends Node {
        final Node item;

        Not(Node item) {
            this.item = item;
        }

        @Override
        Result eval(Ctx ctx) throws SearchClientException {
            Result excluded = item.eval(ctx);
            Result r = new Result();
            for (Doc d : ctx.docs) if (!excluded.containsKey(d)) r.put(d, new Match());
            return r;
        }
    }

    /** OPT x: restricts nothing, adds the score of x to the documents it matches. */
    static final class Opt extends Node {
        final Node item;

        Opt(Node item) {
            this.item = item;
        }

        @Override
        Result eval(Ctx ctx) throws SearchClientException {
            Result scored = item.eval(ctx);
            Result r = new Result();
            for (Doc d : ctx.docs) {
                Match m = scored.containsKey(d) ? scored.get(d).copy() : new Match();
                r.put(d, m);
            }
            return r;
        }
    }

    /** x{k=v,...}: sets the numeric tags k on every match of x; b= and w= add to the score. */
    static final class Tagged extends Node {
        final Node item;
        final Map<String, String> opts;

        Tagged(Node item, Map<String, String> opts) {
            this.item = item;
            this.opts = opts;
        }

        @Override
        Result eval(Ctx ctx) throws SearchClientException {
            Result r = item.eval(ctx);
            tag(r, opts);
            return r;
        }
    }

    static final class Ref extends Node {
        final String name;

        Ref(String name) {
            this.name = name;
        }

        @Override
        Result eval(Ctx ctx) throws SearchClientException {
            return copy(ctx.ref(name));
        }
    }

    /** #name{opts}(arg, arg ...): each comma-separated segment holds one or more expressions. */
    static final class Op extends Node {
        final String name;
        final Map<String, String> opts;
        final List<List<Node>> segments;

        Op(String name, Map<String, String> opts, List<List<Node>> segments) {
            this.name = name.toLowerCase(Locale.ROOT);
            this.opts = opts;
            this.segments = segments;
        }

        List<Node> flat() {
            List<Node> all = new ArrayList<>();
            for (List<Node> s : segments) all.addAll(s);
            return all;
        }

        String lit(int i) throws SearchClientException {
            List<Node> all = flat();
            String v = i < all.size() ? all.get(i).literal() : null;
            if (v == null) throw new SearchClientException("Query parsing failed: #" + name + " expects a name or string as argument " + (i + 1));
            return v;
        }

        Node arg(int i) throws SearchClientException {
            List<Node> all = flat();
            if (i >= all.size()) throw new SearchClientException("Query parsing failed: #" + name + " expects " + (i + 1) + " arguments");
            return all.get(i);
        }

        @Override
        Result eval(Ctx ctx) throws SearchClientException {
            Result r;
            switch (name) {
                case "true", "all" -> r = new Const(true).eval(ctx);
                case "false", "none" -> r = new Const(false).eval(ctx);
                case "query" -> r = copy(ctx.ref(lit(0)));
                case "and" -> r = new And(flat()).eval(ctx);
                case "or", "bor" -> r = new Or(flat(), opts).eval(ctx);
                case "not" -> r = new Not(flat().size() == 1 ? arg(0) : new And(flat())).eval(ctx);
                case "innerjoin" -> r = innerJoin(ctx, lit(0), arg(1).eval(ctx), arg(2).eval(ctx));
                case "filter" -> r = filter(lit(0), arg(1).eval(ctx));
                case "anumpattern" -> r = pattern(ctx, lit(1), lit(2));
                case "alphanum" -> r = pattern(ctx, lit(0), lit(1));
                default -> throw new SearchClientException("Query parsing failed: operator #" + name + " is not supported by this search engine");
            }
            tag(r, opts);
            return r;
        }

        private Result innerJoin(Ctx ctx, String field, Result left, Result right) {
            Map<String, Match> rightByKey = new HashMap<>();
            for (Map.Entry<Doc, Match> e : right.entrySet()) {
                for (String v : e.getKey().values(field)) {
                    String k = v.toLowerCase(Locale.ROOT);
                    Match old = rightByKey.get(k);
                    rightByKey.put(k, old == null ? e.getValue().copy() : merge(old, e.getValue(), opts));
                }
            }
            boolean joinRight = opts.values().stream().anyMatch("JOIN_RIGHT"::equalsIgnoreCase);
            Result r = new Result();
            for (Map.Entry<Doc, Match> e : left.entrySet()) {
                Match joined = null;
                for (String v : e.getKey().values(field)) {
                    Match m = rightByKey.get(v.toLowerCase(Locale.ROOT));
                    if (m != null) joined = joined == null ? m.copy() : merge(joined, m, opts);
                }
                if (joined == null) continue;
                Match out = e.getValue().copy();
                if (joinRight) out.props.putAll(joined.props);
                else joined.props.forEach(out.props::putIfAbsent);
                r.put(e.getKey(), out);
            }
            return r;
        }

        private Result pattern(Ctx ctx, String field, String value) {
            Result r = new Result();
            Pattern p = Pattern.compile(wildcard(value), Pattern.CASE_INSENSITIVE);
            for (Doc d : ctx.docs) {
                for (String v : d.values(field)) {
                    if (p.matcher(v).matches()) {
                        r.put(d, new Match());
                        break;
                    }
                }
            }
            return r;
        }
    }

    private static final Pattern COMPARISON = Pattern.compile("\\s*@([\\w.]+)\\s*(==|!=|>=|<=|>|<)\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    /** #filter("@tag==2 && @x<3 || ...", x): keeps the matches whose tags (or numeric fields) pass. */
    static Result filter(String expr, Result in) throws SearchClientException {
        Result r = new Result();
        for (Map.Entry<Doc, Match> e : in.entrySet()) {
            boolean any = false;
            for (String alt : expr.split("\\|\\|")) {
                boolean all = true;
                for (String cond : alt.split("&&")) {
                    Matcher m = COMPARISON.matcher(cond);
                    if (!m.matches()) throw new SearchClientException("Query parsing failed: cannot evaluate filter expression '" + expr + "'");
                    Double v = number(e.getKey(), e.getValue(), m.group(1));
                    all &= v != null && compareNumbers(v, Double.parseDouble(m.group(3)), m.group(2));
                }
                any |= all;
            }
            if (any) r.put(e.getKey(), e.getValue());
        }
        return r;
    }

    /** The value of @name: a tag of the match, else a numeric field of the document. */
    static Double number(Doc d, Match m, String name) {
        Long p = m.props.get(name);
        if (p != null) return p.doubleValue();
        String f = d.first(name);
        try {
            return f == null ? null : Double.parseDouble(f.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ matching helpers

    private static final Set<String> SCORE_OPTS = Set.of("b", "w");
    private static final Set<String> IGNORED_OPTS = Set.of("k", "source", "maxnblists", "seqid", "groupid");

    static void tag(Result r, Map<String, String> opts) {
        for (Map.Entry<String, String> o : opts.entrySet()) {
            String k = o.getKey();
            if (o.getValue() == null || k.contains(".") || IGNORED_OPTS.contains(k.toLowerCase(Locale.ROOT))) continue;
            try {
                double v = Double.parseDouble(o.getValue());
                for (Match m : r.values()) {
                    if (SCORE_OPTS.contains(k)) m.score += v;
                    else m.props.put(k, (long) v);
                }
            } catch (NumberFormatException ignored) {
                // a non-numeric option (e.g. source="MOT") tags nothing
            }
        }
    }

    /** Merges the tags of two matches of one document: by the "tag.policy" option (MIN or MAX), else bitwise or. */
    static Match merge(Match a, Match b, Map<String, String> opts) {
        Match m = a.copy();
        m.score += b.score;
        for (Map.Entry<String, Long> e : b.props.entrySet()) {
            Long old = m.props.get(e.getKey());
            if (old == null) {
                m.props.put(e.getKey(), e.getValue());
                continue;
            }
            String policy = opts == null ? null : opts.get(e.getKey() + ".policy");
            long v = "MIN".equalsIgnoreCase(policy) ? Math.min(old, e.getValue())
                    : "MAX".equalsIgnoreCase(policy) ? Math.max(old, e.getValue()) : old | e.getValue();
            m.props.put(e.getKey(), v);
        }
        return m;
    }

    static Result copy(Result r) {
        Result c = new Result();
        r.forEach((d, m) -> c.put(d, m.copy()));
        return c;
    }

    /** Lower-case words; '%' stays inside a word, so a URL-encoded value (link metas) is not cut at its escapes. */
    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}*?%]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /** A value matches when equal (case aside), or when the words of the query appear in a row in it ("*" ends a prefix). */
    static boolean textMatch(String value, String query) {
        if (value.equalsIgnoreCase(query)) return true;
        List<String> q = words(query), v = words(value);
        if (q.isEmpty()) return false;
        for (int i = 0; i + q.size() <= v.size(); i++) {
            boolean ok = true;
            for (int j = 0; j < q.size() && ok; j++) ok = wordMatch(v.get(i + j), q.get(j));
            if (ok) return true;
        }
        return false;
    }

    private static boolean wordMatch(String word, String q) {
        return q.indexOf('*') < 0 && q.indexOf('?') < 0 ? word.equals(q) : word.matches(wildcard(q));
    }

    static String wildcard(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    static boolean compare(String value, String bound, String op) {
        try {
            return compareNumbers(Double.parseDouble(value.trim()), Double.parseDouble(bound.trim()), op);
        } catch (NumberFormatException e) {
            int c = value.compareToIgnoreCase(bound);
            return compareNumbers(c, 0, op);
        }
    }

    static boolean compareNumbers(double a, double b, String op) {
        return switch (op) {
            case "==", "=", ":" -> a == b;
            case "!=" -> a != b;
            case ">=" -> a >= b;
            case "<=" -> a <= b;
            case ">" -> a > b;
            case "<" -> a < b;
            default -> false;
        };
    }

    // ------------------------------------------------------------------ parser

    /** Parses one query text; a syntax error is a SearchClientException. */
    static Node parse(String text) throws SearchClientException {
        Parser p = new Parser(text);
        Node n = p.parseOr(true, null);
        p.ws();
        if (p.pos < text.length()) throw p.error("unexpected '" + text.charAt(p.pos) + "'");
        return n;
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        SearchClientException error(String what) {
            return new SearchClientException("Query parsing failed at " + pos + ": " + what + " in: " + s);
        }

        void ws() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        boolean at(char c) {
            ws();
            return pos < s.length() && s.charAt(pos) == c;
        }

        boolean end() {
            ws();
            return pos >= s.length() || s.charAt(pos) == ')' || s.charAt(pos) == ',';
        }

        /** The keyword at the cursor (AND, OR, BOR, NOT, OPT), without consuming it. */
        String keyword() {
            ws();
            int e = pos;
            while (e < s.length() && Character.isUpperCase(s.charAt(e))) e++;
            String w = s.substring(pos, e);
            boolean delimited = e >= s.length() || Character.isWhitespace(s.charAt(e)) || s.charAt(e) == '(';
            return delimited && Set.of("AND", "OR", "BOR", "NOT", "OPT").contains(w) ? w : null;
        }

        Node parseOr(boolean juxtaposition, String field) throws SearchClientException {
            List<Node> items = new ArrayList<>();
            items.add(parseAnd(juxtaposition, field));
            String k;
            while ((k = keyword()) != null && (k.equals("OR") || k.equals("BOR"))) {
                pos += k.length();
                items.add(parseAnd(juxtaposition, field));
            }
            return items.size() == 1 ? items.get(0) : new Or(items, Map.of());
        }

        Node parseAnd(boolean juxtaposition, String field) throws SearchClientException {
            List<Node> items = new ArrayList<>();
            items.add(parseUnary(field));
            while (true) {
                String k = keyword();
                if ("AND".equals(k)) {
                    pos += 3;
                    items.add(parseUnary(field));
                } else if (juxtaposition && !end() && !"OR".equals(k) && !"BOR".equals(k)) {
                    items.add(parseUnary(field));
                } else {
                    break;
                }
            }
            return items.size() == 1 ? items.get(0) : new And(items);
        }

        Node parseUnary(String field) throws SearchClientException {
            String k = keyword();
            if ("NOT".equals(k)) {
                pos += 3;
                return new Not(parseUnary(field));
            }
            if ("OPT".equals(k)) {
                pos += 3;
                return new Opt(parseUnary(field));
            }
            Node n = parsePrimary(field);
            if (pos < s.length() && s.charAt(pos) == '{') n = new Tagged(n, options());
            return n;
        }

        Node parsePrimary(String field) throws SearchClientException {
            ws();
            if (pos >= s.length()) throw error("missing expression");
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                if (at(')')) {
                    pos++;
                    return new Const(false);
                }
                Node n = parseOr(true, field);
                expect(')');
                return n;
            }
            if (c == '#') return operator();
            if (c == '"') return new Term(field, ":", quoted(), true);
            String w = word();
            if (w.isEmpty()) throw error("unexpected '" + c + "'");
            String op = null;
            if (pos < s.length()) {
                if (s.startsWith(">=", pos) || s.startsWith("<=", pos) || s.startsWith("==", pos)) op = s.substring(pos, pos + 2);
                else if (":<>=".indexOf(s.charAt(pos)) >= 0) op = s.substring(pos, pos + 1);
            }
            if (op == null) return new Term(field, ":", w, false);
            pos += op.length();
            if ("==".equals(op)) op = "=";
            if (pos < s.length() && s.charAt(pos) == '(') {
                if (!":".equals(op) && !"=".equals(op)) throw error("a range needs one value");
                pos++;
                Node n = parseOr(true, w);
                expect(')');
                return n;
            }
            boolean isQuoted = pos < s.length() && s.charAt(pos) == '"';
            return new Term(w, op, isQuoted ? quoted() : value(), isQuoted);
        }

        Node operator() throws SearchClientException {
            pos++; // '#'
            int b = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
            String name = s.substring(b, pos);
            Map<String, String> opts = pos < s.length() && s.charAt(pos) == '{' ? options() : Map.of();
            List<List<Node>> segments = new ArrayList<>();
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                List<Node> seg = new ArrayList<>();
                while (true) {
                    ws();
                    if (pos >= s.length()) throw error("missing ')' after #" + name);
                    char c = s.charAt(pos);
                    if (c == ')') {
                        pos++;
                        break;
                    }
                    if (c == ',') {
                        pos++;
                        segments.add(seg);
                        seg = new ArrayList<>();
                        continue;
                    }
                    seg.add(parseOr(false, null));
                }
                if (!seg.isEmpty() || !segments.isEmpty()) segments.add(seg);
            }
            if (name.equals("query")) {
                if (segments.size() != 1 || segments.get(0).size() != 1 || segments.get(0).get(0).literal() == null) throw error("#query needs one name");
                Node ref = new Ref(segments.get(0).get(0).literal());
                return opts.isEmpty() ? ref : new Tagged(ref, opts);
            }
            return new Op(name, opts, segments);
        }

        /** {k=v,k2="v2",flag}: keys are kept as written, values unquoted (null for a flag). */
        Map<String, String> options() throws SearchClientException {
            pos++; // '{'
            int b = pos;
            boolean inQuote = false;
            while (pos < s.length() && (inQuote || s.charAt(pos) != '}')) {
                if (s.charAt(pos) == '"') inQuote = !inQuote;
                pos++;
            }
            if (pos >= s.length()) throw error("missing '}'");
            String body = s.substring(b, pos++);
            Map<String, String> opts = new LinkedHashMap<>();
            for (String part : body.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                if (part.isBlank()) continue;
                int eq = part.indexOf('=');
                String k = (eq < 0 ? part : part.substring(0, eq)).trim();
                String v = eq < 0 ? null : part.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
                opts.put(k, v);
            }
            return opts;
        }

        void expect(char c) throws SearchClientException {
            if (!at(c)) throw error("missing '" + c + "'");
            pos++;
        }

        String quoted() throws SearchClientException {
            pos++; // opening quote
            StringBuilder sb = new StringBuilder();
            while (pos < s.length() && s.charAt(pos) != '"') {
                char c = s.charAt(pos++);
                if (c == '\\' && pos < s.length()) c = s.charAt(pos++);
                sb.append(c);
            }
            if (pos >= s.length()) throw error("missing closing quote");
            pos++;
            return sb.toString();
        }

        /** A field name or bare word: stops at spaces, brackets, braces, commas, quotes and operators. */
        String word() {
            int b = pos;
            while (pos < s.length() && " \t\r\n(){},\":<>=#".indexOf(s.charAt(pos)) < 0) pos++;
            return s.substring(b, pos);
        }

        /** An unquoted value after an operator: may hold ':' (times, namespaced values). */
        String value() {
            int b = pos;
            while (pos < s.length() && " \t\r\n(){},\"".indexOf(s.charAt(pos)) < 0) pos++;
            return s.substring(b, pos);
        }
    }
}
