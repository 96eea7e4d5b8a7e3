/*
 * Reads the CAS assertion stored in the HTTP session to get the authenticated principal, its user
 * name, and proxy tickets for other services. getPrincipal is the one place that reads the
 * session. getUsername falls back to a default instead of failing. getProxyTicket calls
 * getPrincipal again on every attempt, retries with growing pauses, and throws CASException when
 * no ticket comes back.
 */
package com.lanvebex.cv.misc;

import com.lanvebex.federated_search.exceptions.CASException;
import com.lanvebex.federated_search.utils.StringUtils;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;

public final class CASHelper
{
  private static final Logger logger = Log.logger(CASHelper.class);
  /**
   * Number of proxy-ticket requests made before getProxyTicket gives up.
   */
  private static final int    NB_MAX_TRY = 4;

  /**
   * Appends the ticket as a form-encoded query parameter; for example "/svc" with ticket "a b"
   * gives "/svc?ticket=a+b".
   */
  public static String buildURLWithTicket(String urlService, String ticket) {
    List<NameValuePair> proxyParams = new ArrayList<>();
    proxyParams.add(new BasicNameValuePair("ticket", ticket));
    return urlService + "?" + URLEncodedUtils.format(proxyParams, "UTF-8");
  }

  public static AttributePrincipal getPrincipal(HttpSession session) throws CASException {
    // The assertion is read from the session attribute under which the CAS client filters store
    // it. A missing assertion and an expired one are reported with the same exception.
    Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");

    if(assertion == null || !assertion.isValid()) {
      throw new CASException("Assertion null!");
    } else if(logger.isTraceEnabled()) {
      logger.trace("Valid From Date: {}", assertion.getValidFromDate());
      logger.trace("Valid Until Date: {}", assertion.getValidUntilDate());
    }

    AttributePrincipal principal = assertion.getPrincipal();
    if(principal == null) {
      logger.info("Principal null");
      throw new CASException("Principal null!");
    }
    return principal;
  }
 
  /**
   * A CASException is logged and swallowed, and a null or empty name also yields defaultUser, so
   * the result is either the principal's name or defaultUser.
   */
  public static String getUsername(HttpSession session, String defaultUser) {
    String user = "";
    try {
      user = getPrincipal(session).getName();
    } catch(CASException e) {
      logger.info("Unable to retrieve the username", e);
    }
    if(StringUtils.isNullOrEmpty(user)) {
      return defaultUser;
    }
    return user;
  }

  /**
   * Pause in milliseconds after a failed attempt, indexed by the attempt count after it is
   * incremented, so the first failure waits 50 ms and the third 1500 ms.
   */
  private static final int WAIT_BEFORE_NEW_TRY_MS[] = { 0, 50, 500, 1500, 5000 };

  public static String getProxyTicket(HttpSession session, String urlService) throws CASException {
    logger.trace("[BEGIN] getProxyTicket");
    int tryCount = 0;
    String proxyTicket = null;

    while(null == proxyTicket && tryCount < NB_MAX_TRY) {
      tryCount++;
      // The principal is fetched again on each attempt, so an assertion that became invalid
      // between attempts throws CASException at once instead of being retried.
      AttributePrincipal principal = getPrincipal(session);

      logger.debug("Requesting ticket for url: {}", urlService);
      proxyTicket = principal.getProxyTicketFor(urlService);
      if(logger.isTraceEnabled()) {
        String user = principal.getName();
        logger.trace("User: {}", user);
        Set<Map.Entry<String, Object>> attributes = principal.getAttributes().entrySet();
        for(Map.Entry<String, Object> entry : attributes) {
          logger.trace("{}", entry.getKey() + " " + entry.getValue().toString());
        }
      }
      if(proxyTicket == null) {
        logger.info("{}. Could not get a proxy ticket for url: {}", tryCount, urlService);
        try {
          // A failed fourth attempt still sleeps 5000 ms before the loop gives up. An interrupt
          // ends the retries and the interrupt status is kept.
          Thread.sleep(WAIT_BEFORE_NEW_TRY_MS[tryCount]); //NOSONAR
        } catch(InterruptedException e) {
          logger.info("{}. Could not get a proxy ticket for url: Interrupted", tryCount, e);
          Thread.currentThread().interrupt();
          break;
        }
      }
    }

    // Reached with no ticket either after NB_MAX_TRY failures or after an interrupt; both cases
    // raise the same CASException.
    if(null == proxyTicket) {
      logger.info("[E] Could not get a proxy ticket for url: {}", urlService);
      throw new CASException("Could not get a proxy ticket!");
    }
    logger.trace("[END] getProxyTicket");
    return proxyTicket;
  }
}
