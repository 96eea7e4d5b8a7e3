/*
 * Base servlet for the CVS v2 query APIs: it parses each request into a typed query, runs it and
 * writes the result in the chosen output format. service() opens a log context, starts the request
 * timers and calls login(). By default login() dispatches with no runner, so HttpServlet's default
 * doGet/doPost handling applies. A login() that passes an HttpRequestRunner to dispatch() gets it
 * stored as the "request_runner" attribute, and HttpServlet.service then routes by method to
 * doGet/doPost here. Those hand off to the runner, which parses parameters or a JSON body, then
 * runQuery builds a CVServletParam with limits and registry resolvers and executes the formatter.
 * Parse errors are passed on to runQuery rather than returned, so the formatter writes the error
 * response. Init parameters are resolved from servlet-context attributes, then servlet config,
 * then application configuration, and the results are cached back into the servlet context.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.Registry;
import com.lanvebex.cv.RequestRunner;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.CVSGenericAPIUtils;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.FormatQuery;
import com.lanvebex.cv.query.expand.progressive_expand.v2.ProgressiveExpandQueryV2;
import com.lanvebex.cv.query.fetch.v2.FetchQuerySGI;
import com.lanvebex.cv.query.navigate.NavigateQuery;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParserFactory;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import matrix.db.Context;

import org.slf4j.Logger;

/**
 * 
 * Helpers and parent class for Exalead CloudView (CVS) v2 APIs launched as servlet.
 * 
 *
 */
public abstract class CVServletMonitoring extends HttpServlet
{
   private final static Logger logger = Log.logger(CVServletMonitoring.class);
   
   private static final long serialVersionUID = -6228625352484182797L;
   /**
    * Simple name of the concrete subclass, fixed once in the constructor.
    */
   protected final String className;
   
   /**
    * Content types are compared as case-insensitive prefixes of the request's Content-Type header
    * in isContentTypeCompatibleWith. CONTENTTYPE_JSON is also what a missing header defaults to
    * and what SGI fetch responses declare.
    */
   protected static final String CONTENTTYPE_URLENCODED = "application/x-www-form-urlencoded";
   protected static final String CONTENTTYPE_JSON = "application/json";
   protected static final String CONTENTTYPE_XML = "text/xml";
   protected static final String CONTENTTYPE_STREAM = "application/octet-stream";

   /**
    * Message prefix for the 415 errors built when the body's content type cannot be parsed.
    */
   protected static final String WRONG_CONTENT_TYPE = "Wrong content-type: ";
   
   // CVS Servlet init parameters
   private static final String QUERY_LIMIT_MAXHITS = "maxHitsPerSlice";
   /**
    * Names of the "limits" init parameters, resolved per query type by getInitParameter. For
    * example, maxTotalTimeMS is cached under the servlet-context attribute
    * "cvServlet.limits.<configName>.maxTotalTimeMS".
    */
   private static final String QUERY_LIMIT_MAXTOTAL = "maxTotalTimeMS";
   private static final String QUERY_LIMIT_MAXQUERY = "maxQueryTimeMS";
   /**
    * Request parameter that selects the output format; when present it overrides the Accept
    * header.
    */
   private static final String QUERY_OUTPUT_PARAM = "output_format";

   /**
    * Read once at class load: it is false only when the environment variable NOT_ALLOW_FETCH_SGI
    * equals exactly "true". "TRUE" or any other value leaves SGI redirection allowed, and changing
    * the variable takes effect only after a restart.
    */
   private static final boolean ALLOW_FETCH_SGI = !(System.getenv("NOT_ALLOW_FETCH_SGI") != null && "true".equals(System.getenv("NOT_ALLOW_FETCH_SGI"))) ;
   /**
    * Shared by every servlet instance of every subclass. It is only read and written inside the
    * static synchronized isForbidden, so the class lock serialises all access. secretExpiration is
    * an epoch time in milliseconds.
    */
   private static String secret = null;
   private static long secretExpiration = 0;

   /**
    * Creates a new 10-character secret whenever none exists or the current one has expired, and
    * writes it to the startup logger. The method returns false only when checkSecret is set and
    * the request's "secret" parameter equals the current secret. A match also pushes the expiry 4
    * hours past now, so a secret in regular use never rotates.
    */
   protected static synchronized boolean isForbidden(HttpServletRequest req, boolean checkSecret)
   {
      // A single timestamp is used for both the expiry test and the renewal, so both work from the
      // same instant.
      long t = System.currentTimeMillis();
      
      if (StringUtils.isNullOrBlank(secret) || secretExpiration < t)
      {
         // secret not yet initialized or expired, valid for 4 hours
         secret = StringUtils.random(10);
         secretExpiration = t + 14400000L;
         try (com.lanvebex.federated_search.utils.Log.Context ctx = Log.logContext(null))
         {
            Log.startup.info("[SECRET] {}", secret);
         }
      }
      
      // The parameter is read before the checkSecret test, but it is only compared when
      // checkSecret is true.
      String theSecret = req.getParameter("secret");
      
      if (!checkSecret)
      {
         return true;
      }
      
      // A blank parameter never matches, even though the stored secret is never blank at this
      // point.
      if (!StringUtils.isNullOrBlank(theSecret) && secret.equals(theSecret))
      {
         // valid secret
         secretExpiration = t + 14400000L;
         return false;
      }
      
      try (com.lanvebex.federated_search.utils.Log.Context ctx = Log.logContext(null))
      {
         // A failed check writes the current secret to this class's logger and reports the request
         // as forbidden.
         logger.info("[SECRET] {}", secret);
         return true;
      }
   }
   
