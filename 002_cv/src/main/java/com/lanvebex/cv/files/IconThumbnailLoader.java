package com.lanvebex.cv.files;

import com.lanvebex.cv.HttpInvoker;
import com.lanvebex.cv.Registry;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Enrich/Augment an existing {@link IconThumbnail} definitions. It will be
 * invoked for each Icon type registered.
 * 
 * It will add/remove/update its rules using the provided
 * {@link IconThumbnailLoader.Builder} {@code builder}
 * 
 *
 */
public interface IconThumbnailLoader {	

	/**
	 * Called on each authenticated request with the resolver's fileType. Implementations add or
	 * remove rules through builder, and any exception they throw is logged by the caller.
	 */
	void refreshRules(String fileType, Context context, Registry registry, HttpInvoker httpInvoker, Builder builder) throws MatrixException;

	public interface Builder {
		/**
		 * Register a new Type -> Icon
		 * 
		 * @param typeName Union type name
		 * @param subtype  Subtype
		 * @param icon     Icon URI
		 */
		void registerTypingRule(String typeName, String subtype, String icon);

		/**
		 * Register a new IPLM -> Icon
		 * 
		 * @param contentHash Content hash
		 * @param icon        Icon URI
		 */
		void registerIpmlRule(String contentHash, String icon);

		/**
		 * Clear cached resolutions
		 */
		void clear();
	}

}
