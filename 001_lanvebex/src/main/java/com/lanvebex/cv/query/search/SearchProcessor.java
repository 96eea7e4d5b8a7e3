/*
 * Base for search answer processors. It keeps the servlet parameters and a JSONAnswer that
 * subclasses fill, exposes that answer through getAnswer, and leaves close to subclasses.
 * postProcessAnswer does nothing here.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.ExceptionType;
import com.lanvebex.federated_search.search_utils.ErrorMessage;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;

import java.util.Map;

public abstract class SearchProcessor implements AutoCloseable {

	protected static final String className = SearchProcessor.class.getSimpleName();

	protected final CVServletParam cvServletParam;

	protected final JSONAnswer jsonAnswer;

	protected SearchProcessor(CVServletParam cvServletParam) {
		this.cvServletParam = cvServletParam;
		this.jsonAnswer = new JSONAnswer();
	}

	/**
	 * Maps the ds6w predicate's configured type to a JSON type name by substring checks in a fixed
	 * order, and the first match wins. REAL gives double, a type containing both DATE and STRING
	 * gives date, and a null, empty or unmatched type gives default_value.
	 */
	protected String getDataModelType(String facet_name, String default_value) {
		String config_type = cvServletParam.getDs6wPredicateConfigType(facet_name);
		if(StringUtils.isNullOrEmpty(config_type)) {
			return default_value;
		}
		if(config_type.contains("DATE")) {
			return "date";
		}else if (config_type.contains("BOOLEAN")) {
			return "boolean";
		}else if (config_type.contains("STRING")) {
			return "string";
		}if(config_type.contains("INTEGER")) {
			return "integer";
		}else if (config_type.contains("DOUBLE") || config_type.contains("REAL")) {
			return "double";
		}
		return default_value;
	}

	/**
	 * Stores the dates, or records an error built from e's message; when p_date is null, e must
	 * not be null.
	 */
	public void setIndexingDate(Map<String, Long> p_date, Exception e) {
		jsonAnswer.infos.indexingDate = new JSONAnswer.IndexingDate();
		if(p_date != null) {
			jsonAnswer.infos.indexingDate.date = p_date;
		}else {
			jsonAnswer.infos.indexingDate.error  = new ErrorMessage(ExceptionType.CVSERVLET_INDEXING_DATE_ERROR.name(), e.getMessage());
		}
	}

	public JSONAnswer getAnswer() {
		return jsonAnswer;
	}

	@Override
	public abstract void close();

	public void postProcessAnswer(SearchAnswer answer) throws CVServletException {
	}

}