   /**
    * Is this a cloud request ? 
    * @param httpRequest
    * @return true for Cloud, false for on-premise
    */
   protected boolean isCloud(HttpServletRequest httpRequest)
   {
   	return CVServletWebRequest.isCloud(httpRequest);
   }
   
   /**
    * The main query type of this servlet. It selects the handler each runner creates, decides
    * whether a sub-query's limits are merged with the main ones, and restricts servlet-config
    * lookups in getInitParameter to this type.
    */
   protected final AvailableQueryEnum queryType;
   
   
   protected CVServletMonitoring(AvailableQueryEnum queryType)
   {
      this.queryType = queryType;
      this.className = getClass().getSimpleName();
   }

   /************************************************************
    * HttpInputParam
    ************************************************************
    */
   static class HttpInputParam extends com.lanvebex.cv.HttpInputParam
   {
      /**
       * stream is the request body, read once by doPost's JSON parsing. headers is the map given
       * to the constructor; getHeaders builds one whose lookup ignores case.
       */
      final InputStream stream;
      final Map<String,List<String>> headers;
      final String pathInfo;
      
      public HttpInputParam(String pathInfo, Map<String, String[]> params, Map<String,List<String>> headers, InputStream stream)
      {
         super(pathInfo, params);
         this.stream = stream;
         this.headers = headers;
         this.pathInfo = pathInfo;
      }
      
      public String getPathInfo()
      {
         return pathInfo;
      }
      
      private static final String serverNameHeader = "x-dsp-client-node";
      private static final String prefixCloudServerName = "MT_Metadata_";

      /**
       * Uses the "x-dsp-client-node" header when it is not blank, replacing every "MT_Metadata_"
       * with "CVS". For example, "MT_Metadata_node3" becomes "CVSnode3". A missing or blank header
       * falls back to the inherited server name.
       */
      @Override
      public String getServerName()
      {
         String ret = getFirstHeader(serverNameHeader);
         if (!StringUtils.isNullOrBlank(ret))
         {
            return ret.replace(prefixCloudServerName, "CVS");
         }
         else
            return super.getServerName();
      }
      
      @Override
      public void logRequest()
      {
         // The header dump is built only when debug is enabled, and it is emitted at trace level.
         if (logger.isDebugEnabled())
         {
            logRequestHeader();   // long log header only when debug is enabled
         }

         super.logRequest();
      }

      /**
       * Returns the first value for the name, or null when the header is absent or has no values.
       * Name matching follows the key comparison of the headers map.
       */
      public String getFirstHeader(String headerName)
      {
         List<String> fv = headers.get(headerName);
         if (fv != null && !fv.isEmpty())
         {
            return fv.get(0);
         }
         else
         {
            return null;
         }
      }

      /**
       * Writes one line per header as "\n\tName:value1\tvalue2\t", keeping the map's iteration
       * order.
       */
      private void logRequestHeader()
      {
         StringBuilder sb = new StringBuilder(1024);
         
         for (Map.Entry<String, List<String>> e : headers.entrySet())
         {
            String name = e.getKey();
            
            sb.append('\n').append('\t').append(name).append(':');
            for (String s : e.getValue())
            {
               sb.append(s).append('\t');
            }
         }
         
         logger.trace("[REQUEST_HEADER] {}", sb.toString());
      }
   }
   
   /************************************************************
    * HTTP GET or POST request helper
    ************************************************************
    */
   abstract class HttpRequestRunner<QueryParam> implements RequestRunner 
   {
      /**
       * A runner belongs to one HTTP request and is stored as a request attribute by dispatch.
       * inputParam, outputParam and context are dereferenced without null checks in formatQuery,
       * doPost, doGet and runQuery. They must therefore be set before doGet or doPost is called.
       */
      private final HttpServletRequest httpRequest;
      private final ELLQLQuery<QueryParam> handler;
      protected final long requestId;
      protected final Timer requestTimer;

      //==== for fetch redirection to SGI ====
      private ELLQLQuery<String> handlerForFetch = null;
      /**
       * Set only on the SGI fetch path, where query stays null and runQuery sends the request
       * through executeFetchOnSGI instead.
       */
      private String queryStringForFetch = null;
      //===
      private QueryParam query = null;
      /**
       * The parse step fills query or the SGI fields; runQuery then builds cvServletParam, which
       * run() uses.
       */
      protected HttpInputParam inputParam = null;
      protected HttpOutputParam outputParam = null;
      protected Context context = null;
      private CVServletParam cvServletParam = null;
      
      private static final String QUERY_REDIRECT_TO_SGI = "redirectQueryToSGI";
      
