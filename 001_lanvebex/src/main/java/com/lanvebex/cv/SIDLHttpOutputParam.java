/*
 * Adapts HttpOutputParam to an I3DXResponse. The status is read from and written to the response's
 * return code. Content type and character encoding calls are ignored, so JSONWriter's header
 * settings have no effect here.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;

public final class SIDLHttpOutputParam extends HttpOutputParam {
    I3DXResponse response;

    public SIDLHttpOutputParam(HttpInputParam inputParam, I3DXResponse response) throws InvalidQueryException {
        super(inputParam, response);
        this.response = response;
    }

    @Override
    public int getStatus() {
        return response.getReturnCode();
    }

    @Override
    public void setStatus(int status) {
        response.setReturnCode(status);
    }

    @Override
    public void setContentType(String type) {

    }

    @Override
    public void setCharacterEncoding(String encoding) {

    }
}
