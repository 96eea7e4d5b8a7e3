/*
 * Builds the text of a progressive-expand view query. queryName supplies the query keyword, and
 * buildAdditionnalParameter appends comma-separated camera, near/far plane, pixel-culling,
 * path-limit and last-view values, then an encoded URL. The constructor renders the
 * progressive-expand options into the option string that View takes, and keeps the servlet
 * parameters whose context getMCSUrl later uses to fetch that URL.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.progressive_expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.VolumeHelper;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.view.View;
import com.lanvebex.cv.query.expand.query_param.progressive_expand.ProgressiveExpandQueryParam;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.fcs.rest.FCSRedirectURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import matrix.db.Context;

public class ProgressiveExpand extends View {

	final CVServletParam cvServletParam;
	
	@Override
	protected String queryName() {
		return "#progressiveexpandquery";
	}
	
	@Override
	public void buildAdditionnalParameter(StringBuilder queryTXT) {
		// Each value is written with a comma in front of it, so the appended text starts with a
		// separator and never ends with one.
		queryTXT.append(',');
		buildCamera(queryTXT, eqp.cameraParam);
		// Casts the inherited field to the progressive-expand type to reach its getters; the
		// camera call above reads the inherited field directly.
		ProgressiveExpandQueryParam eqp = (ProgressiveExpandQueryParam)this.eqp;
		queryTXT.append(',').append(eqp.getNearPlane());
		queryTXT.append(',').append(eqp.getFarPlane());
		queryTXT.append(',').append(eqp.getPixelCulling());
		queryTXT.append(',').append(eqp.getMaxPath());
		queryTXT.append(',').append(eqp.getLastScreenWidthPx());
		queryTXT.append(',').append(eqp.getLastScreenHeightPx());
		// The last eye position is written as a point, while the last sight and up directions are
		// written as vectors, each inside its own wrapper.
		queryTXT.append(",#point3d(");
		VolumeHelper.writePointMatrix(eqp.getLastEyePosition(), queryTXT);
		queryTXT.append("),");
		queryTXT.append("#vector3d(");
		VolumeHelper.writePointMatrix(eqp.getLastSight(), queryTXT);
		queryTXT.append("),");
		queryTXT.append("#vector3d(");
		VolumeHelper.writePointMatrix(eqp.getLastUp(), queryTXT);
		queryTXT.append(")");
		queryTXT.append(',').append(eqp.getLastAngle());
		queryTXT.append(',').append(eqp.getLastNearPlane());
		queryTXT.append(',').append(eqp.getLastFarPlane());
		queryTXT.append(',').append(eqp.getLastPixelCulling());
		
		try {
			String mcsUrl = getMCSUrl(cvServletParam.getM1Context());
			
			
		
			// URLEncoder turns characters such as '=' and '&' in the URL into %3D and %26 inside
			// the #url(...) token.
			queryTXT.append(",#url(").append(URLEncoder.encode(mcsUrl, "UTF-8")).append(")");
			
		} catch (UnsupportedEncodingException e) {
		}
		
	
	}
	
	 final static String boidParam = "boid=";
	/**
	 * Asks FCSRedirectURL for a URL with three empty arguments, then keeps everything up to and
	 * including the last 'boid='. For example, 'h/x?boid=ab&boid=cd' becomes 'h/x?boid=ab&boid='.
	 * A URL without 'boid=' is returned unchanged.
	 */
	public static String getMCSUrl(Context context) {
		String url = FCSRedirectURL.getURL(context, "", "", "");

		int idx = url.lastIndexOf(boidParam);
		if (idx != -1) {
			// Cut the URL right after the last boid=, dropping the BOID value
			url = url.substring(0, idx + boidParam.length());
		}

		return url;
	}
	

	public ProgressiveExpand(Iterable<Node> node, SearchQuery searchQuery,
			ProgressiveExpandQueryParam param,
			ExpandGraphAndStaticQuery graphStaticQuery) {
		// The options are rendered to a string inside the super call, because super must be the
		// first statement of the constructor.
		super(node, searchQuery, param, graphStaticQuery, new ProgressiveExpandOption(param.getOptionProgressiveExpand()).get());
		cvServletParam = graphStaticQuery.security.param.param;
	}

}
