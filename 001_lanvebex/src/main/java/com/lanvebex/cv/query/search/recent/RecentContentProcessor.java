/*
 * Builds the answer for a recent-content query. It asks RecentBusinessObjects for recent objects
 * using the requested time interval and page size, turns each one into a JSONHit with its physical
 * id, icon, 2D thumbnail and requested attributes, and adds it to the answer inherited from
 * SearchProcessor. The processor is used as a try-with-resources resource, and close only logs the
 * end of the request.
 */
package com.lanvebex.cv.query.search.recent;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.query.search.SearchProcessor;
import com.lanvebex.federated_search.recent_utils.RecentContentParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.matrixone.search.recentcontent.RecentBusinessObjects;
import com.matrixone.search.recentcontent.RecentObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class RecentContentProcessor extends SearchProcessor implements AutoCloseable {

    private static final Logger logger = Log.logger(RecentContentProcessor.class);

    final RecentContentParam param;

    RecentContentProcessor(CVServletParam cvServletParam, RecentContentParam param) {
        super(cvServletParam);
        this.param = param;
    }

    /**
     * Copies both values into the answer's infos as given, including null.
     */
    public void setTimestamp(Map<String, JSONAnswer.Timestamp> indexingDate, Long timeLimit) {
        jsonAnswer.infos.timestamp = indexingDate;
        jsonAnswer.infos.timeLimit = timeLimit;
    }

    public void setRecentContent(MatrixServices services) throws Exception {
        RecentBusinessObjects rbo = new RecentBusinessObjects();
        rbo.setDeltaTimeIntervalInSecs(param.getDeltaTimeIntervalInSec());
        rbo.setPageSize(param.getNresults());

        // The select predicates passed here are the same ones the loop below reads back from each
        // object, so a hit carries attributes only for those predicates.
        List<RecentObject> recentObjects = rbo.getRecentContent(services.getM1Context(), param.getSelectPredicate(),
                param.getSelectType());
        logger.debug("[RECENT CONTENT] delta_time_interval: {}, nb objects: {}", param.getDeltaTimeIntervalInSec(),
                recentObjects.size());

        for (RecentObject obj : recentObjects) {
            JSONHit jsonHit = new JSONHit();

            jsonHit.addResourceID(obj.getPhysicalId());
            logger.trace("[RECENT CONTENT] {}", obj.getPhysicalId());

            // The icon and thumbnail URLs use the same icon name and TYPES field and differ only
            // in the file kind; a null URL leaves that part off the hit.
            String iconURL = services.getDefaultFileURL(SelectFileEnum.ICON.name(), obj.getIPLMIconName(), obj.getField("TYPES"), "");
            if (iconURL != null) {
                jsonHit.addIcon(iconURL);
            }

            String urlThumbnail = services.getDefaultFileURL(SelectFileEnum.THUMBNAIL_2D.name(), obj.getIPLMIconName(), obj.getField("TYPES"),
                    "");
            if (urlThumbnail != null) {
                jsonHit.addThumbnail2D(urlThumbnail);
            }

            for (String predicate : param.getSelectPredicate()) {
                HashSet<String> values = obj.getBasicDs6wField(predicate);
                // An object with no value for a predicate gets no attribute for it; each value of
                // a multi-valued field becomes its own attribute, paired with its localised
                // display value.
                if (values == null) {
                    continue;
                }
                for (String value : values) {
                    jsonHit.addAttribute(predicate, null, value, cvServletParam.getNLSValue(predicate, value, null, "", param.getLocale()));
                }
            }

            jsonAnswer.addHit(jsonHit);
        }
        // Both counts are set to the number of objects returned by this one call.
        jsonAnswer.infos.nhits = recentObjects.size();
        jsonAnswer.infos.nresults = recentObjects.size();
    }

    @Override
    public void close() {
        logger.debug("[END RECENT CONTENT]");
    }

}
