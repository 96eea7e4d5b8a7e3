/*
 * Compares, for one physicalid, the access lists the search index would apply with the ones the
 * kernel holds, and logs every step. run calls checkCloudview first, then checkKernel, and passes
 * both maps to CheckAccessList.checkACL. The search side finds the single document for the
 * physicalid, reads its mxov values and queries the ACL documents with those values twice: once
 * unfiltered, for logging only, and once behind the context's indexed-security clause, which fills
 * the map. The kernel side reads iov and dov from the business object, or else from the
 * relationship, and prints each access list. Both maps are keyed by the access list oid.
 */
package com.lanvebex.cv.query.debug;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.IndexedSecurityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;

public final class CheckPhysicalidSecurity {

	private static final Logger logger = Log.logger(CheckPhysicalidSecurity.class);
	private final Context ctx;
	private final SearchClient searchClient;
	private final String physicalid;
	/**
	 * Passed as the dump separator to the print accesslist command, and swapped for spaces only in
	 * the logged copy; CheckAccessList.parseOV receives the dump with this separator still in it.
	 */
	private static final String dumpDelimiter="\u00c9\u00b7";

	public CheckPhysicalidSecurity(Context ctx,SearchClient searchClient,String physicalid) {
		this.ctx = ctx;
		this.searchClient = searchClient;
		this.physicalid = physicalid;
	}

	/**
	 * Renders one ACL hit as labelled lines for the log. mxov and mxpass are read as single metas,
	 * while mxentry and availability are multivalued and joined with spaces.
	 */
	private static String displayCVAcl(Hit h) {
		StringBuilder sb = new StringBuilder();
		sb.append("url: ").append(h.getUrl()).append('\n');
		sb.append("slice: ").append(h.getSlice()).append('\n');
		sb.append("ov: ").append(CloudViewUtils.getMeta(h, "mxov")).append('\n');
		sb.append("pass: ").append(CloudViewUtils.getMeta(h, "mxpass")).append('\n');
		sb.append("entry: ");
		for (MetaValue mv : CloudViewUtils.getMultivalueMeta(h, "mxentry")) {
			sb.append(mv.getStringValue()).append(' ');
		}
		sb.append('\n');
		sb.append("availaibility: ");
		for (MetaValue mv : CloudViewUtils.getMultivalueMeta(h, "availability")) {
			sb.append(mv.getStringValue()).append(' ');
		}
		sb.append('\n');

		return sb.toString();
	}

	/**
	 * Returns an empty map when the physicalid matches no document, matches more than one, has no
	 * mxov meta, or the indexed-security clause can't be built. SearchClientException from any
	 * query propagates to the caller. The elapsed time is logged in the finally block on every
	 * path.
	 */
	private Map<Integer, CheckAccessList.AccessList> checkCloudview() throws SearchClientException {
		long startAclTs = System.currentTimeMillis();
		Map<Integer, CheckAccessList.AccessList> aclMap = new HashMap<>();
		try {

			SearchQuery query = new SearchQuery();
			query.setParameter("label", "CVServlet CheckPhysicalidSecurity");
			query.setParameter("of", "flea"); //NOSONAR
			query.setParameter("s", "__none__");
			query.setParameter("use_logic_facets", "no");
			query.setParameter("use_logic_metas", "mxov,mxobjecttype");
			query.setParameter("q", "physicalid:" + physicalid);
			List<Hit> hits = searchClient.getResults(query).getHits();

			if (hits.isEmpty()) {
				logger.info("Unknown physicalid in Cloudview");
				return aclMap;
			}
			if (hits.size() > 1) {
				logger.info("Too many documents with the same physicalid");
				return aclMap;
			}
			Hit hit = hits.get(0);
			logger.info("Cloudview, find hit: " + hit.getUrl());
			List<MetaValue> mxov = CloudViewUtils.getMultivalueMeta(hit, "mxov");
			if (mxov == null || mxov.isEmpty()) {
				logger.info("Cloudview, hit has no ov");
				return aclMap;
			}

			// sb collects the mxov values into a BOR expression for the ACL queries, while all
			// only collects them for the log line.
			StringBuilder sb = new StringBuilder(64);
			StringBuilder all = new StringBuilder(64);
			for (MetaValue value : mxov) {
				String vStr = value.getStringValue();
				sb.append(vStr).append(" BOR ");
				all.append(vStr).append(" ");
			}
			// Drops the trailing " BOR ". For values A and B, sb holds "A BOR B BOR " and becomes
			// "A BOR B". At least one value is present here, so the cut never goes below zero.
			sb.setLength(sb.length() - 5);
			logger.info("Cloudview, hit ov: " + all.toString());

			// This query has no security filter, so its hit count shows every ACL document for
			// these ov values. It is only logged, to be compared with the secured count below.
			SearchQuery aclQuery = new SearchQuery();
			aclQuery.setParameter("label", "CVServlet CheckPhysicalidSecurity");
			aclQuery.setParameter("of", "flea"); //NOSONAR
			aclQuery.setParameter("s", "__none__");
			aclQuery.setParameter("use_logic_facets", "no");
			aclQuery.setParameter("use_logic_metas", "mxov,availability,mxentry,mxpass");
			aclQuery.setParameter("q", "acl:true AND mxov:(" + sb.toString() + ")");
			logger.info(aclQuery.toString());
			List<Hit> aclHits = searchClient.getResults(aclQuery).getHits();
			logger.info("Cloudview: nb potential ov: " + aclHits.size());
			for (Hit aclHit : aclHits) {
				logger.info(displayCVAcl(aclHit));
			}

			// A null clause is turned into "" because string concatenation would otherwise put the
			// word "null" into the query text.
			String indexedSecurityQuery;
			try {
				indexedSecurityQuery = IndexedSecurityHelper.buildIndexedSecurityQuery(ctx, false);
				if (indexedSecurityQuery == null) {
					indexedSecurityQuery = "";
				}
			} catch (Exception e) { //NOSONAR
				logger.error("CheckPhysicalidSecurity, indexed security query error: ", e);
				return aclMap;
			}

			SearchQuery securedAclQuery = new SearchQuery();
			securedAclQuery.setParameter("label", "CVServlet CheckPhysicalidSecurity");
			securedAclQuery.setParameter("of", "flea"); //NOSONAR
			securedAclQuery.setParameter("s", "__none__");
			securedAclQuery.setParameter("use_logic_facets", "no");
			securedAclQuery.setParameter("use_logic_metas", "mxov,availability,mxentry,mxpass");
			// Only the hits that pass the context's indexed-security clause are parsed into
			// aclMap, so the map reflects what this user's searches would apply.
			securedAclQuery.setParameter("q", indexedSecurityQuery + " acl:true AND mxov:(" + sb.toString() + ")");
			logger.info(securedAclQuery.toString());
			List<Hit> securedAclHits = searchClient.getResults(securedAclQuery).getHits();
			logger.info("Cloudview: nb ov: " + securedAclHits.size());
			for (Hit aclHit : securedAclHits) {
				CheckAccessList.parseCVACL(aclHit, aclMap);
				logger.info(displayCVAcl(aclHit));
			}

		} finally {
			long stopAclTs = System.currentTimeMillis();
			logger.info("Cloudview: " + (stopAclTs - startAclTs) + " ms");
		}
		return aclMap;
	}

