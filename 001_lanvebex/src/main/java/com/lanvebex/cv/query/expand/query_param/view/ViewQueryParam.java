/*
 * Parameters of a view query: a wrap query plus a camera and a required pass number. It plugs
 * ViewAttrgraphParam in through initAttrgraphParam. Its check runs the wrap checks, then the pass
 * range, then the camera.
 */
package com.lanvebex.cv.query.expand.query_param.view;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphParam;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;

public class ViewQueryParam extends WrapQueryParam {
	private int pass;
	/**
	 * Separates an explicit pass of 0 from the constructor default of 0, so check fails until
	 * setPass has been called.
	 */
	private boolean passSet = false;

	@Override
	protected ExpandAttrgraphParam initAttrgraphParam() {
		return new ViewAttrgraphParam(prefix);
	}
	public final CameraParam cameraParam = new CameraParam();

	public ViewQueryParam() {
		this("");
	}

	public ViewQueryParam(String prefix) {
		super(prefix);
		this.pass = 0;
	}

	@Override
	public String getQueryType() {
		return "View";
	}

	public ViewAttrgraphOption getOptionView() {
		assert (attrgraphParam.option instanceof ViewAttrgraphOption);
		return (ViewAttrgraphOption) attrgraphParam.option;
	}

	@Override
	public void check(long federated) throws InvalidQueryParameterException {
		super.check(federated);
		// Pass must be set and lie between 0 and 10 inclusive: 10 passes, 11 or an unset pass
		// fails.
		if (!passSet || pass < 0 || pass > 10) {
			throw new InvalidQueryParameterException("pass is out of range [0, 10], " + pass);
		}
		cameraParam.check(federated);
	}

	public int getPass() {
		return this.pass;
	}

	public void setPass(int pass) {
		this.pass = pass;
		this.passSet = true;
	}
	
	public boolean isPassSet() {
		return passSet;
	}
}
