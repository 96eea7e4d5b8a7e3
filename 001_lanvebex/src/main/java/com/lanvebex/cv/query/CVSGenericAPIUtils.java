/*
 * Helpers that log an incoming query body and run an AvailableQueryEnum query inside the JSON
 * response wrapper. logQuery reads and logs the body only when trace or debug is on, and builds a
 * new stream from the text because the original stream has been consumed. The run overloads all
 * funnel into one private run, which creates the query and parses it from a JsonParser, from a raw
 * stream or, for navigate, from a parser plus the raw input text. It then runs the query and times
 * both phases. FormatQuery.json turns errors from either phase into the JSON error body.
 */
package com.lanvebex.cv.query;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.RequestRunner;
import com.lanvebex.cv.query.navigate.NavigateQuery;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.utils.StringUtils;

import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class CVSGenericAPIUtils {
	
	private static final Logger logger = Log.logger(CVSGenericAPIUtils.class);
	
	public static String logQuery(AvailableQueryEnum aqe, String input) {
		// Blank input is replaced by an error text, which is logged through this same method and
		// returned in place of the input.
		if(StringUtils.isNullOrBlank(input)) {
			return logQuery(aqe, "[ERROR] query was empty");
		}
		
		// Trace logs the whole input, and debug goes to the truncation below. At any other level
		// nothing is logged and the input is returned as is.
		if (logger.isTraceEnabled()) {
            logger.trace("[{}] {}", aqe.toLogCase("QUERY_INPUT"), input);
        } else if (logger.isDebugEnabled()) {
            // In debug, navigate queries are logged whole, others are truncated
            final int maxLength = aqe == AvailableQueryEnum.navigate ? input.length() :  Math.min(10420, input.length());
            // CharBuffer.wrap gives a view of the first maxLength characters without copying the
            // string; for example, a 20000-character query logs only its first 10420.
            logger.debug("[{}] {}", aqe.toLogCase("QUERY_INPUT"), CharBuffer.wrap(input, 0, maxLength));
        }
		return input;
	}
	
	public static InputStream logQuery(AvailableQueryEnum aqe, InputStream is) throws IOException {
		return logQuery(aqe, is, false).is();
	}
	
	public static StreamStringHolder logQuery(AvailableQueryEnum aqe, InputStream is, boolean doTransform) throws IOException {
		// Logging needs the text, so the stream is read fully as UTF-8 and replaced by a byte
		// stream of the logged string. The string itself is returned only when doTransform is set.
		if (logger.isTraceEnabled() || logger.isDebugEnabled()) {
			final String a = CVSGenericAPIUtils.logQuery(aqe, IOUtils.toString(is, "UTF-8"));
			if(doTransform) {
				return new StreamStringHolder(new ByteArrayInputStream(a.getBytes(StandardCharsets.UTF_8)), a);
			}
			return new StreamStringHolder(new ByteArrayInputStream(a.getBytes(StandardCharsets.UTF_8)), null);
		}
		// Nothing is logged here. The stream is read only when the caller asked for the text;
		// otherwise the original, unread stream is handed back with a null string.
		if (doTransform) {
			String a = IOUtils.toString(is, "UTF-8");
			return new StreamStringHolder(new ByteArrayInputStream(a.getBytes(StandardCharsets.UTF_8)), a);
		}
		return new StreamStringHolder(is, null);
		
	}
	
	/**
	 * Pairs the stream the query must read from with its text, which is null when the text was not
	 * requested.
	 */
	public static record StreamStringHolder(InputStream is, String input) {};
	
	public static JsonGenerator jsonGenerator(AvailableQueryEnum aqe, OutputStream os) {
		return JSONUtils.GENERATOR_FACTORY.createGenerator(os, StandardCharsets.UTF_8);	
	}
	
	 public static HttpOutputParam run(final AvailableQueryEnum aqe,
	            final CVServletParam param,
	            final JsonParser jsonParser,
	            final JsonGenerator jsonGenerator) {
		 return run(aqe, param, jsonParser, jsonGenerator, null, null);
	 }
	public static HttpOutputParam run(final AvailableQueryEnum aqe, final CVServletParam param,
			final JsonParser jsonParser, final JsonGenerator jsonGenerator, final String input) {
		 return run(aqe, param, jsonParser, jsonGenerator, null, input);
	 }	
	 public static HttpOutputParam run(final AvailableQueryEnum aqe,
	            final CVServletParam param,
	            final JsonParser jsonParser,
	            final JsonGenerator jsonGenerator,
	            final OutputStream os,
	            final String input) {
		 // The parser overloads set hasParser to true and pass no stream; the stream overloads
		 // below pass a null parser and set hasParser to false.
		 return run(aqe, param, jsonParser, jsonGenerator, os, null, true, input);
	 }
	

	 public static HttpOutputParam run(
				final AvailableQueryEnum aqe,
				final CVServletParam param, 
				final JsonGenerator jsonGenerator,
				final OutputStream os,
				final InputStream is) {
		 return run(aqe, param, null, jsonGenerator, os, is, false, null);
	}
	 public static HttpOutputParam run(
				final AvailableQueryEnum aqe,
				final CVServletParam param, 
				final JsonGenerator jsonGenerator,
				final OutputStream os,
				final InputStream is, final String input) {
		 return run(aqe, param, null, jsonGenerator, os, is, false, input);
	}
	
	 private static HttpOutputParam run(final AvailableQueryEnum aqe,
	            final CVServletParam param,
	            final JsonParser jsonParser,
	            final JsonGenerator jsonGenerator,
	            final OutputStream os,
	            final InputStream is, final boolean hasParser, final String input) {
		 // Created before execution so that the caller gets it back after FormatQuery.json has
		 // written either the result or the error object into it.
		 final HttpOutputParam httpOutputParam = HttpOutputParam.make(jsonGenerator, os);
		 FormatQuery.json.execute(httpOutputParam, new RequestRunner() {
	            @SuppressWarnings({ "unchecked", "rawtypes" })
	            @Override
	            public void run() throws Exception {
	                final ELLQLQuery query = aqe.create();
	                Object qparam = null;
	                // Parsing
	                param.timer.start(Timer.Event.PARSE_QUERY);
	                try {
	                	// navigate is parsed through NavigateQuery's own fromJSON, which also
	                	// receives the raw input text. If create does not return a NavigateQuery,
	                	// qparam stays null.
	                	if(aqe == AvailableQueryEnum.navigate) {
	                		if(query instanceof NavigateQuery nvq) {
	                			qparam = nvq.fromJSON(param.id, jsonParser, input);
	                		}	                	
	                	}
	                	else if(hasParser)
	                	{
	                		qparam = query.fromJSON(param.id, jsonParser);
	                	}
	                	else {
	                		qparam = query.fromJSON(param.id, is);
	                	}
	                } finally {
	                    // Stopped in finally so the parse phase is timed even when parsing throws.
	                    param.timer.stop(Timer.Event.PARSE_QUERY);
	                }
	                // Runner
	                param.timer.start(Timer.Event.RUN_QUERY);
	                try {
	                    // The query type is recorded on param only after parsing has succeeded,
	                    // because a parse failure never reaches this block.
	                    param.setTypeQuery(aqe);
	                    query.run(param, qparam, httpOutputParam);
	                } finally {
	                    param.timer.stop(Timer.Event.RUN_QUERY);
	                }
	                
	            }
	        }, null);
		 return httpOutputParam;
	 }
	
}
