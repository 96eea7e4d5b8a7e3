package com.lanvebex.cv.query;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.HttpOutputParam;
import com.lanvebex.cv.exception.InvalidQueryException;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * Base of all queries: the request is parsed into QueryParam, which is then run to write the
 * response. Each parse method throws UnsupportedOperationException unless a subclass overrides the
 * one its entry point uses.
 */
public abstract class ELLQLQuery<QueryParam> {

    /**
     * Always "ELLQLQuery", never the subclass name, because it is taken from this class.
     */
    protected final static String className = ELLQLQuery.class.getSimpleName();

    /**
     * The type of the query.
     * 
     * @see AvailableQueryEnum
     */
    protected final AvailableQueryEnum queryType;

    public ELLQLQuery(AvailableQueryEnum queryType) {
        this.queryType = queryType;
    }

    /**
     * Parses the query from request parameters.
     * <p>
     * It returns the query content wrapped into the appropriate structure.
     * 
     * @param requestId
     *            the request id to use when parsing (in case the parsing fails
     *            and needs to throw an exception).
     * @param input
     *            the query to parse
     * @return the query content wrapped into the appropriate structure.
     * @throws ParsingException
     *             if a parsing error occurred
     * @throws InvalidQueryException
     *             if the query contains some incorrect values
     * @throws InvalidQueryParameterException
     *             if the query contains some incorrect PARAM values
     */
    public QueryParam fromParameters(long requestId, final Map<String, String[]> input) throws ParsingException,
            InvalidQueryException, com.lanvebex.federated_search.exceptions.InvalidQueryException,
            InvalidQueryParameterException {
        // Default for queries that are not parsed from request parameters.
        throw new UnsupportedOperationException();
    }

    /**
     * Parses a JSON object to get the query content.
     * <p>
     * It returns the query content wrapped into the appropriate structure.
     * 
     * @param parser
     *            the JsonParser to read from
     * @return the query content wrapped into the appropriate structure.
     * @throws ParsingException
     *             if a parsing error occurred
     * @throws InvalidQueryException
     *             if the query contains some incorrect values
     * @throws InvalidQueryParameterException
     *             if the query contains some incorrect PARAM values
     * @throws JsonParsingException
     * @throws IOException
     */
    public QueryParam fromJSON(long requestId, JsonParser parser) throws ParsingException, InvalidQueryException,
            com.lanvebex.federated_search.exceptions.InvalidQueryException,
            InvalidQueryParameterException, JsonParsingException, IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Stream variant, used by CVSGenericAPIUtils when no JsonParser is given. It has the same
     * default.
     */
    public QueryParam fromJSON(long requestId, InputStream is) throws ParsingException, InvalidQueryException,
            com.lanvebex.federated_search.exceptions.InvalidQueryException,
            InvalidQueryParameterException, JsonParsingException, IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Writes the result to output. When called through CVSGenericAPIUtils, an exception thrown
     * here becomes an error object in the JSON response.
     */
    public abstract void run(CVServletParam servletParam, QueryParam parsedQuery, HttpOutputParam output)
            throws IOException, SearchClientException, FederatedSearchException, MatrixException;
}
