// Stand-in for the PLM 3D processing queue: not the real product. No processing service runs
// here: a message is only checked and logged, as sent.
package com.matrixone.search.index.helper;

import com.lanvebex.derived_object.messaging.MessageWrapper;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;

public final class ThreedQueueConfUtils {

    private ThreedQueueConfUtils() {
    }

    public static void dispatchRepMessageBetweenTasklistAndMessagingQueue(MessageWrapper.ForReps message, Context context,
            Logger logger) throws MatrixException {
        context.checkOpen();
        logger.info("[3D queue stand-in] {} representation(s) of tenant {} sent for processing", message.reps.size(), message.tenant);
    }
}
