/*
 * Describes one fetch request and builds the two strings the search call needs: a query matching
 * the given physical ids and a comma-separated list of metas to return. Each requested attribute
 * name is wrapped in an AttrName2CVName. A 2D thumbnail file type is added unless thumbnails are
 * turned off.
 */
package com.lanvebex.cv.query.navigate.fetch;

import com.lanvebex.cv.query.FCSUtils;
import com.lanvebex.cv.query.SelectFileEnum;
import com.lanvebex.federated_search.AttrName2CVName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FetchParam {

	private final Set<String> physicalIds;

	public final List<AttrName2CVName> attributes = new ArrayList<>();

	public final List<FCSUtils.FileType> fileTypes = new ArrayList<>();

	public FetchParam(Set<String> physicalIds, List<String> attributesName, boolean nothumbnail) {
		this.physicalIds = physicalIds;

		for (String attrname : attributesName) {
			this.attributes.add(new AttrName2CVName(attrname, true));
		}
		if (!nothumbnail) {
			String HARDCODEDTHUMBNAIL = SelectFileEnum.THUMBNAIL_2D.toString();
			this.fileTypes.add(FCSUtils.getFCSFileType(HARDCODEDTHUMBNAIL));
		}
	}

	/**
	 * Each CV name is followed by a comma. When file types are present, "taxonomies" comes next,
	 * then each type's physicalid, filename and sdFormat. mxobjecttype and physicalid always close
	 * the list, so it never ends in a comma. Example: CV names a and b with no thumbnail give
	 * "a,b,mxobjecttype,physicalid".
	 */
	public String buildMetaList() {

		StringBuilder metasb = new StringBuilder();

		for (AttrName2CVName attrName2CVName : this.attributes) {
			metasb.append(attrName2CVName.getCVName());
			metasb.append(",");
		}

		if (!this.fileTypes.isEmpty()) {
			metasb.append("taxonomies");
			metasb.append(',');
			for (FCSUtils.FileType fileType : this.fileTypes) {
				metasb.append(fileType.physicalid);
				metasb.append(',');
				metasb.append(fileType.filename);
				metasb.append(',');
				metasb.append(fileType.sdFormat);
				metasb.append(',');
			}
		}

		metasb.append("mxobjecttype");
		metasb.append(',');
		metasb.append("physicalid");

		return metasb.toString();
	}

	/**
	 * Joins the ids with " BOR " in the set's iteration order. For example, ids x and y give
	 * "physicalid:(x BOR y)", and an empty set gives "physicalid:()".
	 */
	public String buildQuery() {
		StringBuilder querysb = new StringBuilder();
		querysb.append("physicalid");
		querysb.append(":");
		querysb.append("(");
		for (Iterator<String> iterator = this.physicalIds.iterator(); iterator.hasNext();) {
			querysb.append(iterator.next());
			if (iterator.hasNext()) {
				querysb.append(" BOR ");
			}
		}
		querysb.append(")");
		return querysb.toString();
	}
}
