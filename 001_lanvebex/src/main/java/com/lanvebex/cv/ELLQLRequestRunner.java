/*
 * Runs an ELLQL query once the login service has supplied a database context: the context is set
 * on the parameter object, and the query then runs with it.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.plmsecurity.login.IConnectedCallable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import matrix.db.Context;

import org.apache.log4j.Logger;

public class ELLQLRequestRunner implements IConnectedCallable {
	protected static Logger logger = Logger.getLogger(ELLQLRequestRunner.class);
	
	@Override
	public void run(HttpServletRequest request, HttpServletResponse response, final Context context, Object... args) throws Exception {
		// The argument order is fixed: index 0 must be the CVServletParam and index 1 the
		// ELLQLQuery, as the servlet passes them.
		CVServletParam param = (CVServletParam) args[0];
		param.setM1Context(context);
		
		ELLQLQuery query = (ELLQLQuery) args[1];
		query.run(param);
	}

	@Override
	public String getName() {
		return "CVServlet";
	}
}
