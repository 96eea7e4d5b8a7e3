/*
 * Holds a parsed callback body: a label and the per-job answers that ComputeCallbackQueryParser
 * fills in. checkParameters must pass before the answers are used; ComputeCallbackQuery calls it
 * inside fromJSON.
 */
package com.lanvebex.cv.query.derivedobjsqueries.computeCallback;

import static com.lanvebex.cv.query.derivedobjsqueries.computeCallback.ComputeCallbackQueryParser.JOB_ID;
import static com.lanvebex.cv.query.derivedobjsqueries.computeCallback.ComputeCallbackQueryParser.LABEL;
import static com.lanvebex.cv.query.derivedobjsqueries.computeCallback.ComputeCallbackQueryParser.PROCESSING_ANSWERS;
import static com.lanvebex.cv.query.derivedobjsqueries.computeCallback.ComputeCallbackQueryParser.STATUS;

import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus.ProcStatus;

import java.util.ArrayList;
import java.util.List;

public class ComputeCallbackQueryParam {

	public String label;

	/**
	 * One job's result. The parser leaves status null for an unknown status string and sets
	 * derivedStreamAccessKey to "" when the key is absent. statusErrorCode is carried but not
	 * checked.
	 */
	public static final class Answer {
		public final String jobId;
		public final ProcStatus status;
		public final String derivedStreamAccessKey;
		public final String statusErrorCode;

		public Answer(String jobId, ProcStatus status,
				String derivedStreamAccessKey, String statusErrorCode) {
			super();
			this.jobId = jobId;
			this.status = status;
			this.derivedStreamAccessKey = derivedStreamAccessKey;
			this.statusErrorCode = statusErrorCode;
		}
	}

	public final List<Answer> processingAnswers = new ArrayList<>();

	/**
	 * Test all values to be checked
	 * 
	 * @throws InvalidQueryException
	 */
	public void checkParameters() throws InvalidQueryException {
		// Checks run in order (non-empty list, label, then each answer) and the first failure
		// throws.
		if (processingAnswers.isEmpty()) {
			throw new InvalidQueryException("Missing or invalid mandatory parameter : " + PROCESSING_ANSWERS);
		}
		if (label == null || label.isEmpty()) {
			throw new InvalidQueryException("Missing mandatory parameter : " + LABEL);
		}
		for (Answer answer : processingAnswers) {
			if (answer.jobId == null) {
				throw new InvalidQueryException("Missing mandatory parameter in answer : " + JOB_ID);
			}
			if (answer.status == null) {
				throw new InvalidQueryException("Missing mandatory parameter in answer : " + STATUS);
			}
			// Status OK requires a non-empty key; any other status requires a null or empty key.
			// Example: OK with "" is rejected, and a non-OK answer with no key passes because the
			// parser default is "".
			if (answer.status == ProcStatus.OK &&
					(answer.derivedStreamAccessKey == null || answer.derivedStreamAccessKey.isEmpty())) {
				throw new InvalidQueryException("For jobId " + answer.jobId + ", status is OK but no derived stream access key found !");
			}
			if (answer.status != ProcStatus.OK && ((answer.derivedStreamAccessKey != null && !answer.derivedStreamAccessKey.isEmpty()))) {
				throw new InvalidQueryException(
						"For jobId " + answer.jobId + ", status is not OK but no empty derived stream access key found !");
			}
		}
	}

}
