// Stand-in for the PLM database client: not the real product. Answers the MQL commands the program
// runs from the sample world: list/print of tenant, program, page and accesslist, with
// "select ... dump [DELIM]" or "select ... json". $1, $2... are the arguments. Any other command
// fails with an error that getError() returns.
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

import stubs.plm.PlmWorld;

public class MQLCommand {

    private static final Pattern ARG = Pattern.compile("^['\"]?\\$(\\d+)['\"]?$");

    private String result = "";
    private String error = "";

    public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
        return execute(context, command, Arrays.asList(args));
    }

    /** The three flags (history, trimming, MQL notices) change nothing here. */
    public boolean executeCommand(Context context, boolean a, boolean b, boolean c, String command, String... args)
            throws MatrixException {
        return execute(context, command, Arrays.asList(args));
    }

    public boolean executeCommand(Context context, boolean a, boolean b, boolean c, String command, List<String> args)
            throws MatrixException {
        return execute(context, command, args);
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public static String exec(Context context, String command) throws MatrixException {
        MQLCommand mql = new MQLCommand();
        if (!mql.execute(context, command, List.of())) {
            throw new MatrixException(mql.error);
        }
        return mql.result;
    }

    /** Runs the command with arguments first, rest... and reads its result. */
    public static Reader runCommandStream(Context context, String command, String first, String... rest)
            throws MatrixException {
        List<String> args = new ArrayList<>();
        args.add(first);
        args.addAll(Arrays.asList(rest));
        MQLCommand mql = new MQLCommand();
        if (!mql.execute(context, command, args)) {
            throw new MatrixException(mql.error);
        }
        return new StringReader(mql.result);
    }

    private boolean execute(Context context, String command, List<String> args) throws MatrixException {
        if (context == null) {
            throw new MatrixException("No context");
        }
        context.checkOpen();
        try {
            result = run(tokens(command, args));
            error = "";
            return true;
        } catch (IllegalArgumentException e) {
            result = "";
            error = "Error: " + e.getMessage();
            return false;
        }
    }

    /** Splits on blanks (quotes group), then puts the arguments in place of $N. */
    private static List<String> tokens(String command, List<String> args) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("'[^']*'|\"[^\"]*\"|[^\\s;]+").matcher(command);
        while (m.find()) {
            String t = m.group();
            Matcher arg = ARG.matcher(t);
            if (arg.matches()) {
                int i = Integer.parseInt(arg.group(1)) - 1;
                if (i >= args.size()) {
                    throw new IllegalArgumentException("missing argument $" + (i + 1) + " in: " + command);
                }
                out.add(args.get(i));
            } else {
                out.add(t.replaceAll("^['\"]|['\"]$", ""));
            }
        }
        return out;
    }

    private static String run(List<String> t) {
        if (t.size() < 2 || !(t.get(0).equals("list") || t.get(0).equals("print"))) {
            throw new IllegalArgumentException("unknown command: " + String.join(" ", t));
        }
        boolean print = t.get(0).equals("print");
        Map<String, Map<String, List<String>>> objects = adminObjects(t.get(1));
        int i = 2;
        String name = i < t.size() && (print || !List.of("select", "dump", "json").contains(t.get(i))) ? t.get(i++) : "*";
        List<String> selects = new ArrayList<>();
        String delim = ",";
        boolean json = false;
        if (i < t.size() && t.get(i).equals("select")) {
            for (i++; i < t.size() && !t.get(i).equals("dump") && !t.get(i).equals("json"); i++) {
                selects.add(t.get(i));
            }
        }
        if (i < t.size() && t.get(i).equals("dump")) {
            delim = i + 1 < t.size() ? t.get(i + 1) : delim;
        } else if (i < t.size() && t.get(i).equals("json")) {
            json = true;
        }
        Pattern pattern = Pattern.compile(Pattern.quote(name).replace("*", "\\E.*\\Q"));
        List<Map<String, List<String>>> found = new ArrayList<>();
        objects.forEach((n, o) -> {
            if (print ? n.equals(name) || o.get("oid").contains(name) : pattern.matcher(n).matches()) {
                found.add(o);
            }
        });
        if (print && found.isEmpty()) {
            throw new IllegalArgumentException(t.get(1) + " '" + name + "' does not exist");
        }
        if (json) {
            JsonArrayBuilder a = Json.createArrayBuilder();
            for (Map<String, List<String>> o : found) {
                JsonObjectBuilder data = Json.createObjectBuilder();
                selects.forEach(s -> data.add(s, String.join(",", o.getOrDefault(s, List.of()))));
                a.add(Json.createObjectBuilder().add("name", o.get("name").get(0)).add("selectdata", data));
            }
            return a.build().toString();
        }
        List<String> lines = new ArrayList<>();
        for (Map<String, List<String>> o : found) {
            List<String> fields = new ArrayList<>();
            (selects.isEmpty() ? List.of("name") : selects).forEach(s -> fields.addAll(o.getOrDefault(s, List.of(""))));
            lines.add(String.join(delim, fields));
        }
        return String.join("\n", lines);
    }

    /** The admin objects of a kind by name, each as its selectable values. */
    private static Map<String, Map<String, List<String>>> adminObjects(String kind) {
        Map<String, Map<String, List<String>>> out = new LinkedHashMap<>();
        switch (kind) {
            case "tenant" -> PlmWorld.section("tenants").forEach(v -> {
                JsonObject o = v.asJsonObject();
                out.put(o.getString("name"), Map.of("name", List.of(o.getString("name")), "oid", List.of(),
                        "active", List.of(o.getBoolean("active", true) ? "TRUE" : "FALSE")));
            });
            case "program" -> PlmWorld.section("programs").forEach(v -> {
                String n = ((JsonString) v).getString();
                out.put(n, Map.of("name", List.of(n), "oid", List.of()));
            });
            case "page" -> {
                JsonObject pages = PlmWorld.world().json.getJsonObject("pages");
                if (pages != null) {
                    pages.forEach((n, v) -> out.put(n, Map.of("name", List.of(n), "oid", List.of(),
                            "content", List.of(((JsonString) v).getString()))));
                }
            }
            case "accesslist" -> PlmWorld.section("accessLists").forEach(v -> {
                JsonObject o = v.asJsonObject();
                List<String> passes = new ArrayList<>();
                List<String> access = new ArrayList<>();
                for (JsonValue e : o.getJsonArray("entries")) {
                    passes.add(e.asJsonObject().getString("pass"));
                    access.add(e.asJsonObject().getString("access"));
                }
                out.put(o.getString("name"), Map.of("name", List.of(o.getString("name")),
                        "oid", List.of(Integer.toString(o.getInt("oid"))),
                        "obsolete", List.of(o.getBoolean("obsolete", false) ? "TRUE" : "FALSE"),
                        "modified.generic", List.of(o.getString("modified", "")),
                        "access.pass", passes, "access", access));
            });
            default -> throw new IllegalArgumentException("unknown admin type: " + kind);
        }
        return out;
    }
}
