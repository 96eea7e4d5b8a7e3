/*
 * Runs an expand query and streams its JSON answer, with admission limits for CAA queries in cloud
 * mode. For those queries, run first takes a per-tenant permit and then a global one, using
 * non-blocking tryAcquire; if either is unavailable, it writes a "no resources" error instead of
 * running. doRun checks that the query is enabled for the tenant, validates the parameters, asks
 * the subclass for a builder and runs the query through ExpandProcessorJSON. In count mode it runs
 * a counting query first and, if the count is under the limit, runs again without the count
 * option. Both semaphore fields are static, so their limits are shared by every instance in the
 * JVM.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.expand.query_param.ExpandQueryParamInterfaceForBuilder;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.exalead.expandapi.FleaExpandAnswerParser;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;

public abstract class ExpandQueryUtils<QueryParam extends ExpandQueryParamInterfaceForBuilder> extends ELLQLQuery<QueryParam> {
	private static final Logger logger = Log.logger(ExpandQueryUtils.class);

	/**
	 * One semaphore per tenant string, created with a single permit, so each tenant runs at most
	 * one CAA query at a time.
	 */
	private static final ConcurrentHashMap<String, Semaphore> caaQueriesCountPerTenant = new ConcurrentHashMap<>();
	/**
	 * Four permits shared by all tenants, which caps CAA queries across the whole process at four.
	 */
	private static final Semaphore caaQueriesCount = new Semaphore(4);
	
	protected ExpandQueryUtils(AvailableQueryEnum aqe) {
		super(aqe);
	}
	
	// returns true if query is enabled for the current tenant
	protected boolean checkQueryIsEnabledForCurrentTenantAndWriteErrorMessageIfNot(final CVServletParam params,final QueryParam eqp) { return true; };
	/**
	 * Returns false by default, which sends run straight to doRun with no slot limits. Subclasses
	 * override it to opt in.
	 */
	protected boolean isCAAQuery() { return false; };
	
	/**
	 * Writes an empty "results" array and then an "error" object holding one nested error entry.
	 * The named writes require the generator to be inside an open JSON object.
	 */
	private void writeErrorMessageWhenVolumeQueriesDisabled(JsonGenerator jsonGen) {
		jsonGen.writeStartArray("results");
		jsonGen.writeEnd(); // end results
		jsonGen.writeStartObject("error");
		jsonGen.write("errorCode", "CLOUDVIEW_ERROR__SUMMARY");
		jsonGen.write("errorMessage", "1 expand error(s)");
		jsonGen.writeStartArray("errors");
		jsonGen.writeStartObject();
		jsonGen.write("errorCode", "VOLUME_QUERIES_DISABLED");
		jsonGen.write("errorSeverity", 1);
		jsonGen.write("errorMessage", "Volume queries not enabled for this tenant.");
		jsonGen.writeEnd();
		jsonGen.writeEnd(); // end errors 
		jsonGen.writeEnd(); // end error
	}
	
	private boolean acquireTenantSlot(final CVServletParam params) {
		// computeIfAbsent creates the entry atomically, so two first requests for the same tenant
		// share one semaphore. tryAcquire fails at once if that tenant's permit is taken.
		caaQueriesCountPerTenant.computeIfAbsent(params.getTenant(), s -> new Semaphore(1));
		return caaQueriesCountPerTenant.get(params.getTenant()).tryAcquire();
	}
	
	private void releaseTenantSlot(final CVServletParam params) {
		// Called only from the finally block that follows a successful acquireTenantSlot, so each
		// release matches one acquire.
		caaQueriesCountPerTenant.get(params.getTenant()).release();
	}
	
	private boolean acquireGlobalSlot() {
		// Returns immediately instead of waiting, so a busy server rejects the request rather than
		// queuing it.
		return caaQueriesCount.tryAcquire();
	}
	
	private void releaseGlobalSlot() {
		caaQueriesCount.release();
	}
	
	private void writeErrorMessageWhenNoSlot(JsonGenerator jsonGen) {
		jsonGen.writeStartArray("results");
		jsonGen.writeEnd(); // end results
		jsonGen.writeStartObject("error");
		jsonGen.write("errorCode", "CLOUDVIEW_ERROR__SUMMARY");
		jsonGen.write("errorMessage", "1 expand error(s)");
		jsonGen.writeStartArray("errors");
		jsonGen.writeStartObject();
		jsonGen.write("errorCode", "CAA_EXPAND_QUERIES_DISABLED");
		jsonGen.write("errorSeverity", 1);
		jsonGen.write("errorMessage", "No resources left to run CAA expand queries.");
		jsonGen.writeEnd(); // end error set
		jsonGen.writeEnd(); // end errors 
		jsonGen.writeEnd(); // end error
	}
	
	@Override
	public void run(final CVServletParam params, final QueryParam eqp, final HttpOutputParam output)
			throws CVServletException, SearchClientException, IOException, CloudviewException {
		
		// The tenant permit is taken before the global one, and each is released in its own
		// finally block, so an exception from doRun still frees both. The global permit is
		// released first.
		if (params.isCloud() && isCAAQuery()) {
			if (acquireTenantSlot(params)) {
				try {
					if (acquireGlobalSlot()) {
						try {
							doRun(params, eqp, output);
						} finally {
							releaseGlobalSlot();
						}
					}
					else {
						writeErrorMessageWhenNoSlot(output.getJsonGen());
					}
				} finally {
					releaseTenantSlot(params);
				}
			}
			else {
				writeErrorMessageWhenNoSlot(output.getJsonGen());
			}		
		}
		else {
			doRun(params, eqp, output);
		}
	}
	
	private void doRun(final CVServletParam params, final QueryParam eqp, final HttpOutputParam output)
			throws CVServletException, SearchClientException, IOException, CloudviewException {
		
		// In cloud mode a false result from the hook writes the volume-disabled error and skips
		// the query. The hook runs before the null check below, so it can receive a null eqp.
		if (params.isCloud() && !checkQueryIsEnabledForCurrentTenantAndWriteErrorMessageIfNot(params, eqp)) {
			writeErrorMessageWhenVolumeQueriesDisabled(output.getJsonGen());
			return;
		}

		if (eqp == null) {
			throw new InvalidQueryException("Invalid query");
		}

		eqp.check(params.id);

		/* create the builder */
		params.timer.start(Timer.Event.BUILD_QUERY);
		logger.debug("[EXPAND_QUERY]");
		final ExpandQueryBuilderLight builder = this.createExpandBuilder(params, eqp);
		params.timer.stop(Timer.Event.BUILD_QUERY);

		/* check the query result using count option if needed */
		try (ExpandProcessorJSON processor = new ExpandProcessorJSON(params, output, builder.getSelect(), builder.getOutputVersion())) {

			// The processor is opened in try-with-resources, so it is closed even if one of the
			// limit checks below throws.
			final FleaExpandAnswerParser parser = params.runExpandQuery(builder, processor);

			// A positive max output path takes precedence over count mode and never triggers a
			// rerun. For example, with a maximum of 100 and 150 counted paths, only the "larger
			// than" notice is written.
			if (eqp.getMaxOutputPath() > 0 ) {
				final long maxNbPath = parser.getNumPaths();
				if ( maxNbPath > eqp.getMaxOutputPath()) {
					processor.writeExpandLargerThan();
				}
			} else if (eqp.isMaxCountPath()) {
				if (parser.getNumPaths() > eqp.getMaxCountPath()) {
					processor.writeExpandTooLarge();
				} else {
					/* remove the count option */
					params.runExpandQuery(builder.removeCountQueryOption(), processor);
				}
			}
		}
	}

	protected abstract ExpandQueryBuilderLight createExpandBuilder(final CVServletParam params, final QueryParam eqp) throws InvalidQueryParameterException;

}
