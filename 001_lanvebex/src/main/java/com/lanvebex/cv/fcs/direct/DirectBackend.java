/*
 * Collects hit files into buffers of up to 50 entries, then at compute resolves all buffers
 * concurrently and hands each usable URL to the caller's functor. Worker threads share a pool of
 * Matrix contexts through poolContext and releaseContext. close marks the backend closed, so later
 * borrows get null and returned contexts are closed rather than pooled.
 */
package com.lanvebex.cv.fcs.direct;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.fcs.FCSBackendInterface;
import com.lanvebex.cv.fcs.FileType;
import com.lanvebex.cv.fcs.functor.ComputeFunctorInterface;
import com.lanvebex.federated_search.Timer;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.matrixone.fcs.mcs.FileURLDatePolicy;
import com.matrixone.fcs.mcs.FileURLPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;

import matrix.db.Context;
import matrix.util.MatrixException;

/** FCS processor that call FCS directly.
 *
 */
public class DirectBackend implements FCSBackendInterface {
	private final static String className = DirectBackend.class.getSimpleName();
	final CVServletParam cvServletParam;
	final FileURLPolicy mcsPolicy;
	/**
	 * Running count of buffers sent across compute calls, logged by close.
	 */
	private int nbMCSCall = 0;
	private boolean closed;
	/**
	 * Idle frame contexts kept for reuse; capacity is the configured kernel thread count.
	 */
	private final ArrayBlockingQueue<Context> contextPool;
	private final ArrayList<DirectBuffer> fcsBuffers;
	/**
	 * Buffer now being filled by add; null before the first add and after compute or close.
	 */
	private volatile DirectBuffer fcsBuffer;
	
	/** Return the time, 15 minutes after the next 2-hour boundary */
	private static long getFCSValidityPosixTimeMS() {
		// Example: at 7,500,000 ms the remainder by 7,200,000 is 300,000, giving 7,200,000 +
		// 7,200,000 + 900,000 = 15,300,000.
		final long time = System.currentTimeMillis();
		return time - time%(120L*60*1000) + (120L*60*1000) + 15L*60*1000;
	}
	public DirectBackend(CVServletParam cvServletParam) {
		this.cvServletParam = cvServletParam;
		this.fcsBuffers = new ArrayList<>();
		this.contextPool = new ArrayBlockingQueue<Context>(CVServletConfig.nbKernelThread());

		this.mcsPolicy = new FileURLDatePolicy(getFCSValidityPosixTimeMS());
		this.closed = false;
		this.fcsBuffer = null;
	}

	@Override
	public boolean add(Hit hit, int idAgg, FileType type) {
		if (type == null || hit == null)
			return false;
		
		final Meta name = hit.getMeta(type.filename);
		final Meta physicalid = hit.getMeta(type.physicalid);
		final Meta format = hit.getMeta(type.sdFormat);
		
		if (name == null || physicalid == null || format == null)
			return false;

		final List<String> lPhysicalID = physicalid.getStringValues();
		final List<String> lFileName   = name.getStringValues();
		final List<String> lFormat     = format.getStringValues();

		// Rejects a hit lacking any of the three fields or with an empty value list; only the
		// first value of each is used.
		if (lPhysicalID == null || lPhysicalID.isEmpty() || lFileName == null || lFileName.isEmpty()
				|| lFormat == null || lFormat.isEmpty())
			return false;

		final String vPhysicalID = lPhysicalID.get(0);
		final String vFileName = lFileName.get(0);
		final String vFormat = lFormat.get(0);
		
		// A null or full buffer (add refuses past 50 entries) is replaced by a new or recycled
		// one, which loadFileURLs empties before recycling, so the retry succeeds.
		while (fcsBuffer == null || !fcsBuffer.add(type, idAgg, vPhysicalID, vFileName, vFormat)) {
			fcsBuffer = DirectBuffer.build();
			fcsBuffers.add(fcsBuffer);
		}
		
		return true;
	}

	@Override
	public void compute(ComputeFunctorInterface cfi) {
		cvServletParam.timer.start(Timer.Event.ICON_THUMBNAIL);
		try {
			if (!fcsBuffers.isEmpty()) {
				cvServletParam.timer.start(Timer.Event.FCS);
				nbMCSCall += fcsBuffers.size();
				final List<Future<DirectBuffer.TypeURL[]>> resultCS = DirectBuffer.invokeAll(this, fcsBuffers);
				
				cvServletParam.timer.stop(Timer.Event.FCS);
				// Buffer i is paired with future i, so results must keep the order of the buffers
				// passed in.
				for (int i = 0; i < resultCS.size(); i++)
					fcsBuffers.get(i).process(this, cfi, resultCS.get(i));
			}
		} catch (InterruptedException e) {
			Log.logger.info("[{}][{}] Failed to retrieve some urls from the FCS", cvServletParam.id, className, e);
			// Restores the interrupt flag cleared by catching InterruptedException.
			Thread.currentThread().interrupt();
		} finally {
			cvServletParam.timer.stop(Timer.Event.ICON_THUMBNAIL);
			fcsBuffers.clear();
			fcsBuffer = null;
		}
	}
	/**
	 * Returns null when closed, when the main context is gone, or when no frame context can be
	 * made; the buffer then yields no URLs.
	 */
	synchronized final Context poolContext() {
		if (closed) {
			Log.logger.info("[{}][{}] Failed to retrieve some urls from the FCS: Timeout & Close!", cvServletParam.id, className);
			return null;
		}
		final Context subContext = this.contextPool.poll();
		if (subContext != null)
			return subContext;
		final Context mainContext = cvServletParam.getM1Context();
		if (mainContext == null) {
			Log.logger.info("[{}][{}] Failed to retrieve some urls from the FCS: Main context was released!", cvServletParam.id, className);
			return null;
		}
		try {
			return mainContext.getFrameContext(DirectBackend.class.getSimpleName());
		} catch (MatrixException e) {
			Log.logger.info("[{}][{}] Failed to retrieve some urls from the FCS: Can't create Matrix context!", cvServletParam.id, className);
			return null;
		}
	}
	synchronized final void releaseContext(Context usedContext) {
		if (usedContext != null) {
			// offer fails when the pool is full; then, or after close, the context is closed
			// instead.
			if (!closed && contextPool.offer(usedContext)) //Return in the pool
				return;
			try {
				usedContext.close();
			} catch (Throwable e) {
				Log.logger.info("[{}][{}] Unable to close a Matrix context", cvServletParam.id, className, e);
			}
		}
	}

	@Override
	public void close() {
		Log.logger.info("[{}][{}] FCS Direct, Nb Call: {}", cvServletParam.id, className, nbMCSCall);
		synchronized(this) {
			fcsBuffers.clear();
			fcsBuffer = null;
			closed = true;
			@SuppressWarnings("resource")
			final Iterator<Context> itContext = contextPool.iterator();

			while (itContext.hasNext()) {
				try {
					itContext.next().close();
				} catch (Throwable e) {
					Log.logger.info("[{}][{}] Unable to close a Matrix context", cvServletParam.id, className, e);
				} finally {
					// Removing in finally empties the pool even when closing a context throws.
					itContext.remove();
				}
			}
		}
	}


}
