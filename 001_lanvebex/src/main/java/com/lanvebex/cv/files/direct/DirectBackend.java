/*
 * Wraps another FileBackend and collects, for each hit whose file name, physical id and format
 * metas are all non-blank, one entry in a chain of DirectBuffer batches of up to 50 entries; every
 * call is then passed on to the wrapped backend. compute adds each batch to the caller's task list
 * as a Callable and then resets the chain, so add calls for a round must come before compute. When
 * a batch runs, it borrows a Matrix context through poolContext, resolves URLs through getFileURLs
 * and returns the context through releaseContext. The context pool, the closed flag and the two
 * counters are shared with those batches under this backend's monitor. close marks the backend
 * closed, closes the pooled contexts and then closes the wrapped backend.
 */
package com.lanvebex.cv.files.direct;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.files.FileBackendFunctor;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.files.FileTypeURL;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewName;
import com.lanvebex.misc.CloudViewUtils;
import com.lanvebex.search.Constants;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.matrixone.fcs.mcs.FileURL;
import com.matrixone.fcs.mcs.FileURLDatePolicy;
import com.matrixone.fcs.mcs.FileURLPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;

public abstract class DirectBackend implements FileBackend {
	private static final Logger logger = Log.logger(DirectBackend.class);

	/**
	 * nbMCSCall counts getFileURLs calls and nbMCSFound counts URLs that DirectBuffer resolved;
	 * both change under this object's monitor and are only reported by close.
	 */
	int nbMCSCall = 0;
	int nbMCSFound = 0;

	/** Expiry date for a MCS url: start of the current 2h slot plus 4h15min (posix time in milliseconds) **/
	private static long getFCSValidityPosixTimeMS() {
		final long now = System.currentTimeMillis();
		// Subtracting now % 2h aligns to the start S of the current 2h slot, then 4h15 is added;
		// at 1h30 into the slot this gives S+15,300,000 ms, 2h45 from now, so an expiry is always
		// more than 2h15 and at most 4h15 away.
		return now - now % 7200000L + 7200000L + 7200000L + 900000L;
	}

	private boolean closed;

	/**
	 * Capacity is the configured kernel thread count; releaseContext closes any context that does
	 * not fit.
	 */
	private final ArrayBlockingQueue<Context> contextPool;

	private final ArrayList<DirectBuffer> fcsBuffers;

	/**
	 * Batch currently being filled by add; it is null before the first add and after compute or
	 * close, which makes add start a new batch.
	 */
	private volatile DirectBuffer fcsBuffer;

	private final FileURLPolicy mcsPolicy;

	protected final FileBackend backend;

	public DirectBackend(final FileBackend backend) {
		super();
		this.backend = backend;
		this.fcsBuffers = new ArrayList<>();
		this.contextPool = new ArrayBlockingQueue<>(CVServletConfig.nbKernelThread());
		// The expiry is computed once here, so every URL this backend resolves shares the same
		// date however long the backend lives.
		this.mcsPolicy = new FileURLDatePolicy(DirectBackend.getFCSValidityPosixTimeMS());
		this.closed = false;
		this.fcsBuffer = null;
	}

	protected abstract String getHostURL();

	protected abstract Context getM1Context();

	/**
	 * The call counter is bumped under the lock before the FCS call, and the elapsed time is
	 * logged at trace even when the call throws; DirectBuffer pairs the returned URLs with the
	 * proxies by position.
	 */
	public String[] getFileURLs(final Context context, final ArrayList<BusinessObjectProxy> fcsBOPs) throws Exception {
		final long mCSCallTime = System.currentTimeMillis();
		try {
			synchronized (this) {
				this.nbMCSCall += 1;
			}
			return FileURL.getFileURLs(context, this.getHostURL(), fcsBOPs, this.mcsPolicy);
		} finally {
			DirectBackend.logger.trace("FCS resolution call on {} items in {} ms", fcsBOPs.size(), System.currentTimeMillis() - mCSCallTime);
		}
	}

	protected String extractFilename(final Hit hit, final FileTypeURL fileTypeURL) {
		return CloudViewUtils.getMeta(hit, fileTypeURL.getType().getCVFile(CloudViewName.FILE_NAME));
	}

	protected String extractPhysicalId(final Hit hit, final FileTypeURL fileTypeURL) {
		return CloudViewUtils.getMeta(hit, fileTypeURL.getType().getCVFile(CloudViewName.FILE_PHYID));
	}

	protected String extractSdFormat(final Hit hit, final FileTypeURL fileTypeURL) {
		return CloudViewUtils.getMeta(hit, fileTypeURL.getType().getCVFile(CloudViewName.FILE_FORMAT));
	}

