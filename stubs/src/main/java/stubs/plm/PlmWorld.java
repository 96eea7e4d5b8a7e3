// Stand-in support: not part of any real product. What the PLM database stand-in reads from the
// sample world: who may read what, selects on objects and relationships, the type tree, the admin
// sections (tenants, pages, programs, access lists).
package stubs.plm;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import stubs.world.SampleWorld;

public final class PlmWorld {

    public static final String DENIED = "#DENIED!";

    private PlmWorld() {
    }

    public static SampleWorld world() {
        return SampleWorld.get();
    }

    /** The security tokens of the context's user; an anonymous context has none. */
    public static List<String> tokens(Context ctx) {
        SampleWorld.User u = world().user(ctx.getUser());
        return u == null ? List.of() : u.tokens;
    }

    public static boolean readable(Context ctx, String physicalid) {
        SampleWorld.BusObject o = world().object(physicalid);
        return o != null && o.readableBy(tokens(ctx));
    }

    /**
     * The selects on the object of this physical id, in select order. A missing object gives
     * exists FALSE and empty values; an object the user may not read gives #DENIED! for all but
     * physicalid, id and exists.
     */
    public static Map<String, String> selectObject(Context ctx, String id, List<String> selects) {
        SampleWorld.BusObject o = world().object(id);
        boolean denied = o != null && !o.readableBy(tokens(ctx));
        Map<String, String> out = new LinkedHashMap<>();
        for (String s : selects) {
            out.put(s, o == null ? ("exists".equals(s) ? "FALSE" : "")
                    : "exists".equals(s) ? "TRUE"
                    : "physicalid".equals(s) || "id".equals(s) ? o.physicalid
                    : denied ? DENIED : objectValue(o, s));
        }
        return out;
    }

    private static String objectValue(SampleWorld.BusObject o, String select) {
        return switch (select) {
            case "type" -> o.type;
            case "name" -> o.name;
            case "revision" -> o.revision;
            case "current" -> o.current;
            case "owner" -> o.owner;
            case "modified" -> o.modified;
            case "originated" -> o.created;
            case "vault" -> o.vault;
            case "policy" -> o.policy;
            case "iov" -> accessListOf(o.physicalid);
            default -> attribute(o.attributes, select);
        };
    }

    /**
     * The selects on the relationship of this physical id. It may be read when both its ends may;
     * isfrozen is FALSE (relationships of the sample world are never frozen).
     */
    public static Map<String, String> selectRelationship(Context ctx, String id, List<String> selects) {
        SampleWorld.Relationship r = world().relationships.stream()
                .filter(x -> x.physicalid.equals(id)).findFirst().orElse(null);
        boolean denied = r != null && !(readable(ctx, r.from) && readable(ctx, r.to));
        Map<String, String> out = new LinkedHashMap<>();
        for (String s : selects) {
            out.put(s, r == null ? ("exists".equals(s) ? "FALSE" : "")
                    : "exists".equals(s) ? "TRUE"
                    : "physicalid".equals(s) || "id".equals(s) ? r.physicalid
                    : denied ? DENIED
                    : switch (s) {
                        case "type" -> r.type;
                        case "from.physicalid" -> r.from;
                        case "to.physicalid" -> r.to;
                        case "isfrozen" -> "FALSE";
                        default -> attribute(r.attributes, s);
                    });
        }
        return out;
    }

    /** attribute[NAME] gives the attribute's value; other unknown selects give "". */
    private static String attribute(Map<String, String> attributes, String select) {
        if (select.startsWith("attribute[") && select.endsWith("]")) {
            return attributes.getOrDefault(select.substring("attribute[".length(), select.length() - 1), "");
        }
        return "";
    }

    /** Ancestors of a type, nearest first, from the "types" section ({"name","parent"}). */
    public static List<String> parents(String type) {
        List<String> out = new ArrayList<>();
        for (String t = parent(type); t != null && !out.contains(t); t = parent(t)) {
            out.add(t);
        }
        return out;
    }

    private static String parent(String type) {
        for (JsonValue v : section("types")) {
            JsonObject t = v.asJsonObject();
            if (t.getString("name").equals(type)) {
                return t.getString("parent", null);
            }
        }
        return null;
    }

    /** The type lineage as the engine's taxonomy holds it: "types/Root/.../type". */
    public static String lineage(String type) {
        StringBuilder sb = new StringBuilder(type);
        for (String p : parents(type)) {
            sb.insert(0, p + '/');
        }
        return "types/" + sb;
    }

    public static JsonArray section(String name) {
        JsonArray a = world().json.getJsonArray(name);
        return a == null ? JsonValue.EMPTY_JSON_ARRAY : a;
    }

    /** The name of the access list whose "objects" hold this physical id, or "". */
    public static String accessListOf(String physicalid) {
        for (JsonValue v : section("accessLists")) {
            JsonObject acl = v.asJsonObject();
            JsonArray objects = acl.getJsonArray("objects");
            if (objects != null && objects.getValuesAs(jakarta.json.JsonString::getString).contains(physicalid)) {
                return acl.getString("name");
            }
        }
        return "";
    }
}
