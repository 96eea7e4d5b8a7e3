/*
 * Writes resolved URLs onto hits of a search answer: 2D thumbnail URLs become the hit's thumbnail,
 * and every other type with a URL becomes a string attribute named by the type.
 */
package com.lanvebex.cv.fcs.functor;

import com.lanvebex.cv.fcs.TypeURL;
import com.lanvebex.cv.query.IconThumbnail;
import com.lanvebex.cv.query.SelectFileEnum;
import com.lanvebex.cv.query.search.IconThumbnailUtils;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;

import java.util.Map;

public final class SearchFunctor implements ComputeFunctorInterface {

    private final JSONAnswer jsonAnswer;
    private final Map<Integer, IconThumbnail.TypeLineageSubtype> typeLineageList;
    private final IconThumbnailUtils iconThumbnailUtils;

    public SearchFunctor(final JSONAnswer jsonAnswer, final Map<Integer, IconThumbnail.TypeLineageSubtype> typeLineageList, final IconThumbnailUtils iconThumbnailUtils) {
        this.jsonAnswer = jsonAnswer;
        this.typeLineageList = typeLineageList;
        this.iconThumbnailUtils = iconThumbnailUtils;
    }

    @Override
    public void process(final int indexHit, final TypeURL typeURL) {
        final JSONHit jsonHit = jsonAnswer.getHit(indexHit);
        // Only 2D thumbnails can fall back to a default picture when no URL was resolved.
        if (SelectFileEnum.THUMBNAIL_2D.toString().equals(typeURL.getTypeName())) {
            // Without lineage data there is no default to choose, so the URL is passed on whether
            // or not it is present.
            if (typeLineageList == null || typeURL.hasURL())
                jsonHit.addThumbnail2D(typeURL.getURL());
            else {
                // The map is keyed by hit index, so this check expects keys to run densely from
                // zero.
                assert indexHit < typeLineageList.size();
                iconThumbnailUtils.setDefaultThumbnail2D(typeLineageList.get(indexHit), jsonHit);
            }
        } else if (typeURL.hasURL())
            jsonHit.addAttribute(typeURL.getTypeName(), "string", typeURL.getURL(), null);
    }
}
