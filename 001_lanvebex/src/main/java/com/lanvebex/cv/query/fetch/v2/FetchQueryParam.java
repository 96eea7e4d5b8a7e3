package com.lanvebex.cv.query.fetch.v2;

import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;

import java.util.Collections;
import java.util.List;

public class FetchQueryParam extends SearchQueryParam implements FetchQueryParamInterface {

	/**
	 * Placeholder query value: a fetch matches on the given resource ids, so
	 * the query field only has to be filled.
	 */
	private static final String EMPTY_QUERY = "empty";

	@Override
	protected void checkMandatoryParameter(boolean extended)
			throws InvalidQueryException {

		// A null and an empty id list are both rejected, with NO_QUERY, before any defaults are
		// applied.
		if (null == this.resourceid || this.resourceid.isEmpty()) {
			throw new InvalidQueryException(InvalidQueryException.Type.NO_QUERY,
					"Missing physicalid parameter!");
		}

		// -1 is the constructor's "return all" default; it becomes the number of requested ids,
		// e.g. 3 ids give nresults 3.
		if (this.nresults == -1) {
			this.nresults = this.resourceid.size();
		}

		// The query field is filled before the parent check runs, since a fetch matches on ids,
		// not on query text.
		this.query = EMPTY_QUERY;

		super.checkMandatoryParameter(extended);
	}

	/**
	 * List of resourceId to fetch.
	 */
	private List<String> resourceid;

	/**
	 * @return the resourceid
	 */
	@Override
	public List<String> getResourceID() {
		// Read-only view; changes made through the list given to setResourceID still show through.
		return Collections.unmodifiableList(this.resourceid);
	}

	/**
	 * @param resourceid
	 *            the resourceid to set
	 */
	public void setResourceID(List<String> resourceid) {
		this.resourceid = resourceid;
	}

	/**
	 * Constructor to use to get default values.
	 */
	public FetchQueryParam() {
		super();

		// Return all available results
		this.nresults = -1;
		this.with_synthesis = false;
		this.with_synthesis_attribute = false;
	}
}
