package com.lanvebex.cv.query.utils;

import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.federated_search.search_utils.query.RefineTagger;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.index.DynamicPropertyManager;
import com.matrixone.search.index.impl.IndexingUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.util.Pair;

/**
 * Builds the q.ds6w_refine expression. Each refine field contributes its included values joined by
 * OR and its excluded values under AND NOT, and the fields are joined by AND.
 */
public final class RefineQuery implements CVQuery {
    private final Map<String, List<RefineTagger>> refine;
    private final boolean isMono6W;

    // Escape backslash and double quote
    public static String escapeBackslashQuote(String s) {
        assert (s != null);
        // Backslashes are doubled first so the ones added before quotes are not doubled again. For
        // example, a"b\ becomes a\"b\\.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    public static String escapeSlashBackslashQuote(String s) {
        assert (s != null);
        // Slash escaping runs first, so its output also goes through backslash and quote escaping.
        return escapeBackslashQuote(IndexingUtils.escapeSlash(s));
    }

    public static String unescapeSlash(String s) {
        return s == null ? null : IndexingUtils.unEscapeSlash(s);
    }

    /**
     * Build refine query
     *
     * @param refine argument of the refine query
     */
    public RefineQuery(Map<String, List<RefineTagger>> refine, boolean isMono6W) {
        this.refine = refine;
        this.isMono6W = isMono6W;
    }

    @Override
    public void saveQuery(SearchQuery parent) {
        if (refine != null && !refine.isEmpty()) {
            StringBuilder q = new StringBuilder();
            // Example: field A includes a1 and a2 and excludes x1, and field B includes b1. This
            // gives (a1 OR a2) AND NOT (x1) AND (b1).
            int includeCountPrev = 0, includeCount = 0;
            // All separators start as "(" so the first clause written opens the expression.
            String groupSep = "(", includeSep = groupSep, excludeSep = groupSep;
            // For each refine field
            for (Map.Entry<String, List<RefineTagger>> entry : refine.entrySet()) {
                includeCount = 0;
                // For each INCLUDED categories in the REFINE field
                for (RefineTagger rt : entry.getValue()) {
                    if (!rt.isExcluded()) {
                        for (String field : rt.getField()) {
                            saveRefine(q.append(includeSep), entry.getKey(), field,
                                    rt.getType(), rt.getObject(), isMono6W);
                            // Sep between INDIVIDUAL INCLUDES
                            includeSep = " OR ";
                            ++includeCount;
                        }
                    }
                }

                // Operator between groups of INCLUDES and EXCLUDES:
                // if the current or the previous group wrote clauses, close them and do AND NOT,
                // otherwise nothing has been written so far and the EXCLUDES simply start with NOT
                if (includeCount > 0) {
                    groupSep = ") AND NOT (";
                } else if (includeCountPrev > 0) {
                    groupSep = ") AND NOT (";
                } else {
                    groupSep = "NOT (";
                }
                // Remember number of clauses of this group to determine the group separator in next group iteration
                includeCountPrev = includeCount;
                excludeSep = groupSep;

                // For each EXCLUDED categories in the REFINE field
                for (RefineTagger rt : entry.getValue()) {
                    if (rt.isExcluded()) {
                        for (String field : rt.getField()) {
                            saveRefine(q.append(excludeSep), entry.getKey(), field, rt.getType(), rt.getObject(), isMono6W);
                            // Sep between INDIVIDUAL EXCLUDES
                            excludeSep = " OR ";
                            // Excludes are counted too, so a following field's exclusions still
                            // join with AND NOT after anything written here.
                            ++includeCountPrev;
                        }
                    }
                }
                // Later fields open their first include with ") AND (", which closes whatever the
                // previous field left open.
                includeSep = ") AND (";
            }
            // The final ")" closes the last group.
            parent.setParameter("q.ds6w_refine", q.append(")").toString());
        } else {
            //NB: if not set, then the Query will fail with a parsing error on 'q.ds6w_refine'
            parent.setParameter("eq.ds6w_refine", "#true");
        }
    }

    @Override
    public String getName() {
        return "ds6w_refine";
    }

    /**
     * Appends one clause for relName and returns the same builder.
     */
    private static StringBuilder saveRefine(StringBuilder query,
                                            String relName, String field,
                                            String type, List<String> values,
                                            boolean isMono6W) {
        assert (relName != null && !relName.isEmpty());
        assert (field != null && !field.isEmpty());
        assert (type != null && !type.isEmpty());
        assert (values != null && !values.isEmpty());
        // Date range on a multiproperty: lower and upper bounds
        if (type.equals("daterange") && !isMono6W && !"explicit".equalsIgnoreCase(field) && !values.isEmpty()) {
            final Pair<String, String> refineRange = DynamicPropertyManager.DateRanges.fromTitle(values.get(0)).toRefineBounds();
            query.append("(");
            if (refineRange.getKey() != null) {
                query.append(CloudViewName.escapeDs6wPredicate(relName)).append(">=\"").append(refineRange.getKey()).append("\"");
            }
            query.append(") AND (");
            if (refineRange.getValue() != null) {
                query.append(CloudViewName.escapeDs6wPredicate(relName)).append("<\"").append(refineRange.getValue()).append("\"");
            }
            query.append(")");
            return query;
        }
        // The mono and explicit forms put relName/field/xsd:type/ inside the quoted value, with
        // the type lowercased under Locale.ROOT so the host locale cannot alter it. The
        // multiproperty form uses the relName_cf field with the values alone.
        if (isMono6W) {
            // Monoproperty case
            query.append("ds6w")
                    .append(":\"")
                    .append(escapeBackslashQuote(relName))
                    .append("/")
                    .append(escapeBackslashQuote(field))
                    .append(escapeBackslashQuote("/xsd:"))
                    .append(escapeBackslashQuote(type.toLowerCase(Locale.ROOT))).append("/");
        } else if ("explicit".equalsIgnoreCase(field)) {
            // Explicit case
            query.append("ds6waltexplicit")
                    .append(":\"")
                    .append(CloudViewName.extractDs6wPredicate(relName))
                    .append("/")
                    .append(escapeBackslashQuote(field))
                    .append(escapeBackslashQuote("/xsd:"))
                    .append(escapeBackslashQuote(type.toLowerCase(Locale.ROOT))).append("/");
        } else {
            // Multiproperty case
            query.append(CloudViewName.escapeDs6wPredicate(
                    relName)).append("_cf")
                    .append(":\"");
        }
        // Values are joined with '/'
        String enterSep = "";
        // Each value is slash-escaped and then backslash/quote-escaped, so a "/" inside a value
        // does not split it. For example, ["a","b"] gives a/b followed by the closing quote.
        for (String en : values) {
            query.append(enterSep)
                    .append(escapeBackslashQuote(IndexingUtils.escapeSlash(en)));
            enterSep = "/";
        }
        return query.append("\"");
    }

}
