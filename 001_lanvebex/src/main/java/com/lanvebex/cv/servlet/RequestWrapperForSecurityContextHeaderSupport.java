package com.lanvebex.cv.servlet;

import com.lanvebex.cv.CASHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This class wrap an @link {@link HttpServletRequest} so that calls on {@link #getHeader(String)} can be intercepted
 * to append the SecurityContext value to the SecurityToken value.
 * 
 */
final class RequestWrapperForSecurityContextHeaderSupport extends HttpServletRequestWrapper {

	public RequestWrapperForSecurityContextHeaderSupport(final HttpServletRequest request) {
		super(request);
	}

	/**
	 * Call {@link HttpServletRequest#getHeader(String)}.
	 * Use "SecurityToken" as header name and return {@link HttpServletRequest#getHeader(String)} for "SecurityContext" header value to build the
	 * final value if {@link HttpServletRequest#getHeader(String)} did not return anything for "SecurityToken" header.
	 */
	@Override
	public String getHeader(final String name) {
		// Only a missing SecurityToken is rebuilt, and the name match ignores case. A present
		// SecurityToken, or any other header name, passes straight through.
		if (name.equalsIgnoreCase("SecurityToken")) {
			if (super.getHeader("SecurityToken") == null) {
				if (super.getHeader("SecurityContext") != null) {
					String username = "";
					try {
						// Only an existing session is used. Any failure leaves the username empty,
						// so the plain header value is returned.
						username = CASHelper.getUsername(-1, super.getSession(false));
					} catch (Exception e) {
						username = "";
					}
					if (! username.isEmpty()) {
						// Example: username "u1" and SecurityContext "c1" give "u1|c1".
						return username + "|" + super.getHeader("SecurityContext");
					}
					// SecurityToken is known to be absent here, so this returns null.
					return super.getHeader("SecurityToken");
				}
			}
		}
		return super.getHeader(name);
	}

}
