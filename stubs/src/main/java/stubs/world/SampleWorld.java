// Stand-in support: not part of any real product. The sample world that the search engine
// stand-in and the PLM database stand-in both serve, read from one JSON file.
package stubs.world;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sample world: users, business objects and relationships.
 * <p>
 * The file is named by the system property {@code stubs.world} or the environment variable
 * {@code STUBS_WORLD}; without either, the {@code sample-world.json} resource of the stubs jar is read.
 * Format: {@code {"users":[...], "objects":[...], "relationships":[...]}}, see {@link User},
 * {@link BusObject} and {@link Relationship} for the keys.
 */
public final class SampleWorld {

    /** {"name","password","tenant","securityContexts":[...],"tokens":[...]} */
    public static final class User {
        public final String name, password, tenant;
        public final List<String> securityContexts, tokens;

        User(JsonObject o) {
            name = o.getString("name");
            password = o.getString("password", "");
            tenant = o.getString("tenant", "OnPremise");
            securityContexts = strings(o, "securityContexts");
            tokens = strings(o, "tokens");
        }
    }

    /**
     * {"physicalid","type","name","revision","current","owner","modified","created","vault","policy",
     * "attributes":{...}, "metas":{name: value or [values]}, "categories":["path/of/category"],
     * "readers":[security tokens], "box":[xmin,ymin,zmin,xmax,ymax,zmax]}; the box (world coordinates)
     * is kept as the meta "box", its six numbers separated by spaces.
     */
    public static final class BusObject {
        public final String physicalid, type, name, revision, current, owner, modified, created, vault, policy;
        public final Map<String, String> attributes;
        public final Map<String, List<String>> metas;
        public final List<String> categories, readers;

        BusObject(JsonObject o) {
            physicalid = o.getString("physicalid");
            type = o.getString("type", "");
            name = o.getString("name", "");
            revision = o.getString("revision", "");
            current = o.getString("current", "");
            owner = o.getString("owner", "");
            modified = o.getString("modified", "");
            created = o.getString("created", modified);
            vault = o.getString("vault", "vplm");
            policy = o.getString("policy", "");
            attributes = stringMap(o.getJsonObject("attributes"));
            metas = new LinkedHashMap<>();
            JsonObject m = o.getJsonObject("metas");
            if (m != null) {
                for (Map.Entry<String, JsonValue> e : m.entrySet()) {
                    metas.put(e.getKey(), e.getValue() instanceof JsonArray a ? strings(a) : List.of(text(e.getValue())));
                }
            }
            if (o.containsKey("box")) metas.put("box", List.of(String.join(" ", strings(o, "box"))));
            categories = strings(o, "categories");
            readers = strings(o, "readers");
        }

        /** True where a user holding these tokens may read the object (an object without readers is public). */
        public boolean readableBy(List<String> tokens) {
            return readers.isEmpty() || readers.stream().anyMatch(tokens::contains);
        }
    }

    /** {"physicalid","type","from","to","attributes":{...}} with from/to the ends' physical ids. */
    public static final class Relationship {
        public final String physicalid, type, from, to;
        public final Map<String, String> attributes;

        Relationship(JsonObject o) {
            physicalid = o.getString("physicalid");
            type = o.getString("type", "");
            from = o.getString("from");
            to = o.getString("to");
            attributes = stringMap(o.getJsonObject("attributes"));
        }
    }

    private static volatile SampleWorld instance;

    public final List<User> users = new ArrayList<>();
    public final List<BusObject> objects = new ArrayList<>();
    public final List<Relationship> relationships = new ArrayList<>();
    /** The whole file, for the sections the stand-ins read directly (tenants, types, pages, programs, accessLists, vocabularies). */
    public final JsonObject json;

    /** The world of the configured file, read once. */
    public static SampleWorld get() {
        if (instance == null) {
            synchronized (SampleWorld.class) {
                if (instance == null) {
                    instance = load();
                }
            }
        }
        return instance;
    }

    private static SampleWorld load() {
        String path = System.getProperty("stubs.world", System.getenv("STUBS_WORLD"));
        try (InputStream in = path != null ? Files.newInputStream(Path.of(path))
                : SampleWorld.class.getResourceAsStream("/sample-world.json");
             JsonReader reader = Json.createReader(in)) {
            return new SampleWorld(reader.readObject());
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the sample world " + path, e);
        }
    }

    SampleWorld(JsonObject root) {
        json = root;
        for (JsonValue v : list(root, "users")) users.add(new User(v.asJsonObject()));
        for (JsonValue v : list(root, "objects")) objects.add(new BusObject(v.asJsonObject()));
        for (JsonValue v : list(root, "relationships")) relationships.add(new Relationship(v.asJsonObject()));
    }

    public User user(String name) {
        return users.stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
    }

    public BusObject object(String physicalid) {
        return objects.stream().filter(o -> o.physicalid.equals(physicalid)).findFirst().orElse(null);
    }

    private static List<JsonValue> list(JsonObject o, String key) {
        JsonArray a = o.getJsonArray(key);
        return a == null ? List.of() : a;
    }

    private static List<String> strings(JsonObject o, String key) {
        JsonArray a = o.getJsonArray(key);
        return a == null ? List.of() : strings(a);
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonValue v : a) out.add(text(v));
        return Collections.unmodifiableList(out);
    }

    private static Map<String, String> stringMap(JsonObject o) {
        Map<String, String> out = new LinkedHashMap<>();
        if (o != null) o.forEach((k, v) -> out.put(k, text(v)));
        return out;
    }

    private static String text(JsonValue v) {
        return v instanceof JsonString s ? s.getString() : v.toString();
    }
}