      /**
       * Each runner gets a fresh handler from queryType.create(), cast unchecked to the runner's
       * query type. The request id and timer come from CVServletWebRequest for the same request,
       * so parse and run timings go to the request's single timer.
       */
      protected HttpRequestRunner(HttpServletRequest httpRequest)
      {
         this.httpRequest = httpRequest;
         this.handler = (ELLQLQuery<QueryParam>) queryType.create();
         this.requestId = CVServletWebRequest.getRequestId(httpRequest);
         this.requestTimer = CVServletWebRequest.getRequestTimer(httpRequest);
      }
      
      /**
       * Output format from the "output_format" parameter, or from the "Accept" header when the parameter is absent.
       * 
       * @return
       * @throws IllegalArgumentException 
       */
      public FormatQuery formatQuery() throws IllegalArgumentException
      {
         // Parameter values are arrays, and null means "output_format" was not sent. A
         // ProgressiveExpandQueryV2 handler always gets cvjson, but only after the count check.
         // Sending "output_format" twice therefore still throws for it.
         String[] ofs = inputParam.params.get(QUERY_OUTPUT_PARAM);
         
         if (ofs == null)
         {
            // "output_format" takes precedence on "Accept: content/type"
            return handler instanceof ProgressiveExpandQueryV2 ? FormatQuery.cvjson : FormatQuery.fromContentType(this.inputParam.getFirstHeader("Accept"));
         }
         if (ofs.length != 1)
         {
            throw new IllegalArgumentException(QUERY_OUTPUT_PARAM + " not correctly set: " + Arrays.toString(ofs));   // only one element
         }
         
         try
         {
            if (handler instanceof ProgressiveExpandQueryV2)
            {
               return FormatQuery.cvjson;
            }
            // valueOf needs an exact enum-constant name; an unknown name is rethrown with the
            // offending values added to the message.
            return FormatQuery.valueOf(ofs[0]);
         }
         catch (IllegalArgumentException e)
         {
            throw new IllegalArgumentException("Unknown " + QUERY_OUTPUT_PARAM + ": " + Arrays.toString(ofs) + ", " + e.getMessage());
         }
      }
      
      /**
       * Case-insensitive prefix test of the expected type against the request header.
       * "application/json; charset=UTF-8" matches CONTENTTYPE_JSON because its first 16 characters
       * are equal when case is ignored. A header shorter than the expected type never matches, and
       * a missing header counts as JSON.
       */
      private boolean isContentTypeCompatibleWith(String requestContentType)
      {
         String ct = inputParam.getFirstHeader("Content-Type");
         
         if (ct == null)
         {
            ct = CONTENTTYPE_JSON; // by default, expect json
         }
         
         return requestContentType.regionMatches(true, 0, ct, 0, requestContentType.length());
      }
      
      /**
       * Passes no request, so the CVServletParam built later receives null as its request.
       */
      protected void doPost() throws IOException
      {
         this.doPost(null);
      }

      /**
       * True only for exactly one value, equal to "true" with case respected. Both doPost and
       * runQuery evaluate it, together with fetch_v2 and ALLOW_FETCH_SGI, and the two checks must
       * agree.
       */
      private static boolean isPotentiallyQuerytoSGI(HttpInputParam inputParam_)
      {
         if (inputParam_ != null)
         {
            String[] redirectParam = inputParam_.getParam(QUERY_REDIRECT_TO_SGI);
            if (redirectParam != null && redirectParam.length == 1 && "true".equals(redirectParam[0]))
               return true;
         }
         return false;
      }

