/*
 * Contract for a search query builder: the call that builds the query, plus the selections and
 * flags that answer processing reads back from the builder afterwards.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.security.Security;
import com.lanvebex.federated_search.fcs.Mode;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.List;
import java.util.Map;

public interface SearchQueryBuilderLight {

  /**
   * SearchQueryBuilder implements this with a SearchQueryExt return, which the handler relies on.
   */
  public SearchQuery buildSearchQuery(CVServletParam servletParam, Security security, FileBackend file) throws InvalidQueryParameterException;
  
  public List<String> getSelectSnippets();

  public List<String> getSelectAttr();

  public List<String> getSelectSynthesis();
  
  public List<String> getSelectExcludeSynthesis();
  
  public List<String> getSelectCSL();
  
  public List<String> getSelectUOM();

  public List<String> getMultiOrderAttr();

  public List<FileType> getSelectFile();

  public Map<String, String> getSelectUnit();

  public String getLocale();

  public boolean getWithPLMParam();

  public boolean withSynthesis();

  public boolean withSynthesisHierarchical();
  
  public boolean withSynthesisAttribute();

  public boolean withExcludeSynthesisOnly();

  public boolean withNLS();

  public Mode getFCSURLMode();

  public String getDOSBucket();

  public boolean isMono6W();

  /**
   * Defaults to true; implementers override it to keep real facets.
   */
  public default boolean isExcludeRealFacets(){
    return true;
  }

  public boolean unescapeSlashesInAttributeValues();
}
