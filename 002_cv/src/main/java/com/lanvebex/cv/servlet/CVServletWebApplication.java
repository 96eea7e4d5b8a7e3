/*
 * Servlet-context listener that also serves as the application registry. On startup it builds the
 * JSON factories and a scheduled thread pool from configuration and discovers service providers
 * through ServiceLoader, caching each list as a servlet-context attribute. It then appends the
 * built-in icon, thumbnail and host URL resolvers, resolves the host URL in an anonymous Matrix
 * context, and runs each lifecycle listener's onStartup. On shutdown it runs onShutdown for each
 * listener, then closes the HTTP client, the pool and other background services. Until startup
 * completes, the executor runs tasks on the calling thread and the JSON factories are the shared
 * defaults.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.CVServletAnyAuthenticatedRequest;
import com.lanvebex.cv.CVServletListener;
import com.lanvebex.cv.HostUrl;
import com.lanvebex.cv.Registry;
import com.lanvebex.cv.facets.FacetsConfigurationCache;
import com.lanvebex.cv.facets.IFacetsConfigurationLoader;
import com.lanvebex.cv.files.FileResolver;
import com.lanvebex.cv.files.IconThumbnail;
import com.lanvebex.cv.files.IconThumbnailLoader;
import com.lanvebex.cv.misc.Log;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.cv.query.NLSUtils;
import com.lanvebex.cv.security.IPExportControl;
import com.lanvebex.cv.vocabulary.CacheUpdater;
import com.lanvebex.cv.vocabulary.Vocabulary;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.utils.ExecutorUtils;
import com.lanvebex.federated_search.utils.StringUtils;
import com.matrixone.search.index.concurrent.NamedThreadFactory;

import jakarta.json.Json;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParserFactory;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;

import matrix.db.Context;
import matrix.util.MatrixException;

@WebListener
public class CVServletWebApplication extends Registry implements ServletContextListener {
  @Override
  public String getInitParameter(String defaultValue, String... names) {
    // For names ("threadpool", "size") this reads env CVSERVLET_THREADPOOL_SIZE, then property or
    // init-param cvServlet.threadpool.size. Hyphens become underscores only in the environment
    // name.
    String envVarName = "CVSERVLET_" + StringUtils.join("_", StringUtils.toUpperCase(names)).replaceAll("-", "_");
    String propVarName = "cvServlet." + StringUtils.join(".", names);
    
    String env = System.getenv(envVarName);
    // Blank values count as unset, so an empty environment variable does not hide a system
    // property.
    if (!StringUtils.isNullOrBlank(env)) {
      return env;
    }
    String prop = System.getProperty(propVarName);
    if (!StringUtils.isNullOrBlank(prop)) {
      return prop;
    }
    // The init parameter uses the same dotted name as the system property. It needs servletContext
    // to be set.
    String context = servletContext.getInitParameter(propVarName);
    if (!StringUtils.isNullOrBlank(context)) {
      return context;
    }
    
    return defaultValue;
  }

  @Override
  public int getInitParameter(int defaultValue, String... names) {
    try {
      // The default is passed through as text, so a missing setting parses back to itself. A
      // non-numeric value also falls back to the default.
      return Integer.parseInt(getInitParameter(Integer.toString(defaultValue), names));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
  
  private final static String className = CVServletWebApplication.class.getSimpleName();
  
  /**
   * Attribute key for the host URL that contextInitialized resolves.
   */
  private final static String SC_HOSTURL = CVServletWebApplication.class.getCanonicalName() + "/hostUrl";
  static String getHostURL(ServletContext sc) {
    return (String) sc.getAttribute(SC_HOSTURL);
  }
  static void setHostURL(ServletContext sc, String hostUrl) {
    sc.setAttribute(SC_HOSTURL, hostUrl);
  }

  
  
  static CVServletWebApplication get(ServletContext sc) {
      // Double-checked lookup, locking on the servlet context so concurrent first callers create
      // and register only one instance. Normally contextInitialized has already registered the
      // listener itself.
      CVServletWebApplication app = (CVServletWebApplication)sc.getAttribute(CVServletWebApplication.class.getCanonicalName());
      if (app == null) {
        synchronized(sc) {
          app = (CVServletWebApplication)sc.getAttribute(CVServletWebApplication.class.getCanonicalName());
          if (app == null) {
            app = new CVServletWebApplication(sc);
            sc.setAttribute(CVServletWebApplication.class.getCanonicalName(), app);
          }
        }
      }
      return app;
  }

  private ServletContext servletContext;
  private JsonGeneratorFactory jsonGeneratorFactory = JSONUtils.GENERATOR_FACTORY;
  private JsonParserFactory jsonParserFactory = JSONUtils.PARSER_FACTORY;
  /**
   * Runs tasks on the calling thread until contextInitialized swaps in the pool.
   */
  private java.util.concurrent.ExecutorService executor = ExecutorUtils.currentThreadExecutor();
  
  public CVServletWebApplication (ServletContext servletContext) {
    this.servletContext = servletContext;
  }

  public CVServletWebApplication () {
    this(null);
  }

  @Override
  public JsonGeneratorFactory getJsonGeneratorFactory() {
    return jsonGeneratorFactory;
  }

  @Override
  public JsonParserFactory getJsonParserFactory() {
    return jsonParserFactory;
  }
  @Override
  public java.util.concurrent.ExecutorService getExecutor() {
    return executor;
  }
  
  @Override
  public java.net.URL getResource(String path) {
    // Resources resolve under a "cvServlet" prefix, so "/a.json" gives "cvServlet/a.json". Paths
    // are expected to start with "/".
    return servletContext.getClassLoader().getResource("cvServlet" + path);
  }

  
  
  <ServiceClass> List<ServiceClass> load(Class<ServiceClass> serviceClass) {
    
    Log.startup.trace("********************************** Preparing to load implementations of [{}] **********************************", serviceClass);
    // Each service's list is cached under its class's canonical name. Later calls return the same
    // mutable list, so anything the startup code appends is seen by every later lookup.
    List<ServiceClass> result = (List<ServiceClass>) servletContext.getAttribute(serviceClass.getCanonicalName());
    if (result != null) {
      return result;
    }
    result = new ArrayList<>();
    // The list is stored before iterating, so a recursive load for the same type returns it rather
    // than starting a second discovery.
    servletContext.setAttribute(serviceClass.getCanonicalName(), result);
    for (Iterator<ServiceClass> it = ServiceLoader.load(serviceClass, servletContext.getClassLoader()).iterator(); it.hasNext();) {
      try {
        ServiceClass ss = it.next();
        Log.startup.info("[{}][{}] implementation found: {}", className, serviceClass.getCanonicalName(), ss.getClass().getCanonicalName() );
        result.add(ss);
        // A provider of another service that also implements a lifecycle interface is added to
        // that interface's list too. The class check stops it being added twice when loading that
        // interface itself.
        if (!CVServletListener.class.equals(serviceClass) && ss instanceof CVServletListener) {
          Log.startup.info("[{}][{}] cvservlet lifecyle listener found on {}", className, serviceClass.getCanonicalName(), ss.getClass().getCanonicalName() );
          load(CVServletListener.class).add((CVServletListener)ss);
        }
        if (!CVServletAnyAuthenticatedRequest.class.equals(serviceClass) && ss instanceof CVServletAnyAuthenticatedRequest) {
          Log.startup.info("[{}][{}] cvservlet first login listener found on {}", className, serviceClass.getCanonicalName(), ss.getClass().getCanonicalName() );
          load(CVServletAnyAuthenticatedRequest.class).add((CVServletAnyAuthenticatedRequest)ss);
        }
      } catch (ServiceConfigurationError ex) {
        Log.startup.error("[{}][{}] Failed to instanciate service", className, serviceClass.getCanonicalName(), ex );
      }
    }
    servletContext.setAttribute(serviceClass.getCanonicalName(), result);
    Log.startup.trace("********************************** Loading implementations of [{}] done. **********************************", serviceClass);
    return result;
  }

  @Override
  public <ServiceClass> List<ServiceClass> getAll(Class<ServiceClass> serviceClass) {
    // The servlet context and JSON factories are served directly as one-element lists, before any
    // ServiceLoader lookup.
    if (serviceClass.isInstance(servletContext)) {
      return java.util.Collections.singletonList(serviceClass.cast(servletContext));
    }
    if (serviceClass.isInstance(jsonParserFactory)) {
      return java.util.Collections.singletonList(serviceClass.cast(jsonParserFactory));
    }
    if (serviceClass.isInstance(jsonGeneratorFactory)) {
      return java.util.Collections.singletonList(serviceClass.cast(jsonGeneratorFactory));
    }
    
    // Read-only view of the cached list, so later internal additions still show through it.
    return java.util.Collections.unmodifiableList(load(serviceClass));
  }

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    // Replaces any context given to the constructor and registers this instance, so get() returns
    // it.
    servletContext = sce.getServletContext();
    servletContext.setAttribute(CVServletWebApplication.class.getCanonicalName(), this);
    // Reads johnzon.max-string-length and johnzon.default-char-buffer, passing -1 when they are
    // unset.
    jsonParserFactory = JSONUtils.initParserFactory(getInitParameter(-1, "johnzon", "max-string-length"), getInitParameter(-1, "johnzon", "default-char-buffer"));
    jsonGeneratorFactory = Json.createGeneratorFactory(new java.util.HashMap<String, Object>() {
    });
    // Pool size comes from threadpool.size, default 10, and the threads carry a "cvservlet-" name
    // prefix.
    executor = Executors.newScheduledThreadPool(
        getInitParameter(10, "threadpool", "size"),
        new NamedThreadFactory("cvservlet-"));
    
    // Every service is loaded eagerly, so providers that also implement a lifecycle interface are
    // in those lists before the listeners run at the end of startup.
    load(CVServletListener.class);
    load(CVServletAnyAuthenticatedRequest.class);
    load(NLSUtils.class);
    load(Vocabulary.class);
    load(IPExportControl.class);
    load(FileResolver.class);
    load(IconThumbnailLoader.class);
    // The built-in resolvers are appended after the discovered ones, so they come last in list
    // order.
    load(FileResolver.class).addAll(Arrays.asList(
        createDefaultFileResolver("ICON", "smallIcon", "iconSmallDefault.gif", "/snresources/images/icons/small/"),
        createDefaultFileResolver("THUMBNAIL_2D", "largeIcon", "iconLargeDefault.png", "/snresources/images/icons/large/")
        ));
    
    // The default host resolver uses https and this application's context path, placed after any
    // discovered resolvers.
    load(HostUrl.class).add(new HostUrl.MatrixResolver("https", servletContext.getContextPath()));
    load(CVServletAnyAuthenticatedRequest.class).add(FacetsConfigurationCache.SINGLE_CACHE_INSTANCE);

    /* register every IFacetsConfigurationLoader in the shared facets configuration cache */
    for (IFacetsConfigurationLoader l : load(IFacetsConfigurationLoader.class)) {
      FacetsConfigurationCache.SINGLE_CACHE_INSTANCE.registerIFacetsConfigurationLoaderInCache(l);
    }

    
    try {
      // A failure here is only logged. The host URL attribute then stays unset, and getHostURL
      // returns null.
      String hostUrl = MatrixUtils.runInAnonymousContext(null, null, new MatrixUtils.MatrixCallable<String>() {
        @Override
        public String evaluate(Context context) throws MatrixException {
          return HostUrl.resolve(CVServletWebApplication.this.load(HostUrl.class), context);
        }
      });
      Log.startup.info("[{}] host url: {}", className, hostUrl);
      setHostURL(servletContext, hostUrl);
    } catch (Exception e1) {
      // The full stack trace is logged only at trace level; otherwise only the message is logged.
      if (Log.startup.isTraceEnabled()) {
        Log.startup.error("[{}] Unable to resolve host url", className, e1);
      } else {
        Log.startup.error("[{}] Unable to resolve host url: {}", className, e1.getMessage());
      }
    }
    
    
    // Each listener starts in its own anonymous context. Catching Throwable means one failing
    // listener, even with an Error, does not stop the others.
    for (final CVServletListener listener : load(CVServletListener.class)) {
      try {
        long millis = System.currentTimeMillis();
        MatrixUtils.runInAnonymousContext(null, null, new MatrixUtils.MatrixCallable<Void>() {
          @Override
          public Void evaluate(Context context) throws MatrixException {
            listener.onStartup(CVServletWebApplication.this, context, null);
            return null;
          }
        });
        Log.startup.info("[{}][{}] Service startup done - {} ms", className, listener.getClass().getCanonicalName(), System.currentTimeMillis() - millis);
      } catch (Throwable e) {
        if (Log.startup.isTraceEnabled()) {
          Log.startup.error("[{}][{}] Service startup failure", className, listener.getClass().getCanonicalName(), e);
        } else {
          Log.startup.error("[{}][{}] Service startup failure: {}", className, listener.getClass().getCanonicalName(), e.getMessage());
        }
       
      }
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    // Walks the same cached listener list as at startup, with the same per-listener isolation.
    for (final CVServletListener listener : load(CVServletListener.class)) {
      try {
        long millis = System.currentTimeMillis();
        MatrixUtils.runInAnonymousContext(null, null, new MatrixUtils.MatrixCallable<Void>() {
          @Override
          public Void evaluate(Context context) throws MatrixException {
            listener.onShutdown(CVServletWebApplication.this, context, null);
            return null;
          }
        });
        Log.startup.info("[{}][{}] Service shutdown done - {} ms", className, listener.getClass().getCanonicalName(), System.currentTimeMillis() - millis);
      } catch (Throwable e) {
        if (Log.startup.isTraceEnabled()) {
          Log.startup.error("[{}][{}] Service shutdown failure", className, listener.getClass().getCanonicalName(), e);
        } else {
          Log.startup.error("[{}][{}] Service shutdown failure: {}", className, listener.getClass().getCanonicalName(), e.getMessage());
        }
       
      }
    }
    
    try {
        // Each resource is released in its own try block, so one failure does not skip the
        // remaining ones.
        CVServletWebHttpInvoker.httpClient(sce.getServletContext()).close();
    } catch (IOException e) {
      Log.startup.error("httpClient closure error", e);
    }
    try {
        // shutdownNow interrupts running tasks and discards queued ones.
        executor.shutdownNow();
    } catch (Throwable e) {
      Log.startup.error("ThreadPool closure error", e);
    }
    try {
      CacheUpdater.shutdown();
    } catch (Throwable e) {
      Log.startup.error("ThreadPool closure error", e);
    }
    try {
      DOSAccountGetWrapper.shutdown();
    } catch (Throwable e) {
      Log.startup.error("ThreadPool closure error", e);
    }
  }
  /**
   * Builds an icon resolver from <prefix>.resources (default "x3DSpaceResources") and
   * <prefix>.contextPath. For "smallIcon", it reads x3DSpaceResources.properties with the key
   * prefix "x3DSpaceResources.smallIcon".
   */
  private IconThumbnail createDefaultFileResolver(String context, String settingPrefix, String defaultFileName, String defaultContextPath) {
    String resources = getInitParameter("x3DSpaceResources", settingPrefix, "resources");
    String contextPath = getInitParameter(defaultContextPath, settingPrefix, "contextPath");
    java.net.URL icons = servletContext.getClassLoader().getResource(resources + ".properties");
    Log.startup.info("[{}] Load {} icons for file {} from resource {}", className, settingPrefix, context, icons);
    IconThumbnail res = IconThumbnail.load(
        context,
        icons,
        resources + "." + settingPrefix, defaultFileName, contextPath);
    // The resolver is also registered as a lifecycle listener and as an authenticated-request
    // hook, besides being returned for the resolver list.
    load(CVServletListener.class).add(res);
    load(CVServletAnyAuthenticatedRequest.class).add(res);
    return res;
  }

}