      /**
       * URL-encoded bodies are tested first and read from the parameters; JSON bodies are parsed
       * from the stream. Any other content type throws UnsupportedOperationException, which
       * becomes a 415. That same clause also catches an UnsupportedOperationException raised by
       * fromParameters or by the fallback parser, so those cases produce a 415 as well. Whatever
       * happens, runQuery is still called with the parsed query, or with null and the error.
       */
      protected void doPost(HttpServletRequest req) throws IOException
      {
         FederatedSearchException e = null;

         // PARSE_QUERY is stopped in the finally block, so parse time is recorded even when
         // parsing fails.
         requestTimer.start(Timer.Event.PARSE_QUERY);
         logger.trace("[{}] START", queryType.toLogCase("PARSE"));
         try
         {
            if (isContentTypeCompatibleWith(CONTENTTYPE_URLENCODED))
            {
               query = handler.fromParameters(requestId, inputParam.params);
            }
            else if (isContentTypeCompatibleWith(CONTENTTYPE_JSON))
               { // json, parse it if expected

                  //========= redirect query to SGI when allowed
                  if((queryType == AvailableQueryEnum.fetch_v2) && isPotentiallyQuerytoSGI(inputParam) && ALLOW_FETCH_SGI)
                  {
                     // The SGI handler returns the query as a string, not as QueryParam, and query
                     // is left null here. runQuery repeats the same three conditions to choose
                     // executeFetchOnSGI.
                     handlerForFetch = (ELLQLQuery<String>) new FetchQuerySGI();
                     queryStringForFetch = handlerForFetch.fromJSON(requestId, inputParam.stream);
                  }
                  //===================================
                  else
                  {
                     try
                     {
                        // Stream-based parsing comes first. A handler that does not support it
                        // throws UnsupportedOperationException, and the body is then buffered so
                        // it can be logged and parsed a second way.
                        query = handler.fromJSON(requestId, inputParam.stream);
                     }
                     catch (UnsupportedOperationException e_)
                     {
                        // rebuffer json stream to be logged and parsed
                        CVSGenericAPIUtils.StreamStringHolder jsonquery = CVSGenericAPIUtils.logQuery(queryType, inputParam.stream, queryType == AvailableQueryEnum.navigate);
                        // The parser comes from the application-wide factory, reads UTF-8 and is
                        // closed by try-with-resources. For navigate, only a NavigateQuery handler
                        // receives the raw JSON text as well; any other handler leaves query null.
                        try (JsonParser jp = getJsonParserFactory(httpRequest).createParser(jsonquery.is(), StandardCharsets.UTF_8)) {
                        	if (queryType == AvailableQueryEnum.navigate){
                        		if (handler instanceof NavigateQuery) {
                        			query = (QueryParam) ((NavigateQuery) handler).fromJSON(requestId, jp, jsonquery.input());
                        		}
                        	} else {
                        		query = handler.fromJSON(requestId, jp);
                        	}
                        }
                     }
                  }
               }
               else
               // unexpected content type
               {
                  throw new UnsupportedOperationException();
               }
         }
         catch (UnsupportedOperationException e_)
         {
            // This clause must come before RuntimeException because UnsupportedOperationException
            // is a subclass of it.
            logger.info("[{}] {} {}", WRONG_CONTENT_TYPE, queryType.toLogCase("PARSE_QUERY"), inputParam.getFirstHeader("Content-Type"));
            e = new InvalidQueryException(WRONG_CONTENT_TYPE + inputParam.getFirstHeader("Content-Type")
                  ,415     /* unsupported media type */);
         }
         catch (RuntimeException | IOException | ParsingException | com.lanvebex.federated_search.exceptions.InvalidQueryException e_)
         {
            logger.info("[{}] Unable to parse the input json : {}", queryType.toLogCase("QUERY_INPUT"), e_.getMessage());
            // The wrapper message starts with the query type name, for example "fetch_v2: Unable
            // to parse the input json: …", and keeps the original exception as its cause.
            e = new InvalidQueryException(queryType.name() +
                  ": Unable to parse the input json: " + e_.getMessage(), e_);
         }
         catch (InvalidQueryException | InvalidQueryParameterException e_)
         {
            logger.info("[{}] Unable to parse the input json : {}", queryType.toLogCase("QUERY_INPUT"), e_.getMessage());
            // These exceptions already carry their own message and status, so they are passed on
            // unchanged.
            e = e_;
         }
         finally
         {
            requestTimer.stop(Timer.Event.PARSE_QUERY);
            logger.trace("[{}] END", queryType.toLogCase("PARSE"));
         }

         // no return here on error
         runQuery(query, e, req);
      }
      
      /**
       * GET always parses the URL parameters, whatever Content-Type was sent. No request is passed
       * on, so CVServletParam gets null as its request, just as with doPost().
       */
      protected void doGet() throws IOException
      {
         FederatedSearchException e = null;

         requestTimer.start(Timer.Event.PARSE_QUERY);
         logger.trace("[PARSE] START");
         try
         {
            query = handler.fromParameters(requestId, inputParam.params);
         }
         catch (UnsupportedOperationException e_)
         {
            logger.info("[PARSE_QUERY] {} {}", WRONG_CONTENT_TYPE, inputParam.getFirstHeader("Content-Type"));
            e = new InvalidQueryException(WRONG_CONTENT_TYPE + inputParam.getFirstHeader("Content-Type")
                  ,415     /* unsupported media type */);
         }
         catch (RuntimeException | ParsingException | com.lanvebex.federated_search.exceptions.InvalidQueryException e_)
         {
            logger.info("[{}] Unable to parse the input json : {}", queryType.toLogCase("QUERY_INPUT"), e_.getMessage());
            e = new InvalidQueryException(queryType.name() +
                  ": Unable to parse the input json: " + e_.getMessage(), e_);
         }
         catch (InvalidQueryException | InvalidQueryParameterException e_)
         {
            logger.info("[{}] Unable to parse the input json : {}", queryType.toLogCase("QUERY_INPUT"), e_.getMessage());
            e = e_;
         }
         finally
         {
            requestTimer.stop(Timer.Event.PARSE_QUERY);
            logger.trace("[PARSE] END");
         }

         // no return here on error
         runQuery(query,  e);
      }
      
      private void runQuery(QueryParam query, FederatedSearchException e) throws IOException
      {
         runQuery(query, e, null);
      }

