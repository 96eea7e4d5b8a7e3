/*
 * Implementers supply icon and thumbnail file names per type lineage and a host URL. The default
 * methods join these under the small or large icon path and attach the result to a JSON hit.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.cv.query.IconThumbnail;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;

public interface IconThumbnailUtils {
  String getIcon(IconThumbnail.TypeLineageSubtype typeLineageSubtype);
  String getThumbnail(IconThumbnail.TypeLineageSubtype typeLineageSubtype);
  String getHostURL();
  
  default void setIcon(IconThumbnail.TypeLineageSubtype typeLineageSubtype, JSONHit hit) {
    String iconName = getIcon(typeLineageSubtype);
    // A null name means no icon, so nothing is added; host H and name a.png give
    // H/snresources/images/icons/small/a.png.
    if (iconName != null) {
      hit.addIcon(this.getHostURL() + "/snresources/images/icons/small/" + iconName);
    }
  }
  
  default void setDefaultThumbnail2D(IconThumbnail.TypeLineageSubtype typeLineageSubtype, JSONHit hit) {
    String thumbnailName = getThumbnail(typeLineageSubtype);
    if (thumbnailName != null) {
      hit.addThumbnail2D(this.getHostURL() + "/snresources/images/icons/large/" + thumbnailName);
    }
  }
}
