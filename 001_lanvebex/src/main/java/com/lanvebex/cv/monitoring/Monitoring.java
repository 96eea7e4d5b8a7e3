/*
 * Keeps request statistics for the whole process in one static map keyed by tenant name, creating
 * each tenant's entry on first use. A tenant sends each request to the QueryMonitoring for its
 * query type, to an "Unknown" one when the type is null, or, through addGlobalRequest, to its own
 * global one. generateReport writes the initialization time and two version resources, then every
 * tenant's sections in ascending tenant-name order.
 */
package com.lanvebex.cv.monitoring;

import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.federated_search.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.io.IOUtils;

public final class Monitoring {
	
	private static final class TenantMonitoring{
		private final String tenantName;
		/**
		 * One monitor per enum constant, indexed by ordinal, so addRequest finds its monitor
		 * without a search.
		 */
		private final QueryMonitoring queryTypeMonitoring[] = new QueryMonitoring[nbQueryType];
		private final QueryMonitoring unknownQueryTypeMonitoring;
		private final QueryMonitoring tenantGlobalMonitoring;
		
		TenantMonitoring(final String tenantName){
			this.tenantName = tenantName;
			for (int i = 0; i < queryTypeMonitoring.length; i++) {
				queryTypeMonitoring[i] = new QueryMonitoring(availableQuery[i].name());
			}
			unknownQueryTypeMonitoring = new QueryMonitoring("Unknown");
			tenantGlobalMonitoring = new QueryMonitoring("Global " + this.tenantName);
		}
		
		/**
		 * A null query type goes to the Unknown monitor instead of indexing the array.
		 */
		void addRequest(final RequestMonitoring request){
			((request.queryType == null) ? unknownQueryTypeMonitoring : queryTypeMonitoring[request.queryType.ordinal()] ).addRequest(request);
		}
		void addGlobalRequest(final RequestMonitoring request){
			tenantGlobalMonitoring.addRequest(request);
		}
		
		void generateReport(final StringBuilder sb){
			if (!StringUtils.isNullOrBlank(tenantName))
				sb.append('\n').append("Tenant: ").append(tenantName);
			for(AvailableQueryEnum aqe : AvailableQueryEnum.values()) {
				queryTypeMonitoring[aqe.ordinal()].generateReport(sb);
			}
			unknownQueryTypeMonitoring.generateReport(sb);
			tenantGlobalMonitoring.generateReport(sb);
		}
	}
	
	/**
	 * Set once when the class is initialized; the report prints it as the startup time.
	 */
	private static final Date date = new Date();
	static final AvailableQueryEnum availableQuery[] = AvailableQueryEnum.values();
	static final int nbQueryType = availableQuery.length;
	private static final ConcurrentSkipListMap <String, TenantMonitoring> tenantMonitoring = new ConcurrentSkipListMap <> ();
	
	/**
	 * Two threads may race on a new tenant: putIfAbsent returns the winner's instance, or null
	 * when ours was stored, and then the map is read again, so all callers share one instance per
	 * tenant.
	 */
	private static TenantMonitoring getTenantMonitoring(final String tenant){
		TenantMonitoring query = tenantMonitoring.get(tenant);
		if (query == null) {
			query = tenantMonitoring.putIfAbsent(tenant, new TenantMonitoring(tenant));
			if (query == null) {
				query = tenantMonitoring.get(tenant);
			}
		}
		return query;
	}
	
	/** add a new request
	 * @param request
	 */
	public static void addRequest(final RequestMonitoring request){
		assert request.tenant != null;
		getTenantMonitoring(request.tenant).addRequest(request);
	}
	
	public static void addGlobalRequest(final RequestMonitoring request){
		getTenantMonitoring(request.tenant).addGlobalRequest(request);
	}
	
	
	/**
	 * Appends the file name, then the resource text read as UTF-8. A missing resource gives a null
	 * stream, and the resulting NullPointerException is caught with IOException, so only the name
	 * is written and the report continues.
	 */
	private static void printVersion(final String fileName, final StringBuilder sb){
		try {
			try (InputStream input = Monitoring.class.getClassLoader().getResourceAsStream("META-INF/resources/" + fileName)) {
				sb .append('\n').append(fileName).append('\n');
				sb.append(IOUtils.toString(input, "UTF-8"));
			}
		}
		catch (IOException | NullPointerException ignore) {}
	}

	public static String generateReport(){
		final StringBuilder sb = new StringBuilder(1024*4);
		// SimpleDateFormat is not thread-safe, so each call builds its own.
		final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sb.append("Tomcat startup: ").append(dateFormat.format(date)).append('\n');
		printVersion("CVServlet.version", sb);
		printVersion("ENOCVSearchUtils.version", sb);
		for(Map.Entry<String, TenantMonitoring> tm : tenantMonitoring.entrySet()) {
			tm.getValue().generateReport(sb);
		}
		return sb.toString();
	}
}