      /**
       * JSON content type and UTF-8 are set before anything is written. A parse error e is
       * rethrown into the same catch block as run failures, so both produce the same error
       * response. The 500 status set first is then replaced by the mapped exception's status. An
       * error body is written only when no output has been produced yet.
       */
      private void executeFetchOnSGI(HttpOutputParam os, FederatedSearchException e)
      {
         FederatedSearchException toSend = null;
         CloudviewException.TypeMessage typeMessage = null;
         os.setContentType(CONTENTTYPE_JSON);
         os.setCharacterEncoding("UTF-8");
         try
         {
            if (e == null)
            {
               handlerForFetch.run(cvServletParam, queryStringForFetch, os);
            }
            else
            {
               throw e;
            }
         }
         catch (Exception e1)
         {
            os.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // map the failure to a FederatedSearchException and report it
            if (e1 instanceof FederatedSearchException)
            {
               toSend = (FederatedSearchException) e1;
            }
            else if (e1 instanceof SearchClientException)
            {
               SearchClientException se = (SearchClientException) e1;
               typeMessage = CloudviewException.getSearchClientExceptionType(se);
               toSend = CloudviewException.makeCloudviewException(se);
            }
            else
            {
               toSend = new CVServletException(e1);
            }

            logger.debug("{}", toSend.getErrorMessage().getCode(), e1);

            os.setStatus(toSend.getHttpStatusCode());
            os.setCVServletException(toSend);

            if (!os.getHasOutput())
            {
               JsonGenerator jsonGen = os.getJsonGen();
               jsonGen.writeStartObject();
               // Only a search-client error classified as ROOT_NOT_FOUND uses the expand-v2 error
               // layout; every other error uses writeJSON.
               if (typeMessage != null && typeMessage.type == CloudviewException.Type.ROOT_NOT_FOUND)
               {
                  toSend.writeJSONExpandV2(jsonGen);
               }
               else
               {
                  toSend.writeJSON(jsonGen);
               }
               jsonGen.writeEnd();
            }
         }
      }
      
      /**
       * Runs even when e is set, so the formatter can report the parse error in the requested
       * format. Exceptions from formatQuery or the formatter pass through the finally block, which
       * closes the output, and reach service(), where they become a 500 if the response is not yet
       * committed.
       */
      private void runQuery(QueryParam query, FederatedSearchException e, HttpServletRequest request) throws IOException
      {
         requestTimer.start(Timer.Event.RUN_QUERY);
         
         // Logged here rather than before parsing, so this covers both the GET and POST paths.
         inputParam.logRequest();

         // The anonymous subclass adds per-query-type limit resolution: values from the superclass
         // first, then servlet limits. A sub-query of a different type is merged with the main
         // type's limits.
         cvServletParam = new CVServletParam(requestId, context.getUser(), inputParam, requestTimer, request) {
            
            // Arrays are {queryTimeout, totalTimeout}; null or negative means unset, and the other
            // array wins. When both are set, 0 (unlimited) wins; otherwise the larger value does.
            // For example, {5000, 20000} merged with {8000, 0} gives {8000, 0}.
            private int[] mergeQueryTimeouts(int[] timeouts, int[] altTimeouts)
            {
               if (timeouts == null || timeouts[0] < 0 || timeouts[1] < 0)
               {
                  return altTimeouts;
               }
               
               if (altTimeouts == null || altTimeouts[0] < 0 || altTimeouts[1] < 0)
               {
                  return timeouts;
               }
               
               return new int[] { timeouts[0] == 0 || altTimeouts[0] == 0 ? 0 : Math.max(timeouts[0], altTimeouts[0]),
                     timeouts[1] == 0 || altTimeouts[1] == 0 ? 0 : Math.max(timeouts[1], altTimeouts[1]) };
            }
            
            // The superclass result wins when it is non-null. Otherwise the "limits" init
            // parameters are used, with -1 as the default, and null is returned unless both are
            // found. Note the order: maxQueryTimeMS goes first in the array, maxTotalTimeMS
            // second.
            private int[] computeQueryTimeouts(AvailableQueryEnum queryType, int defaultServerTimeout, int defaultServerTotalTimeout)
            {
               int[] ret = super.getQueryTimeouts(queryType, defaultServerTimeout, defaultServerTotalTimeout);
               if (ret != null) 
               {
                  return ret;
               }
               
               // use timeouts from servlet init_parameters
               int totalTimeoutMs = getInitParameter(queryType, -1, QUERY_LIMIT_MAXTOTAL, "limits");
               int timeoutMs = getInitParameter(queryType, -1, QUERY_LIMIT_MAXQUERY, "limits");
               
               return totalTimeoutMs < 0 || timeoutMs < 0 ? null : new int[] { timeoutMs, totalTimeoutMs };
            }
            
            // A negative superclass value means unset, and the maxHitsPerSlice init parameter is
            // used instead, defaulting to defaultHitsValue.
            private int computeQueryMaxHits(AvailableQueryEnum queryType, int defaultHitsValue)
            {
               int ret = super.getQueryMaxHits(queryType, defaultHitsValue);
               if (ret < 0) ret = getInitParameter(queryType, defaultHitsValue, QUERY_LIMIT_MAXHITS, "limits");
               return ret;
            }

            // Any negative element in the final array is reported as null, meaning no timeouts.
            @Override
            protected int[] getQueryTimeouts(AvailableQueryEnum queryType, int defaultServerTimeout, int defaultServerTotalTimeout)
            {
               int[] ret = computeQueryTimeouts(queryType, defaultServerTimeout, defaultServerTotalTimeout);
               
               // if current request is not the main request => merge with the main request's timeouts (larger wins, 0 = unlimited)
               if (queryType != CVServletMonitoring.this.queryType)
               {
                  // may return null
                  ret = mergeQueryTimeouts(ret, computeQueryTimeouts(CVServletMonitoring.this.queryType, defaultServerTimeout, defaultServerTotalTimeout));
               }
               
               return ret == null || ret[0] < 0 || ret[1] < 0 ? null : ret;
            }
            
            // A value of 0 is returned without merging. Otherwise a sub-query takes the larger
            // limit: sub-query 100 with main query 500 gives 500.
            @Override
            protected int getQueryMaxHits(AvailableQueryEnum queryType, int defaultHitsValue)
            {
               int ret = computeQueryMaxHits(queryType, defaultHitsValue);
               
               // if current request is not the main request => use the larger of both maxhits
               if (ret != 0 && queryType != CVServletMonitoring.this.queryType)
               {
                  ret = Math.max(ret, computeQueryMaxHits(CVServletMonitoring.this.queryType, defaultHitsValue));
               }
               
               return ret;
            }
            
         };
         
         try
         {
            // Resolvers from the application registry are attached before the format is chosen, so
            // they are in place for both the handler and the error paths.
            Registry registry = getRegistry(httpRequest);
            cvServletParam.setM1Context(context)
                  .registerHostUrlResolvers(CVServletWebHostUrl.get(httpRequest))
                  .registerFileResolvers(registry.getIconThumbnails())
                  .registerExportControls(registry.getIPExportControls())
                  .registerNLSUtils(registry.getNLSUtils())
                  .registerVocabularies(registry.getVocabularies())
                  .registerExecutor(registry.getExecutor())
                  .registerFacetsConfigurationLoaders(registry.getFacetConfigurationLoaders());
            
            // An unknown or repeated output_format throws IllegalArgumentException here, before
            // any content type is set.
            FormatQuery fmt = formatQuery(); // eventually throws illegal output format exception
            outputParam.setContentType(fmt.getContentType());
            cvServletParam.setTypeQuery(queryType) ;
            
            //==== for fetch Redirection to SGI ====
            if((queryType == AvailableQueryEnum.fetch_v2) && isPotentiallyQuerytoSGI(inputParam) && ALLOW_FETCH_SGI)
            {
               // The SGI path sets its own JSON content type, replacing the one derived from the
               // format.
               executeFetchOnSGI(outputParam, e);
            }
            else
            {
               // The formatter gets this runner, whose run() calls the handler with the parsed
               // query, together with any parse error.
               fmt.execute(outputParam, this, e);
            }             
         }
         finally
         {
            // The JSON generator is closed when JSON output was used; otherwise the raw output
            // stream is closed. cvServletParam is closed afterwards, and RUN_QUERY is stopped even
            // on failure.
            if (outputParam.getHasJSONOutput())
            {
               outputParam.getJsonGen().close();   // release used json closeables
            }
            else
            {
               outputParam.getOutputStream().close();
            }
            cvServletParam.close(); // release cvServletParam
            requestTimer.stop(Timer.Event.RUN_QUERY);
         }
      }
      
