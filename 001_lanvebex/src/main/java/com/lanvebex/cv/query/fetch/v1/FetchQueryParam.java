/*
 * Holds the parameters of a fetch request as a list of Simple entries. Each entry carries a label,
 * a flag for business objects, the root physical ids or a single query to start from, and the
 * attributes to select. Callers create entries through addSimple or addSemanticRelation and fill
 * them through the SimpleFetchInterface methods and setQuery. They then call check on each entry
 * before use, and toString dumps every entry for logging.
 */
package com.lanvebex.cv.query.fetch.v1;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.QueryBuilderUtils;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.fetch.FetchQueryParamInterface;
import com.lanvebex.federated_search.AttrName2CVName;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchQueryParam implements FetchQueryParamInterface
{
    protected static final Logger  logger = LoggerFactory.getLogger( FetchQueryParam.class );
         

    
    
    public final static class Simple extends QueryBuilderUtils implements FetchQueryParamInterface.SimpleFetchInterface
    {

        //Description of the select attribute
        public final static class SelectAttr extends AttrName2CVName
        {
            /**
             * True when the entry asks for the number of values of the attribute rather than the
             * values themselves; toString appends _size and FetchTCL writes the count instead of
             * the values.
             */
            final boolean isSize;

            SelectAttr( final String str, final boolean size )
            {
                super( str );
                this.isSize = size;
            }
            
        }
        
        private final String label;
        private final boolean fetchBo;
        
        //Physical id
        public List<String> phyID = new ArrayList<>( );

        //Query
        public SingleQuery query;       
        

        // Select attribute
        public List<SelectAttr> select = new ArrayList<>( );

        public Simple( String label, boolean isBo )
        {
            this.label = label;
            fetchBo = isBo;
        }

        public String getLabel( )
        {
            return label;
        }
        
        public boolean isBo( )
        {
            return fetchBo;
        }
        
        /**
         * Rejects an entry that has neither a root physical id nor a usable query, or that selects
         * nothing. A query whose isNull returns true counts as no query, and both failures are
         * logged at info level before the exception is raised.
         */
        public void check( ) throws InvalidQueryParameterException
        {
            if( phyID.isEmpty( ) && ( query == null || query.isNull( ) ) )
            {
                logger.info( "Parsing query failed: no physical id and no query" );
                throw new InvalidQueryParameterException( "Parsing query failed: no physical id and no query" );
            }

            if( select.isEmpty( ) )
            {
                logger.info( "Parsing query failed: select is empty" );
                throw new InvalidQueryParameterException( "Parsing query failed: select is empty" );
            }
        }

        @Override
        public void addSelect( String str )
        {
            // Duplicates are not filtered, so selecting the same attribute twice yields two
            // entries in select.
            select.add( new SelectAttr( str, false ) );            
        }

        @Override
        public void addSizeSelect( String str )
        {
            select.add( new SelectAttr( str, true ) );            
        }

        @Override
        public void addRootPhysicalID( String phyIDEx )
        {
            phyID.add( phyIDEx );
        }

        /**
         * Replaces any query set earlier; the query is always named "query".
         */
        public void setQuery( QueryType qType, String str )
        {
            query = new SingleQuery( "query", qType, str );            
        }
    }


    /**
     * Entries in the order they were added, which is also the order toString prints them.
     */
    public List<Simple> simpleList = new ArrayList<>( );

    public FetchQueryParamInterface.SimpleFetchInterface addSimple( String label, boolean isBo )
    {
        Simple o = new FetchQueryParam.Simple( label, isBo );
        simpleList.add( o );
        return o;
    }

    /**
     * Builds the same kind of entry as addSimple with isBo false; a relation entry differs from a
     * plain one only by that flag.
     */
    public FetchQueryParamInterface.SimpleFetchInterface addSemanticRelation( String label )
    {
        Simple o = new FetchQueryParam.Simple( label, false );
        simpleList.add( o );
        return o;       
    }
    
    
    
    @Override
    public String toString( )
    {
        // All entries go on one line, with no separator between an entry's fields or between
        // entries, and the only newline comes at the end. Example: label L, no query, ids a and b,
        // select x plain and y sized gives label=Lquery=nullphysicalID=a b select=x y_size
        // followed by a newline.
        final StringBuilder out = new StringBuilder( 512 );
        for (Simple o : simpleList)
        {
        
            out.append( "label=" ).append( o.getLabel( ) );
            
            out.append( "query=" ).append(o.query);
            
            out.append( "physicalID=" );
            for (String str : o.phyID)
            {
                out.append( str ).append( ' ' );            
            }
            
            out.append( "select=" );
            for (Simple.SelectAttr sStr : o.select)
            {
                out.append(sStr.getAttrName());
                if( !sStr.isSize )
                {
                    out.append( ' ' );
                }
                else
                {
                    out.append( "_size " );
                }
            }
        }
        
        out.append('\n');
        return out.toString( );
    }
}
