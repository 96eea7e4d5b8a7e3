/*
 * Answers a liveness probe by writing a "status" field of "alive" or "dead" into the caller's JSON
 * output. run picks one of two paths from the request path info. If the path contains the SGI
 * marker, the answer comes from SGIClient's per-tenant cache. Otherwise it comes from the
 * servlet's CloudView status combined with the cloud and volume-query settings. When the status is
 * alive and the path also asks for the indexing date, a nested object of dates is written before
 * the status. The query takes no input, so both parsers return null.
 */
package com.lanvebex.cv.query.isalive;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.matrixone.search.indexing.AvailableService;

import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;

public class IsAliveQuery extends ELLQLQuery<Void> {
	
	private static final Logger logger = Log.logger(IsAliveQuery.class);
	
	public static final String STATUS = "status";
	public static final String KO = "dead";
	public static final String OK = "alive";
	public static final String RETURN_DATE = "indexingDate";
	public static final String CALL_SGI = "isTenantDeclaredAsEnabledInSGIDB";
	
	public IsAliveQuery () {
		super(AvailableQueryEnum.isAlive);
	}

	@Override
	public Void fromParameters(long timestamp, Map<String, String[]> allParams) {
		return null;
	}

	@Override
	public Void fromJSON(long t, JsonParser jp) {
		return null;
	}
	
	/**
	 * A non-null cache value means the tenant was reported enabled; a failed lookup or a response
	 * without "true" gives null, which is reported as dead.
	 */
	public void sgirun(CVServletParam params, HttpOutputParam output){
		
		String status = SGIClient.tenantEnabledCache.get(params.getTenant());
		
		if(status != null ){
			writeJsonOK( output.getJsonGen());
		}
		else{
			writeJsonKO( output.getJsonGen());
		}
	}

	@Override
	public void run(CVServletParam cvServletParam, Void param, HttpOutputParam output) {
		
		// This check comes first, so an SGI request never reaches the status checks below, even
		// when its path also mentions the indexing date.
		if(cvServletParam.getPathInfo() != null && cvServletParam.getPathInfo().contains(CALL_SGI)){
			
			if(!cvServletParam.isCloud()) { 
				writeJsonKO(output.getJsonGen());
				return;
			}
			sgirun(cvServletParam, output);
			return;
		}

		
		boolean status = cvServletParam.getCloudViewStatus();
		
		// On cloud, alive needs volume queries enabled both in the servlet config and for this
		// request; either one false forces dead whatever the CloudView status.
		if(cvServletParam.isCloud()){
			if(CVServletConfig.isVolumeQueryEnabledOnTheCloud()){
				if(!cvServletParam.isVolumeQueryEnabled())
					status = false;
			}
			else
				status = false;
		}

		boolean needIndexingDate = cvServletParam.getPathInfo() != null && cvServletParam.getPathInfo().contains(RETURN_DATE);
		
		if(!status){
			writeJsonKO(output.getJsonGen());
		}
		else{
			if(!needIndexingDate){
				writeJsonOK(output.getJsonGen());
			}
			else{
				try {
					writeJsonOKWithDate(output.getJsonGen(), cvServletParam.getLastIndexingDate(AvailableService.Service.EXPAND_3D));
				} catch (CloudviewException | SearchClientException | IOException e) {
					logger.info("[IsAliveQuery] ", e);
					writeJsonKO(output.getJsonGen());
				}
			}
		}
	}
	
	
	/**
	 * Writes the dates as an object under "indexingDate", one long per map key, and then the alive
	 * status; a null value in the map would throw when unboxed.
	 */
	private void writeJsonOKWithDate(JsonGenerator jgen, Map<String, Long> indexingDate) {

		jgen.writeStartObject(RETURN_DATE);
			for(Map.Entry<String, Long> e : indexingDate.entrySet()){
				jgen.write(e.getKey(), e.getValue().longValue());
			}
		jgen.writeEnd();

		writeJsonOK(jgen);
	}

	private void writeJsonOK(JsonGenerator jgen) {
		jgen.write(STATUS, OK);
	}
	
	private void writeJsonKO(JsonGenerator jgen){
		jgen.write(STATUS, KO);
	}
}