      public void run() throws Exception
      {
         handler.run(cvServletParam, query, outputParam);
      }
   }
   
   /*******************************
    * Static helpers
    *******************************/
   private static HttpRequestRunner<?> getRequestRunner(HttpServletRequest httpRequest)
   {
      // Null unless dispatch was given a runner for this request.
      return (HttpRequestRunner<?>) httpRequest.getAttribute("request_runner");
   }
   
   protected static final Registry getRegistry(HttpServletRequest req)
   {
      return CVServletWebApplication.get(req.getServletContext());
   }
   
   protected final JsonParserFactory getJsonParserFactory(HttpServletRequest req)
   {
      return CVServletWebApplication.get(req.getServletContext()).getJsonParserFactory();
   }
   
   protected final JsonGeneratorFactory getJsonGeneratorFactory(HttpServletRequest req)
   {
      return CVServletWebApplication.get(req.getServletContext()).getJsonGeneratorFactory();
   }
   
   /**
    * Builds the category path followed by the query type's config name and the parameter. For
    * example, categories ["limits"] with parameter "maxHitsPerSlice" give ["limits", <configName>,
    * "maxHitsPerSlice"].
    */
   private final String[] paramsOf(AvailableQueryEnum queryType, String configParam, String... configCategories)
   {
	   String[] ret = new String[configCategories.length + 2];
	   System.arraycopy(configCategories, 0, ret, 0, configCategories.length);
	   ret[configCategories.length + 0] = queryType.configName();
	   ret[configCategories.length + 1] = configParam;
	   return ret;
   }
   
   /**
    * Both short overloads resolve for this servlet's main query type.
    */
   protected final String getInitParameter(String configParam, String initParam_servlet, String... configCategories)
   {
      return getInitParameter(queryType, configParam, initParam_servlet, configCategories);
   }
   
   protected final Integer getInitParameter(Integer defaultValue, String configParam, String... configCategories)
   {
      return getInitParameter(queryType, defaultValue, configParam, configCategories);
   }
   
