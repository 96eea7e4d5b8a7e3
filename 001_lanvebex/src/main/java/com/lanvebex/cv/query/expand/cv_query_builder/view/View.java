/*
 * Specialises the wrap expression into #viewquery by naming it differently and appending the pass
 * and camera after the child nodes. buildCamera serialises screen sizes, eye point, sight and up
 * vectors, angle and zoom as comma-separated arguments. Options come from the view option builder.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.view;

import com.lanvebex.cv.query.expand.cv_query_builder.VolumeHelper;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.wrap.Wrap;
import com.lanvebex.cv.query.expand.query_param.view.CameraParam;
import com.lanvebex.cv.query.expand.query_param.view.ViewQueryParam;

/**
 * Wrap query rendered from a camera point of view.
 */
public class View extends Wrap {
	protected final ViewQueryParam eqp;

	/**
	 * Output shape: "w,h,#point3d(eye),#vector3d(sight),#vector3d(up),angle,zoom".
	 */
	static protected void buildCamera(StringBuilder out, CameraParam field) {
		out.append(field.lengthXScreen).append(',');
		out.append(field.lengthYScreen).append(',');
		out.append("#point3d(");
		VolumeHelper.writePointMatrix(field.eyePosition, out);
		out.append("),");
		out.append("#vector3d(");
		VolumeHelper.writePointMatrix(field.sight, out);
		out.append("),");
		out.append("#vector3d(");
		VolumeHelper.writePointMatrix(field.up, out);
		out.append("),");
		out.append(field.angle).append(',');
		out.append(field.zoom);
	}

	@Override
	protected String queryName() {
		return "#viewquery";
	}

	@Override
	protected void buildAdditionnalParameter(StringBuilder out) {
		// The leading comma separates the pass from the child output or #none written before it.
		out.append(',').append(eqp.getPass()).append(',');
		buildCamera(out, eqp.cameraParam);
	}

	protected View(ViewQueryParam eqp, ExpandGraphAndStaticQuery graphQuery, String viewOption) {
		super(eqp, graphQuery, viewOption);
		this.eqp = eqp;
	}

	public View(ViewQueryParam eqp, ExpandGraphAndStaticQuery graphQuery) {
		this(eqp, graphQuery, new ViewOption<>(eqp.getOptionView()).get());
	}

}
