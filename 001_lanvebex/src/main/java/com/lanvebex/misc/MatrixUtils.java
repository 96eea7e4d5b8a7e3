/*
 * Offers one fixed thread pool for the whole process, sized from the configuration when the class
 * loads. Tasks can be submitted without waiting, awaited with a timeout in seconds (by default the
 * configured kernel timeout), or run in a batch. It also runs MQL commands.
 */
package com.lanvebex.misc;

import com.lanvebex.cv.config.CVServletConfig;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public final class MatrixUtils {
	/**
	 * After shutdown the pool rejects any new submission with RejectedExecutionException.
	 */
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(CVServletConfig.nbKernelThread());

	public static <T> Future<T> submitCallable(final Callable<T> c) {
		return threadPool.submit(c);
	}

	/**
	 * The caller blocks for at most timeoutSeconde. On timeout a TimeoutException is thrown, but
	 * the task is not cancelled and keeps using a pool thread.
	 */
	public static <T> T submitCallableTimeout(final Callable<T> c, final int timeoutSeconde) throws InterruptedException, ExecutionException,
	TimeoutException {
		Future<T> future = threadPool.submit(c);
		return future.get(timeoutSeconde, TimeUnit.SECONDS);
	}

	public static <T> T submitCallableTimeout(final Callable<T> c) throws InterruptedException, ExecutionException, TimeoutException {
		return submitCallableTimeout(c, CVServletConfig.kernelTimeoutSecond());
	}

	/**
	 * Blocks until every task ends or the timeout passes, and cancels the tasks still unfinished
	 * at that point. The futures follow the order of the collection's iterator.
	 */
	public static <T> List<Future<T>> invokeAllCallableTimeout(final Collection<? extends Callable<T>> tasks, final int timeoutSecond) throws InterruptedException {
		return threadPool.invokeAll(tasks, timeoutSecond, TimeUnit.SECONDS);
	}

	public static <T> List<Future<T>> invokeAllCallableTimeout(final Collection<? extends Callable<T>> tasks) throws InterruptedException {
		return invokeAllCallableTimeout(tasks, CVServletConfig.kernelTimeoutSecond());
	}

	/**
	 * Queued and running tasks still finish, and this call does not wait for them.
	 */
	public static void shutdown() {
	    threadPool.shutdown();
	}
	
	/**
	 * Throws only when the command fails with a non-empty error. A failure with an empty error
	 * returns the trimmed result.
	 */
	public static String runCommand(final Context context, String value, final String... argv) throws MatrixException {
		MQLCommand mql = new MQLCommand();
		if (!mql.executeCommand(context, value, argv)) {
			if (mql.getError().length() > 0) {
			    System.out.println("MQL Error: " + mql.getError());
				throw new MatrixException (mql.getError());
			}
		}
		return mql.getResult().trim();
	}
	
	/**
	 * The returned reader wraps the command stream, and the caller must close it.
	 */
	public static Reader runCommandStream(final Context context, String value, final String begin, final String... argv) throws Exception {
		return new BufferedReader (MQLCommand.runCommandStream(context, value, begin, argv));
	}
}
