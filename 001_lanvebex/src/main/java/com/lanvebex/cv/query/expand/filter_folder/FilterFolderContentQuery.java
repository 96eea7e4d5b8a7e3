/*
 * Answers a filter-folder request, which carries a folder root id, a product id list, a label and
 * optional type filters. It keeps only the products that the folder's expand does not reach
 * deeply. fromJSON reads the payload into a FilterFolderContentQueryParam. runLocal turns that
 * into an ExpandQueryParam rooted at the folder, runs the expand through a FilterFolderProcessor
 * and returns the kept ids, which run then writes as JSON. check() is called both after parsing
 * and again in runLocal, so runLocal also validates input when called directly.
 */
package com.lanvebex.cv.query.expand.filter_folder;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.AvailableQueryEnum;
import com.lanvebex.cv.query.ELLQLQuery;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.expand.expand.ExpandQueryBuilder;
import com.lanvebex.cv.query.expand.query_param.FindInContextParamContainer;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentAnswer;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentQueryParam;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class FilterFolderContentQuery extends ELLQLQuery<FilterFolderContentQueryParam> {

    private static final Logger logger = Log.logger(FilterFolderContentQuery.class);
    /**
     * Payload keys, declared as compile-time constants so they can be switch labels in fromJSON;
     * they also name the fields in the debug log.
     */
    private final static String root_physicalid = "root_physicalid";
    private final static String products = "products";
    private final static String label = "label";

    /**
     * Constructor
     */
    public FilterFolderContentQuery() {
        super(AvailableQueryEnum.filterfolder);
    }

    /**
     * Extract query param from JSON payload (intended to extract query payload)
     *
     * @param compatibilityDate payload version (easy support of retrocompatibility)
     */
    @Override
    public final FilterFolderContentQueryParam fromJSON(long compatibilityDate, JsonParser parser) throws ParsingException, InvalidQueryException {
        // Defaults when a key is absent are an empty root, an empty label and a null product list;
        // check() then decides whether the result is acceptable.
        String root = "";
        List<String> prods = null;
        String lbl = "";
        // Reads events until the stream ends; only the three known keys have their values
        // consumed, and any other key falls into the empty default.
        while (parser.hasNext()) {
            final JsonParser.Event event = parser.next();
            switch (event) {
                case KEY_NAME:
                    switch (parser.getString()) {
                        case root_physicalid :
                            root = JSONUtils.parseString(parser, root_physicalid);
                            break;
                        case products :
                            prods = JSONUtils.parseListString(parser, products);
                            break;
                        case label :
                            lbl = JSONUtils.parseString(parser, label);
                            break;
                        default:
                    }
                    break;
                default:
                    break;
            }
        }
        FilterFolderContentQueryParam queryParam = new FilterFolderContentQueryParam(root, prods, lbl);
        queryParam.check();
        return queryParam;
    }

    /**
     * Maps the request onto a plain expand: the folder becomes the expand root, and the products
     * become an ELLQL physical-id list added as find-in-context with mode NONE. The four type
     * filter lists are copied unchanged.
     */
    private ExpandQueryParam initExpandQueryParam(FilterFolderContentQueryParam queryParam) {
        final var expandQueryParam = new ExpandQueryParam();
        expandQueryParam.setRootPhysicalID(queryParam.getFolder());
        expandQueryParam.setLabel(queryParam.getLabel());
        final var ellqlQuery = new java.lang.StringBuilder();
        Helper.buildListPhysicalID(queryParam.getProducts(), ellqlQuery);
        String query = ellqlQuery.toString();
        expandQueryParam.findContextParam.add(QueryType.ELLQL, query, FindInContextParamContainer.FiCMode.NONE);
        expandQueryParam.setTypeFilterBo(queryParam.getTypeFilterBo());
        expandQueryParam.setTypeFilterRel(queryParam.getTypeFilterRel());
        expandQueryParam.setNoTypeFilterBo(queryParam.getNoTypeFilterBo());
        expandQueryParam.setNoTypeFilterRel(queryParam.getNoTypeFilterRel());
        return expandQueryParam;
    }

    /**
     * Appends "key":"value" with no escaping of either string; used only to build the debug log
     * line.
     */
    private static void jsonBuildString(StringBuilder sb, String s, String p) {
        sb.append('"').append(s).append("\":");
        sb.append('"');
        sb.append(p);
        sb.append('"');
    }
    /**
     * Each element is followed by a comma, and setLength drops the last one: key products with [a,
     * b] gives "products":["a","b"].
     */
    private static void jsonBuildArray(StringBuilder sb, String s, List<String> plist) {
        sb.append('"').append(s).append("\":[");
        for (String p : plist) {
            sb.append('"');
            sb.append(p);
            sb.append("\",");
        }
        sb.setLength(sb.length() - 1);
        sb.append("]");
    }
    /**
     * Every field is followed by a comma, and the final setLength removes the last one before the
     * closing brace; the four filter lists appear only when non-empty.
     */
    private String logFilterContentParameter(FilterFolderContentQueryParam queryParam) {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        jsonBuildString(sb, root_physicalid, queryParam.getFolder());
        sb.append(',');
        jsonBuildArray(sb, products, queryParam.getProducts());
        sb.append(',');
        jsonBuildString(sb, label, queryParam.getLabel());
        sb.append(',');
        if (!queryParam.getTypeFilterBo().isEmpty()) {
            jsonBuildArray(sb, "type_filter_bo", queryParam.getTypeFilterBo());
            sb.append(',');
        }
        if (!queryParam.getTypeFilterRel().isEmpty()) {
            jsonBuildArray(sb, "type_filter_rel", queryParam.getTypeFilterRel());
            sb.append(',');
        }
        if (!queryParam.getNoTypeFilterBo().isEmpty()) {
            jsonBuildArray(sb, "no_type_filter_bo", queryParam.getNoTypeFilterBo());
            sb.append(',');
        }
        if (!queryParam.getNoTypeFilterRel().isEmpty()) {
            jsonBuildArray(sb, "no_type_filter_rel", queryParam.getNoTypeFilterRel());
            sb.append(',');
        }
        sb.setLength(sb.length() - 1);
        sb.append('}');
        return sb.toString();
    }
    /**
     * Run the query and write the filtered products to the servlet output
     *
     * @param servletParam  servlet parameter
     * @param queryParam    query parameters
     * @param outputParam  JsonGenerator to write response to servlet
     * @throws CVServletException must not be thrown
     * @throws IOException        must not be thrown
     * @throws SearchClientException          must not be thrown
     * @throws CloudviewException           must not be thrown
     */
    @Override
    public void run(CVServletParam servletParam, FilterFolderContentQueryParam queryParam, HttpOutputParam outputParam)
            throws CVServletException, IOException, SearchClientException, CloudviewException, InvalidQueryException {


        // Writes a hit object holding a physicalid array of the kept product ids; the two writeEnd
        // calls close the array and then the object, in that order.
        final var outQueryParam = runLocal(servletParam, queryParam);
        JsonGenerator jsonGen = outputParam.getJsonGen();
        jsonGen.writeStartObject("hit");
        jsonGen.writeStartArray("physicalid");
        for (String s : outQueryParam.getProducts()) {
            jsonGen.write(s);
        }
        jsonGen.writeEnd(); // end of physicalid array
        jsonGen.writeEnd(); // end of hit object
    }

    public FilterFolderContentAnswer runLocal(CVServletParam servletParam, FilterFolderContentQueryParam queryParam)
            throws CVServletException, IOException, SearchClientException, CloudviewException, InvalidQueryException {

        // A null parameter is rejected here, before check() is called on it.
        if(queryParam == null) {
            throw new com.lanvebex.cv.exception.InvalidQueryException("Invalid query");
        }
        queryParam.check();
        logger.debug("[FILTERFOLDER_QUERY_INPUT] {}", logFilterContentParameter(queryParam));
        // Get Expand parameter for the query
        final var expandQueryParam = initExpandQueryParam(queryParam);
        //Generate query
        final var expandQueryBuilder = new ExpandQueryBuilder(expandQueryParam);
        //Get answer: filter list with only products
        final var products = new ArrayList<String>();
        // The products list is filled only when the try block closes the processor. close()
        // flushes the remaining path buffer, then adds every product whose maximum depth under the
        // folder is below 3, including products never hit, which keep depth 0. Reading products
        // before the block ends would give an empty list.
        try (final var filterFolderProcessor = new FilterFolderProcessor(queryParam.getProducts(), products)) {
            servletParam.runExpandQuery(expandQueryBuilder, filterFolderProcessor);
        }
        final var outQueryParam = new FilterFolderContentAnswer();
        outQueryParam.setProducts(products);
        return outQueryParam;
    }
}
