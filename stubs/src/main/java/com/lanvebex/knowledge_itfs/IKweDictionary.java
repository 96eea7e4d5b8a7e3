// Stand-in for the maker's knowledge (units) interfaces: not the real product. Only what the code calls.
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweDictionary {
    /** The unit of that symbol, or null when the dictionary has none. */
    IKweUnit findUnitBySymbol(Context context, String symbol);
}
