/*
 * Builds a PLM parameter query from one string parameter whose value holds an escaped backslash
 * followed by a space, and checks how the query escapes each character.
 */
package com.lanvebex.cv.query.search.federated.specific_source_parameter.plmparameter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QueryBuilderTest {
    @Test
    void aSpaceAfterAnEscapedBackslashIsStillEscaped() throws Exception {
        QueryParam query = new QueryParam();
        QueryParam.StringParam path = new QueryParam.StringParam();
        path.title = "Path";
        path.itf = "Itf";
        // In Java source this is C:\\ temp, so the value already carries a backslash written as
        // two backslashes, followed by a space.
        path.value = "C:\\\\ temp";
        query.addPLMParamString(path);
        String built = QueryBuilder.buildPLMParameterQuery(query).getQuery();
        // The expected tail C\:\\\ temp) shows the colon escaped, the two backslashes passed
        // through as one escaped backslash, and the space after them still given its own
        // backslash.
        assertTrue(built.endsWith(":C\\:\\\\\\ temp)"), built);
    }
}
