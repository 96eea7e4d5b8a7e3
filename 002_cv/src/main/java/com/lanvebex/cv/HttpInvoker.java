package com.lanvebex.cv;

import com.lanvebex.federated_search.exceptions.CASException;
import com.lanvebex.registry.client.RegistryClientException;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;

/**
 * Interface of the http invoker, which provide simpler access to host HTTP services
 */
public interface HttpInvoker {		 
	
	/**
	 * Initiates a HTTP request to get a file located in PLM.
	 * @param locationInPLM the relative PLM location. Should often start with a /
	 * @param compId the BC OID to include in the URL GET compId attribute. May be <pre>null</pre>.
	 * @param method the HTTP request to use.
	 * @return a response associated to this request.
	 * @throws RegistryClientException
	 * @throws CASException
	 * @throws IOException
	 */
	CloseableHttpResponse http(String locationInPLM, String compId, RequestBuilder method) throws RegistryClientException, CASException, IOException;		
}
