// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

/** Type only: the program names it but calls nothing on it. */
public class AggregationFunction {
}
