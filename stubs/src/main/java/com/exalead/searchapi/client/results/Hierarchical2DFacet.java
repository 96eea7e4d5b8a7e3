// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.client.results;

/** Type only: the program names it but calls nothing on it. */
public class Hierarchical2DFacet {
}
