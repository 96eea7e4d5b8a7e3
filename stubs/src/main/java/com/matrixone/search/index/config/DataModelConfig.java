// Stand-in for the PLM search-indexing config: not the real product. What is indexed, read from the
// sample world: its vaults, object and relationship types with their attributes and ds6w
// predicates, category trees; and the engine's time and size limits.
package com.matrixone.search.index.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import stubs.plm.Settings;
import stubs.world.SampleWorld;

public class DataModelConfig {
    private final List<IndexedVault> vaults = new ArrayList<>();
    /** Field name to DATE, INTEGER, DOUBLE, BOOLEAN or STRING, from all its values in the world. */
    private final Map<String, String> types = new LinkedHashMap<>();

    DataModelConfig(SampleWorld w) {
        Map<String, Set<String>> values = new LinkedHashMap<>();
        BiConsumer<String, Collection<String>> add = (k, v) -> values.computeIfAbsent(k, x -> new LinkedHashSet<>()).addAll(v);
        w.objects.forEach(o -> {
            o.attributes.forEach((k, v) -> add.accept(k, List.of(v)));
            o.metas.forEach(add);
        });
        w.relationships.forEach(r -> r.attributes.forEach((k, v) -> add.accept(k, List.of(v))));
        values.forEach((k, v) -> types.put(k, typeOf(v)));

        for (String vault : w.objects.stream().map(o -> o.vault).distinct().toList()) {
            Map<String, Map<String, Field>> boFields = new LinkedHashMap<>();
            Map<String, Map<String, Field>> relFields = new LinkedHashMap<>();
            Set<String> taxonomies = new LinkedHashSet<>();
            for (SampleWorld.BusObject o : w.objects) {
                if (o.vault.equals(vault)) {
                    Map<String, Field> f = boFields.computeIfAbsent(o.type, x -> new LinkedHashMap<>());
                    o.attributes.keySet().forEach(k -> f.putIfAbsent(k, new Field(k, null, types.get(k))));
                    o.metas.keySet().forEach(k -> f.putIfAbsent(k, new Field(k, k, types.get(k))));
                    o.categories.forEach(c -> taxonomies.add(c.split("/")[0]));
                }
            }
            for (SampleWorld.Relationship r : w.relationships) {
                SampleWorld.BusObject from = w.object(r.from);
                if (from != null && from.vault.equals(vault)) {
                    Map<String, Field> f = relFields.computeIfAbsent(r.type, x -> new LinkedHashMap<>());
                    r.attributes.keySet().forEach(k -> f.putIfAbsent(k, new Field(k, null, types.get(k))));
                }
            }
            vaults.add(new IndexedVault(vault,
                    boFields.entrySet().stream().map(e -> new BOIndexedType(e.getKey(), List.copyOf(e.getValue().values()))).toList(),
                    relFields.entrySet().stream().map(e -> new RelIndexedType(e.getKey(), List.copyOf(e.getValue().values()))).toList(),
                    taxonomies.stream().map(Taxonomy::new).toList()));
        }
    }

    private static String typeOf(Collection<String> values) {
        for (String[] t : new String[][] { { "DATE", "\\d{4}/\\d{2}/\\d{2}( \\d{2}:\\d{2}:\\d{2})?" },
                { "INTEGER", "-?\\d+" }, { "DOUBLE", "-?\\d+(\\.\\d+)?([eE]-?\\d+)?" }, { "BOOLEAN", "(?i)true|false" } }) {
            if (values.stream().allMatch(v -> v.matches(t[1]))) {
                return t[0];
            }
        }
        return "STRING";
    }

    public List<IndexedVault> indexedVaults() {
        return vaults;
    }

    /** The type of a ds6w predicate (the part after the last '/', any case); null if not indexed. */
    public String getDs6wPredicateConfigType(String predicate) {
        String name = predicate.substring(predicate.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return types.entrySet().stream().filter(e -> e.getKey().toLowerCase(Locale.ROOT).equals(name))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    /** Setting stubs.engine.maxHitsPerSlice, default 1000. */
    public int getMaxHitsPerSlice() {
        return Settings.getInt("stubs.engine.maxHitsPerSlice", 1000);
    }

    /** Setting stubs.engine.maxQueryTimeMS, default 10000. */
    public double getMaxQueryTimeMS() {
        return Settings.getInt("stubs.engine.maxQueryTimeMS", 10000);
    }

    /** Setting stubs.engine.maxTotalTimeMS, default 30000. */
    public double getMaxTotalTimeMS() {
        return Settings.getInt("stubs.engine.maxTotalTimeMS", 30000);
    }
}
