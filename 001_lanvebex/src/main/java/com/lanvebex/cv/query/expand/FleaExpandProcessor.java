/*
 * Receives callbacks from the expand answer parser and routes them. Hits with a non-negative did
 * go into the Security buffer, hits with did -1 go straight to the ExpandProcessor as extra
 * information, paths go into the ExpandProcessor path buffer, and errors are collected. The
 * security buffer is flushed before each path. When the path buffer refuses a path, both buffers
 * are flushed and the add is retried. close flushes what remains, optionally writes warnings, and
 * throws one exception carrying every collected error.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.security.Security;
import com.lanvebex.federated_search.exceptions.ExpandCloudviewException;
import com.exalead.expandapi.FleaExpandAnswerParser;
import com.exalead.search.internal.answer.ExpandError;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SynthesisCategoryGroup;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class FleaExpandProcessor implements FleaExpandAnswerParser.ExpandWithSynthesisProcessor, AutoCloseable {

	private static final Logger logger = Log.logger(FleaExpandProcessor.class);

	private final Security security;
	private final ExpandProcessor expandProcessor;
	private boolean fcsWarnings = false;

	private int nbPath = 0;
	private final List<ExpandCloudviewException.CloudviewExpandError> expandError = new ArrayList<>();

	public FleaExpandProcessor(final Security security, final ExpandProcessor expandProcessor, boolean displayFCSUrlsWarnings) {
		this.expandProcessor = expandProcessor;
		this.security = security;
		this.fcsWarnings = displayFCSUrlsWarnings;
	}

	@Override
	public void processHit(Hit hit) {
		long virtualDid = hit.getDid();
		// Hits whose did is below -1 match neither branch and are dropped.
		if (virtualDid >= 0) {
			this.security.processHit(hit); /* virtualized with a buffer */
		} else if (virtualDid == -1) {
			this.expandProcessor.processExtraInfos(hit); /* direct output */
		}
	}

	@Override
	public void processPath(FleaExpandAnswerParser.Path path) {
		// Flushes the security buffer before the path itself is handled.
		this.security.processBuffer();
		processPath(path, path.getPath());
	}

	/**
	 * Process a new path.
	 */
	protected void processPath(FleaExpandAnswerParser.Path path, final int[] buffer) {
		// A path that is empty or starts with a negative entry is skipped and not counted in
		// nbPath.
		if (buffer.length == 0 || buffer[0] < 0) {
			logger.trace("[Path] Empty path");
			return;
		}

		if (logger.isTraceEnabled()) {
			final StringBuilder strbuilder = new StringBuilder();

			for (int i = 0; i < buffer.length; i++) {
				strbuilder.append(buffer[i]);
				strbuilder.append(' ');
			}

			logger.trace("[Path] {}", strbuilder);
		}

		// The path is counted before it is added, so nbPath also counts a path whose retry fails.
		this.nbPath++;
		// A false result from addPath triggers one flush of both buffers and a single retry. A
		// second failure is only logged.
		if (!this.expandProcessor.addPath(path)) {
			processBuffer();
			if (!this.expandProcessor.addPath(path)) {
				logger.info("add path -> failed"); // Should never happen
			}
		}
	}

	@Override
	public void processCategorySynthesis(final SynthesisCategoryGroup synthesis) {
		this.expandProcessor.processCategorySynthesis(synthesis);
	}

	@Override
	public void processError(final ExpandError error) {
		logger.info("[EXPAND_ERROR] {} {} {} {} {}", error.code, error.severity, error.genericMessage, error.contextMessage, error.additionalMessage);

		ExpandCloudviewException.CloudviewExpandError cloudviewExpandError = new ExpandCloudviewException.CloudviewExpandError(error.code, error.severity, error.genericMessage, error.contextMessage,
				error.additionalMessage);
		// Errors are not thrown here, so parsing continues. They are all reported together when
		// close runs.
		this.expandError.add(cloudviewExpandError);
	}

	/**
	 * process the security buffer, then the buffered paths.
	 */
	private void processBuffer() {
		this.security.processBuffer();
		this.expandProcessor.processBuffer();
		// The assert is checked only when assertions are enabled in the JVM.
		assert (this.expandProcessor.isEmptyPathBuffer());
	}

	@Override
	public void close() throws ExpandCloudviewException {

		logger.debug("[CV_PARSER] NbPath {}", this.nbPath);
		// Buffers are flushed before any error is thrown, so buffered output is still written when
		// the expand reported errors.
		processBuffer();

		if (this.fcsWarnings) {
			this.expandProcessor.processAndWriteWarnings();
		}

		if ((this.expandError != null) && (!this.expandError.isEmpty())) {
			logger.info("[EXPAND] Nb errors: {}", this.expandError.size());
			throw new ExpandCloudviewException(this.expandError);
		}
	}

}
