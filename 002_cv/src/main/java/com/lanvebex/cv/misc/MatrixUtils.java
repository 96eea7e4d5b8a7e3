/*
 * Wraps common operations on a Matrix Context: running MQL commands, resolving the tenant and host
 * URL, listing active tenants, and running a callback in a newly connected context.
 * runInAnonymousContext connects a context and hands it to runInBpsContext, which brackets the
 * callback with pushContext and popContext. Those two hooks are bound at class load, by
 * reflection, to static methods of ContextUtil when that class can be loaded, and otherwise stay
 * no-ops. getTenant caches whether the PodDefinitionName environment value is set, and
 * isActiveTenant builds on getTenant.
 */
package com.lanvebex.cv.misc;

import com.lanvebex.federated_search.utils.StringUtils;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.JPOSupport;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;

public class MatrixUtils {

  private final static String className = MatrixUtils.class.getSimpleName();
  private static final Logger logger = Log.logger(MatrixUtils.class);

  /**
   * Default no-op hooks, replaced in the static block when ContextUtil can be bound.
   */
  private static MatrixCallable<Void> pushContext = context -> null;
  private static MatrixCallable<Void> popContext = context -> null;

  static {
    try {
      Class<?> cls = MatrixUtils.class.getClassLoader().loadClass("com.matrixone.apps.domain.util.ContextUtil");
      pushContext = staticCallable(cls, "pushContext", void.class);
      popContext = staticCallable(cls, "popContext", void.class);
    } catch(Throwable e) { // NOSONAR
      Log.startup.debug("[{}] Unable to find com.matrixone.apps.domain.util.ContextUtil - {}", className, e.getMessage());
    }
  }

  public static String runCommand(Context context, String command, String... args) throws MatrixException {
    MQLCommand mqlCommand = new MQLCommand();
    boolean result = mqlCommand.executeCommand(context, command, args);
    // A failed command with an empty error text is not treated as an error; the trimmed result is
    // returned instead.
    if(!result) {
      if(mqlCommand.getError().length() > 0) {
        System.out.println("MQL Error: " + mqlCommand.getError());
        throw new MatrixException(mqlCommand.getError());
      }
    }
    return mqlCommand.getResult().trim();
  }

  public static Reader runCommandStream(Context context, String command, String input, String... args) throws Exception {
    return new BufferedReader(MQLCommand.runCommandStream(context, command, input, args));
  }

  /**
   * Null until the first getTenant call, then holds whether PodDefinitionName was set. It is not
   * recomputed for later contexts.
   */
  private static Boolean isPodDefinitionEnvVarSet = null;
  public static String getTenant(Context context, String defaultTenant) {
    try {
      if(isPodDefinitionEnvVarSet == null) {
        synchronized(MatrixUtils.class) {
          isPodDefinitionEnvVarSet = !StringUtils.isNullOrBlank(Environment.getValue(context, "PodDefinitionName"));
        }
      }
      // Only a tenant context in an environment with PodDefinitionName set yields
      // context.getTenant(). Every other case, including a MatrixException or RuntimeException,
      // gives defaultTenant.
      if(context == null) {
        return defaultTenant;
      } else if(!context.isTenant()) {
        return defaultTenant;
      } else if(!isPodDefinitionEnvVarSet) {
        return defaultTenant;
      } else {
        return context.getTenant();
      }
    } catch(MatrixException | RuntimeException e) {
      logger.info("Invalid tenant", e);
      return defaultTenant;
    }
  };

  /**
   * SERVICE_URL takes precedence and is returned as is. Otherwise ENOVIA_URL is joined to
   * contextPath by plain concatenation, so a url "U" with contextPath "/cv" gives "U/cv". A
   * missing value or an error yields the empty string.
   */
  public static String getHostUrl(Context context, String contextPath) {
    try {
      String url = Environment.getValue(context, "SERVICE_URL");
      if(!StringUtils.isNullOrEmpty(url)) {
        Log.startup.debug("[{}] SERVICE_URL: {}", className, url);
        return url;

      } else {
        url = Environment.getValue(context, "ENOVIA_URL");
        if(!StringUtils.isNullOrEmpty(url) && contextPath!=null) {
          Log.startup.debug("[{}] ENOVIA_URL: {}", className, url);
          Log.startup.debug("[{}] ContextPath: {}", className, contextPath);
          return url + contextPath;
        } else {
          return "";
        }
      }
    } catch(MatrixException | RuntimeException e) {
      return "";
    }
  }

