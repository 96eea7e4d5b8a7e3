/*
 * Derives from a file type name the index field names for its physicalid, file name and format,
 * each one shared prefix plus a fixed suffix.
 */
package com.lanvebex.cv.fcs;

import com.lanvebex.cv.query.SelectFileEnum;
import com.lanvebex.misc.CloudViewName;
import com.matrixone.search.index.impl.IndexingUtils;

import java.util.Locale;

/** File type with the names of the index fields holding its physicalid, file name and format.
 */
public final class FileType {
	public final String name;
	public final String physicalid;
	public final String filename;
	public final String sdFormat;
	
	FileType(String name) {
		assert name != null;
		final String prefix;
		// Thumbnail types get fixed prefixes; other names are escaped and lower-cased with the
		// root locale, so the default locale cannot change them.
		if (SelectFileEnum.THUMBNAIL_2D.toString().equals(name))
			prefix = "2dthb";
		else if (SelectFileEnum.THUMBNAIL_3D.toString().equals(name))
			prefix = "3dthb";
		else
			prefix = IndexingUtils.escapeFieldName(name).toLowerCase(Locale.ROOT);
		this.name = name;
		this.physicalid = prefix + CloudViewName.FILE_PHYID;
		this.filename = prefix + CloudViewName.FILE_NAME;
		this.sdFormat = prefix + CloudViewName.FILE_FORMAT;
	}
	
	public static FileType getFCSFileType(String name) {
		return new FileType(name);
	}

}
