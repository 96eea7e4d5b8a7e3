/*
 * Wraps a child node in nested #sequence_filter calls, one per parameter, with each parameter's
 * step queries written before the child. For each step, build writes either a plain #query
 * reference or an #and of a derived type query with the step query. The type constraint text is
 * stored on the SearchQuery as the parameter q.<name>_type. After the child, one closing bracket
 * is written per parameter.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.filter;

import com.lanvebex.cv.query.expand.cv_query_builder.Helper;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.SingleNode;
import com.lanvebex.cv.query.expand.query_param.SequenceFilterParam;
import com.lanvebex.cv.query.expand.query_param.SequenceFilterParamContainer;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.List;

public class SequenceFilter extends SingleNode {

    private final List<SequenceFilterParam> sequenceFilterParam;

    public SequenceFilter(final Node node, SequenceFilterParamContainer sequenceParam) {
        super(node);

        assert node != null;

        this.sequenceFilterParam = sequenceParam.getFilter();
    }

    @Override
    public void build(StringBuilder out, SearchQuery query, Security sc) {
        // The empty case calls the child without a null check and relies on the non-null node
        // asserted in the constructor.
        if (this.sequenceFilterParam.isEmpty()) {
            this.node.build(out, query, sc);
            return;
        }

        // Runs from the end of the list, so the last parameter is the outermost call.
        for (int i = this.sequenceFilterParam.size(); i > 0; --i) {
            final SequenceFilterParam param = this.sequenceFilterParam.get(i - 1);
            out.append("#sequence_filter");

            if (!param.option.isNull()) {
                out.append('{').append(param.option.getOption()).append('}');
            }

            out.append('(');

            for (SequenceFilterParam.Definition def : param.sequence_filter) {

                // Holds the type constraint for this step: business-object types, relationship
                // types, or both joined by OR.
                final StringBuilder valueFilterConstraint = new StringBuilder(1024);
                if (def.hasTypeFilter()) {
                    if (def.hasTypeFilterBo()) {
                        Helper.buildHelperTypeFilterQuery(
                                valueFilterConstraint, false,
                                "types", def.getTypeBo()
                        );
                    }

                    if (def.hasTypeFilterBo() && def.hasTypeFilterRel()) {
                        valueFilterConstraint.append(" OR ");
                    }

                    if (def.hasTypeFilterRel()) {
                        Helper.buildHelperTypeFilterQuery(
                            valueFilterConstraint, false,
                            "reltypes", def.getTypeRel()
                        );
                    }

                    // Writes the step as #and(#query(<name>_type) #query(<name>)). For example, a
                    // step named s1 gives #and(#query(s1_type) #query(s1)).
                    out.append("#and(");

                    out.append("#query(")
                           .append(def.getQuery().getName()).append("_type")
                           .append(") ");

                    out.append("#query(")
                           .append(def.getQuery().getName())
                           .append(')');

                    out.append(')');
                    // The parameter name q.<name>_type matches the _type query referenced just
                    // above, which is how the type constraint built here is attached to that
                    // reference.
                    query.setParameter("q." + def.getQuery().getName() + "_type", valueFilterConstraint.toString());

                } else {
                    out.append("#query(")
                            .append(def.getQuery().getName())
                            .append(')');
                }

                // Every step ends with a comma, which separates it from the next step, the next
                // nested call or the child.
                out.append(',');

                def.getQuery().saveQuery(query);

            }
        }

        if (this.node != null) {
            this.node.build(out, query, sc);
        }

        // One bracket per parameter closes the openings from the first loop. The child is the last
        // argument of the innermost call.
        for (int i = 0; i < this.sequenceFilterParam.size(); ++i) {
            out.append(')');
        }
    }
}
