/*
 * Builds logging contexts of key-value pairs for one query: request id, user, tenant and a tag
 * derived from the session. The query kind passed in does not appear in the context.
 */
package com.lanvebex.cv;

import com.lanvebex.cv.misc.MatrixUtils;
import com.lanvebex.cv.query.AvailableQueryEnum;

import matrix.db.Context;

public class Log extends com.lanvebex.cv.misc.Log {

    public static com.lanvebex.federated_search.utils.Log.Context logContext(long id, AvailableQueryEnum queryEnum, String user, String tenant, String fedSearchHash){
        return logContext("id",  Long.toString(id),
                          "user", user,
                          "tenant", tenant,
                          "fedSearchHash", fedSearchHash);
    }

    public static com.lanvebex.federated_search.utils.Log.Context logContext(long id, AvailableQueryEnum queryEnum, matrix.db.Context ctx){
        // The tag is the hex form of the session id's hashCode, so every log line of one session
        // shares it; "__global__" is passed as the tenant default.
        String fedSearchHash = Integer.toHexString(ctx.getSession().getSessionId().hashCode());
        return logContext(id, queryEnum, ctx.getUser(), MatrixUtils.getTenant(ctx,"__global__"), fedSearchHash) ;
    }

}
