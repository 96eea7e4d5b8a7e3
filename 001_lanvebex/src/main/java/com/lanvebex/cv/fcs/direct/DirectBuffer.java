/*
 * Holds up to 50 file requests as parallel arrays beside a list of proxies and resolves them to
 * URLs. invokeAll wraps each buffer in a timed task; each task borrows a context, requests the
 * whole batch, and falls back to one request per file when the batch fails. process then passes
 * each usable URL with its hit index to the functor. Buffers are recycled through a static queue
 * shared by all backends.
 */
package com.lanvebex.cv.fcs.direct;

import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.config.Helper;
import com.lanvebex.cv.fcs.FileType;
import com.lanvebex.cv.fcs.functor.ComputeFunctorInterface;
import com.lanvebex.misc.MatrixUtils;
import com.matrixone.fcs.mcs.FileURL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

public class DirectBuffer {
	static class TypeURL extends com.lanvebex.cv.fcs.TypeURL {
		final int indexBo;
		public TypeURL(FileType type, String url, int indexBo) {
			super(type, url);
			this.indexBo = indexBo;
		}
	}

	final static int maxSize = 50;
	/**
	 * Kernel timeout in seconds, bounded to 30..60 by Helper.clamp, used as the task timeout.
	 */
	final static int timeout = Helper.clamp(CVServletConfig.kernelTimeoutSecond(), 30, 60); 
	private final static String className = DirectBuffer.class.getSimpleName();
	/**
	 * Recycled buffers, at most 300; offer drops a buffer when the queue is full.
	 */
	private static final ArrayBlockingQueue<DirectBuffer> cache = new ArrayBlockingQueue<DirectBuffer>(6 * maxSize);
	
	private final FileType[] fileTypes;
	private final int[] indexBos;
	private final ArrayList<BusinessObjectProxy> bopList;
	
	public static DirectBuffer build() {
		DirectBuffer buffer = cache.poll();
		if (buffer == null)
			buffer = new DirectBuffer();
		return buffer;
	}
	private DirectBuffer() {
		this.bopList = new ArrayList<BusinessObjectProxy>(maxSize);
		this.fileTypes = new FileType[maxSize];
		this.indexBos = new int[maxSize];
	}

	final boolean add(FileType type, int indexBo, String vPhysicalID, String vFileName, String vFormat) {
		if (bopList.size() >= maxSize)
			return false;
		// Slot i of both arrays matches proxy i, since each uses the list size before the add.
		fileTypes[bopList.size()] = type;
		indexBos[bopList.size()] = indexBo;
		// The fourth argument joins physicalid and format, e.g. "A1" and "pdf" give "A1/pdf".
		return bopList.add(new BusinessObjectProxy(vPhysicalID, vFormat, vFileName, vPhysicalID + '/' + vFormat, false, false));
	}

