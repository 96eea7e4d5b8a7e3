/*
 * Pairs the tenant's DOS account key and URL with a cluster id read from FcsSecurity extras; any
 * failure is logged and yields null.
 */
package com.lanvebex.cv.query.expand.progressive_expand.v2;

import com.lanvebex.fcs.dos.DOSAccount;
import com.matrixone.fcs.common.FcsSecurity;

import org.slf4j.Logger;

public class RetrieveDOSInfosFromSpace {
	/**
	 * Cached for the whole process after the first non-null read; while it is null, every call
	 * reads it again.
	 */
	private static String clusterid = null;

	static public class DOSInfos {
		public final String keyValue;
		public final String keyId;
		public final String dosUrl;
		public final String clusterid;
		public DOSInfos(String keyValue, String keyId, String dosUrl, String clusterid) {
			this.keyValue = keyValue;
			this.keyId = keyId;
			this.dosUrl = dosUrl;
			this.clusterid = clusterid;
		}
	}
	
	/**
	 * Catches every Throwable, including errors, so callers only have to handle a null return.
	 */
	public static DOSInfos retrieveDOSInfosFromSpace(String tenant, Logger logger) {
		try {
			DOSAccount account = DOSAccount.get(tenant);
			if(clusterid == null) {
				synchronized (RetrieveDOSInfosFromSpace.class) {
					clusterid = FcsSecurity.getExtra("Cluster");
				}
			}
			return new DOSInfos(account.keyValue, account.keyId, account.dosurl, clusterid);
		} catch (Throwable t) {
			logger.error("Unable to get DOS Infos, will not generated URLs !", t);
		}
		return null;
	}
}
