// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client;

public enum SearchAPIVersion { V6R2015X, V6R2016X }
