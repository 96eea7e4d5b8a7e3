/*
 * Triggers recomputation of derived representations for the structures under the given
 * physicalids. run builds an expand3D request from the validated parameters, runs it through
 * CVSGenericAPIUtils and captures its JSON answer in a string. The answer is parsed into
 * occurrences, and the leaf physicalid of each occurrence becomes a rep task. The tasks are queued
 * in batches through ThreedQueueConfUtils, and the raw expand answer is then written to the output
 * under EXPAND_RESULT.
 */
package com.lanvebex.cv.query.derivedobjsqueries;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.CVSGenericAPIUtils;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.matrixone.search.index.helper.ThreedQueueConfUtils;

import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.Logger;

public class DerivedObjsQuery extends ELLQLQuery<DerivedObjsQueryParam> {

	private static final Logger logger = Log.logger(DerivedObjsQuery.class);

	public DerivedObjsQuery() {
		super(AvailableQueryEnum.derivedObjs);
	}
	
	/**
	 * The same set instance, holding the OCTREE and TWODTHB actions, is passed to every rep's
	 * ProcessingSpec.
	 */
	@SuppressWarnings("serial")
	private final static Set<ConvertActions> hardcodedActionsForReps = new HashSet<>() {{
	    add(ConvertActions.OCTREE);
	    add(ConvertActions.TWODTHB);
	}};
	
	@Override
	public void run(CVServletParam params, DerivedObjsQueryParam parsedParams, HttpOutputParam out) throws CVServletException, FederatedSearchException, IOException {
		MatrixServices services = (MatrixServices) params.services();
		logger.debug("[DERIVED_OBJS_QUERY] Query start");

		StringWriter ans = new StringWriter();
		
		logger.debug("[DERIVED_OBJS_QUERY] Expand all 3D start");
		// The expand answer goes to a StringWriter because it is needed twice: it is parsed for
		// reps and copied to the output. The generator is closed by this try block before ans is
		// read, so its buffered output has been flushed by then.
		try (JsonParser p = JSONUtils.PARSER_FACTORY.createParser(new StringReader(parsedParams.getWrapQueryJSON()));
			JsonGenerator jgen = JSONUtils.GENERATOR_FACTORY.createGenerator(ans)) {
			HttpOutputParam expandOut = CVSGenericAPIUtils.run(AvailableQueryEnum.expand3D, params, p, jgen);
			// An error from the expand is reported through the returned output object rather than
			// thrown, so it is rethrown here to stop run before any rep is sent.
			if(expandOut.getCVServletException()!=null) {
				throw expandOut.getCVServletException();
			}
		}
		logger.debug("[DERIVED_OBJS_QUERY] Expand all 3D end");
		
		List<ExpandAnswerParser.OCCURRENCE> parsedExpandAnswer = ExpandAnswerParser.parse(ans.toString());
		processOccs(params, services.getM1Context(), parsedExpandAnswer);

		out.getJsonGen().write(DerivedObjsQueryConstants.OUTOUT.EXPAND_RESULT, ans.toString());

		logger.debug("[DERIVED_OBJS_QUERY] Query end");
	}

	/**
	 * Any failure while building or dispatching the message becomes a CVServletException. That
	 * aborts run before the expand result is written.
	 */
	private void doSend(List<IDerivedObjectTask.Rep> list, Context context, String tenant) throws CVServletException  {
		try {
			ThreedQueueConfUtils.dispatchRepMessageBetweenTasklistAndMessagingQueue(new MessageWrapper.ForReps(list,tenant), context,logger);
		} catch (Exception e) {
			logger.error("Got exception while creating or sending message : {}", e);
			throw new CVServletException(e);
		} 
	}
	
	/**
	 * Returns without sending anything when the expand produced no occurrences.
	 */
	private void processOccs(CVServletParam params,Context context, List<ExpandAnswerParser.OCCURRENCE> occs) throws CVServletException {
		if(occs.isEmpty()) {
			logger.debug("[DERIVED_OBJS_QUERY] Empty parsed expand output, returning.");
			return;
		}
		
		// There is no dedupe after expand all 3D as we can have duplicated BO
		Set<String> physicalids = new HashSet<>();		
		for (ExpandAnswerParser.OCCURRENCE occ : occs) {
			// The leaf of each occurrence is the last element of its path, and the set keeps each
			// physicalid once.
			physicalids.add(occ.path.get(occ.path.size()-1).physicalid);
		}
		
		logger.debug("[DERIVED_OBJS_QUERY] Found {} reps to recompute.", physicalids.size());

		// Reps are sent in batches of 1000
		List<IDerivedObjectTask.Rep> queue = new ArrayList<>();
		for (String physicalid: physicalids) {
			logger.debug("[DERIVED_OBJS_QUERY] Added physicalid {} to the reps to recompute.", physicalid);
			queue.add(new IDerivedObjectTask.Rep(physicalid, new ProcessingSpec(new StreamInfos.Implicit(ProcessingSpec.ConversionInputFormat.CGR),hardcodedActionsForReps)));
			// With 2500 distinct ids, the loop sends two batches of 1000 and the check after it
			// sends the last 500. With exactly 1000, the queue is empty after the loop, so doSend
			// is not called a second time.
			if (queue.size() == 1000) {
				doSend(queue,context, params.getTenant());
				queue.clear();
			}
		}
		
		if (!queue.isEmpty()) {
			doSend(queue,context, params.getTenant());
		}
		
	}

	/**
	 * Parses the request and rejects it with InvalidQueryException if the ids or the label are
	 * missing.
	 */
	@Override
	public DerivedObjsQueryParam fromJSON(long reqId, JsonParser p) throws ParsingException, InvalidQueryException {
		DerivedObjsQueryParam parsedParam = DerivedObjsQueryParser.parseJSON(p);
		parsedParam.checkParameters();
		return parsedParam;
	}


}
