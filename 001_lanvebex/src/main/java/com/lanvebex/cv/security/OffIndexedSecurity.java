/*
 * Fallback strategy when indexed security is disabled: all four query strings are empty and each
 * builder returns a fixed constant.
 */
package com.lanvebex.cv.security;

final class OffIndexedSecurity  extends StrategyIndexedSecurity
{

    public OffIndexedSecurity()
    {
        qNo = "";
        qNotNo = "";
        qNoMaybeNo = "";
        qYes = "";
    }
    
	@Override
	public String buildWithPostProcessQuery( String rootLevAlias )
	{
		return "#true";
	}

	@Override
	public String buildNoPostProcessQuery( String rootLevAlias )
	{
		return "#false";
	}
    
    
}
