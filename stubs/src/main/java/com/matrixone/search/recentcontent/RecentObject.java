// Stand-in for the PLM recent-content service: not the real product. A recently modified object.
package com.matrixone.search.recentcontent;

import java.util.HashSet;
import java.util.List;

import stubs.plm.PlmWorld;
import stubs.world.SampleWorld;

public class RecentObject {
    private final SampleWorld.BusObject object;

    RecentObject(SampleWorld.BusObject object) {
        this.object = object;
    }

    public String getPhysicalId() {
        return object.physicalid;
    }

    /** TYPES: the type lineage "types/Root/.../type"; else the attribute of that name, or null. */
    public String getField(String name) {
        return "TYPES".equals(name) ? PlmWorld.lineage(object.type) : object.attributes.get(name);
    }

    /** The object's own icon: its attribute IPML.IconName, or null. */
    public String getIPLMIconName() {
        return object.attributes.get("IPML.IconName");
    }

    /** The values of a ds6w predicate (e.g. ds6w:label), or null when the object has none. */
    public HashSet<String> getBasicDs6wField(String predicate) {
        List<String> values = object.metas.get(predicate);
        return values == null ? null : new HashSet<>(values);
    }
}
