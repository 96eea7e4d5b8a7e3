// Stand-in for the PLM web framework: not the real product. Server environment values.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

public final class PropertyUtil {

    private PropertyUtil() {
    }

    /** Same as Environment.getValue: the system property or environment variable of this name. */
    public static String getEnvironmentProperty(Context context, String name) throws FrameworkException {
        try {
            return Environment.getValue(context, name);
        } catch (MatrixException e) {
            throw new FrameworkException(e.getMessage());
        }
    }
}
