/*
 * Reads the CAS assertion stored in the HTTP session and turns it into the signed-in user's name.
 * getPrincipal throws CASException when either the assertion or its principal is missing.
 * getUsername catches that and returns an empty string, so callers get "" rather than an exception
 * for an unauthenticated session.
 */
package com.lanvebex.cv;

import com.lanvebex.federated_search.exceptions.CASException;

import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

public final class CASHelper
{
	private static final String	className	= CASHelper.class.getSimpleName();

	private static AttributePrincipal getPrincipal(
	                                               long requestID, HttpSession session) throws CASException
	{
		// The key must match the attribute under which the CAS client stored the assertion, or
		// every lookup yields null and fails.
		Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");

		if (assertion == null)
		{
			Log.logger.info(
			                "[{}][{}] Assertion null",
			                requestID, className);
			throw new CASException("Assertion null!");
		}
		else if (Log.logger.isTraceEnabled())
		{
			Log.logger.trace(
			                 "[{}][{}] Valid From Date: {}",
			                 requestID, className, assertion.getValidFromDate());
			Log.logger.trace(
			                 "[{}][{}] Valid Until Date: {}",
			                 requestID, className, assertion.getValidUntilDate());
		}

		AttributePrincipal principal = assertion.getPrincipal();

		if (principal == null)
		{
			Log.logger.info(
			                "[{}][{}] Principal null",
			                requestID, className);
			throw new CASException("Principal null!");
		}

		return principal;
	}

	public static String getUsername(
	                                 long requestID, HttpSession session)
	{
		try
		{
			AttributePrincipal principal = getPrincipal(requestID, session);

			return principal.getName();
		}
		catch (CASException e)
		{
			Log.logger.info(
			                "[{}][{}] Unable to retrieve the username",
			                requestID, className, e);
			// An empty string means no authenticated user, so callers must test for "" rather than
			// null.
			return "";
		}
	}
}