   /**
    * Lookup order: the cached servlet-context attribute "cvServlet.<path>", then the servlet init
    * parameter initParam_servlet (only for the main query type), then application configuration
    * under configParam and the path. A missing value is detected by catching NullPointerException.
    * Non-null results are stored as the attribute, so later calls hit the first branch; a null
    * result is not cached and is looked up again on every call.
    */
   protected final String getInitParameter(AvailableQueryEnum queryType, String configParam, String initParam_servlet, String... configCategories)
   {
	  String[] params = paramsOf(queryType, initParam_servlet, configCategories);
	   
      String attributeName = "cvServlet." + StringUtils.join(".", params);
      
      try
      {
         return getServletContext().getAttribute(attributeName).toString().trim();
      }
      catch(NullPointerException e)
      {
    	  Object value_servlet = null;
    	  String value;
    	  
    	  try {
	          value_servlet = queryType == this.queryType ? getServletConfig().getInitParameter(initParam_servlet) : null;
	          value = value_servlet.toString().trim();
    	  }
    	  catch (NullPointerException e1)
    	  {
              // value not set in servlet context =>> get default value from configuration
              value = CVServletWebApplication.get(getServletContext()).<String>getInitParameter(configParam, params);
    	  }
          
          if (value != null)
          {
             getServletContext().setAttribute(attributeName, value);
          }

          return value;
      }
   }
   
