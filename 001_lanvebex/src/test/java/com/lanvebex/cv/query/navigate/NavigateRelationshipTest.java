/*
 * Checks that a navigate step set to return relationships keeps a relationship hit and records its
 * to end. The Hit is a dynamic proxy that answers getMeta from a fixed map, so the test needs no
 * search server.
 */
package com.lanvebex.cv.query.navigate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateFilter;
import com.lanvebex.federated_search.navigate_utils.ParsedNavigateRelationship;
import com.lanvebex.misc.CloudViewName;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NavigateRelationshipTest {
    private static Meta meta(String name, String value) {
        return new Meta(name, Meta.MetaType.STRING, List.of(value));
    }

    @Test
    void returnRelUnderRelToRelKeepsARelationshipEndingOnAnObject() {
        Map<String, Meta> metas = Map.of("physicalid", meta("physicalid", "R1"),
                CloudViewName.FROM_PHYSICALID, meta(CloudViewName.FROM_PHYSICALID, "BIKE"),
                CloudViewName.TO_PHYSICALID, meta(CloudViewName.TO_PHYSICALID, "WHEEL"));
        // Any method other than getMeta returns null from the proxy, so the code under test must
        // get what it needs from these three metas.
        Hit hit = (Hit) Proxy.newProxyInstance(Hit.class.getClassLoader(), new Class<?>[] {Hit.class},
                (proxy, method, args) -> "getMeta".equals(method.getName()) ? metas.get(args[0]) : null);
        NavigateRelationship toRel = new NavigateRelationship(
                new ParsedNavigateRelationship("1", new ParsedNavigateFilter(), "to", "return_rel", true));
        List<NavHit> kept = new ArrayList<>();
        // addYesHit passes each kept hit to the callback, which collects it. The first hit must be
        // a relationship hit whose to field holds the TO_PHYSICALID meta value.
        toRel.addYesHit(hit, (id, navHit) -> kept.add(navHit));
        assertEquals("WHEEL", ((NavHitRel) kept.get(0)).to);
    }
}
