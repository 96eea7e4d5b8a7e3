/*
 * Adds image URLs to fetched hits based on their type lineage. A small type icon goes in as
 * type_icon_url and a large default image as preview_url. Each URL is built from the host URL and
 * a path looked up for the lineage.
 */
package com.lanvebex.cv.query.navigate.fetch;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.query.IconThumbnail;

public class FetchThumbnailUtils {
	private final CVServletParam cvServletParam;

	public FetchThumbnailUtils(CVServletParam cvServletParam) {
		this.cvServletParam = cvServletParam;
	}

	public void addIcon(FetchHit hit, IconThumbnail.TypeLineageSubtype typeLineage) {

		String iconPath = IconThumbnail.getIcon(this.cvServletParam.getM1Context(), typeLineage);
		if (iconPath != null) {
			// A null icon path adds nothing. services() must return a MatrixServices, or the cast
			// throws ClassCastException.
			hit.addAttribute("type_icon_url",
					((MatrixServices) this.cvServletParam.services()).getHostURL() + "/snresources/images/icons/small/" + iconPath);
		}
	}

	public void addDefaultThumbnail(FetchHit hit, IconThumbnail.TypeLineageSubtype typeLineage) {
		String thumbnailPath = IconThumbnail.getThumbnail(this.cvServletParam.getM1Context(),
				typeLineage);

		if (thumbnailPath != null) {
			hit.addAttribute("preview_url",
					((MatrixServices) this.cvServletParam.services()).getHostURL() + "/snresources/images/icons/large/" + thumbnailPath);
		}
	}
}
