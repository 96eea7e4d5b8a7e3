/*
 * Caches one DOSAccount per tenant, loaded by a single background thread. The first call for a
 * tenant starts the load and waits up to about 2 seconds for it. Later calls return the cached
 * account, or null while the load is still running. After a failed load they also return null and
 * start a new load. A per-tenant lock orders the cache check, the start of a load and that first
 * wait.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.misc.Log;
import com.lanvebex.fcs.dos.DOSAccount;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// ----------------------------------------------------------------------

/**
 * 
 * Wrapps DOSAccount.get(tenant) with a per-tenant cache, filled in a background thread.
 * 
 * 1st time cache is called for a tenant, waits up to 2sec for the result; if not available (or on error) returns null.
 * Errors are logged.
 * 
 */

public class DOSAccountGetWrapper {

	// ----------------------------------------------------------------------
	// static

	@FunctionalInterface
	public static interface DOSAccountGetter {
		/**
		 * Default getter that loads the account directly with DOSAccount.get.
		 */
		public static final DOSAccountGetter DEFAULT = (tenant) -> DOSAccount.get(tenant);

		public DOSAccount get(String tenant) throws Exception;
	}

	private static class DOSAccountCache {

		private volatile DOSAccount acc = null;

		private final Object lock;

		private boolean init = true;
		private volatile boolean running = false;

		private DOSAccountCache(String tenant) {
			this.lock = new Object();
		}
	}

	/**
	 * Entries are never removed, so a tenant's account stays cached for the life of the class.
	 */
	private static ConcurrentHashMap<String, DOSAccountCache> accounts = new ConcurrentHashMap<String, DOSAccountCache>();
	/**
	 * A single worker thread, so loads of different tenants run one after another and a slow load
	 * delays the others.
	 */
	private static ExecutorService ourThreadPool = Executors
			.newFixedThreadPool(1, (runnable) -> new Thread(runnable, "cvservlet-dosaccounts-1"));

	public static DOSAccount get(final String tenant, DOSAccountGetter dosGetter) {

		// Get the DOSAccount specific cache
		accounts.computeIfAbsent(tenant, DOSAccountCache::new);

		DOSAccountCache cachedAcc = accounts.get(tenant);
		// Holding the tenant's lock makes check-and-start atomic, so at most one load per tenant
		// is queued at a time.
		synchronized (cachedAcc.lock) {
			if (cachedAcc.acc != null) {
				return cachedAcc.acc;
			} else if (!cachedAcc.running) {
				// Set before queueing. The worker clears it in finally, also after an error, so a
				// later call can start a new load.
				cachedAcc.running = true;
				// Do the actual get task
				ourThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						DOSAccount ownedAcc = null;
						try {
							Log.startup.debug("Starting to fill DOSAccount cache on tenant {}", tenant);
							ownedAcc = dosGetter.get(tenant);
						} catch (Throwable e) {
							Log.startup.error("Failed to get DOSAccount !", e);
							return;
						} finally {
							Log.startup.debug("DOSAccount cache fill end on tenant {}", tenant);
							// After an error ownedAcc is still null, so the cache stays empty.
							// After success, the volatile write makes the account visible to the
							// waiting loop below.
							cachedAcc.acc = ownedAcc;
							cachedAcc.running = false;
						}
					}
				});
			} else {
				Log.startup.trace("DOSAccount cache alr busy for this tenant {}", tenant);
			}
			// Only the first call per tenant waits: 10 checks 200 ms apart, about 2 seconds,
			// returning as soon as the account appears. Other callers of that tenant block on the
			// lock meanwhile. init is cleared in finally, including on the early return.
			if (cachedAcc.init) {
				try {
					Log.startup.debug("First request on DOSAccount cache for tenant {}, will wait", tenant);
					for (int i = 0; i < 10; i++) {
						try {
							// Sleep up to 2 seconds
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
						if (cachedAcc.acc != null) {
							Log.startup.debug("Init DOSAccount for tenant {} was fast enough !", tenant);
							return cachedAcc.acc;
						}
					}
				} finally {
					cachedAcc.init = false;
				}
			}
			return cachedAcc.acc;
		}
	}

	/**
	 * Stops the worker thread, interrupting a running load and dropping queued ones.
	 */
	public static void shutdown() {
		ourThreadPool.shutdownNow();
	}

	/**
	 * Demo with two tenants whose loads take 10 seconds each. Both first calls wait their 2
	 * seconds and return null, so the first output is about 4000 ms followed by null. The later
	 * calls return null at once, since the loads are still running and the first wait is spent.
	 */
	public static void main(String[] args) {
		final long beg = System.currentTimeMillis();
		System.out.println("Start : " + beg);
		DOSAccount acc1 = get("tenant1", (tenant) -> {
			Thread.sleep(10000);
			return DOSAccount.get(tenant);
		});
		get("tenant2", (tenant) -> {
			Thread.sleep(10000);
			return DOSAccount.get(tenant);
		});
		System.out.println("Call to cache took : " + (System.currentTimeMillis() - beg));
		System.out.println(acc1);

		get("tenant1", (tenant) -> {
			Thread.sleep(10000);
			return DOSAccount.get(tenant);
		});
		get("tenant2", (tenant) -> {
			Thread.sleep(10000);
			return DOSAccount.get(tenant);
		});
		get("tenant2", (tenant) -> {
			Thread.sleep(10000);
			return DOSAccount.get(tenant);
		});
		// Close the ThreadPool so we wont be stuck
		ourThreadPool.shutdown();
	}

}
