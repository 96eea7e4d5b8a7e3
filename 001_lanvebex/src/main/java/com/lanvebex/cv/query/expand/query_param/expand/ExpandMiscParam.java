/*
 * Holds the general settings of an expand query: label, output format and version, path-cut
 * depths, a maximum path count and a maximum output path count. The numeric limits use -1 for
 * unset, and their setters only accept positive values, so the is...Query tests return true only
 * after a positive setting. check requires a non-empty label.
 */
package com.lanvebex.cv.query.expand.query_param.expand;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.FormatQuery;
import com.lanvebex.federated_search.utils.StringUtils;

public class ExpandMiscParam {

    final static String className = ExpandMiscParam.class.getSimpleName();

    // Label of the query
    private String label = "";
    // Output Format
    public FormatQuery outputFormat;

    /**
     * Stays at 1 unless setOutputVersion receives 1 or 2.
     */
    private int output_version = 1;
    public int cut_path_depth = -1;
    public int cut_path_after_root_depth = -1;
    /**
     * Values of zero or less mean no count limit; isCountPathQuery tests for a positive value.
     */
    public Long count = -1L;
    public Long maxOutputPath = -1L;

    private boolean enableFCSUrlsWarnings = false;

    public boolean isFCSURLsWarningsEnabled() {
        return enableFCSUrlsWarnings;
    }

    public void setFCSURLsWarningsEnabled(boolean enableFCSUrlsWarnings) {
        this.enableFCSUrlsWarnings = enableFCSUrlsWarnings;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public void resetMaxCountPath() {
        this.count = -1L;
    }

    public void setMaxCountPath(final Long maxCountPath) {
        // Zero or negative values are ignored, so only resetMaxCountPath brings the limit back to
        // -1; a null argument throws NullPointerException while being unboxed.
        if (maxCountPath > 0) {
            this.count = maxCountPath;
        }
    }

    public boolean isCountPathQuery() {
        return this.count > 0;
    }

    public long getMaxCountPath() {
        return this.count;
    }

    public void setMaxOutputPath(final Long maxOutputPath) {
        // Same rule as setMaxCountPath: only positive values are stored and a null argument fails
        // on unboxing.
        if (maxOutputPath > 0) {
            this.maxOutputPath = maxOutputPath;
        }
    }

    public boolean isMaxOutputPathQuery() {
        return this.maxOutputPath > 0;
    }

    public long getMaxOutputPath() {
        return this.maxOutputPath;
    }

    public void check() throws InvalidQueryParameterException {
        // The label starts as "", so this fails until setLabel has given a non-empty label.
        if (StringUtils.isNullOrEmpty(this.label)) {
            throw new InvalidQueryParameterException("Missing label parameter!");
        }
    }

    public int getOutputVersion() {
        return this.output_version;
    }

    public void setOutputVersion(final int output_version) {
        // Only 1 and 2 are accepted; 0, 3 or any other value leaves the current version unchanged
        // without error.
        if (output_version > 0 && output_version < 3) {
            this.output_version = output_version;
        }
    }

}
