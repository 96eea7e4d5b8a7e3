/*
 * Chooses the indexed-security strategy for one request and exposes its query builders and
 * parameters. A real strategy is built only when the request does not turn it off and the server
 * reports indexed security enabled. Cloud mode always gets the cloud strategy, and otherwise the
 * configured mode picks one. In every other case, including a failure while building,
 * OffIndexedSecurity is used and useIndexedSecurity returns false.
 */
package com.lanvebex.cv.security;

import com.lanvebex.cv.CVServletConfig;
import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.federated_search.Timer;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.matrixone.search.IndexedSecurityHelper;

public final class IndexedSecurity
{
    private static final String className = IndexedSecurity.class.getSimpleName( );
    
    private boolean indexedSecurityEnabled;
    private IndexedSecurityEnum indexedSecurityEnum;
    private StrategyIndexedSecurity strategy;
    private final CVServletParam cvServletParam;
    int nbBoSecu = 0;
    int nbRelSecu = 0;
    int nbHit = 0;
    long secuTime = 0L;

    
    /**
     * Returns false only if the request parameter 'enable_indexed_security' is set to "false".
     */
    private boolean getEnableIndexSecurityRequestParam()
    {
    	// Any other value, several values or a missing parameter leave indexed security enabled.
    	final String[] param = cvServletParam.getInputParam( "enable_indexed_security" );
		if(param != null && param.length == 1 && "false".equalsIgnoreCase( param[0] ))
    	{
    		return false;
    	}
    	return true;
    }
    

    public IndexedSecurity( final CVServletParam cvServlet, final boolean useSecurity )
    {
    	cvServletParam = cvServlet;
        cvServlet.timer.start( Timer.Event.BUILD_INDEXED_SECURITY );
        indexedSecurityEnabled = false;        
        indexedSecurityEnum = CVServletConfig.enableIndexedSecurity( );
		try
		{
			/*
			 * If 'enable_indexed_security' is not false && is indexed security enable on cloudview server
			 * then create the strategy corresponding to the PROPERTY.
			 */
			if( getEnableIndexSecurityRequestParam( ) && IndexedSecurityHelper.isIndexedSecurityEnabled( cvServletParam.getM1Context( ) ) )
			{
			    //In CLOUD mode the cloud strategy is always used.
			    if(cvServlet.isCloud( ))
			    {
			        strategy = new CloudIndexedSecurity( cvServlet, useSecurity );
			        // Forces the reported mode to match the cloud strategy, whatever the
			        // configuration says.
			        indexedSecurityEnum = IndexedSecurityEnum.DONT_POSTPROCESS_MAYBE ;
			    }
			    else
			    {
    				if(IndexedSecurityEnum.POSTPROCESS_MAYBENO_MAYBEYES.equals( indexedSecurityEnum ))
    				{
    				    strategy = new PostProcessMayBeIndexedSecurity( cvServlet, useSecurity );
    				}
    				else if(IndexedSecurityEnum.POSTPROCESS_MAYBENO_YES_MAYBEYES.equals( indexedSecurityEnum ))
    				{
    				    strategy = new PostProcessMayBeNoYesMaybeYesIndexedSecurity( cvServlet, useSecurity );
    				}
    				else if(IndexedSecurityEnum.DONT_POSTPROCESS_MAYBE.equals( indexedSecurityEnum ))
    				{
    				    strategy = new CloudIndexedSecurity( cvServlet, useSecurity );
    				}				
			    }
				// OFF, or any mode not matched above, leaves strategy null and therefore disabled.
				indexedSecurityEnabled = strategy != null;
			}
		} catch( Exception e )
		{
			// Exceptions are only logged at debug level, and indexedSecurityEnabled is still false
			// because it is set after the strategy is built, so the fallback below applies.
			Log.logger.debug("[{}][{}][FAILED] {}", cvServlet.id, className, e.getMessage( ) );
			Log.logger.debug( "[{}][{}] Enable {}, Strategy {}", cvServlet.id, className, indexedSecurityEnabled, indexedSecurityEnum );
		}

	    //if indexed security is disabled
		if(!indexedSecurityEnabled)
		{
		    strategy = new OffIndexedSecurity();
		}
		
        cvServlet.timer.stop( Timer.Event.BUILD_INDEXED_SECURITY );
    }

    public boolean useIndexedSecurity( )
    {
        return indexedSecurityEnabled;
    }

    
    /**
     * Can report a configured mode even when useIndexedSecurity is false, since only the cloud
     * path overwrites it.
     */
    public IndexedSecurityEnum getIndexedSecurityEnum( )
    {
        return indexedSecurityEnum;
    }

    private static String qNotAcl = "-acl:true";

	public String buildNoPostProcessQuery( String rootLevAlias )
	{
		return strategy.buildNoPostProcessQuery(rootLevAlias);		
	}

	public String buildWithPostProcessQuery( String rootLevAlias )
	{
		return strategy.buildWithPostProcessQuery(rootLevAlias);
	}

    /**
     * The assertion requires all four strategy strings to be non-empty, which the Off strategy
     * does not meet, so with assertions on this should only run when useIndexedSecurity is true;
     * the static qNotAcl is sent alongside them.
     */
    public void setSecurity( final SearchQuery query )
    {
        assert !strategy.qNo.isEmpty( ) && !strategy.qNotNo.isEmpty( ) && !strategy.qNoMaybeNo.isEmpty( )&&
        !strategy.qYes.isEmpty( );
        
        query.setParameter( "q.qNotAcl", qNotAcl );
        query.setParameter( "q.qNo", strategy.qNo );
        query.setParameter( "q.qNotNo", strategy.qNotNo );
        query.setParameter( "q.qNoMaybeNo", strategy.qNoMaybeNo );
        query.setParameter( "q.qYes", strategy.qYes );
    }
}
