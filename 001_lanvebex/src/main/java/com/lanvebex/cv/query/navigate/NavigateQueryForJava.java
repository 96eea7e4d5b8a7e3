/*
 * Reads the navigate request for the cloudview servlet from the HTTP request body, handing the
 * body stream and the servlet call id to the inherited fromJSON method.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpInputParam;
import com.lanvebex.cv.exception.CVServletException;

/**
 * NavigateQuery for the navigate command of the cloudview servlet
 * 
 */
public class NavigateQueryForJava extends NavigateQuery {


  public NavigateQueryForJava(CVServletParam cParam) {
    super(cParam);
  }


  /**
   * A CVServletException raised while reading the body is not caught here and passes to the
   * caller.
   */
  @Override
  protected void parseRequest() throws CVServletException {
    HttpInputParam input = cvServletParam.getInputParam();
    fromJSON(cvServletParam.id, input.getRequestInputStream());
  }

}
