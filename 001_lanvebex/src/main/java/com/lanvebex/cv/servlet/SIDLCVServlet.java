/*
 * Handles a query by passing the servlet request to an I3DXRequestManager together with a runner
 * built for each call. When the manager asks for a request runner, the runner converts the SIDL
 * arguments, headers and context into its inputParam and context, and wraps the SIDL response as
 * outputParam. Its execute then runs the usual dispatch. The request given to the manager is
 * wrapped so that a SecurityToken header can be derived from a SecurityContext value.
 */
package com.lanvebex.cv.servlet;

import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.misc.CASHelper;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.i3dx.engineadapter.base.I3DXContext;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequest;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequestManager;
import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIEngine;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIRequestRunner;

import jakarta.json.stream.JsonGenerator;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * base servlet for web queries whose payload is handled via SIDL
 */
public class SIDLCVServlet<QueryParam> extends CVServletMonitoring {
	private static final long serialVersionUID = -221340266678690489L;
	
	
	protected SIDLCVServlet(AvailableQueryEnum aqe) {
		super(aqe);
	}

	/**
	 * One manager per servlet instance, shared by every request that this instance handles; it is
	 * built with a null argument.
	 */
	private final I3DXRequestManager sidlRequestManager=new I3DXRequestManager(null);
	
	/**
	 * simulate IRequestRunner but handle takes content and returns a stream
	 */
	@Override
	protected void login(final HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Declared inside login so that it captures this call's request and response; each call
		// gets a new runner, so the context, inputParam and outputParam it sets are not shared
		// between requests.
		class SIDLRequestRunner extends HttpRequestRunner<QueryParam> implements I3DXIEngine, I3DXIRequestRunner	{

			protected SIDLRequestRunner() {
				super(request);
			}

			@Override
			public final I3DXIRequestRunner buildRequestRunner(I3DXContext i3dxContext, I3DXRequest i3dxRequest, final I3DXResponse i3dxResponse) {
				Map<String, String[]> params=new HashMap<>();
				if(i3dxRequest.getArgs()!=null && i3dxRequest.getArgs().getList()!=null) {
					// The raw Map cast reads the argument list as a map of string lists, and each
					// list becomes a String array, the shape a servlet parameter map uses; for
					// example, key "id" with values [a, b] becomes "id" -> {"a","b"}.
					for(Map.Entry<String, List<String>> param:((Map<String, List<String>>)(Map)i3dxRequest.getArgs().getList()).entrySet()) {
						List<String> value=param.getValue();
						params.put(param.getKey(),value.toArray(new String[value.size()]));
					}
				}
				context=i3dxContext.getM1Context();
				inputParam=new HttpInputParam(request.getPathInfo(), params,i3dxRequest.getHeader().getList(),i3dxRequest);
				JsonGenerator jsonGenerator=getJsonGeneratorFactory(request).createGenerator(i3dxResponse, StandardCharsets.UTF_8);
				// The status goes straight to the SIDL return code, while the content type is only
				// held until setCharacterEncoding adds one combined header; for example,
				// "application/json" with "UTF-8" gives Content-type "application/json;
				// charset=UTF-8".
				outputParam=new HttpOutputParam(i3dxResponse,jsonGenerator) {
					String contentType;
					public int getStatus() {
						return i3dxResponse.getReturnCode();
					}
					@Override
					public void setStatus(int status) {
						i3dxResponse.setReturnCode(status);
					}
					@Override
					public void setContentType(String type) {
						contentType=type;
					}
					@Override
					public void setCharacterEncoding(String charset) {
						i3dxResponse.getHeader().add("Content-type", contentType+"; charset="+charset);
					}
				};
				return this;
			}

			@Override
			public void execute() throws Exception {
				// Passes the original request and servlet response, not the wrapped request, with
				// this runner carrying the SIDL parameters and output.
				dispatch(request,response, this);
			}

			@Override
			public void cancel() throws Exception {
			}

			@Override
			public boolean ping(I3DXContext handle) {
				return false;
			}
			
		}
		
		/**
		 * Supplies a SecurityToken header built from the CAS username and the SecurityContext
		 * header or parameter when the request carries no SecurityToken header.
		 */
		final class RequestWrapperForSecurityContextHeaderSupport extends HttpServletRequestWrapper{
			/**
			 * @param wrapped original request
			 */
			public RequestWrapperForSecurityContextHeaderSupport(HttpServletRequest wrapped) {
				super(wrapped);
			}
			/**
			 * for SecurityToken, falls back to "username|security context" taken from the SecurityContext header or parameter
			 */
			@Override
			public String getHeader(String headerName) {
				if(headerName.equalsIgnoreCase("SecurityToken")) {
					String securityToken=super.getHeader("SecurityToken");
					if(securityToken==null) {
						String securityContextHeader=super.getHeader("SecurityContext");
						if(securityContextHeader==null) {
							securityContextHeader=super.getParameter("SecurityContext");
						}
						if(securityContextHeader!=null) {
							String userName ="";
							try {
								//username from the CAS session, if any
								userName=CASHelper.getUsername(super.getSession(false),"");
							} catch (Exception e) {/*no CAS session*/}
							// An empty user name, which is also the result when the CAS lookup
							// throws, means no token is derived and the plain header lookup below
							// runs.
							if(!userName.isEmpty()) {
								return userName+"|"+securityContextHeader;
							}
						}
					}
				}
				return super.getHeader(headerName);
			}
		}
		// The manager receives the wrapped request, so any SecurityToken lookup it makes sees the
		// derived value.
		sidlRequestManager.doPostExecute(new SIDLRequestRunner(),new RequestWrapperForSecurityContextHeaderSupport(request), response);
	}

}