	/**
	 * Select lists for the BO and relationship lookups. A non-empty physicalid in the answer is
	 * the test that the object was found and is visible.
	 */
	public static final StringList selectBO = StringList.unmodifiable(new String[] { "physicalid", "exists", "current", "iov", "dov" });
	public static final StringList selectREL = StringList.unmodifiable(new String[] { "physicalid", "isfrozen", "iov", "dov" });

	/**
	 * Collects the non-empty iov and dov and runs print accesslist for each one, selecting name,
	 * oid, modified.generic, access.pass and access. Each parsed list is stored under its oid. If
	 * iov and dov parse to the same oid, the dov entry replaces the iov entry.
	 */
	static Map<Integer, CheckAccessList.AccessList> getKernelAccessList(final Context ctx, String iov, String dov) throws MatrixException  {
		Map<Integer, CheckAccessList.AccessList>aclMap = new HashMap<>();
		List<String> list = new ArrayList<>();
		if (!StringUtils.isNullOrEmpty(iov)) {
			list.add(iov);
		}
		if (!StringUtils.isNullOrEmpty(dov)) {
			list.add(dov);
		}
		for (String ov : list) {
			String dump = MatrixUtils.runCommand(ctx, 
					"print accesslist $1 select $2 $3 $4 $5 $6 dump $7;",
					new String[] { ov, "name" , "oid", "modified.generic", "access.pass", "access", CheckPhysicalidSecurity.dumpDelimiter });
			if (!StringUtils.isNullOrEmpty(dump)) {
				logger.info(dump.replaceAll(CheckPhysicalidSecurity.dumpDelimiter, " "));
			}
            CheckAccessList.AccessList parseOV = CheckAccessList.parseOV(dump, null);
            if (parseOV != null) {
                aclMap.put(parseOV.oid, parseOV);
            }
        }
		return aclMap;
	}

	/**
	 * Tries the physicalid as a business object first and falls back to a relationship. If neither
	 * is visible, or a MatrixException occurs (logged at info level), it returns an empty
	 * immutable map.
	 */
	private Map<Integer, CheckAccessList.AccessList> checkKernel() {
		long startKernelTs = System.currentTimeMillis();
		try {
			String[] input = new String[] { physicalid };

			List<BusinessObjectWithSelect> boList = BusinessObject.getSelectBusinessObjectData(ctx, input, selectBO,
					true);
			BusinessObjectWithSelect bo = boList.get(0);
			if (!StringUtils.isNullOrEmpty(bo.getSelectData("physicalid"))) {
				return getKernelAccessList(ctx, bo.getSelectData("iov"), bo.getSelectData("dov"));
			}
			logger.info("physicalid " + physicalid + " is not a BO (or is denied)");

			List<RelationshipWithSelect> rList = Relationship.getSelectRelationshipData(ctx, input, selectREL, true);
			RelationshipWithSelect r = rList.get(0);
			if (!StringUtils.isNullOrEmpty(r.getSelectData("physicalid"))) {
				return getKernelAccessList(ctx, r.getSelectData("iov"), r.getSelectData("dov"));
			}
			logger.info("physicalid " + physicalid + " is not a REL (or is denied)");

		} catch (MatrixException e) {
			logger.info("CheckPhysicalidSecurity, checkKernel error: ", e);
		} finally {
			long stopKernelTs = System.currentTimeMillis();
			logger.info("Kernel ACL " + (stopKernelTs - startKernelTs) + " ms");
		}
		return Collections.emptyMap();
	}

	/**
	 * The search side runs before the kernel side. The labels "Kernel" and "Cloudview" name the
	 * two maps in checkACL's comparison, and its boolean result is returned.
	 */
	public boolean run() throws SearchClientException {
		logger.info("CheckPhysicalidSecurity physicalid: {}", physicalid);
		Map<Integer, CheckAccessList.AccessList> cloudviewAclMap = checkCloudview();
		Map<Integer, CheckAccessList.AccessList> kernelAclMap = checkKernel();
		return CheckAccessList.checkACL("Kernel", kernelAclMap, "Cloudview", cloudviewAclMap);
	}
}
