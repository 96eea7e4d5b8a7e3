package com.lanvebex.cv.query.expand.expand3d;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.expand.ExpandQueryBuilderLight;
import com.lanvebex.cv.query.expand.ExpandQueryUtils;
import com.lanvebex.cv.query.expand.parsing.expand3d.Expand3DParser;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

/**
 * 3D Expand Query
 */
public class Expand3DQuery extends ExpandQueryUtils<Expand3DQueryParam> {

    /**
     * Fixed at construction: false for Expand3DQuery, true for the nested CAA subclass. Parsing
     * and building are the same in both modes; only isCAAQuery() tells them apart.
     */
    public final boolean CAA;

    /**
     * Same as Expand3DQuery but with caa mode on
     */
    public static class CAA extends Expand3DQuery {

        /**
         * @see Expand3DQuery#Expand3DQuery(boolean) constructor
         */
        public CAA() {
            // The only difference from the parent is this flag; everything else is inherited.
            super(true);
        }
    }

    /**
     * Constructor.
     */
    public Expand3DQuery() {
        // The boolean constructor is private, so these two constructors are the only ways to
        // choose the mode.
        this(false);
    }
    /**
     * Constructor.
     * @param CAAMode if true enable caa mode, if false run a classical expand3D
     */
    private Expand3DQuery(boolean CAAMode) {
        // Both modes register as expand3D; the mode does not change the query type.
        super(AvailableQueryEnum.expand3D);
        CAA = CAAMode;
    }

    /**
     * Parse payload to extract query parameters
     * @param compatibilityDate debug/test concept to have retro compatibility of parameters: version of payload
     */
    @Override
    public Expand3DQueryParam fromJSON(long compatibilityDate, JsonParser parser) throws JsonParsingException, ParsingException {
        // compatibilityDate is not used: every payload version goes through the same parser.
        return Expand3DParser.parseExpand3DJSONQuery(parser);
    }

    /**
     * Create and initialize builder for Expand3D query
     * @param servletParam servlet configuration
     * @param extraParam query configuration
     * @return flea builder to generate Flea text query
     * @throws InvalidQueryParameterException extraParam are not coherent/compatible
     */
    @Override
    protected ExpandQueryBuilderLight createExpandBuilder(CVServletParam servletParam, Expand3DQueryParam extraParam) throws InvalidQueryParameterException {
        // servletParam is not used. The CAA flag is not passed on, so the builder is the same in
        // both modes.
        return new Expand3DQueryBuilder(extraParam);
    }

    /**
     * overide to check volume query enable for non caa or caa query
     * @param param servlet configuration
     * @param expendQueryParam parameter
     * @return true if ok, false otherwise
     */
    @Override
    protected boolean checkQueryIsEnabledForCurrentTenantAndWriteErrorMessageIfNot(CVServletParam param, Expand3DQueryParam expendQueryParam) {
        // A volume filter requires volume queries to be enabled
        if (!expendQueryParam.volumeFilterParam.getVolumeFilter().hasFilterRec() || param.isVolumeQueryEnabled()) {
            // Accepted either when no volume filter is set or when the tenant has volume queries
            // enabled. The query is refused only when both a filter is present and volume queries
            // are disabled.
            return true;
        }
        return false;
    }

    /**
     * @return true if caa mode is on, false othewise
     */
    @Override
    protected boolean isCAAQuery() {
        // Overrides the base hook so that callers can tell CAA requests apart from a classical
        // expand3D.
        return CAA;
    }
}
