package com.lanvebex.misc;

import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.ExceptionType;
import com.lanvebex.federated_search.utils.CloudviewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;

import java.util.List;
import java.util.Map;

public class CloudViewUtils extends CloudviewUtils {

	/** CloudView status for error.  */
	protected static final String CV_STATUS_ERROR = "error";	
	/** CloudView status for timeouts. */
	protected static final String CV_STATUS_TIMEOUT = "timeout";
	
	/**
	 * Throws a CloudViewException if the status is 'timeout' or 'error'.
	 * @param metaMap CloudView hit.
	 * @throws CloudviewException
	 */
	public static void checkCloudviewStatus(Map<String, String> metaMap) throws CloudviewException {
		// Timeout is checked first. A missing status throws nothing. Only the timeout exception
		// carries the CLOUDVIEW_ERROR type and the "TIMEOUT" code.
		if(CV_STATUS_TIMEOUT.equals(metaMap.get("status"))) {
			throw new CloudviewException(new String[]{ExceptionType.CLOUDVIEW_ERROR.name(), "TIMEOUT"}, "Cloudview: Timeout");
		}
		else if(CV_STATUS_ERROR.equals(metaMap.get("status"))) {
			throw new CloudviewException("Cloudview: Error");
		}
	}
	
	/**
	 * Returns list of values for the designated meta. If the meta does not exist, it returns null.
	 * @param hit CloudView hit.
	 * @param metaName Name of the meta which values is to be returned.
	 * @return List of values from the designated meta.
	 */
	public static List<MetaValue> getMultivalueMeta(Hit hit, String metaName) {
		Meta meta = hit.getMeta(metaName);
		// null means the meta is absent, which callers must tell apart from an empty value list.
		return meta == null? null : meta.getValues();
	}
}
