/*
 * Validates the camera settings of a view query, which arrive as strings. Screen width, screen
 * height, angle and zoom must be present and parse as doubles. The eye position, sight and up
 * vectors are checked by the shared 3D point checker. Every failure is raised as
 * InvalidQueryParameterException.
 */
package com.lanvebex.cv.query.expand.query_param.view;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.query_param.expand3d.CheckExpand3DQueryParam;
import com.lanvebex.federated_search.exceptions.ParsingException;

import java.util.List;

public class CameraParam {
	// Camera params
	public String lengthXScreen; // screen_width_px
	public String lengthYScreen; // screen_height_px
	public List<String> eyePosition; // eye_position
	public List<String> sight; // sight
	public List<String> up; // up
	public String angle;
	public String zoom;

	/**
	 * The emptiness checks run first so the error names the field; only then is the text parsed.
	 * Double.valueOf also accepts forms such as "1e3" or "NaN".
	 */
	public void check(long federated) throws InvalidQueryParameterException {
		if (lengthXScreen == null || lengthXScreen.isEmpty()) {
			throw new InvalidQueryParameterException("screen_width_px is empty");
		}
		if (lengthYScreen == null || lengthYScreen.isEmpty()) {
			throw new InvalidQueryParameterException("screen_height_px is empty");
		}
		if (angle == null || angle.isEmpty()) {
			throw new InvalidQueryParameterException("angle is empty");
		}
		if (zoom == null || zoom.isEmpty()) {
			throw new InvalidQueryParameterException("zoom is empty");
		}
		try {
			Double.valueOf(lengthXScreen);
			Double.valueOf(lengthYScreen);
			Double.valueOf(angle);
			Double.valueOf(zoom);
		} catch (NumberFormatException e) {
			throw new InvalidQueryParameterException(e);
		}
		// ParsingException from the point checks is rewrapped so callers see only one exception
		// type.
		try {
			CheckExpand3DQueryParam.checkPoint3d(eyePosition, "eye_position");
			CheckExpand3DQueryParam.checkPoint3d(sight, "sight");
			CheckExpand3DQueryParam.checkPoint3d(up, "up");
		} catch (ParsingException e) {
			throw new InvalidQueryParameterException(e);
		}
	}
}
