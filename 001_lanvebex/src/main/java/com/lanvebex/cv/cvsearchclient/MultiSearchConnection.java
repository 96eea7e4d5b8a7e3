/*
 * Holds one search server's host, search-API port and build group, as collected by
 * MultiSearchServer; the fields are set only in the constructor.
 */
package com.lanvebex.cv.cvsearchclient;

public class MultiSearchConnection {
  public String getHost() {
    return host;
  }

  public int getSearchPort() {
    return apiPort;
  }

  public String getBuildGroup() {
    return buildGroup;
  }

  private String host;
  private int apiPort;
  private String buildGroup;


  public MultiSearchConnection(String host, int searchPort, String buildGroup) {
    this.host = host;
    this.apiPort = searchPort;
    this.buildGroup = buildGroup;
  }
}
