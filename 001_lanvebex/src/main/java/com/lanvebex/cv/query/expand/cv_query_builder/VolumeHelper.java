/*
 * Appends each matrix value followed by one space, so output ends with a space; an empty list
 * appends nothing.
 */
package com.lanvebex.cv.query.expand.cv_query_builder;

import java.util.List;

public class VolumeHelper {
    public static void writePointMatrix(List<String> masterMatrix, StringBuilder ellqlQuery) {
        for (String s : masterMatrix) {
            ellqlQuery.append(s);
            ellqlQuery.append(' ');
        }
    }
}
