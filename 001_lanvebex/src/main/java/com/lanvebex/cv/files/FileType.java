/*
 * Interns named file types in a shared concurrent map, so each name has exactly one FileType
 * instance. It maps a type to the CloudView file field name used for it and matches types against
 * SelectFileEnum constants or plain strings. A static helper rewrites a FileTypeURL's type based
 * on the hit's cgrwms and 3dthbwms metas.
 */
package com.lanvebex.cv.files;

import com.lanvebex.federated_search.utils.CollectionUtils;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.misc.CloudViewName;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class FileType {
    final String name;

    private FileType(String name) {
        this.name = Objects.requireNonNull(name);
    }

    /**
     * Returns a field name plus ext. The two thumbnail types and VISU_SERVICE_PREP have fixed
     * names; any other name is escaped and lowercased with the root locale. For example, with ext
     * "wms", THUMBNAIL_3D yields "3dthbwms".
     */
    public final String getCVFile(String ext) {
        if (SelectFileEnum.THUMBNAIL_2D.toString().equals(name)) {
            return "2dthb" + ext;
        } else if (SelectFileEnum.THUMBNAIL_3D.toString().equals(name)) {
            return "3dthb" + ext;
        } else if (SelectFileEnum.VISU_SERVICE_PREP.toString().equals(name)) {
            return SelectFileEnum.CGR.toString() + ext;
        } else {
            return CloudViewName.escapeFieldName(name).toLowerCase(Locale.ROOT) + ext;
        }
    }

    /**
     * Acts only on NAVREP_IF_UPTODATE_ELSE_CGR; every other ftu is returned untouched. Equal
     * non-null metas select THUMBNAIL_3D, while a missing or differing meta selects CGR. If that
     * type is already in files, the type stays NAVREP_IF_UPTODATE_ELSE_CGR. The same ftu is
     * modified in place and returned.
     */
    public static FileTypeURL handleSpecificFallbackCase(FileTypeURL ftu, Hit h, Collection<FileType> files) {
        if (ftu.matchesWith(SelectFileEnum.NAVREP_IF_UPTODATE_ELSE_CGR)) {
            String cgrwms = CloudViewUtils.getMeta(h, "cgrwms");
            String g3dthbwms = CloudViewUtils.getMeta(h, "3dthbwms");
            if (cgrwms != null && g3dthbwms != null && cgrwms.equals(g3dthbwms)) {
                // same cgr and 3dthb markers: fall back to the 3D thumbnail unless already requested
                if (!matchesWith(files, SelectFileEnum.THUMBNAIL_3D)) {
                    ftu.setType(getFCSFileType(SelectFileEnum.THUMBNAIL_3D.toString()));
                }
            } else {
                // otherwise fall back to cgr unless already requested
                if (!matchesWith(files, SelectFileEnum.CGR)) {
                    ftu.setType(getFCSFileType(SelectFileEnum.CGR.toString()));
                }
            }
        }
        return ftu;
    }

    /**
     * Shared by all threads; it holds one FileType per distinct name, and entries are never
     * removed.
     */
    private static ConcurrentHashMap<String, FileType> fileTypes = new ConcurrentHashMap<>();

    public static FileType getFCSFileType(String name) {
        // computeIfAbsent interns atomically, so concurrent callers get the same instance. Since
        // FileType does not override equals, that makes identity comparison valid. A null name
        // throws NullPointerException.
        return fileTypes.computeIfAbsent(Objects.requireNonNull(name), FileType::new);
    }

    public static List<FileType> getFCSFileTypes(List<String> names) {
        // Keeps input order and duplicates, with one interned FileType per element.
        var ret = new ArrayList<FileType>(names.size());
        for (String name : CollectionUtils.nonNullCollection(names)) {
            ret.add(getFCSFileType(name));
        }
        return ret;
    }

    /**
     * Compares the enum's toString() to the name case-sensitively and returns true on the first
     * match.
     */
    public boolean matchesWith(SelectFileEnum... files) {
        for (SelectFileEnum file : files) {
            if (file.toString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the enum overload, this comparison ignores case.
     */
    public boolean matchesWith(String... files) {
        for (String file : files) {
            if (file.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any non-null element matches any of the given constants; null
     * elements are skipped.
     */
    public static boolean matchesWith(Collection<FileType> files, SelectFileEnum... allFiles) {
        for (FileType e : CollectionUtils.nonNullCollection(files)) {
            if (e != null && e.matchesWith(allFiles)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesWith(Collection<FileType> files, String... allFiles) {
        for (FileType e : CollectionUtils.nonNullCollection(files)) {
            if (e != null && e.matchesWith(allFiles)) {
                return true;
            }
        }
        return false;
    }
}
