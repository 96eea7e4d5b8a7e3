/*
 * Holds one find-path filter: a comma-joined option string, a list of paths where each path is a
 * list of physical ids, and a multiple query named from the given prefix. The constructor fills
 * the option and the paths and names the query. check validates only the shape of the path lists,
 * logs the reason at debug level with the request id and throws InvalidQueryParameterException on
 * the first bad entry.
 */
package com.lanvebex.cv.query.expand.query_param;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.utils.MultipleQuery;
import com.lanvebex.cv.query.QueryBuilderUtils.Option;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class FindPathFilterParam {

    static final Logger logger = Log.logger(FindPathFilterParam.class);
    static final String className = FindPathFilterParam.class.getSimpleName();

    /**
     * The length of a PhysicalId is 32
     */
    protected static final int PHYSICALID_LENGTH = 32;

    /**
     * The option stays as newly built unless a non-empty option list reaches the constructor.
     */
    public final Option find_path_filter_option = new Option();
    public List<List<String>> find_path_filter_path_physicalid = new ArrayList<>();
    public final MultipleQuery find_path_filter_query = new MultipleQuery();

    /**
     * Constructor for the class, it applies the setters and names the query
     *
     * @param iterative_filter_option
     * @param find_path_filter_path_physicalid
     * @param prefix
     */
    public FindPathFilterParam(final List<String> iterative_filter_option,
            final List<List<String>> find_path_filter_path_physicalid, final String prefix) {
        this.setOption(iterative_filter_option);
        this.setFindPathFilterPathPhysicalID(find_path_filter_path_physicalid);
        this.find_path_filter_query.setName(prefix + "find_path_filter_query");
    }

    private void setOption(final List<String> iterative_filter_option) {
        if (iterative_filter_option != null && !iterative_filter_option.isEmpty()) {
            final StringBuilder sb = new StringBuilder(64);
            for (final String s : iterative_filter_option) {
                sb.append(s).append(',');
            }
            // Every element was followed by a comma, so dropping the last character removes the
            // trailing one: ["a","b"] builds "a,b," and ends as "a,b". The list is known non-empty
            // here, so the length is at least one.
            sb.setLength(sb.length() - 1);
            this.find_path_filter_option.setOption(sb.toString());
        }
    }

    private void setFindPathFilterPathPhysicalID(final List<List<String>> find_path_filter_path_physicalid) {
        // A null argument keeps the default empty list, so a filter built without paths later
        // fails check with the "is empty" error rather than being skipped.
        if (find_path_filter_path_physicalid != null) {
            this.find_path_filter_path_physicalid = find_path_filter_path_physicalid;
        }
    }

    /**
     * Parameters check
     *
     * @param id
     * @throws InvalidQueryParameterException
     */
    public void check(final long id) throws InvalidQueryParameterException {
        /**
         * Every path must be non-empty and made of well-formed physical ids.
         */
        if (find_path_filter_path_physicalid != null) {

            // An empty outer list is rejected before the per-path loop, which would otherwise
            // accept it without error.
            if (find_path_filter_path_physicalid.isEmpty()) {
                logger.debug("[{}][{}] Parsing query failed: {}", id, className,
                        "find_path_filter_path_physicalid is empty");
                throw new InvalidQueryParameterException("Parsing query failed: find_path_filter_path_physicalid is empty");
            }

            for (final List<String> path_physicalid : find_path_filter_path_physicalid) {
                // A null or empty inner path fails with the "empty path" message; only non-empty
                // paths reach the per-id test.
                if (path_physicalid != null && !path_physicalid.isEmpty()) {
                    for (final String physicalid : path_physicalid) {
                        // Only null and the length of 32 characters are tested, not the characters
                        // themselves; a 31- or 33-character id fails as a "wrong path".
                        if (physicalid == null || physicalid.length() != PHYSICALID_LENGTH) {
                            logger.debug("[{}][{}] Parsing query failed: {}", id, className,
                                    "find_path_filter_path_physicalid, wrong path");
                            throw new InvalidQueryParameterException(
                                    "Parsing query failed: find_path_filter_path_physicalid, wrong path");
                        }
                    }
                } else {
                    logger.debug("[{}][{}] Parsing query failed: {}", id, className,
                            "find_path_filter_path_physicalid, empty path");
                    throw new InvalidQueryParameterException(
                            "Parsing query failed: find_path_filter_path_physicalid, empty path");
                }
            }

        }
    }

}
