// Stand-in for the maker's query-template library: not the real product. Its only caller is the
// older fetch query (fetch.v1), which the current program does not build, so this plain stand-in
// reads no template: every build is refused with a CVTException.
package com.lanvebex.CloudViewTemplate;

import com.lanvebex.CloudViewTemplateBase.CVTException;

import java.io.InputStream;
import java.util.List;

public class CloudViewTemplateConverter {
    private final long id;

    public CloudViewTemplateConverter(InputStream template, long id) {
        this.id = id;
    }

    /** Would fill the program's fetch query parameters (a type the stubs module cannot see) from the template. */
    public void build(Object fetchQueryParam) throws CVTException {
        throw new CVTException("query templates are not read by the stand-in", "CloudViewTemplate", "UNSUPPORTED",
                List.of(String.valueOf(id)));
    }
}
