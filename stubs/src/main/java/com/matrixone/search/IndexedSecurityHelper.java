// Stand-in for the PLM indexed security: not the real product. Builds the security fragment of the
// search query for a context.
//
// Fragment format: mxentry:"TOKEN1~TOKEN2~..." - the security tokens of the context's user (the
// user's "tokens" in the sample world, in that order) joined by '~' in one quoted value of the field
// mxentry. It selects the access entries (documents acl=true with mxov, mxpass, mxentry) that grant
// one of the tokens: the search engine reads '~' inside that value as "or". The program puts the
// fragment into its queries as is ("(FRAGMENT) AND mxpass:yes", joined to hits on mxov) and, for
// pre-suggest, turns the quoted part into security=TOKEN parameters.
package com.matrixone.search;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

import stubs.plm.PlmWorld;

public final class IndexedSecurityHelper {

    private IndexedSecurityHelper() {
    }

    /** The fragment for the context's user; null when the user holds no token (no indexed security). */
    public static String buildIndexedSecurityQuery(Context context) throws MatrixException {
        return buildIndexedSecurityQuery(context, false);
    }

    /** Indexed security applies to the context's user when they hold a security token. */
    public static boolean isIndexedSecurityEnabled(Context context) throws MatrixException {
        return buildIndexedSecurityQuery(context) != null;
    }

    /** The sample world has no local filters, so ignoreLocalFilter changes nothing. */
    public static String buildIndexedSecurityQuery(Context context, boolean ignoreLocalFilter) throws MatrixException {
        context.checkOpen();
        List<String> tokens = PlmWorld.tokens(context);
        return tokens.isEmpty() ? null : "mxentry:\"" + String.join("~", tokens) + "\"";
    }
}
