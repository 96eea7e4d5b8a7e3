/*
 * Runs the request through the inherited requestRunner and sends JSON output, turning any failure
 * into a JSON error body and an HTTP status. Content type and encoding are set first, before the
 * runner can write anything. A thrown exception is normalised to a FederatedSearchException. Its
 * error JSON is written only if nothing has been output yet.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.FormatQuery;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import javax.json.stream.JsonGenerator;
import javax.servlet.http.HttpServletResponse;

/**
 * Output format json or json like
 */
public class CVJsonStream extends ResponseWriter
{
	/**
	 * Field initializers run after the superclass constructor returns, so this reads
	 * cvServletParam as the super call left it.
	 */
	private final HttpOutputParam output = cvServletParam.getOutputParam();

	public CVJsonStream(
	                    CVServletParam cvServletParam, RequestRunner request)
	{
		super(cvServletParam, request);
	}

	@Override
	public void execute()
	{
		assert FormatQuery.cvjson.equals(cvServletParam.getOutputParam().format);

		output.setContentType("application/json");
		output.setCharacterEncoding("UTF-8");

		try
		{
			requestRunner.run();
		}
		catch (Exception e)
		{
			// The 500 status is provisional; the exception's own status code replaces it at the
			// end of the handler.
			output.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			FederatedSearchException fse = null;
			if (e instanceof FederatedSearchException)
			{
				fse = (FederatedSearchException) e;
			}
			else if (e instanceof SearchClientException)
			{
				fse = CloudviewException.makeCloudviewException((SearchClientException) e);
			}
			else
			{
				fse = new CVServletException(e);
			}

			Log.logger.debug(
			                 "[{}][{}] {}",
			                 cvServletParam.id, className, fse.getErrorMessage().getCode(), e);

			// Skipping this when output already exists avoids appending an error object to a
			// partial result.
			if (!cvServletParam.getOutputParam().getHasOutput())
			{
				JsonGenerator jsonGen = output.getJsonGen();
				fse.writeJSON(jsonGen);
				// writeEnd closes the context still open on the generator after the error fields
				// are written.
				jsonGen.writeEnd();
			}
			cvServletParam.outputParam.setStatus(fse.getHttpStatusCode());
		}
	}
}
