package com.lanvebex.cv.query.search.federated;

import com.lanvebex.cv.fcs.FileType;
import com.lanvebex.federated_search.AttrName2CVName;
import com.lanvebex.federated_search.fcs.Mode;

import java.util.List;
import java.util.Map;

/**
 * Interface that let access to some particular member of a SearchQueryBuilder without involving the heavy setup
 * of this SearchQueryBuilder.
 *
 */
public interface SearchQueryBuilderLight
{

    /**
     *
     * @return the list of attributes to retrieve for the snippet
     */
    List<AttrName2CVName> getSelectSnippets();

    /**
     *
     * @return the list of attributes to retrieve
     */
    List<AttrName2CVName> getSelectAttr();

    /**
     *
     * @return the list of attributes to retrieve for the synthesis
     */
    List<AttrName2CVName> getSelectSynthesis();

    /**
     *
     * @return the list of attributes to exclude for the synthesis
     */
    List<AttrName2CVName> getSelectExcludeSynthesis();

    /**
     *
     * @return the order attribute
     */
    AttrName2CVName getOrderAttr();

    /**
     *
     * @return the list of file to retrieve
     */
    List<FileType> getSelectFile();

    /**
     *
     * @return the list of unit to retrieve for the icon/thumbnail
     */
    Map<String, String> getSelectUnit();

    /**
     *
     * @return the locale to use ex fr-fr
     */
    String getLocale();

    /**
     *
     * @return true if PLM Attribute are requested
     */
    boolean getWithPLMParam();

    /**
     *
     * @return true if the icon is requested
     */
    boolean withIcon();

    /**
     *
     * @return true if at least one synthesis is requested
     */
    boolean withSynthesis();

    /**
     *
     * @return true if the special attribute "synthesis" is requested
     */
    boolean withSynthesisAttribute();

    /**
     *
     * @return true if nls is requested
     */
    boolean withNLS();

    /**
     *
     * @return the Mode for FCS
     */
    Mode getFCSURLMode();
}
