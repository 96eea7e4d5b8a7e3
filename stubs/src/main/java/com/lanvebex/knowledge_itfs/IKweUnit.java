// Stand-in for the maker's knowledge (units) interfaces: not the real product. Only what the code calls.
package com.lanvebex.knowledge_itfs;

public interface IKweUnit {
    /** The value given in the base (MKS) unit, expressed in this unit. */
    double value(Double mksValue);
}
