/*
 * Wrap-specific attrgraph options: an optional density level and a zfighting flag. check validates
 * only density.
 */
package com.lanvebex.cv.query.expand.query_param.wrap;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphOption;

public class WrapAttrgraphOption extends Expand3DAttrgraphOption {
	public String density;
	public boolean zfighting;

	@Override
	public void check(long federated) throws InvalidQueryParameterException {
		// A null or empty density skips the check. Otherwise it must be an integer from 1 to 10:
		// "11" fails the range test and "abc" fails parsing.
		if (density != null && !density.isEmpty()) {
			try {
				final int lev = Integer.parseInt(density);
				// This exception is not a NumberFormatException, so it passes the catch below
				// unchanged.
				if (lev < 1 || lev > 10) {
					throw new InvalidQueryParameterException("Parsing query failed: density should be comprised between 1 and 10");
				}
			} catch (NumberFormatException e) {
				throw new InvalidQueryParameterException("Parsing query failed: density should be an integer " + e.getMessage());
			}
		}
	}

}
