/*
 * Answers the available query by writing one JSON pair for each AvailableQueryEnum constant,
 * mapping its name to its version string; the query takes no input, so both parsers return null.
 */
package com.lanvebex.cv.query.available;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;

import jakarta.json.stream.JsonParser;

import java.util.Map;

import org.slf4j.Logger;

public class AvailableQuery extends ELLQLQuery<Void> {
	private static final Logger logger = Log.logger(AvailableQuery.class);

	public AvailableQuery() {
		super(AvailableQueryEnum.available);
	}

	@Override
	public Void fromParameters(long id, Map<String, String[]> values) {
		return null;
	}

	@Override
	public Void fromJSON(long id, JsonParser jsonParser) {
		return null;
	}

	@Override
	public void run(CVServletParam param, Void o, HttpOutputParam httpOutputParam) {
		logger.debug("[AVAILABLE]");
		// The JSON generator must already be inside an object, since write(name, value) emits a
		// named member.
		for (AvailableQueryEnum functionQueryEnum : AvailableQueryEnum.values()) {
			httpOutputParam.getJsonGen().write(functionQueryEnum.toString(), functionQueryEnum.getVersion().toString());
		}
	}


}
