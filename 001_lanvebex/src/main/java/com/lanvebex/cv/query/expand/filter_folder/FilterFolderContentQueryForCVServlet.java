/*
 * Runs a folder-content filter query whose parameters come ready-made from the caller instead of
 * from the request, and hands the product list to a public answer object for the caller to read.
 */
package com.lanvebex.cv.query.expand.filter_folder;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentAnswer;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentQueryParam;

import java.util.List;

public class FilterFolderContentQueryForCVServlet extends FilterFolderContentQuery {
  public final FilterFolderContentAnswer answer;

  public FilterFolderContentQueryForCVServlet(CVServletParam cvServletParam, FilterFolderContentQueryParam param) {
    super(cvServletParam);
    // Assigned after super so the inherited field holds the caller's parameters, since
    // parseRequest leaves it untouched.
    this.param = param;
    this.answer = new FilterFolderContentAnswer();
  }

  @Override
  protected void parseRequest() throws CVServletException {
    // The parameters are given to the constructor, there is nothing to parse
  }

  @Override
  protected void writeAnswer(List<String> products ) {
    answer.setProducts(products);
  }
}
