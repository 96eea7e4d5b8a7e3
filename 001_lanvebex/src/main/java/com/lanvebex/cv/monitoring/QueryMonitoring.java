/*
 * Groups the requests of one query type by HTTP method and status code. Each group is created on
 * first use with 1024 buckets, a 20000 ms ceiling and source tracking. The report lists every
 * group in key order, followed by the sum of their counts.
 */
package com.lanvebex.cv.monitoring;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class QueryMonitoring {
	private static final DecimalFormat df = new DecimalFormat("#.##");
	static {
		df.setRoundingMode(RoundingMode.HALF_DOWN);
	}

	private final String queryTypeName;
	private final boolean withSource;
	
	private final ConcurrentSkipListMap <String, QueryMethodCodeMonitoring> queryMethodCodeMonitoring;
	
	public QueryMonitoring(final String queryTypeName ){
		this.queryTypeName = queryTypeName;
		withSource = true;
		queryMethodCodeMonitoring = new ConcurrentSkipListMap <String, QueryMethodCodeMonitoring> ();
	}
	
	/**
	 * Plain concatenation: GET and 200 give GET200. Keys sort as strings, so GET200 comes before
	 * GET404 and POST200.
	 */
	private static String buildKey(final String httpMethod, final int httpCode){
		return httpMethod + httpCode;
	}

	public void addRequest(final RequestMonitoring requestMonitoring){
		final String key = buildKey(requestMonitoring.httpMethod, requestMonitoring.httpCode);
		QueryMethodCodeMonitoring qmcm = this.queryMethodCodeMonitoring.get( key );
		// putIfAbsent settles a race on a new key: it returns the other thread's group, or null
		// when ours was stored, and the map is then read back.
		if ( qmcm == null ){
			qmcm = this.queryMethodCodeMonitoring.putIfAbsent( key, new QueryMethodCodeMonitoring(requestMonitoring.httpMethod, requestMonitoring.httpCode, 1024, 20 * 1000, withSource) );
			if ( qmcm == null ){
				qmcm = this.queryMethodCodeMonitoring.get(key);
			}
		}
		qmcm.addRequest( requestMonitoring);
	}
	
	public void generateReport(final StringBuilder sb){
		sb.append('\n');
		sb.append("Query: ").append(this.queryTypeName).append('\n');
		long totalQuery = 0;
		for ( Map.Entry<String, QueryMethodCodeMonitoring> entry : this.queryMethodCodeMonitoring.entrySet() ){
			final QueryMethodCodeMonitoring qmcm = entry.getValue();
			qmcm.generateReport(sb);
			totalQuery += qmcm.getNbQuery();
		}
		sb.append("Total number of queries: ").append(totalQuery);
		sb.append('\n');
	}
}
