// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client.results.fleaimpl;

import com.exalead.search.internal.answer.FullHit;
import com.exalead.search.internal.answer.MetaMapping;
import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A hit read from a FullHit; its metas are named through the answer's meta mapping. */
public class HitImpl implements Hit {
    private final FullHit hit;
    private final Map<String, Meta> metas = new LinkedHashMap<>();
    private final Map<String, CategoryGroup> groups = new LinkedHashMap<>();

    public HitImpl(FullHit hit, MetaMapping mapping) {
        this.hit = hit;
        hit.metas.forEach((i, values) -> {
            String name = mapping.names.get(i);
            metas.put(name, new Meta(name, mapping.types.get(i), values));
        });
        hit.categories.forEach((facet, paths) -> {
            CategoryGroupImpl g = new CategoryGroupImpl(facet);
            for (String p : paths) g.add(p, 1);
            groups.put(facet, g);
        });
    }

    @Override
    public int compareTo(Hit o) {
        return Long.compare(o.getScore(), getScore()) != 0 ? Long.compare(o.getScore(), getScore()) : Long.compare(getDid(), o.getDid());
    }

    @Override
    public String getUrl() {
        return hit.url;
    }

    @Override
    public String getSource() {
        return hit.source;
    }

    @Override
    public String getBuildGroup() {
        return hit.buildGroup;
    }

    @Override
    public long getDid() {
        return hit.did;
    }

    @Override
    public int getSlice() {
        return hit.slice;
    }

    @Override
    public long getScore() {
        return hit.score;
    }

    /**
     * Always 0 in this stub, whereas the library gives the number of hits the engine collapsed
     * into this one.
     */
    @Override
    public int getCollapsedHits() {
        return 0;
    }

    @Override
    public Map<String, String> getInfos() {
        return hit.infos;
    }

    @Override
    public String getInfo(String name) {
        return hit.infos.get(name);
    }

    @Override
    public String getInfo(InfoKey key) {
        return getInfo(key.name());
    }

    @Override
    public String getInfo(String name, String defaultValue) {
        return hit.infos.getOrDefault(name, defaultValue);
    }

    @Override
    public String getInfo(InfoKey key, String defaultValue) {
        return getInfo(key.name(), defaultValue);
    }

    @Override
    public Collection<Meta> getMetas() {
        return metas.values();
    }

    @Override
    public Meta getMeta(String name) {
        return metas.get(name);
    }

    @Override
    public Collection<CategoryGroup> getCategoryGroups() {
        return new ArrayList<>(groups.values());
    }

    @Override
    public CategoryGroup getCategoryGroup(String name) {
        return groups.get(name);
    }

    @Override
    public String toString() {
        List<String> m = new ArrayList<>();
        metas.forEach((k, v) -> m.add(k + "=" + v.getStringValues()));
        return "hit " + hit.did + " " + m;
    }
}
