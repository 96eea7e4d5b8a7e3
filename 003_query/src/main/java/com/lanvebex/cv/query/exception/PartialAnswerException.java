package com.lanvebex.cv.query.exception;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;

/**
 * Exception thrown when error occurs in streaming process (JSON/XML) and part of query fail
 *
 */
public class PartialAnswerException extends FederatedSearchException {


	private static final long serialVersionUID = -4522363356533863315L;
	/**
	 * Holds whatever was written before the failure. It can be empty if the failure came before
	 * any output.
	 */
	private final String partialAnswer;
	
	public PartialAnswerException(final Exception cause, final String partialAnswer) {
		super(cause);
		this.partialAnswer = partialAnswer;
	}
	
	
	/**
	 * Partial Answer
	 */
	public String getPartialAnswer() {
		return partialAnswer;
	}
	
}