	@Override
	public void metas(final Collection<FileType> types, final Consumer<String> meta) {
		for (final FileType fileType : types) {
			// For this fallback type, fixed CGR and 3D-thumbnail meta sets are requested instead
			// of the type's own phyid, name and format metas.
			if (fileType.matchesWith(SelectFileEnum.NAVREP_IF_UPTODATE_ELSE_CGR)) {
				meta.accept("cgrwms");
				meta.accept(Constants.Meta.CGR_PHYID);
				meta.accept(Constants.Meta.CGR_NAME);
				meta.accept(Constants.Meta.CGR_FORMAT);
				meta.accept("3dthbwms");
				meta.accept(Constants.Meta.THREED_THB_PHYID);
				meta.accept(Constants.Meta.THREED_THB_NAME);
				meta.accept(Constants.Meta.THREED_THB_FORMAT);
			} else {
				meta.accept(fileType.getCVFile(CloudViewName.FILE_PHYID));
				meta.accept(fileType.getCVFile(CloudViewName.FILE_NAME));
				meta.accept(fileType.getCVFile(CloudViewName.FILE_FORMAT));
			}
		}
		this.backend.metas(types, meta);
	}

	@Override
	public void add(final Hit hit, final FileTypeURL fileTypeURL, final Collection<FileType> otherTypes) {
		if ((fileTypeURL != null) && (hit != null)) {
			FileType.handleSpecificFallbackCase(fileTypeURL, hit, otherTypes);

			final String filename = this.extractFilename(hit, fileTypeURL);
			if (!StringUtils.isNullOrBlank(filename)) {
				final String physicalid = this.extractPhysicalId(hit, fileTypeURL);
				if (!StringUtils.isNullOrBlank(physicalid)) {
					final String sdformat = this.extractSdFormat(hit, fileTypeURL);
					if (!StringUtils.isNullOrBlank(sdformat)) {
						if (DirectBackend.logger.isTraceEnabled()) {
							DirectBackend.logger.trace("FCS url {} to resolve - hit={} - filename={} - physicalid={} - format={}", fileTypeURL.getTypeName(), hit.getDid(), filename, physicalid, sdformat);
						}
						// If there is no current batch or it is full (add returns false at 50), a
						// batch from DirectBuffer.build is appended and the add is retried; for
						// example 120 hits yield batches of 50, 50 and 20.
						while ((this.fcsBuffer == null) || !this.fcsBuffer.add(fileTypeURL, physicalid, filename, sdformat)) {
							this.fcsBuffers.add(this.fcsBuffer = DirectBuffer.build(this));
						}
					}
				}
			}
		}
		// The wrapped backend gets every hit, including those skipped above and null ones.
		this.backend.add(hit, fileTypeURL, otherTypes);
	}

	@Override
	public void compute(final List<Callable<FileTypeURL[]>> compute, final FileBackendFunctor addMetas) {
		try {
			// Each batch is wrapped by Log.wrap before being queued; the finally resets the chain
			// even if the wrapped backend throws, so the next round never appends to batches
			// already handed out.
			this.fcsBuffers.stream().map(com.lanvebex.federated_search.utils.Log::wrap).forEach(compute::add);
			this.backend.compute(compute, addMetas);
		} finally {
			this.fcsBuffers.clear();
			this.fcsBuffer = null;
		}
	}

	/**
	 * Each failure path returns null, and DirectBuffer then returns an all-null result; once
	 * closed, no new frame context is created.
	 */
	final synchronized Context poolContext() {
		if (this.closed) {
			DirectBackend.logger.info("Failed to retrieve some urls from the FCS: Timeout & Close!");
			return null;
		}
		Context context = this.contextPool.poll();
		if (context != null) {
			return context;
		}
		final Context m1Context = this.getM1Context();
		if (m1Context == null) {
			DirectBackend.logger.info("Failed to retrieve some urls from the FCS: Main context was released!");
			return null;
		}
		try {
			context = m1Context.getFrameContext(DirectBackend.class.getSimpleName());
		} catch (final MatrixException e) {
			DirectBackend.logger.info("Failed to retrieve some urls from the FCS: Can't create Matrix context!");
			return null;
		}
		return context;
	}

	final synchronized void releaseContext(final Context context) {
		// A context is closed instead of pooled when the backend is closed or the bounded pool is
		// full (offer does not block); a null context is ignored.
		if ((context != null) && (this.closed || !this.contextPool.offer(context))) {
			try {
				context.close();
			} catch (final Throwable e) {
				DirectBackend.logger.info("Unable to close a Matrix context", e);
			}
		}
	}

	@Override
	public void close() {
		DirectBackend.logger.info("FCS Direct, Nb Call: {} ; Found {} items", this.nbMCSCall, this.nbMCSFound);
		// Setting closed under the monitor makes later poolContext and releaseContext calls refuse
		// the pool and close their contexts.
		synchronized (this) {
			this.fcsBuffers.clear();
			this.fcsBuffer = null;
			this.closed = true;
			for (final Iterator<Context> it = this.contextPool.iterator(); it.hasNext();) {
				try {
					it.next().close();
				} catch (final Throwable e) {
					DirectBackend.logger.info("Unable to close a Matrix context", e);
				} finally {
					// Removing in finally takes each context out of the pool even when its close
					// throws.
					it.remove();
				}
			}
		}
		this.backend.close();
	}

}
