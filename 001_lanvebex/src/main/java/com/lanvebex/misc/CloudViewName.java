package com.lanvebex.misc;

import com.lanvebex.search.index.processor.StructureSearch;
import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;

import java.util.Locale;

/*
 * Centralisation des noms de variable specifique dans un endroit
 */ 
public class CloudViewName extends com.lanvebex.cv.misc.CloudViewName {
	

	//Graph field
	public static final String GRAPH = "graph";
	
	//CloudView internal field
	public static final String CFGDICOID       = "cfgdicoid"; //field used for dico distribution into the index.
	/**
	 * Locale.ROOT keeps lowercasing independent of the JVM default locale. The lowercased name is
	 * escaped, then prefixed with "sxiclass_".
	 */
	public static final String EFFECTIVITY = "sxiclass_" + escapeFieldName("ro.PLMInstance.V_EffectivityCompiledForm".toLowerCase(Locale.ROOT));

    public static final String RULE = "sxiclass_rules"; 
    public static final String STATICMAPPING = "sxiclass_staticmapping"; 
    public static final String MAJORID = "sxiclass_majorid"; 
    public static final String MINORORDER = "sxiclass_minororder"; 
    public static final String ISAGGREGATED = "sxiclass_isonceinstantiable"; 

    public static final String MATRIX = "matrix"; //contain instance matrix
	public static final String MATRIXTXT = "matrixtxt"; //contain instance matrix as hit content
	public static final String INVMATRIX = "invmatrix"; //contain instance inverse matrix
	public static final String OCTREE = "octree"; //contain instance bbox
	public static final String THUMBNAIL_2D = "2dthb";
	public static final String THUMBNAIL_3D = "3dthb";

	//MX field
	public static final String FILE_PHYID = escapeFieldName(".phyid");
	public static final String FILE_NAME = escapeFieldName(".name");
	public static final String FILE_FORMAT = escapeFieldName(".format");
	public static final String FILE_DOS_BUCKET = escapeFieldName(".dosbucketname");
	public static final String FILE_DOS_FILEID = escapeFieldName(".dosfileid");

	/**
	 * Lowercased before escaping, unlike the raw forms in ConfigXMLConstant.
	 */
	public static final String INDEXINGDATE = escapeFieldName("mxindexingdate".toLowerCase(Locale.ROOT));
	public static final String BO_VAULT = escapeFieldName("BOVAULT".toLowerCase(Locale.ROOT));
	public static final String ACL_VAULT = "acl";
	public static final String TYPECODE = "typecode";
	
	//TYPE for meta use in CloudView
	public static final String CVTYPE_REF = "0";
	public static final String CVTYPE_REP = "1";
	public static final String CVTYPE_INST = "2";
	public static final String CVTTYPE_OCTREE = "3";
	
	public static final String TYPE_DICO = "Model";
	
	public static final  String OBJECTTYPE = "mxobjecttype"; //RELATIONSHIP or BUSINESSOBJECT 
	public static final  String OBJECTTYPE_BO = "BUSINESSOBJECT"; 
	public static final  String OBJECTTYPE_RO = "RELATIONSHIP"; 
	
    public static final String TENANT = "tenant";
	public static final String NEEDSECU = "needSecu";

    //CloudView field
	public static final String ACCESS_EXPORT_CTRL = "processaccessclassification";
	public static final String ACCESS_EXPORT_ITF = "interface";
	public static final String ACCESS_EXPORT_EXCP = "interface:EXCException";
	public static final String ACCESS_EXPORT_EXID = "excexceptionid";
	public static final String PLMPARAM_TITLE = "plmparam.title";
	public static final String ALLPLMPARAM = "allplmparam";
	
	//accord between "to physical id" and "to.physical"
	public static final String TO_PHYSICALID = escapeFieldName("to.physicalid");
	public static final String FROM_PHYSICALID = escapeFieldName("from.physicalid");
	
	//accord between physicalid torel and  "torel.physicalid" -> permet les liens sur liaisons
	public static final String TO_REL_PHYSICALID = escapeFieldName("torel.physicalid");
	public static final String FROM_REL_PHYSICALID = escapeFieldName("fromrel.physicalid");
	
	// type intermediaire entre les besoin du launcher et ce qu'on envoie au fs
	public static final String TO_TYPE = escapeFieldName("to.type");
	public static final String FROM_TYPE = escapeFieldName("from.type");
	
	//creer un mapping entre le nom du path type et son expansion en fichier d'index
	public static String pathtypetometa(String pathType) {
		return StructureSearch.createInternalPathMetaName(pathType);
	}
	public static String linktypetometa(String linkType) {
		// Lowercases with the JVM default locale and then escapes the prefixed name. A null
		// linkType throws NullPointerException.
		return RuleProcessorUtil.escapeFieldName("internal_link_" + linkType.toLowerCase());
	}
	/**
	 * No lowercasing here. "_uom" is appended after escaping, so the suffix itself is never
	 * escaped.
	 */
	public static String uomtometa(final String uomName) {
		//echappe les caracteres interdits avant de passer a l'indexer
	    return RuleProcessorUtil.escapeFieldName(uomName) + "_uom";
	}
}
