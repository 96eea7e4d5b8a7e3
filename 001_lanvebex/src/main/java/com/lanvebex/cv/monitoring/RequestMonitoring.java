package com.lanvebex.cv.monitoring;

import com.lanvebex.cv.query.AvailableQueryEnum;

/**
 * Unset fields route to the blank tenant and the Unknown type, and leave the request counted but
 * untimed.
 */
public class RequestMonitoring{
	public String tenant = "";  //!< CloudView tenant
	public AvailableQueryEnum queryType; //!< query type
	public long timer = -1; //!< request duration in ms
	public int httpCode = -1; //!< HTTP raw code
	public String httpMethod = "?"; //!< request method
}
