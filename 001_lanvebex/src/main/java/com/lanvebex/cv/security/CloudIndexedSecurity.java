/*
 * Indexed-security strategy used in cloud mode and for DONT_POSTPROCESS_MAYBE, where no hit is
 * post-processed and both builders return the same expression.
 */
package com.lanvebex.cv.security;

import com.lanvebex.cv.CVServletParam;

/*
 * Mode "Tout à NO sauf YES"
 */
final class CloudIndexedSecurity extends PostProcessIndexSecurity
{      
    public CloudIndexedSecurity( CVServletParam cvServletParam, boolean useSecurity ) throws Exception
    {
        super( cvServletParam, useSecurity );
        
        // Set after super, so these values override whatever the superclass constructor leaves in
        // the two fields.
        qNoMaybeNo = "#true";
        qYes = "#false";
    }
    
    
    /**
     * With alias r0 the result is #and(#not(#innerjoin(mxov,r0,#query(qNo)))
     * #innerjoin(mxov,r0,#query(qNotNo))).
     */
    @Override
    public String buildNoPostProcessQuery( final String rootLevAlias )
    {
    	/*
    	 * There is no MAYBE NO hit in this security mode
    	 */
        return new StringBuilder().append( "#and(#not(#innerjoin(" ).append( "mxov" )
                .append( ',' ).append( rootLevAlias ).append( ",#query(qNo))) " ).append( "#innerjoin(" )
                .append( "mxov" ).append( ',' ).append( rootLevAlias )
                .append( ",#query(qNotNo)))" ).toString( );
    }


	@Override
	public String buildWithPostProcessQuery(String rootLevAlias)
	{
		return buildNoPostProcessQuery(rootLevAlias);
	}        
}
