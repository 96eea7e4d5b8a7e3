/*
 * Collects fetch results that pass security post-filtering and completes them with icons and
 * thumbnails. Raw hits go through processHit into a BaseSecurityPostFiltering built with this
 * object as its SecurityProcessor. The addYes callbacks turn accepted hits into FetchHit entries,
 * and addNo drops the others. postProcess runs the filter first. Then, when file types were
 * requested, it resolves file URLs through FCSUtils and fills in preview URLs by hit index.
 */
package com.lanvebex.cv.query.navigate.fetch;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.query.FCSUtils;
import com.lanvebex.cv.query.IconThumbnail;
import com.lanvebex.cv.query.SelectFileEnum;
import com.lanvebex.cv.security.BaseSecurityPostFiltering;
import com.lanvebex.federated_search.AttrName2CVName;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;

import java.util.ArrayList;
import java.util.List;

public class FetchProcessor implements BaseSecurityPostFiltering.SecurityProcessor {
	protected final CVServletParam cvServletParam;

	final BaseSecurityPostFiltering security;
	private final FCSUtils fcsUtils;
	private final FetchThumbnailUtils fetchThumbnailUtils;

	/**
	 * Holds accepted hits in acceptance order. A hit's position here is the index passed to
	 * addBop, and GetFCSURL later uses that index to find the hit again.
	 */
	private final List<FetchHit> hits = new ArrayList<>();
	public final FetchParam fetchParam;

	/**
	 * Holds the type lineages of hits whose thumbnail request addBop accepted, appended in that
	 * order.
	 */
	final List<IconThumbnail.TypeLineageSubtype> typeLineageList = new ArrayList<>();

	public FetchProcessor(CVServletParam cvServletParam, FetchParam fetchParam) {
		this.cvServletParam = cvServletParam;

		this.security = new BaseSecurityPostFiltering(this, cvServletParam);
		this.fcsUtils = new FCSUtils(cvServletParam);
		this.fetchThumbnailUtils = new FetchThumbnailUtils(cvServletParam);
		this.fetchParam = fetchParam;
	}

	public List<FetchHit> getHits() {
		return this.hits;
	}

	@Override
	public void addNo() {
	}

	@Override
	public void addYesBoHit(Hit bo) {
		addYesHit(bo);
	}

	@Override
	public void addYesRelHit(Hit rel) {
		addYesHit(rel);
	}

	/**
	 * Builds a FetchHit keyed on the physicalid meta. Each requested attribute found on the hit is
	 * copied under its attribute name rather than its CV name; missing metas are skipped.
	 */
	public void addYesHit(Hit hit) {

		Meta physicalid = hit.getMeta("physicalid");
		if (physicalid == null) {
			Log.logger.debug("[{}][FETCH] Fetch error : no meta physicalid in CV response. Hit skipped.",
					Long.valueOf(this.cvServletParam.id));
			return;
		}

		FetchHit newHit = new FetchHit(physicalid.getStringValue());

		for (AttrName2CVName attrName2CVName : this.fetchParam.attributes) {

			Meta meta = hit.getMeta(attrName2CVName.getCVName());

			if (meta != null) {
				newHit.addAttribute(attrName2CVName.getAttrName(), meta.getStringValues());
			}
		}

		if (!this.fetchParam.fileTypes.isEmpty()) {

			IconThumbnail.TypeLineageSubtype typeLineage = IconThumbnail.getTypeLineage(hit);
			this.fetchThumbnailUtils.addIcon(newHit, typeLineage);

			for (FCSUtils.FileType fileType : this.fetchParam.fileTypes) {
				// hits.size() is the index newHit will take, because newHit is appended only at
				// the end of this method. The same index comes back as hitIndex in
				// GetFCSURL.process.
				boolean hasResult = this.fcsUtils.addBop(hit, this.hits.size(), fileType);

				if (SelectFileEnum.THUMBNAIL_2D.toString().equals(fileType.name)) {
					if (hasResult) {
						this.typeLineageList.add(typeLineage);
					} else {
						// There is no file result for the thumbnail, so the type's default large
						// image is added right away.
						this.fetchThumbnailUtils.addDefaultThumbnail(newHit, typeLineage);
					}
				}
			}
		}

		hits.add(newHit);
	}

	private static final class GetFCSURL implements com.lanvebex.cv.query.FCSUtils.GetFCSURL {

		private final List<FetchHit> hits;

		private final List<IconThumbnail.TypeLineageSubtype> typeLineageList;

		private final FetchThumbnailUtils fetchThumbnailUtils;

		public GetFCSURL(List<FetchHit> hits, List<IconThumbnail.TypeLineageSubtype> typeLineageList,
				FetchThumbnailUtils fetchThumbnailUtils) {
			this.hits = hits;
			this.typeLineageList = typeLineageList;
			this.fetchThumbnailUtils = fetchThumbnailUtils;
		}

		/**
		 * A null or empty URL falls back to the default thumbnail, using the lineage stored at
		 * fileTypeIndex. Otherwise the URL becomes the hit's preview_url.
		 */
		@Override
		public void process(int hitIndex, int fileTypeIndex, FCSUtils.TypeURL typeUrl) {
			FetchHit hit = hits.get(hitIndex);

			if (SelectFileEnum.THUMBNAIL_2D.toString().equals(typeUrl.getTypeName())) {
				if (typeUrl.url == null || typeUrl.url.isEmpty()) {
					this.fetchThumbnailUtils.addDefaultThumbnail(hit, this.typeLineageList.get(fileTypeIndex));
				} else {
					hit.addAttribute("preview_url", typeUrl.url);
				}
			}
		}
	}

	private void postProcessThumbnails() {
		this.fcsUtils.computeFCSURL(new GetFCSURL(hits, this.typeLineageList, this.fetchThumbnailUtils));
	}

	public void processHit(Hit hit) {
		this.security.addHit(hit);
	}

	private void processBuffer() {
		this.security.postFilter();
	}

	/**
	 * Filtering must run first because it fills hits, and the URL pass then reads hits by index.
	 */
	public void postProcess() {
		processBuffer();

		if (!this.fetchParam.fileTypes.isEmpty()) {
			postProcessThumbnails();
		}
	}
}
