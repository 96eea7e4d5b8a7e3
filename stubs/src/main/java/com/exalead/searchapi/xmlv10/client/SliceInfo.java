// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

/** What the index reports about one slice; see SliceInfoImpl. */
public interface SliceInfo {
}
