// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.papi.helper;

import java.util.ArrayList;
import java.util.List;

import stubs.engine.Engine;

/** Pushes documents to a connector of the consolidation server: here they join the in-memory index. */
public class PushAPI {
    private final String connector;

    /** @param connector the push connector name (e.g. "default") */
    public PushAPI(String host, int port, String connector) {
        this.connector = connector;
    }

    public void addDocumentList(Document[] documents) throws PushAPIException {
        List<Engine.Pushed> pushed = new ArrayList<>();
        for (Document d : documents) {
            if (d.getUri() == null || d.getUri().isEmpty()) throw new PushAPIException("document without URI (connector " + connector + ")");
            Engine.Pushed p = new Engine.Pushed(d.getUri());
            d.getMetas().forEach((k, v) -> p.metas.put(k, new ArrayList<>(v)));
            if (d.getStamp() != null) p.metas.put("stamp", List.of(d.getStamp()));
            pushed.add(p);
        }
        Engine.get().push(pushed);
    }
}
