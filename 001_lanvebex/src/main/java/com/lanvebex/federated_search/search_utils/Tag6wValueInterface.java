package com.lanvebex.federated_search.search_utils;

/** How a data source reads the values of its 6W tags: unescaped, and translated. */
public interface Tag6wValueInterface {

    String unescapeValue(String value);

    /** The translation of a value, or null when there is none. */
    String getNLSValue(String cloudviewId, String i18nId, String i18nApp, String dftValue);
}
