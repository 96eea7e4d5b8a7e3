/*
 * Wraps a child node in nested #find_path_filter calls, one per path-filter parameter, each
 * starting with sxiclass_majorid and ending with that parameter's queries. The constructor first
 * derives any missing parameter query from its physical-id paths, so build only reads query names.
 * build writes the openings with the last parameter outermost, then the child and a comma, then
 * each parameter's #query references and closing bracket, saving each query on the SearchQuery.
 * The comma after the final bracket is trimmed at the end.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter;

import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.SingleNode;
import com.lanvebex.cv.query.expand.query_param.FindPathFilterParam;
import com.lanvebex.cv.query.expand.query_param.FindPathFilterParamContainer;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter the paths of a expand by using the operator find_path_filter.
 */
public class FindPathFilter extends SingleNode {
    /**
     * Parameters of the filter
     */
    private final List<FindPathFilterParam> findPathFilterParam;
     
    

    /**
     * @param node Other node to join to the this node.
     * @param pathFilter The find path filter parameters
     */
    public FindPathFilter(final Node node, FindPathFilterParamContainer pathFilter) {
        super(node);

        assert pathFilter != null;
        
        this.findPathFilterParam = pathFilter.getFilter();
        
        // Done at construction so that queries derived from paths already exist when build reads
        // their names.
        buildHelperFindPathFilter();
    }
    
    /**
     * For each parameter whose query is still null, builds one physical-id path string per path
     * and sets them as an ELLQL query. A parameter that already has a query is skipped and left
     * as it is.
     */
    private void buildHelperFindPathFilter() {
        for (FindPathFilterParam param : this.findPathFilterParam) {
            assert param.find_path_filter_query != null;
            
            // A query that is already set takes priority over the path list.
            if(!param.find_path_filter_query.isNull()) {
                continue;
            }
            
            // A parameter with neither a query nor physical-id paths is left with its null query.
            if(param.find_path_filter_path_physicalid != null) {
                List<String> paths = new ArrayList<String>();
                
                for (List<String> path : param.find_path_filter_path_physicalid) {
                    StringBuilder sb = new StringBuilder(256);
                    // Each physical-id path becomes one string, and all of them together form the
                    // ELLQL query set below.
                    Helper.buildPhysicalIDPath(path, sb);
                   paths.add(sb.toString());
                }
                
                param.find_path_filter_query.setQuery(QueryType.ELLQL, paths);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        if (this.findPathFilterParam.isEmpty()) {
            if (this.node != null) {
                this.node.build(out, query, sc);
            }
            return;
        }
        
        // Iterates from the end of the list, so the last parameter is written outermost. For two
        // parameters A and B the result is
        // #find_path_filter(sxiclass_majorid,#find_path_filter(sxiclass_majorid,child,A's queries
        // ),B's queries ).
        for (int i = this.findPathFilterParam.size(); i > 0; --i) {
            final FindPathFilterParam param = this.findPathFilterParam.get(i - 1);
            out.append("#find_path_filter");
            
            // An option, when present, is written in braces between the operator name and its
            // bracket.
            if(!param.find_path_filter_option.isNull()) {
                out.append('{').append(param.find_path_filter_option.getOption()).append('}');
            }
            
            out.append('(');
            
            out.append("sxiclass_majorid");
            out.append(',');
        }
        
        if(this.node != null) {
            this.node.build(out, query, sc);
            // This comma separates the child from the query references of the innermost parameter.
            out.append(',');
        }
        
        for (int i = 0; i < this.findPathFilterParam.size(); i++) {
            final FindPathFilterParam param = this.findPathFilterParam.get(i);
            
            for (int j = 0 ; j < param.find_path_filter_query.size() ; j++) {
                out.append("#query(");
                out.append(param.find_path_filter_query.getName(j));
                out.append(") ");
            }
            
            // Each bracket here closes one opening from the first loop, innermost first; the comma
            // after it separates the closed call from the outer call's queries.
            out.append(')');
            out.append(',');
            
            param.find_path_filter_query.saveQuery(query);
        }

        // Removes the comma that follows the outermost bracket. The list is non-empty on this
        // path, so at least one comma was written.
        out.setLength(out.length()-1);
    }

}
