/*
 * Describes one search server reached through a Connection. The constructor first checks that the
 * host resolves, then builds the Search API and checkpoint URIs from the connection's base url. It
 * names the connector with the given index and creates a SearchClient with socket and connection
 * timeouts. Static helpers build the URLs from the connection's scheme, host and ports, and log
 * each one at startup.
 */
package com.lanvebex.cv.cvsearchclient;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.exalead.searchapi.xmlv10.client.SearchAPIVersion;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientFactory;
import com.matrixone.search.index.config.Connection;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Properties;

public class Slave {
  public final Connection c;
  public final SearchClient sc;
  public final String connector;
  public final URI sapiURL;
  public final URI checkpointURL;

  int nbSlice;

  public static final String INDEXING_SERVER_CONNECTOR_NAME = "consolidation-sxiconsolidation";
  public static final String PAPI_CONNECTOR_NAME = "default";
  public static final String SERIAL_CHECKPOINT = "serial";
  private static final String className = CloudviewState.class.getSimpleName();

  /**
   * Resolves the host through InetAddress.getByName and discards the result. An unresolvable host
   * throws UnknownHostException before any URI or client is built.
   */
  private static void checkBaseURL(final Connection e) throws UnknownHostException {
    InetAddress.getByName(e.getHost());
  }

  // http:// or https://
  private static StringBuilder buildProto(final Connection c) {
    final StringBuilder buf = new StringBuilder(256);

    // The scheme comes from isHttps; every URL built here starts from this buffer.
    if (c.isHttps()) {
      buf.append("https");
    } else {
      buf.append("http");
    }
    buf.append("://");
    return buf;
  }

  // <proto>://<host>:<cfgPort>/services?index_is_ready_list=true
  static String buildPortLookupURL(final Connection c, final String baseUrl) {
    final String url = buildProto(c).append(c.getHost()).append(':').append("" + c.getCfgPort())
        .append("/services?index_is_ready_list=true").toString();
    Log.startup.info("[{}][{}] Cloudview port lookup URL: {}", className, baseUrl, url);
    return url;
  }

  // <proto>://<host>:<cfgPort>
  static URI buildMAMIUrl(final Connection c, final String baseUrl) throws URISyntaxException {
    final String url = buildProto(c).append(c.getHost()).append(':').append("" + c.getCfgPort()).toString();
    Log.startup.info("[{}][{}] Cloudview MAMI URL: {}", className, baseUrl, url);
    return new URI(url);
  }

  // <proto>://<baseUrl>/checkpoints?target=<searchTarget>
  private static URI buildCheckpointUrl(final Connection c, final String baseUrl) throws URISyntaxException {
    // The connection's base url is appended straight after the scheme, so it must not carry its
    // own scheme.
    final String url = buildProto(c).append(c.getBaseUrl()).append("/checkpoints?target=").append(c.getSearchTarget())
        .toString();
    Log.startup.info("\t\t[{}][{}] Cloudview Checkpoint URL: {}", className, baseUrl, url);
    return new URI(url);
  }

  private static URI buildSAPIUrl(final Connection c, final String baseUrl) throws URISyntaxException {
    final String url = buildProto(c).append(c.getBaseUrl()).append("/search-api/search").toString();
    Log.startup.info("\t\t[{}][{}] Cloudview SAPI URL: {}", className, baseUrl, url);
    return new URI(url);
  }

  String getHost() {
    return c.getHost();
  }

  public int getNbSlice() {
    return nbSlice;
  }

  public final String getCheckpointPrefix() {
    // Example: index 2 gives consolidation-sxiconsolidation2_default_serial.
    return connector + "_default_" + SERIAL_CHECKPOINT;
  }

  // <proto>://<host><postfix>/indexIsReady
  public final String getHealthURL(final String postfix) {
    return buildProto(c).append(c.getHost()).append(postfix).append("/indexIsReady").toString();
  }

  public Slave(final Connection c, final int index, final String baseUrl)
      throws MalformedURLException, URISyntaxException, UnknownHostException {
    this.c = c;

    checkBaseURL(this.c);

    this.sapiURL = Slave.buildSAPIUrl(this.c, baseUrl);
    this.checkpointURL = Slave.buildCheckpointUrl(this.c, baseUrl);

    // The index is appended with no separator: index 0 gives consolidation-sxiconsolidation0.
    this.connector = INDEXING_SERVER_CONNECTOR_NAME + index;

    final Properties props = new Properties();
    // The socket timeout comes from configuration in milliseconds; the connection timeout is fixed
    // at 2000 ms.
    props.put("http.socket.timeout", Integer.toString(CVServletConfig.searchClientSocketTimeoutMs()));
    props.put("http.connection.timeout", "2000");

    this.sc = SearchClientFactory.createSearchClient(this.sapiURL.toString(), SearchAPIVersion.V6R2016X, props);

    // getNbSlice returns -1 until the package-visible field is assigned.
    this.nbSlice = -1;
  }

  public String getSearchHealthURL() {
    // Derived from sapiURL by swapping the path /search-api/search for /search-api/isAlive, so it
    // shares the scheme, base url and port.
    return this.sapiURL.toString().replace("/search-api/search", "/search-api/isAlive");
  }
}