  /**
   * A unit of work run against a Context that may throw MatrixException.
   */
  @FunctionalInterface
  public static interface MatrixCallable<R> {
    public R evaluate(Context context) throws MatrixException;
  }

  /**
   * The method handle is looked up once, when the callable is created, so a missing method fails
   * here with NoSuchMethodException rather than on each call. The target must be static, take one
   * Context and return result.
   */
  private static <T> MatrixCallable<T> staticCallable(Class<?> cls, String name, Class<T> result) throws IllegalAccessException, NoSuchMethodException {
    return new MatrixCallable<>() {
      final MethodHandle mh = MethodHandles.lookup().findStatic(cls, name, MethodType.methodType(result, Context.class));
      @Override
      public T evaluate(Context context) throws MatrixException {
        try {
          return result.cast(mh.invoke(context));
        } catch (MatrixException e) {
          throw e;
        } catch (Throwable e) {
          throw new MatrixException(e);
        }
      }
    };
  }

  public static <R> R runInAnonymousContext(String host, String name, MatrixCallable<R> callable) throws MatrixException {
    // Inside a JPO thread a null host is kept as given; elsewhere it defaults to the
    // ematrix.server.host system property.
    if(host == null && !JPOSupport.isJPOThread()) {
      host = System.getProperties().getProperty("ematrix.server.host");
    }
    Context context = null;
    try {
      context = new Context(host);
      context.setPassword("");
      String model;
      if(StringUtils.isNullOrBlank(name)) {
        model = "";
      } else {
        // A non-blank name becomes the user "@@" followed by the name, and a blank or null name
        // connects with an empty user.
        model = "@@" + name;
      }
      context.setUser(model);
      context.connect();
      return runInBpsContext(context, callable);
    } finally {
      // Close failures are logged at trace level and swallowed, so they never replace the
      // callable's result or exception.
      try {
        if(context != null) {
          context.close();
        }
      } catch(Exception e) {
        logger.trace("Matrix context close exception", e);
      }
    }
  }

  public static <R> R runInBpsContext(Context context, MatrixCallable<R> callable) throws MatrixException {
    try {
      // pushContext sits inside the try, so popContext runs in the finally block even when the
      // push or the callable throws. An exception from popContext replaces one thrown by the
      // callable.
      pushContext.evaluate(context);
      return callable.evaluate(context);
    } finally {
      popContext.evaluate(context);
    }
  }

  public static List<String> getActiveTenants(Context context) throws MatrixException {
    MQLCommand command = new MQLCommand();
    // $1 is filled with "active", so each tenant comes back with its active flag as JSON. A failed
    // command gives an empty list.
    if(!command.executeCommand(context, false,false, false, "list tenant select '$1' json;", Arrays.asList("active"))) {
      return Collections.emptyList();
    }
    String result = command.getResult();
    if(StringUtils.isNullOrBlank(result) || result.equalsIgnoreCase("null")) {
      return Collections.emptyList();
    }
    List<String> tenants = new ArrayList<>();
    JsonReader reader = Json.createReader(new StringReader(result));
    JsonArray json = reader.readArray();
    for(int i = 0; i < json.size(); i++) {
      JsonObject data = json.getJsonObject(i);
      JsonObject selectData = data.getJsonObject("selectdata");
      // For example
      // [{"name":"t1","selectdata":{"active":"TRUE"}},{"name":"t2","selectdata":{"active":"false"}}]
      // yields [t1], since the flag is compared case-insensitively.
      if(!selectData.getString("active").equalsIgnoreCase("TRUE")) {
        continue;
      }
      tenants.add(data.getString("name"));
    }
    return tenants;
  }

  public static boolean isActiveTenant(Context ctx, String tenant) {
    // With a null default, getTenant returns null whenever no tenant applies or the lookup fails,
    // so every tenant counts as active outside a tenant context.
    if(null == getTenant(ctx, null)) {
      return true; // not in tenant context
    }
    try {
      MQLCommand command = new MQLCommand();
      boolean result = command.executeCommand(ctx, false, false, false, "print tenant $1 select active dump;", new String[] { tenant });
      // The dumped output is upper-cased and checked for TRUE, so any casing counts. A
      // MatrixException makes the tenant count as inactive.
      return (result && StringUtils.safeString(command.getResult()).toUpperCase(Locale.ROOT).contains("TRUE"));
    } catch(MatrixException e) {
      return false;
    }
  }
}
