// Stand-in for the search engine client: not the real product. Part of the expand answer encoding
// (see com.exalead.flea.FleaInputStream); each class reads itself and writes itself.
package com.exalead.search.internal.answer;

/** An error the engine met while answering an expand query (e.g. code 12: unknown meta). */
public class ExpandError {
    public int code;
    public int severity;
    public String genericMessage;
    public CharSequence contextMessage;
    public String additionalMessage;

    public ExpandError(int code, int severity, String genericMessage, String contextMessage, String additionalMessage) {
        this.code = code;
        this.severity = severity;
        this.genericMessage = genericMessage;
        this.contextMessage = contextMessage;
        this.additionalMessage = additionalMessage;
    }
}