	final TypeURL[] loadFileURLs(DirectBackend backend) {
		final Context context = backend.poolContext();
		final TypeURL urls[] = new TypeURL[bopList.size()];
		try {
			assert bopList.size() <= fileTypes.length && bopList.size() <= indexBos.length;
			// Without a context every slot stays null, so process delivers nothing for this block.
			if (context == null) //Not a MatrixContext == Timeout or Release -> Skip block
				return urls;

			// Thread.interrupted() also clears the flag; when it was set the batch call is skipped
			// for the fallback path.
			if (!Thread.interrupted()) {
				String[] fileURLs = null;
				boolean error = false;
				try {
					fileURLs = FileURL.getFileURLs(context, ((MatrixServices) backend.cvServletParam.services()).getHostURL(), bopList, backend.mcsPolicy);
				} catch (Exception e) {
					Log.logger.info("[{}][{}] FCS error", backend.cvServletParam.id, className, e);
					error = true;
				}
				// The batch is used only when its length matches the proxy count, keeping URL i
				// aligned with slot i.
				if (!error && fileURLs != null && fileURLs.length == bopList.size()) {
					for (int i = 0; i < fileURLs.length; i++) {
						urls[i] = new TypeURL(fileTypes[i], fileURLs[i], indexBos[i]);
					}
					return urls;
				}
			}

			Log.logger.info("[{}][{}] Failed to retrieve some urls from the FCS -> fallback mode", backend.cvServletParam.id, className);
			Log.logger.info("[{}][{}] Retry to retrieve the files, one by one", backend.cvServletParam.id, className);
			final ArrayList<BusinessObjectProxy> l = new ArrayList<BusinessObjectProxy>(1);
			// A failure or odd result leaves only that slot null; an interrupt stops the loop and
			// leaves the remaining slots null.
			for (int i = 0; i < bopList.size() && !Thread.interrupted(); i++) {
				try {
					l.add(bopList.get(i));
					final String[] fileURL = FileURL.getFileURLs(context, ((MatrixServices) backend.cvServletParam.services()).getHostURL(), l, backend.mcsPolicy);
					if (fileURL != null && fileURL.length == 1) 
						urls[i] = new TypeURL(fileTypes[i], fileURL[0], indexBos[i]);
					else
						urls[i] = null;
				} catch (Throwable e) {
					Log.logger.info("[{}][{}] Failed to retrieve some urls from the FCS: {}", backend.cvServletParam.id, className, l.get(0).getOID(), e);
					urls[i] = null;
				} finally {
					// Clearing keeps exactly one proxy in each single-file call.
					l.clear();
				}
				
			}
			return urls;
		} finally {
			// Recycles the buffer empty and returns the context on every exit; the returned array
			// keeps the results.
			this.bopList.clear();
			cache.offer(this);
			backend.releaseContext(context);
		}
	}
	/** Keep only valid URL <br/>
	 * else timeout or exception: no URL would be provided on the block.*/
	final void process(DirectBackend backend, ComputeFunctorInterface cfi, Future<TypeURL[]> mcsURLs) {
		try {
			// get blocks until the task ends; null entries, typeless entries and empty URLs are
			// dropped.
			for (TypeURL mcsURL : mcsURLs.get()) {
				if (mcsURL != null && mcsURL.isValid() && mcsURL.hasURL())
					cfi.process(mcsURL.indexBo, mcsURL);
			}
		} catch (InterruptedException | CancellationException e) {
			Log.logger.info("[{}][{}] Failed to retrieve some urls from the FCS, skip block", backend.cvServletParam.id, className);
			// Builds the id list only when info logging is on; an error while walking bopList logs
			// a shorter line.
			if (Log.logger.isInfoEnabled()) {
				try {
					final StringBuilder sb = new StringBuilder();
					for (BusinessObjectProxy bo : bopList)
						sb.append(bo.getOID()).append(' ');
					Log.logger.info("[{}][{}] List PhysicalID {}", backend.cvServletParam.id, className, sb.toString());
				} catch (ConcurrentModificationException | NoSuchElementException | NullPointerException e1) {
					Log.logger.info("[{}][{}] Can't list PhysicalID", backend.cvServletParam.id, className);
				}
			}
		} catch (ExecutionException e) {
			Log.logger.info("[{}][{}] Failed to retrieve some urls from the FCS, skip block, ExecutionException", backend.cvServletParam.id, className, e.getCause());
		}
	}
	
	/** Invoke all buffers, with a timeout of {@link #timeout} seconds, 
	 * if the timeout is reached some URLs might not be set => use URL when it's != null*/
	static List<Future<TypeURL[]>> invokeAll(final DirectBackend backend, final Collection<DirectBuffer> buffers) throws InterruptedException  {
		// Tasks follow the iteration order of buffers, which compute relies on to pair results.
		final ArrayList<Callable<TypeURL[]>> l = new ArrayList<Callable<TypeURL[]>>(buffers.size());
		for (final DirectBuffer buffer: buffers)
			l.add(new Callable<TypeURL[]>() {
				public TypeURL[] call() throws Exception {
					return buffer.loadFileURLs(backend);
				}
			});
		return MatrixUtils.invokeAllCallableTimeout(l, timeout);
	}
	
}
