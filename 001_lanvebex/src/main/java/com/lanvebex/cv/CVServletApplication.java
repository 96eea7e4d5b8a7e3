/*
 * Starts, keeps alive and stops one periodic CloudviewState task per vault group of crawler
 * connections, for the global tenant only. At startup, when the registry's executor can schedule,
 * it reads the configuration and groups the connections by vault group. For each non-empty group
 * it builds a CloudviewState and schedules it every five seconds, recording both the state and its
 * future under the group name. Each authenticated request pushes upgraded vocabulary lineages into
 * every state and, for global-tenant requests, reschedules any group whose task is missing or
 * finished. Shutdown cancels every recorded future.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.cvsearchclient.CloudviewState;
import com.lanvebex.cv.cvsearchclient.MultiVaultServer;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.cv.vocabulary.Vocabulary;
import com.lanvebex.federated_search.exceptions.CASException;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.registry.client.RegistryClientException;
import com.matrixone.search.index.config.Config;
import com.matrixone.search.index.config.Connection;
import com.matrixone.search.index.config.CrawlerConfig;
import com.matrixone.search.index.config.DataModelConfig;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

public class CVServletApplication implements CVServletListener, CVServletAnyAuthenticatedRequest {

	private static String className = CVServletApplication.class.getCanonicalName();
	
	/**
	 * Vault group name to its CloudviewState. It stays null unless a global-tenant startup with a
	 * scheduling executor reaches the map creation, and while null every authenticated request
	 * returns at once.
	 */
	private Map<String, CloudviewState> cloudviewStateMap;
	
	/**
	 * Vault group name to the future of its scheduled state task, filled with the same keys as
	 * cloudviewStateMap. Shutdown cancels these futures, and requests use them to tell whether a
	 * task has ended.
	 */
	private Map<String, ScheduledFuture<?>> cloudviewStateFutureMap;
	
	@Override
	public void onStartup(Registry registry, Context ctx, String tenantOrNull) throws MatrixException{
	   	
		// Only the global tenant (null) sets up the tasks, and only when the executor can
		// schedule; otherwise both maps stay null.
		if(tenantOrNull == null && registry.getExecutor() instanceof ScheduledExecutorService) {
	    	try {
	    		Log.startup.info("[{}][{}] Preload config.xml in global tenant", className, tenantOrNull);
				Config cfg = Config.getInstance(ctx);
	
				// preload configuration
				final DataModelConfig dmc = cfg.getDataModelConfig();
				final CrawlerConfig crawlerConfig = cfg.getCrawlerConfig();
				Log.startup.info("[{}][{}] maxQueryTime: {} ms - maxTotalTime: {} ms - maxHitsPerSlice: {} ms",
						className, tenantOrNull, dmc.getMaxQueryTimeMS(), dmc.getMaxTotalTimeMS(), dmc.getMaxHitsPerSlice());
				Log.startup.info("[{}][{}] aci url {}:{}", className, tenantOrNull, crawlerConfig.getAcihost(),
						Integer.toString(crawlerConfig.getAciport()));
				Log.startup.info("[{}][{}] loaded config.xml hash: {}", className, tenantOrNull, cfg.getConfigXmlHash());
	    		// Cloud mode is detected by a non-blank PodDefinitionName environment value read
	    		// through the context.
	    		boolean isCloud = !StringUtils.isNullOrBlank(Environment.getValue(ctx, "PodDefinitionName"));
	    		Map<String,List<Connection>> vaultConnections = MultiVaultServer.convertGetDefaultConnection(crawlerConfig.getConnections());
	    		cloudviewStateMap = new HashMap<>();
	    		cloudviewStateFutureMap = new HashMap<>();
	    		for(Entry<String, List<Connection>> vaultGroup: vaultConnections.entrySet()) {
	    			// Groups with null or no connections get neither a state nor a task.
	    			if(vaultGroup.getValue()==null || vaultGroup.getValue().size()==0) {
	    				Log.startup.info("[{}] Current VaultGroup {} does not contain any connections.",
	    	    				className, vaultGroup.getKey());
	    				continue;
	    			}
	    			
	    			Log.startup.info("[{}] Current VaultGroup {} contain : {} connections",
    	    				className, vaultGroup.getKey(),vaultGroup.getValue().size());
	    	    	final CloudviewState cloudviewState = CloudviewState.init(isCloud, vaultGroup.getKey(), vaultGroup.getValue(), CVServletConfig.cvDispatchStrategy());
	    	    	cloudviewStateMap.put(vaultGroup.getKey(), cloudviewState);
		    		// scheduleWithFixedDelay runs the state at once and then five seconds after
		    		// each run ends, so runs of one group never overlap.
		    		cloudviewStateFutureMap.put(vaultGroup.getKey(),
		    				((ScheduledExecutorService)registry.getExecutor()).scheduleWithFixedDelay(cloudviewState, 0, 5, TimeUnit.SECONDS));
	    		}

	    		Log.startup.info("[{}] initHASearchClient Done", className);
	    	} catch (Exception e) {
	    		Log.startup.error("[{}] initHASearchClient Failed", className, e);
	    	}
		}
    }
    
    @Override
	public void onShutdown(Registry registry, Context ctx, String tenantOrNull) throws MatrixException {
		// Only global-tenant shutdown cancels anything, and cancel(true) may interrupt a run in
		// progress; the maps keep their entries.
		if(tenantOrNull == null && cloudviewStateFutureMap != null) {
			for(Entry<String, ScheduledFuture<?>> cloudViewStateTask: cloudviewStateFutureMap.entrySet()) {
				cloudViewStateTask.getValue().cancel(true);
			}
		}
	}
	
	@Override
	public void onAuthenticatedRequest(
			Registry registry, Context ctx, HttpInvoker nextInvoker)
					throws MatrixException, CASException, IOException, RegistryClientException {
		// The tenant is null for the global tenant, which is what the rescheduling below tests.
		String tenantOrNull = MatrixUtils.getTenant(ctx, null);
		if(cloudviewStateMap == null) {
			return;
		}
		for(Entry<String, CloudviewState> cloudViewStateEntry : cloudviewStateMap.entrySet()) {
				// wasUpgraded is asked once per group; when it is true the lineages are read again
				// from the current config and pushed into that group's state. A failure is logged
				// for that group only and the loop goes on.
				if(cloudViewStateEntry.getValue()!=null && Vocabulary.wasUpgraded(ctx, registry.getVocabularies())) {
					try {
				    	final Config cfg = Config.getInstance(ctx);
						final Iterator<Entry<String, String[]>> triples = Vocabulary.getPredicateLineages(ctx, cfg.getDataModelConfig(), cfg.getConfigXmlHash(),
								registry.getVocabularies());
				    	cloudViewStateEntry.getValue().upgradeVocabulary(tenantOrNull, registry.getJsonGeneratorFactory(), triples);
				    	Log.startup.info("[{}][{}] Predicates lineage upgraded into CloudView {}", className, tenantOrNull, cloudViewStateEntry.getValue().vaultGroupName);
					} catch (Exception e) {
						Log.startup.error("[{}][{}] Predicates lineage not upgraded into CloudView {}", className, tenantOrNull, cloudViewStateEntry.getValue().vaultGroupName, e);
					}
		    	}
				
	    		
				// Locking on this stops two concurrent requests from both seeing a done future and
				// scheduling the same group twice.
				synchronized(this) {
				// A missing or done future means the task stopped, for instance because a run
				// threw, which ends a fixed-delay task. The group is then scheduled again with the
				// same timing as at startup.
				if(tenantOrNull == null
						&& (cloudviewStateFutureMap.get(cloudViewStateEntry.getKey()) == null || cloudviewStateFutureMap.get(cloudViewStateEntry.getKey()).isDone())
		                && registry.getExecutor() instanceof java.util.concurrent.ScheduledExecutorService ) {
	
	    			try {
						cloudviewStateFutureMap.put(cloudViewStateEntry.getKey(),
								((java.util.concurrent.ScheduledExecutorService)registry.getExecutor()
										).scheduleWithFixedDelay(cloudViewStateEntry.getValue(), 0, 5, TimeUnit.SECONDS));
		    		Log.startup.info("[{}] Restart initHASearchClient Done", className);
					} catch (NullPointerException | IllegalArgumentException | RejectedExecutionException e) {
			    		Log.startup.error("[{}] Restart initHASearchClient Failed", className, e);
					}
		    	} 
				}
		}
	}
}
