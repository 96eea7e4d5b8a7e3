// Stand-in for the maker's query-template library: not the real product. Only what the code calls.
package com.lanvebex.CloudViewTemplateBase;

import java.util.List;

/** A template that cannot be read: message, message catalog, message id and its parameters. */
public class CVTException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String catalog;
    private final String msgId;
    private final List<?> listParam;

    public CVTException(String message, String catalog, String msgId, List<?> listParam) {
        super(message);
        this.catalog = catalog;
        this.msgId = msgId;
        this.listParam = listParam;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getMsgId() {
        return msgId;
    }

    public List<?> getListParam() {
        return listParam;
    }
}
