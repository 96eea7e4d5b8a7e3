package com.lanvebex.cv;

import com.lanvebex.cv.misc.Log;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.federated_search.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

import org.slf4j.Logger;

/**
 * HostUrl resolver.
 * Override {@link #getURL(Context)} to build new strategies to resolve host URL.
 * 
 *
 */
public abstract class HostUrl {
	private static Logger logger = Log.logger(HostUrl.class);
	
	/**
	 * Implementation of this interface must be able to resolve host url 
	 * @param tenantContext the current tenant context
	 * 
	 * @return the current http URL (protocol is mandatory), without trailing slash
	 */
	public abstract String getURL(Context tenantContext);		
	
	/**
	 * Tries the resolvers in iteration order and returns the first URL that is neither null nor
	 * empty. A resolver that throws is logged at trace level and skipped. Returns null when none
	 * succeeds, including for an empty iterable.
	 */
	public static String resolve(Iterable<HostUrl> urls, Context tenantCtxt) {
		for(HostUrl url : urls) {
		try {
			String res = url.getURL(tenantCtxt);
			if(StringUtils.isNullOrEmpty(res))
				continue;
			else
				return res;
			} catch(Throwable thr) {
				logger.trace("{} failed to resolve current host URL", url.getClass().getCanonicalName());
			}		
		}
		
		// if here, we can not resolve!
		return null;
	}	
	
	/**
	 * Automatically build correct HTTP urls.
	 * Will detect protocol in the URL if it is already provided, defaults to https otherwise.
	 * 
	 * @param url
	 */
	public static HostUrl make(String url) {
		Matcher match = URL_EXTRACTOR.matcher(url);
		if(match.matches())
			return new ProtoHostURL(match.group(1),match.group(2));
		else
			return new ProtoHostURL("https",url);
	}
	
	/** Build a new {@link HostUrl} */
	public static HostUrl make(String proto, String host) {
		Matcher match = URL_EXTRACTOR.matcher(host);
		if(match.matches())
			return new ProtoHostURL(proto,match.group(2));
		else
			return new ProtoHostURL(proto,host);
	}
	
	private static Pattern URL_EXTRACTOR = Pattern.compile("^([a-z]+)://(.*)$");
	
	private static final class ProtoHostURL extends HostUrl {
		private final String proto, host;
		
		ProtoHostURL(String proto, String host) {
			this.proto = proto;
			this.host = host;
		}
		
		@Override
		public String getURL(Context ctx) {
			String tenant = MatrixUtils.getTenant(ctx,null);
			if(!StringUtils.isNullOrBlank(tenant))
				return proto  + "://" + tenant + "-" + host.replaceAll("^-", "");
			else
				return proto  + "://" + host;
		}
	}
	
	/**
	 * Use this class to lazily resolve the HostUrl.
	 */
	public static abstract class LazyResolver extends HostUrl {
		private volatile HostUrl lazyRef = null;
		
		/** Once a non-null value is returned, no further resolution will follow */
		protected abstract HostUrl resolve(Context tenantContext);
		
		@Override
		public final String getURL(Context ctxt) {
			// Double-checked locking on the volatile field means resolve never runs concurrently.
			// Once it returns non-null, that HostUrl is reused for every later context. A null
			// result is retried on the next call.
			HostUrl l = lazyRef;
			if(l == null) {
				synchronized (this) {
					if( (l=lazyRef) == null) {
						l = this.lazyRef = resolve(ctxt);					
					}
				}
			}
						
			String hb = ""; // default value, 
			// Returns "" when nothing was resolved. A null or blank result from the delegate is
			// returned as is.
			if(l==null || StringUtils.isNullOrBlank(hb = l.getURL(ctxt))) {
				Log.startup.error("[{}][{}] Failed to build proto / host");
			}		
						
			return hb;
		}
		
		public boolean isResolved() { return lazyRef != null; }
	}
	
	/**
	 * A lazy resolver {@link HostUrl} using {@link MatrixUtils#getHostUrl(Context, String)}
	 */
	public static class MatrixResolver extends LazyResolver {
		private final String contextPath;
		private final String protocol;
		
		public MatrixResolver(String protocol, String contextPath) {
			this.protocol = protocol;
			this.contextPath = contextPath; 
		}
		
		@Override
		protected HostUrl resolve(Context tenantContext) {
			// A blank host URL yields null, so LazyResolver tries again on the next call.
			String hUrl = MatrixUtils.getHostUrl(tenantContext, contextPath);
			
			return StringUtils.isNullOrBlank(hUrl) ? null : HostUrl.make(protocol, hUrl);
		}
	}
}
