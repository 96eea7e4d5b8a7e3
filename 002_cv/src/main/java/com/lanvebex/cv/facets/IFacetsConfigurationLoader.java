package com.lanvebex.cv.facets;

import java.util.Map;

import matrix.db.Context;

public interface IFacetsConfigurationLoader {

	/**
	 * Limits for one facet type. The constructor accepts depth from 1 to 20 and width from 1 to
	 * 300, both inclusive. For example, (20, 300) is valid, while (0, 5) and (21, 5) throw.
	 */
	final static class FacetConfigParam {
		public final int maxDepth, maxWidth;

		/**
		 * The current maximum tree depth allowed for the realtime facet
		 * support
		 */
		public static final int FACET_MAX_DEPTH_MAX = 20;
		/**
		 * The current facets width limit allowed for the realtime facet
		 * support
		 */
		public static final int FACET_MAX_PER_LEVEL_MAX = 300;

		public final String facetName;

		public FacetConfigParam(int maxDepth, int maxWidth, String facetName)
				throws InvalidFacetConfigException {

			this.facetName = facetName;
			this.maxDepth = maxDepth;
			this.maxWidth = maxWidth;

			if (this.maxDepth < 1 || this.maxWidth < 1) {
				throw new InvalidFacetConfigException(
						"FacetParam : width and depth must be positive integers !");
			} else if (this.maxDepth > FacetConfigParam.FACET_MAX_DEPTH_MAX
					|| this.maxWidth > FacetConfigParam.FACET_MAX_PER_LEVEL_MAX) {
				throw new InvalidFacetConfigException(
						"FacetParam : width cannot exceed "
								+ FACET_MAX_DEPTH_MAX + " and depth cannot "
								+ "exceed " + FACET_MAX_PER_LEVEL_MAX + " !");
			}

		};
	}

	/**
	 * Load the facets configuration from an external source.
	 * 
	 * @param ctx
	 *            The executable context
	 * @return a map of types to their facet configuration, or {@code null}.
	 */
	public Map<String, FacetConfigParam> retrieveFacetsConfiguration(Context ctx) throws FacetConfigNotRetrievedException;

	/**
	 * An UUID to track the last facets configuration update.
	 * Gives information about freshness of our cache loaded from {@link #retrieveFacetsConfiguration(Context)}.
	 * @param ctx The executable context.
	 * @return A UUID freshness token.
	 */
	public long getUUIDOfLastFacetsConfiguration(Context ctx) throws FacetConfigNotRetrievedException;

	final static class InvalidFacetConfigException extends Exception {
		private static final long serialVersionUID = 7919318484187316622L;

		public InvalidFacetConfigException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when the configuration or its token cannot be obtained. The cache logs it on reads
	 * and propagates it on refresh.
	 */
	final static class FacetConfigNotRetrievedException extends Exception {
		private static final long serialVersionUID = 7919318484187316622L;

		public FacetConfigNotRetrievedException(String message) {
			super(message);
		}
	}
}
