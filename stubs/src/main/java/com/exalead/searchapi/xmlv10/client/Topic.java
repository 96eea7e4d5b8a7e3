// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

/** Holds the refinement state of a category. */
public class Topic {
    public enum State { DISPLAYED, REFINED, EXCLUDED }
}
