package com.lanvebex.cv.cvsearchclient;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.cloudview.mami.client.ManagerException;
import com.exalead.mercury.mami.indexing.v10.GetIndexedCheckpointsList;
import com.exalead.mercury.mami.indexing.v10.IndexedCheckpoints;
import com.exalead.mercury.mami.search.v20.PredicateLineage;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.index.config.Connection;

import exa.bee.KeyValue;
import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.Role;
import exa.bee.deploy.v10.RoleAttribute;

import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * <h2>An object of type CloudviewState gathers all the state we hold related
 * to all the Cloudview slaves the SearchAPI client talks to.</h2>
 *
 * <p>
 * For each SearchAPI slave, it stores its configuration information
 * in the {@link Connection} c reference, its SearchAPI client,
 * and nbSlice, the number of slices of the slave.
 * The index server status of a slave is obtained by {@link #getIndexServerStatus(Slave)},
 * which is only used when the dispatch strategy is
 * <code>FAIR_LOADBALANCING_NORETRY</code>.
 * The slaves are held in the List {@link #slaves}.
 * </p>
 */
public class CloudviewState implements Runnable {
	private static final Logger logger = Log.logger(CloudviewState.class);
	private static final String className = CloudviewState.class.getSimpleName();

	public final String vaultGroupName;

	/**
	 * A MAMIClient object to get MAMI configuration information
	 */
	private MAMIClient mami;

	/**
	 * Looks up the index6 ports of a slave, built from the port lookup URL
	 * of the first slave.
	 */
	private IndexSixPortLookup portLookup = null;

	/**
	 * the slaves that are part of the cloudview search family.
	 */
	private final List<Slave> slaves = new ArrayList<>();
	/**
	 * the ordered Map of checkpoint -> slave indexes to be used for the search,
	 * refreshed by {@link #run()}
	 */
	public final AtomicReference<Map<Long, List<Integer>>> slaveOrder = new AtomicReference<>();
	/**
	 * Readiness of each slave, by index in slaves. It is only filled by run_fair().
	 */
	public final AtomicReference<Map<Integer, Boolean>> slaveStatus = new AtomicReference<>();
	/**
	 * whether this object's cloudview is a Cloud deployment or, otherwise, an onpremise deployment.
	 */
	private final boolean isCloud;

	/*
	 * Dispatching strategy used to choose the slaves
	 */
	private final CVDispatchStrategy strategy;

	/**
	 * the CloudviewState objects, by vault group name
	 */
	private static final ConcurrentHashMap<String, CloudviewState> cloudviewStateMapRef = new ConcurrentHashMap<>();

	/**
	 * <p>
	 * takes input list of {@link Connection} objects and create a
	 * {@link CloudviewState} by calling the corresponding constructor.
	 * </p>
	 * 
	 * @param isCloud     boolean indicating whether to handle Cloud or onpremise.
	 * @param connections if not empty, used by the constructor,
	 *                    essentially to initialize field
	 *                    {@link #slaves}.
	 * @return the CloudviewState that has been instantiated using the arguments,
	 *         and also stored in the <code>static Map cloudviewStateMapRef</code>.
	 * @throws {@link SearchClientException} the number of Connections is zero
	 */
	public static CloudviewState init(boolean isCloud, List<Connection> connections, CVDispatchStrategy strategy)
			throws SearchClientException {
		return init(isCloud, null, connections, strategy);
	}

	public static CloudviewState init(boolean isCloud, String vaultGroupName, List<Connection> connections, CVDispatchStrategy strategy)
			throws SearchClientException {
		// An empty or null list is rejected before any state is created.
		if (CollectionUtils.isEmpty(connections)) {
			Log.startup.info("[{}] No connection available", className);
			throw new SearchClientException("No Cloudview Available!");
		}
		// Without a group name, the key is derived from the first connection.
		if (vaultGroupName == null) {
			vaultGroupName = MultiVaultServer.getKeyOfSXIConnectionInMultiVaultMap(connections.get(0));
		}
		// Only the first call for a given group name creates the object. Later calls return that
		// object, and their isCloud, connections and strategy are ignored.
		if (cloudviewStateMapRef.get(vaultGroupName) == null) {
			cloudviewStateMapRef.put(vaultGroupName, new CloudviewState(isCloud, connections, vaultGroupName, strategy));
		}
		return cloudviewStateMapRef.get(vaultGroupName);
	}

	/**
	 * 1- initializes the fields {@link #isCloud}, {@link #vaultGroupName}
	 * and {@link #strategy} from the arguments.<br>
	 * <br>
	 * 2- for each {@link Connection} in argument <code>connections</code>:
	 * <ul>
	 * <li>create a {@link Slave} from it and add it to the
	 * {@link CloudviewState#slaves} list</li>
	 * </ul>
	 * 3- in multi search server mode, adds a slave for each additional search server
	 * known by the MAMI, based on the slave of the same build group.
	 */
	public CloudviewState(boolean isCloud, List<Connection> connections, String vaultName, CVDispatchStrategy strategy) {
		this.isCloud = isCloud;
		this.vaultGroupName = vaultName;
		this.strategy = strategy;
		int index = 0;
		List<Integer> orderedSlaves = new ArrayList<>();
		for (int i = 0; i < connections.size(); i++) {
			try {
				Connection conn = connections.get(i);
				slaves.add(new Slave(conn, i, vaultGroupName));
				// orderedSlaves holds positions in the slaves list, so a connection that fails to
				// build a Slave does not advance index.
				orderedSlaves.add(index++);
			} catch (MalformedURLException | URISyntaxException | UnknownHostException e) {
				Log.startup.error("[{}] Cloudview Invalid URL: {}", className, index, e);
			}
		}

		// The port lookup is built once, from the first slave's connection, and only in fair mode.
		if (strategy == CVDispatchStrategy.FAIR_LOADBALANCING_NORETRY && portLookup == null) {
			final String lookupURL = Slave.buildPortLookupURL(slaves.get(0).c, vaultGroupName);
			portLookup = new IndexSixPortLookup(lookupURL);
		}

		if (CVServletConfig.isMultiSearchServer()) {
			if (mami == null) {
				mami = initMAMI();// init mami if needed
			}
			if (mami == null) {
				Log.startup.info("[{}] Invalid MAMI", className);
				return;
			}
			final List<MultiSearchConnection> sapiURLs = MultiSearchServer.getSearchAPIRootURLs(mami.getCVConfigHelper().getDeploymentConfig());
			for (MultiSearchConnection fedSearchSapiUrl : sapiURLs) {
				try {
					boolean foundTarget = false;
					// A search API root already covered by a configured connection, with the same
					// host and search port, gets no extra slave.
					for (Connection oldConn : connections) {
						if (fedSearchSapiUrl.getSearchPort() == oldConn.getSearchPort()
								&& fedSearchSapiUrl.getHost().equals(oldConn.getHost())) {
							foundTarget = true;
							break;
						}
					}
					if (!foundTarget) {
						boolean found = false;
						for (int i = 0; i < slaves.size(); i++) {
							Slave slave = slaves.get(i);
							if (fedSearchSapiUrl.getBuildGroup().equals(slave.c.getBuildGroup())) {
								// The new connection takes host and search port from the MAMI
								// entry. Every other setting is copied from the first slave with
								// the same build group.
								Connection c = new Connection(fedSearchSapiUrl.getHost(), fedSearchSapiUrl.getBuildGroup(),
										slave.c.getSearchTarget(), fedSearchSapiUrl.getSearchPort(), slave.c.getIdxPort(), slave.c.getCfgPort(), slave.c.getConsolidationPort(),
										slave.c.getNBSlices(), slave.c.isHttps(), slave.c.getTimeout());
								slaves.add(new Slave(c, i, vaultGroupName));
								found = true;
								break;
							}
						}
						if (!found) {
							Log.startup.error("[{}] Connection not recognized, it will be ignored : host: {} buildGroup:{}",
									className, fedSearchSapiUrl.getHost(), fedSearchSapiUrl.getBuildGroup());
						}
						orderedSlaves.add(index++);
					}
				} catch (MalformedURLException | URISyntaxException | UnknownHostException e) {
					Log.startup.error("[{}] Cloudview Invalid URL: {}", className, index, e);
				}
			}
		}

		// Runs after the extra slaves are added, so they get a slice count too.
		updateSlaveNbSlice();

		// Until run() refreshes it, every slave sits in a single group under checkpoint 0. Reverse
		// order means the highest checkpoint is iterated first.
		Map<Long, List<Integer>> tmap = new TreeMap<Long, List<Integer>>(Collections.reverseOrder());
		tmap.put((long) 0, orderedSlaves);
		slaveOrder.set(tmap);
	}

	/**
	 * Factory for a SearchClient that returns a HASearchClient loaded
	 * with 'this' as cloudviewState.
	 * <br>
	 * The parameters heShardkey and heSlicecheck are kept as is. 
	 * @param heSlicecheck
	 * @param heShardkey
	 * @return
	 */
	public SearchClient newSearchClient(boolean heSlicecheck, String heShardkey) {
		return new HASearchClient(this, heSlicecheck, heShardkey);
	}

	public SearchClient newSearchClient(Map<String, CloudviewState> vaultGroupNameCVStateMap, boolean heSlicecheck, String heShardkey) {
		return new HASearchClient(vaultGroupNameCVStateMap, heSlicecheck, heShardkey);
	}

	/**
	 * Builds a {@link MAMIClient} with {@link MAMIClientFactory} from the MAMI URL
	 * of the first slave, unless field {@link #mami} is already set,
	 * in which case it is returned.
	 * 
	 * @return the MAMIClient, or null if the MAMI URL is invalid
	 */
	private MAMIClient initMAMI() {
		// The same client is reused once it has been set.
		if (mami != null) {
			return mami; // already initialized
		}
		try {
			final URI mamiURI = Slave.buildMAMIUrl(slaves.get(0).c, vaultGroupName);
			Log.startup.info("[{}][{}] MAMI Master URL: {}", className, vaultGroupName, mamiURI.toString());
			return MAMIClientFactory.build(mamiURI.toString(), 30000);
		} catch (URISyntaxException | ManagerException e) {
			Log.startup.error("[{}][{}] Invalid MAMI URL: {}", className, vaultGroupName, e.getMessage());
			return null;
		}
	}

	private static List<Host> getHostFromMAMI(MAMIClient mami) {
		try {
			return mami.getCVConfigHelper().getDeploymentConfig().getHost();
		} catch (Error | Exception e) {
			final String errMsg = StringUtils.safeString(e.getMessage());
			Log.startup.info("[{}] MAMI getHost KO errMsg : {}", className, errMsg);
			return Collections.emptyList();
		}
	}

	/**
	 * get the nbslices retrieved from the MAMI hosts,
	 * for each hostname.
	 * <br>
	 * The map has <code>String</code> keys that are <code>Host.getHostname()</code>
	 * <br>
	 * as well as distinct versions for the short hostname when hostname has dots
	 * in it.
	 * 
	 * @param hosts input list of {@link Host}
	 * @return Map with keys
	 */
	private static Map<String, Integer> getHostNbSlice(List<Host> hosts) {
		Map<String, Integer> map = new HashMap<>();
		for (Host h : hosts) {
			Log.startup.trace("[{}] MAMI host {}", className, h.getHostname());
			for (Role r : h.getRole()) {
				// The SearchServer role is only traced. Slice counts come from the Indexing role
				// alone.
				if ("SearchServer".equalsIgnoreCase(r.getName())) {
					RoleAttribute ra = r.getRoleAttributeByName("apiPort");
					Log.startup.trace("[{}] MAMI search server api port {}", className, ra.getValue());
				}
				if ("Indexing".equalsIgnoreCase(r.getName())) {
					try {
						RoleAttribute ra = r.getRoleAttributeByName("nbSlices");
						Log.startup.trace("[{}] MAMI indexing nbSlices {}", className, ra.getValue());
						Integer nbSlices = Integer.valueOf(ra.getValue());
						// Also stored under the part before the first dot. For example,
						// "host1.domain" gives keys "host1.domain" and "host1", so a slave
						// configured with either name matches.
						map.put(h.getHostname(), nbSlices);
						if (h.getHostname().contains(".")) {
							final String[] parts = h.getHostname().split("\\.");
							if (parts.length >= 1)
								map.put(parts[0], nbSlices);
						}
					} catch (NumberFormatException e) {
						Log.startup.trace("[{}] Invalid MAMI indexing nbSlices", className, e);
					}
				}
			}
		}
		return map;
	}

	/**
	 * <p>
	 * sets the nbslice number of each slave from the nbSlices of the
	 * Indexing role of the MAMI host matching the slave host, or -1 if none matches.
	 * </p>
	 * <p>
	 * In a Cloud deployment with a single MAMI host and a single slave,
	 * the value of the "localhost" host is used for the slave.
	 * </p>
	 */
	private void updateSlaveNbSlice() {
		// In fair mode slice counts are never computed, and run() does not ask for them either.
		if (strategy == CVDispatchStrategy.FAIR_LOADBALANCING_NORETRY) {
			Log.startup.info("[{}] Not computing nb slices per slave, not supported in FAIR_LOADBALANCING_NORETRY mode...", className);
			return;
		}
		Log.startup.info("[{}][{}] Computing number of slices for all slaves", className, vaultGroupName);
		if (slaves == null || slaves.isEmpty()) {
			Log.startup.info("[{}][{}] No slave -> update nb slice KO", className, vaultGroupName);
			return;
		}
		if (mami == null) {
			mami = initMAMI();// init mami if needed
		}
		if (mami == null) {
			Log.startup.info("[{}][{}] Invalid MAMI", className, vaultGroupName);
			return;
		}
		final List<Host> hosts = getHostFromMAMI(mami);
		if (hosts == null || hosts.isEmpty()) {
			Log.startup.info("[{}][{}] No host found", className, vaultGroupName);
			return;
		}
		final Map<String, Integer> mamiNbSlices = getHostNbSlice(hosts);
		if (mamiNbSlices == null || mamiNbSlices.isEmpty()) {
			Log.startup.info("[{}][{}] Invalid slice count", className, vaultGroupName);
			return;
		}
		// With one MAMI host and one slave in Cloud, the slave reads the count stored under
		// "localhost". That count is copied to the slave's own host name.
		if (isCloud && mamiNbSlices.size() == 1 && slaves.size() == 1) {
			final Integer nbSlices = mamiNbSlices.get("localhost");
			mamiNbSlices.put(slaves.get(0).c.getHost(), nbSlices);
		}
		for (Slave slave : slaves) {
			// -1 marks an unmatched host. run() calls this method again while any slave has
			// nbSlice <= 0.
			slave.nbSlice = mamiNbSlices.getOrDefault(slave.getHost(), -1);
			Log.startup.info("\t\t[{}][{}] Cloudview Slave: {} NbSlice {} CV Port {}", className, vaultGroupName, slave.getHost(), slave.nbSlice,
					slave.c.getSearchPort());
		}
	}

	/**
	 * Returns the smallest parsable value among keys starting with prefix, or -1 when none
	 * qualifies. For example, with prefix "gen" and entries gen_a=120, gen_b=95 and x=10, the
	 * result is 95.
	 */
	private static long getMinCheckpoint(List<KeyValue> checkpoints, String prefix) {
		long ckptGEN = Long.MAX_VALUE;
		for (KeyValue keyValue : checkpoints) {
			if (keyValue.key != null && keyValue.key.startsWith(prefix)) {
				try {
					ckptGEN = Math.min(ckptGEN, Long.parseLong(keyValue.value));
				} catch (NumberFormatException e) {
					logger.info("Invalid CV checkpoint format {}  url: {}", e.getMessage());
				}
			}
		}
		return ckptGEN < Long.MAX_VALUE ? ckptGEN : -1;
	}

	/**
	 * fetches the checkpoint value from the MAMI in this object (field mami)
	 * 
	 * @param slave
	 *          the Slave for which we look for a checkpoint
	 * @param generation
	 *          the prefix of the checkpoint keys to be retrieved
	 * @return long minimal checkpoint value for the prefix, or -1 if unknown.
	 */
	public long getMAMICheckpoint(final Slave slave, String generation) {
		GetIndexedCheckpointsList parameters = new GetIndexedCheckpointsList();
		parameters.setTarget(slave.c.getSearchTarget());
		List<IndexedCheckpoints> ckpts = mami.getMAMIManagers().getIndexingManager().getIndexedCheckpointsList(parameters).getIndexedCheckpoints();
		// Exactly one entry is expected for the slave's search target. Any other count yields -1.
		if (ckpts == null || ckpts.size() != 1) {
			logger.info("Invalid CV checkpoint: {}", slave.checkpointURL);
			return -1;
		} else {
			IndexedCheckpoints cc = ckpts.get(0);
			if (!cc.ok) {
				logger.info("CV checkpoint KO: {}", slave.checkpointURL);
				return -1;
			} else {
				return getMinCheckpoint(cc.getCheckpoints().getKeyValue(), generation);
			}
		}
	}

	/**
	 * fetches the checkpoints of the given {@link Slave} from its checkpoint URL
	 * and returns the minimal one among the keys starting with <code>generation</code>.
	 * 
	 * @param slave
	 * @return the CV checkpoint found for prefix <code>generation</code>
	 *         in property <code>checkpointURL</code> of argument
	 *         <code>slave</code>, or -1 if none.
	 * @throws IOException
	 */
	public long getSearchServerCheckpoint(final Slave slave, final String generation) throws IOException {
		return getMinCheckpoint(CheckpointParser.parse(new URL(slave.checkpointURL.toString())), generation);
	}

	/**
	 * using the `index6` ports of the Slave argument, generate the URL that serves the health
	 * status of the server and parses it appropriately.
	 * 
	 * @param slave the Slave that we need to poll for its status
	 * @return <code>true</code> if the parsed health status is ready.
	 * Otherwise, return <code>false</code>.
	 * @throws IOException
	 */
	public boolean getIndexServerStatus(final Slave slave) throws IOException {
		// portLookup is only built in FAIR_LOADBALANCING_NORETRY mode, and this method is only
		// called from run_fair().
		URL url = new URL(slave.getHealthURL(portLookup.lookup(slave.c)).toString());
		logger.trace("Will attempt to get health status at {}", url);
		return CheckpointParser.ready(CheckpointParser.parse(url));
	}

	/**
	 * using the port of the Slave searchserver,
	 * this method generates the URL that serves the health
	 * status of the server and parses it appropriately.
	 * 
	 * @param slave the Slave that we need to poll for its status
	 * @return <code>true</code> if the parsed health status is ready.
	 * Otherwise, return <code>false</code>.
	 * @throws IOException
	 */
	public boolean getSearchServerStatus(final Slave slave) throws IOException {
		URL url = new URL(slave.getSearchHealthURL());
		logger.trace("Will attempt to get health status of searchserver at {}", url);
		return CheckpointParser.ready(CheckpointParser.parse(url, true));
	}

	/**
	 * 
	 * @param i index of the searched slave, that is valid if between 0 and
	 *          {@link CloudviewState#slaves} size minus one,
	 *          inclusive.
	 * @return the Slave at position i or, if i is invalid, null
	 */
	public Slave getSlave(int i) {
		if (i >= slaves.size() || i < 0)
			return null;
		return slaves.get(i);
	}

	/**
	 * fetches the checkpoint of every slave and rebuilds {@link #slaveOrder}:
	 * slave indexes grouped by checkpoint, in reverse order, with the slaves whose
	 * checkpoint is close enough to the highest one also put under
	 * <code>Long.MAX_VALUE</code>.
	 */
	private void run_legacy() {
		Map<Long, List<Integer>> tmp = new TreeMap<Long, List<Integer>>(Collections.reverseOrder());
		List<Long> checkpointList = new ArrayList<>();
		long slaveTimeout = CVServletConfig.getSlaveAffinityTimeout();
		long gmax = Long.MIN_VALUE;
		// We fetch the checkpoints of all slaves
		for (int i = 0; i < slaves.size(); i++) {
			Slave slave = slaves.get(i);
			// An unreachable slave keeps -1, and that value still takes part in gmax. If every
			// slave fails, gmax is -1 and no slave gets high priority.
			long ckptGEN = -1;
			try {
				// fetch list of checkpoints
				ckptGEN = getSearchServerCheckpoint(slave, slave.getCheckpointPrefix());
			} catch (Throwable e) {
				logger.info("Error {} {}", slave.checkpointURL.toString(), e.getMessage());
			} finally {
				// If we are unable to reach a given Cloudview, just set the checkpoint to -1, and continue
				checkpointList.add(ckptGEN);
				gmax = Math.max(gmax, ckptGEN);
			}
		}
		// Then for each slaves:
		for (int i = 0; i < slaves.size(); i++) {
			// Either get his result
			long ckptGEN = checkpointList.get(i);
			// If his checkpoint is close enough to gmax, he goes in the prioritary list
			if ((gmax - ckptGEN < slaveTimeout) && ckptGEN != -1) {
				List<Integer> highPrioritySlaveList = tmp.get(Long.MAX_VALUE);
				if (highPrioritySlaveList == null) {
					highPrioritySlaveList = new ArrayList<Integer>();
					// keyed by Long.MAX_VALUE so that they are always first using reverse order
					tmp.put(Long.MAX_VALUE, highPrioritySlaveList);
				}
				highPrioritySlaveList.add(i);
			}
			List<Integer> checkpointSlaveList = tmp.get(ckptGEN);
			if (checkpointSlaveList == null) {
				checkpointSlaveList = new ArrayList<Integer>();
				tmp.put(ckptGEN, checkpointSlaveList);
			}
			checkpointSlaveList.add(i);
		}
		// Now that the new
		// slaveOrder is ready, we can make the switch
		// this will avoid concurrency barriers when the consumer thread will use the map
		slaveOrder.set(tmp);
	}
  
	/**
	 * Iterates over all Cloudview servers and computes their status.
	 */
	private void run_fair() {
		Map<Integer, Boolean> tmp = new HashMap<Integer, Boolean>();
		// We fetch the status of all slaves
		for (int i = 0; i < slaves.size(); i++) {
			Slave slave = slaves.get(i);
			// Any failure counts as not ready. Every index gets an entry, which runQuery_fair
			// relies on when it unboxes statusMap values.
			boolean status = false;
			try {
				// fetch index status
				status = getIndexServerStatus(slave);
				// if index server is up, also check search server status
				if (status) {
					status = getSearchServerStatus(slave);
				}
			} catch (Throwable e) {
				logger.info("Error while getting search status from index6 for {}", slave.sapiURL, e);
			}
			tmp.put(i, status);
		}
		slaveStatus.set(tmp);
	}

	/**
	 * Actual background task code.
	 * <ol>
	 * 
	 * <li>First, if {@link #strategy} is not FAIR_LOADBALANCING_NORETRY,
	 * it checks the nbslices part from the collection {@link CloudviewState#slaves} and
	 * calls the method {@link #updateSlaveNbSlice()} when a slave has no nbslice</li>
	 * 
	 * <li>next, based on {@link #strategy}, it runs {@link #run_fair()}
	 * (for FAIR_LOADBALANCING_NORETRY) or otherwise {@link #run_legacy()}</li>
	 * 
	 * </ol>
	 */
	@Override
	public void run() {
		// Check for number of slices in the Cloudview cluster
		if (strategy != CVDispatchStrategy.FAIR_LOADBALANCING_NORETRY) {
			// A slice count of zero or less means it is still unknown. The MAMI is queried again
			// on each run until every slave has one.
			boolean doUpdate = false;
			for (Slave slave : slaves) {
				if (slave.getNbSlice() <= 0) {
					doUpdate = true;
					break;
				}
			}
			if (doUpdate) {
				updateSlaveNbSlice();
			}
		}

		try {
			switch (strategy) {
				case FAIR_LOADBALANCING_NORETRY:
					run_fair();
					break;
				default:
					run_legacy();
			}
		} catch (Throwable e) {
			logger.info("Error", e);
		}
	}

	/**
	 * <p>
	 * run a single query on a given Cloudview server. 
	 * </p><p>
	 * The query will be sent to an existing cloudview, the result will be returned
	 * if it is successful.
	 * </p><p>
	 * Errors that are not thrown are appended to <code>errorStats</code>.
	 * </p>
	 * @param functor, a functor that has a method execute(SearchQuery, SearchClient, int)
	 * that returns type T.
	 * @param query the SearchQuery to be sent
	 * @param index the index of the slave that would execute the query
	 * @param slave the Slave from that instance variable {@link CloudviewState#slaves} that we want to use
	 * @param errorStats
	 * @param forceError whether an invalid slave or any search error is thrown
	 * @return the T result of passing <code>query</code> to <code>functor</code>, or null
	 * @throws SearchClientException if the slave is invalid and forceError is set, or if its SearchClient returns an exception
	 * that is not ignored
	 */
	public <T> T doRunQuery(HASearchFunctor<T> functor, SearchQuery query, int index, Slave slave, StringBuilder errorStats, boolean forceError)
			throws SearchClientException {
		T res = null;
		// A null slave yields null, or an exception when forceError is set.
		if (slave == null) {
			logger.debug("[{}] Invalid slave CV id: {}", vaultGroupName, index);
			if (forceError)
				throw new SearchClientException("Invalid slave CV id : " + index);

		} else {
			try {
				logger.debug("[{}] Query will be launched on {} : {}", vaultGroupName, slave.c.getHost(), slave.c.getSearchPort());
				res = functor.execute(query, slave.sc, index);
			} catch (SearchClientException se) {
				logger.info("[{}] Query Error (SearchClientException), url: {}, message : {}", vaultGroupName, slave.sapiURL, se.getMessage());
				// With a single slave there is no other slave to fall back to.
				if (slaves.size() == 1) {
					throw se;
				}
				CloudviewException.Type subType = CloudviewException.getSearchClientExceptionType(se).type;
				switch (subType) {
					// These error types are rethrown whatever forceError says, and so is every
					// error when there is only one slave. All other types are rethrown only when
					// forceError is set. Otherwise the error is recorded in errorStats and null is
					// returned, so the caller moves on to the next slave.
					case UQL_PARSING:
					case NO_META_IN_SL:
					case ROOT_NOT_FOUND:
					case EXPAND_V1_MULTIVAULT:
						throw se;
					case SEARCHSERVER:
						if (forceError)
							throw se;
					case UNKNOWN:
						if (forceError)
							throw se;
					default:
						if (forceError)
							throw se;
				}
				// Else, just trace and continue loop
				errorStats.append(index).append(':').append(se.getMessage()).append(' ');
			}
		}
		return res;
	}

	/**
	 * runs the functor on the slaves of {@link #slaveOrder}, starting with the
	 * slave chosen by the consistent hash of the key, until one returns a result
	 * 
	 * @param key          for a slave to be chosen
	 * @param heSlicecheck whether slaves with more than one slice are skipped
	 * @param sq           SearchQuery to be sent to the slaves instance pool
	 * @param cb           functor used to fetch result
	 * @return first result fetched by the functor
	 * @throws SearchClientException
	 */
	public <T> T runQuery_legacy(String key, boolean heSlicecheck, SearchQuery sq, HASearchFunctor<T> cb) throws SearchClientException {
		StringBuilder errorStats = new StringBuilder();
		Map<Long, List<Integer>> tmap = slaveOrder.get();
		if (tmap.isEmpty()) {
			throw new SearchClientException("HASearchClient: no Cloudview available in the config.xml");
		}
		// The key's hash over the slave count picks the preferred slave, so the same key goes to
		// the same slave while the slave count is unchanged.
		final int hashValue = StringUtils.consistentHash(key, slaves.size());
		int index = 0;
		T res = null;
		Set<Integer> slaveDoneList = new HashSet<>();
		for (Map.Entry<Long, List<Integer>> entry : tmap.entrySet()) {
			long ckptGEN = entry.getKey().longValue();
			List<Integer> slaveList = entry.getValue();
			// Reverse ordering puts this group first. Only the slave picked by the hash is tried
			// here, which keeps key affinity. The others in this group are reached later through
			// their own checkpoint groups.
			if (ckptGEN == Long.MAX_VALUE) { // slaves whose checkpoint is recent enough
				if (slaveList.contains(hashValue)) {
					slaveDoneList.add(hashValue);
					index = hashValue;
					logger.debug("[{}] CV id: {} checkpoint recent enough, keeping same slave index", vaultGroupName, index);

					Slave slave = getSlave(hashValue);

					// A multi-slice slave is skipped when heSlicecheck is set. The loop then moves
					// to the next checkpoint group.
					if (heSlicecheck && slave.getNbSlice() > 1) {
						errorStats.append(index).append(':').append("Too many slices: ").append(slave.getNbSlice()).append(' ');
						continue;
					}
					res = doRunQuery(cb, sq, index, slave, errorStats, false);
					if (res != null) {
						return res;
					}
				} else {
					logger.debug(
							"[{}] CV id: {} is not up to date, will try the next checkpoint slaves starting with current id to maintain affinity",
							vaultGroupName, hashValue);
				}
			} else { // Use consistent hash to choose the slave to start with
				for (int i = 0; i < slaveList.size(); i++) {
					// Rotate ids so that it starts with id given by hash
					int attempt = (i + hashValue) % slaveList.size();
					int slaveIndex = slaveList.get(attempt);
					// A slave already tried in the high-priority group also sits under its own
					// checkpoint. This set keeps it from being queried twice.
					if (!slaveDoneList.contains(slaveIndex)) {
						slaveDoneList.add(slaveIndex);
						index = slaveIndex;
						logger.debug("[{}] CV id: {} checkpoint: {}", vaultGroupName, index, ckptGEN);
						// Slaves without checkpoint are skipped, unless there is only one slave
						Slave slave = getSlave(index);
						// A slave marked done here is still skipped later. Slaves with an unknown
						// checkpoint (-1) are only used when there is no other slave.
						if (ckptGEN == -1 && slaves.size() > 1) {
							continue;
						}
						if (heSlicecheck && slave.getNbSlice() > 1) {
							errorStats.append(vaultGroupName).append(':').append(index).append(':').append("Too many slices: ").append(slave.getNbSlice()).append(' ');
							continue;
						}
						res = doRunQuery(cb, sq, index, slave, errorStats, false);
						if (res != null) {
							return res;
						}
					}
				}
			}
		}

		// Empty errorStats means no slave produced an error, because every one was skipped or
		// returned null.
		if (errorStats.length() == 0) {
			throw new SearchClientException(vaultGroupName + ": HASearchClient: no Cloudview available");
		}
		throw new SearchClientException(vaultGroupName + ": HASearchClient: Search failed on all servers: " + errorStats.toString());
	}

	/**
	 * runs the functor on the slaves according to {@link #strategy}
	 * 
	 * @param key          for a slave to be chosen
	 * @param heSlicecheck whether slaves with more than one slice are skipped
	 * @param sq           SearchQuery to be sent to the slaves instance pool
	 * @param cb           functor used to fetch result
	 * @return first result fetched by the functor
	 * @throws SearchClientException
	 */
	public <T> T runQuery(String key, boolean heSlicecheck, SearchQuery sq, HASearchFunctor<T> cb) throws SearchClientException {
		switch (strategy) {
			case FAIR_LOADBALANCING_NORETRY:
				return runQuery_fair(key, heSlicecheck, sq, cb);
			default:
				return runQuery_legacy(key, heSlicecheck, sq, cb);
		}
	}

	private <T> T runQuery_fair(String key, boolean heSlicecheck, SearchQuery sq, HASearchFunctor<T> cb) throws SearchClientException {
		StringBuilder errorStats = new StringBuilder();
		Map<Integer, Boolean> statusMap = slaveStatus.get();
		if (statusMap.isEmpty()) {
			throw new SearchClientException("HASearchClient: no Cloudview available in the config.xml");
		}
		final int hashValue = StringUtils.consistentHash(key, slaves.size());
		boolean status = statusMap.get(hashValue);
		// In fair mode forceError is true. An error from the chosen slave propagates, and no other
		// slave is tried for this query.
		if (status) {
			return doRunQuery(cb, sq, hashValue, getSlave(hashValue), errorStats, true);
		} else if (slaves.size() == 1) {
			throw new SearchClientException(vaultGroupName + ": HASearchClient: no Cloudview available");
		}
		// build list of ready slaves
		// get 'a slave' from the list that respects consistency. The slave will be used to run the request instead of the initial "primary" slave
		// Note : hashing 'key_key' rather than 'key' over the ready slaves
		List<Integer> readySlaves = new ArrayList<>();
		for (int i = 0; i < slaves.size(); i++) {
			if (statusMap.get(i)) {
				readySlaves.add(i);
			}
		}
		// Every slave is down, so there is nothing to fall back to.
		if (readySlaves.isEmpty()) {
			throw new SearchClientException(vaultGroupName + ": HASearchClient: no Cloudview available");
		}
		logger.trace("Slaves that are up : {}", readySlaves);
		// The fallback is found by hashing key + "_" + key over the ready slaves only. The same
		// key and the same ready set always give the same fallback slave.
		int alternate = StringUtils.consistentHash((key + "_" + key), readySlaves.size());
		final int slaveIndex = readySlaves.get(alternate);

		logger.debug("[{}] CV id: {} is not ready, will try backup slave {}", vaultGroupName, hashValue, slaveIndex);
		return doRunQuery(cb, sq, slaveIndex, getSlave(slaveIndex), errorStats, true);
	}

	/**
	 * using the MAMI search manager, sends the predicate lineage
	 * to upgrade CV vocabulary.
	 * 
	 * @param tenantName             the indicated tenant name, if not null
	 * @param jsonGeneratorFactory   the JSON generator factory to be used to
	 *                               create the JSON generator used to dump the data
	 * @param tenantPredicatesJSONIt the tenant alias and its list of predicates
	 */
	public void upgradeVocabulary(String tenantName, JsonGeneratorFactory jsonGeneratorFactory,
			Iterator<Map.Entry<String, String[]>> tenantPredicatesJSONIt) {
		StringWriter jsonMsg = new StringWriter();
		// Closing the generator ends the JSON before jsonMsg is read. The output looks like
		// {"alias":["pred1","pred2"]}.
		try (JsonGenerator generator = jsonGeneratorFactory.createGenerator(jsonMsg)) {
			generator.writeStartObject();
			while (tenantPredicatesJSONIt.hasNext()) {
				@SuppressWarnings("rawtypes")
				final Map.Entry entry = tenantPredicatesJSONIt.next();
				// write the group of alias
				generator.writeStartArray((String) entry.getKey());
				// write the predicates into an array
				for (String pred : ((String[]) entry.getValue())) {
					generator.write(pred);
				}
				generator.writeEnd();
			}
			generator.writeEnd();
		}

		// Returns the stored client if there is one. Otherwise a new client is built and not kept
		// in the field, and this is null if the MAMI URL is invalid.
		MAMIClient mami = this.initMAMI();
		mami.getMAMIManagers().getSearchManager()
				.predicateLineage(new PredicateLineage().withJsonLineage(jsonMsg.toString()).withTenantName(tenantName == null ? "__global__" : tenantName));
	}
}