   /**
    * Same lookup order as the String version, but a cached value or servlet parameter that is not
    * numeric also falls through to the next source. The application lookup calls
    * defaultValue.intValue(), so defaultValue must be non-null. The result is cached as an
    * Integer, and the first branch reads it back through toString.
    */
   protected final Integer getInitParameter(AvailableQueryEnum queryType, Integer defaultValue, String configParam, String... configCategories)
   {
	  String[] params = paramsOf(queryType, configParam, configCategories);
	   
	   String attributeName = "cvServlet." + StringUtils.join(".", params);
      
      try
      {
         String value = getServletContext().getAttribute(attributeName).toString().trim();
         return Integer.valueOf(value);
      }
      catch(NullPointerException | NumberFormatException e)
      {
    	  Object value_servlet = null;
    	  Integer value;
    	  
    	  try {
	          value_servlet = queryType == this.queryType ? getServletConfig().getInitParameter(configParam) : null;
	          value = Integer.parseInt(value_servlet.toString().trim());
    	  }
    	  catch (NullPointerException | NumberFormatException e1)
    	  {
              // value not set in servlet context =>> get default value from configuration
              value = CVServletWebApplication.get(getServletContext()).getInitParameter(defaultValue.intValue(), params);
    	  }
          
          if (value != null)
          {
             getServletContext().setAttribute(attributeName, value);
          }

          return value;
      }
   }
   
   
   /**
    * Resolving the three limits for the main query type also caches them in the servlet context.
    * Each defaults to -1 and is unboxed to int for the startup log.
    */
   @Override
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);
      
      int qltMs = getInitParameter(-1, QUERY_LIMIT_MAXQUERY, "limits");
      int qltTMs = getInitParameter(-1, QUERY_LIMIT_MAXTOTAL, "limits");
      int qlMaxHits = getInitParameter(-1, QUERY_LIMIT_MAXHITS, "limits");
      
      logger.info("Servlet {} maxQueryTimeMS={}, maxTotalTimeMS={}, maxHitPerSlice={}",
            config.getServletName(), qltMs, qltTMs, qlMaxHits);
      
   }

   /**
    * POST passes the request on to the runner; GET below does not. Without a runner, HttpServlet's
    * default handling for the method applies.
    */
   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
   {
      HttpRequestRunner<?> runner = getRequestRunner(req);
      if (runner != null)
      {
         runner.doPost(req);
      }
      else
      {
         super.doPost(req, resp);
      }
   }
   
   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
   {
      HttpRequestRunner<?> runner = getRequestRunner(req);
      if (runner != null)
      {
         runner.doGet();
      }
      else
      {
         super.doGet(req, resp);
      }
   }
   
   
   /**
    * Stops the LOGIN timer started in service() and logs the elapsed COMPLETE_QUERY time. Tenant
    * and user are set from the runner's context before HttpServlet.service routes the request by
    * method to doGet or doPost.
    */
   final <QueryParam> void dispatch(HttpServletRequest request, HttpServletResponse response, HttpRequestRunner<QueryParam> runner) throws Exception
   {
      CVServletWebRequest.getRequestTimer(request).stop(Timer.Event.LOGIN);
      logger.debug("[INIT QUERY + M1_Context] Time {} ms", CVServletWebRequest.getRequestTimer(request).getElapsedTimeMillis(Timer.Event.COMPLETE_QUERY));

      if (runner != null)
      {
         request.setAttribute("request_runner", runner);
         if (runner.context != null)
         {
            CVServletWebRequest.setRequestTenant(request, MatrixUtils.getTenant(runner.context, CVServletWebRequest.getRequestTenant(request)));
            CVServletWebRequest.setRequestUserName(request, runner.context.getUser());
         }
      }
      super.service(request, response);
   }
   
   /**
    * The default passes no runner, so requests fall through to HttpServlet's default method
    * handlers.
    */
   protected void login(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      dispatch(request, response, null);
   }
   
   @Override
   protected final void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      // Every type except manager returns here after the 503 is sent.
      if(CVServletConfig.serviceUnavailable())
      {
         response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service Unavailable");
         // the manager still runs: its query=reload is how the service is made available again
         if (queryType != AvailableQueryEnum.manager) return;
      }
      
      // The log context stays open for the whole request, so all logging below, including the stop
      // line, runs inside it.
      try(com.lanvebex.federated_search.utils.Log.Context ctx = logContext(request))
      {
         logger.info("[{}_START]", queryType.toString().toUpperCase());
         Timer requestTimer = CVServletWebRequest.getRequestTimer(request);
         logRequest(request);
         // put the request id into response header
         response.setHeader("CVServlet-Requestid", String.valueOf(CVServletWebRequest.getRequestId(request)));

         // COMPLETE_QUERY spans login, parsing and running, and the finally block always stops it.
         requestTimer.start(Timer.Event.COMPLETE_QUERY); 
         try
         {
            // The status is set to 200 up front; error paths later replace it.
            response.setStatus(HttpServletResponse.SC_OK);

            requestTimer.start(Timer.Event.LOGIN);
            logger.debug("[M1_AUTH_WITH_COOKIE]");
            login(request, response);
         }
         catch (Throwable e)
         {
            // Any Throwable from login, parsing or running ends here. The message is copied into
            // the "CVServlet-Error" header and a 500 is sent, but only while the response is still
            // uncommitted.
            logger.error("Exception was raised: ", e);
            if (!response.isCommitted())
            {
               response.setHeader("CVServlet-Error",e.getMessage());
               response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            } else {
               logger.error("Response was already committed by someone, can't set headers & correct status..");
            }
         }
         finally
         {
            // Timers are logged and headers truncated whether or not the request failed.
            requestTimer.stop(Timer.Event.COMPLETE_QUERY);

            Log.logTimers(logger, requestTimer, null);

            logger.info("[{}_STOP] with code {}", queryType.toString().toUpperCase(), response.getStatus());
            
            truncateHeader(response);
         }
      }
   }
   
   /**
    * Does nothing unless debug is enabled. The method and missing-session warning go out at debug
    * level, and session details and cookies at trace level. getSession(false) never creates a
    * session.
    */
   private static void logRequest(HttpServletRequest req)
   {
      if (logger.isDebugEnabled())
      {
         if (req != null) {
            logger.debug("[REQUEST_METHOD] {}", req.getMethod());
         }
         HttpSession s = req != null ? req.getSession(false) : null;
         if (s != null)
         {
            logger.trace("[REQUEST_SESSION] new session {}", s.isNew());
            logger.trace("[REQUEST_SESSION] creation time {}", s.getCreationTime());
            logger.trace("[REQUEST_SESSION] last access time {}", s.getLastAccessedTime());
            logger.trace("[REQUEST_SESSION] max inactive interval {}", s.getMaxInactiveInterval());
            
            Enumeration<String> e = s.getAttributeNames();
            while (e.hasMoreElements())
            {
               String name = e.nextElement();
               logger.trace("[REQUEST_SESSION] {} : {}", name, s.getAttribute(name));
               
            }
         }
         else
         {
            logger.debug("[REQUEST_SESSION] Warning no session");
         }

         if (req != null)
         {
            StringBuilder sb = new StringBuilder(1024);
            Cookie[] cookies = req.getCookies();
            
            if (cookies != null)
            {
               for (Cookie cookie : cookies)
               {
                  sb.append('\n').append('\t').append(cookie.getDomain()).append(':').append(cookie.getName()).append(':').append(cookie.getValue());
               }
               logger.trace("[REQUEST_COOKIE] {}", sb.toString());
            }
         }
      }
   }
   
   /**
    * All values of each header are kept in the container's order. If two names differed only in
    * case, the later put would replace the earlier list.
    */
   protected static Map<String, List<String>> getHeaders(HttpServletRequest req)
   {
      // Keys keep the container's spelling, but lookup ignores case.
      // getFirstHeader("Content-Type") therefore finds any casing.
      Map<String,List<String>> ret = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

      Enumeration<String> e = req.getHeaderNames();

      while (e.hasMoreElements())
      {
         String name = e.nextElement();
         ret.put(name, Collections.list(req.getHeaders(name)));
      }
      return ret;
   }
   
   /**
    * Uses the "federatedservlet-hash" header when present. Otherwise it uses the hex hashCode of
    * an existing session id, and null when there is no session; no session is created. The
    * NEW_QUERY line is logged in finally, so it is written even if creating the context throws.
    */
   private com.lanvebex.federated_search.utils.Log.Context logContext(HttpServletRequest req)
   {
      String hash = req.getHeader("federatedservlet-hash");
      if (hash == null && req.getSession(false) != null) hash = Integer.toHexString(req.getSession(false).getId().hashCode());
      long requestId = CVServletWebRequest.getRequestId(req);
      String user = CVServletWebRequest.getRequestUserName(req);
      String tenant = CVServletWebRequest.getRequestTenant(req);
      
      try
      {
         return Log.logContext(requestId, queryType, user, tenant, hash);
      }
      finally
      {
         logger.info("[NEW_QUERY] {}\t{}\t{}", queryType, user, tenant);
      }
   }
   
   /**
    * Cuts any header value longer than 1024 characters to its first 1024. It runs from service()'s
    * finally block, so headers on an already committed response are left as they are. getHeader
    * yields the first value, and setHeader replaces all values for that name.
    */
   private static void truncateHeader(HttpServletResponse resp)
   {
      for (String h : resp.getHeaderNames())
      {
         String v = resp.getHeader(h);
         if (v != null && v.length() > 1024)
         {
            if (!resp.isCommitted())
            {
               resp.setHeader(h, v.substring(0, 1024));
            }
         }
      }
   }
}
