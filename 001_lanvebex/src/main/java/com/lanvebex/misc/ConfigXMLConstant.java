/*
 * Holds raw index field and token names as string constants, with no behaviour.
 */
package com.lanvebex.misc;

public final class ConfigXMLConstant {
	

	//token
	public static final String CLASSES = "sxiclass";
	public static final String CFGDICOID = "cfgdicoid";
	public static final String GLOBAL_TENANT = "__global__";
	public static final String OV_FIELD = "mxov";
	public static final String ACL_FIELD = "acl";
	public static final String INDEXINGDATE = "mxindexingdate"; //field containing indexing date
	public static final String BO_VAULT = "BOVAULT";
	/**
	 * ACL_VAULT and ACL_FIELD hold the same string, so both refer to one field.
	 */
	public static final String ACL_VAULT = "acl";
	public static final String ALL_VAULTS_AND_ACL = "allvaultsacl";
	public static final String AVAILABILITY = "availability";	//field containing access infos
	
	public static final String ACCESS_ENTRY_FIELD = "mxentry";
	public static final String ACCESS_PASS_FIELD = "mxpass"; 
	public static final String ACCESS_READ_ENTRY_FIELD = "mxreadentry"; 
	
}
