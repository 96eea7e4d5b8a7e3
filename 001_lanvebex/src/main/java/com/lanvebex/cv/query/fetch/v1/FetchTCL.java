/*
 * Writes fetch results as TCL-style brace lists. The constructor opens a result block for the
 * query label, and each accepted hit becomes one braced line holding a fixed prefix and one braced
 * group per select attribute. close runs pending security checks before closing the block, and
 * refused hits produce no output.
 */
package com.lanvebex.cv.query.fetch.v1;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.federated_search.expand_utils.TCLHelper;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;

import java.io.PrintWriter;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.List;

public class FetchTCL extends FetchProcessor
{
    /**
     * Initialised after the superclass constructor returns, so cvServletParam must already be set
     * by then.
     */
    private final PrintWriter out = cvServletParam.getOutputParam( ).out;
    private final static String startBo = "{}{}{}";
    private final static String startRel = "{}";
    private final String startTCL;
    
    FetchTCL( final CVServletParam cv, final FetchQueryBuilder q )
    {
        super( cv, q );
        TCLHelper.beginResult( out, q.getLabel( ) );
        // The prefix depends only on whether the query targets business objects, and it is written
        // at the start of every hit line.
        startTCL = ( q.isBo( ) ? startBo : startRel );

    }


    /**
     * Backslash-escapes backslashes and braces so a value cannot open or close a list; every other
     * character is copied as is.
     */
    private static void escapeTCL( String str, final StringBuilder sb )
    {
        CharacterIterator it = new StringCharacterIterator( str );
        for( char c = it.first( ); c != CharacterIterator.DONE; c = it.next( ) )
        {
            switch( c )
            {
                case '\\':
                {
                    sb.append( "\\\\" );
                    break;
                }
                case '{':
                {
                    sb.append( "\\{" );
                    break;
                }
                case '}':
                {
                    sb.append( "\\}" );
                    break;
                }
                default:
                {
                    sb.append( c );
                    break;
                }
            }
        }
    }

    /**
     * Writes one group per select attribute, in select order. Example: a plain holding x{y and z,
     * and b sized holding three values, gives {{x\{y}{z}}{{3}}. A missing plain attribute gives
     * {{}}, and a missing sized one gives {{0}}.
     */
    private void meta2TCL( final Hit h, final StringBuilder sb )
    {

        for( FetchQueryParam.Simple.SelectAttr attr : select )
        {
            sb.append( '{' );
            if( attr.isSize )
            {
                sb.append( '{' );
                final Meta meta = h.getMeta( attr.getCVName( ) );
                if( meta == null )
                {
                    sb.append( 0 );
                }
                else
                {
                    sb.append(meta.getValues( ).size( ) );
                }
                sb.append( '}' );
            }
            else
            {
                final Meta meta = h.getMeta( attr.getCVName( ) );
                if( meta == null )
                {
                    sb.append( "{}" );
                }
                else
                {
                    for( MetaValue v : (List<MetaValue>) meta.getValues( ) )
                    {
                        sb.append( '{' );
                        escapeTCL( v.getStringValue( ), sb );
                        sb.append( '}' );
                    }
                }
            }
            sb.append( '}' );
        }

    }

    @Override
    public void addYesBoHit( Hit h )
    {
        addYesHit( h );
    }

    @Override
    public void addYesRelHit( Hit h )
    {
        addYesHit( h );
    }

    @Override
    public void addNo( )
    {
        // do nothing;
    }

    /**
     * Both yes callbacks land here, so business-object and relation hits share one layout; the
     * groups are built in a buffer first, then printed between a brace with the prefix and a
     * closing brace with a newline.
     */
    public void addYesHit( Hit h )
    {
        StringBuilder sb = new StringBuilder( 1024 );
        meta2TCL( h, sb );

        out.print( '{' );
        out.print( startTCL );
        out.print( sb.toString( ) );
        out.print( "}\n" );
    }

    @Override
    public void close( )
    {
        // Pending security checks run first, so any hits they accept are written before the result
        // block is closed.
        security.postFilter( );
        TCLHelper.endResult( out );
        super.close( );
    }

}
