/*
 * Decides which search hits may be shown and reports each verdict to a SecurityProcessor. addHit
 * accepts hits whose needSecu meta is 0 at once and buffers other business-object and relationship
 * hits by physical id. postFilter checks each buffered batch against the database and passes
 * accepted hits on. It records the did of every hit left in a buffer in hashNoSecu for isNoHit.
 * postFilter runs whenever a buffer fills and must also be called once adding is done, or the last
 * batch is never checked.
 */
package com.lanvebex.cv.security;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.BaseSecurityException;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;

import java.util.HashSet;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.SelectList;

//Calcul security a partir des hits
public class BaseSecurityPostFiltering
{

    /**
     * Receives the verdicts: a yes callback with the hit for each accepted hit, and addNo without
     * a hit for each database row refused.
     */
    public static interface SecurityProcessor
    {
        public void addYesBoHit( Hit h );
        public void addYesRelHit( Hit h );
        public void addNo( );
    }
    
    
    /**
     * A hit without needSecu is not a yes hit and goes through the buffered check; only the first
     * value of the meta is read.
     */
    private static boolean isYesHit( Hit h )
    {
        // true si la meta needSecu du hit vaut 0.
        final Meta mNeedSecu = h.getMeta( "needSecu" );
        if( mNeedSecu == null )
        {
            return false;
        }
        final MetaValue val = (MetaValue) mNeedSecu.getValues( ).get( 0 );
        if( "0".equals( val.getStringValue( ) ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Records the did rather than the hit, so isNoHit works from the document id alone; null slots
     * left by HitBuffer.remove are skipped.
     */
    private void addNoHit( Hit h )
    {
        if( h != null )
        {
            final Long did = h.getDid( );
            hashNoSecu.add( did );
        }
    }

    /**
     * getHit returns null when the database returns an id that is not buffered or was already
     * removed, so such rows are dropped here.
     */
    private void addYesBoHit( Hit h )
    {
        if( h != null )
        {
            secuProc.addYesBoHit(h);
        }
    }

    private void addYesRelHit( Hit h )
    {
        if( h != null )
        {
            secuProc.addYesRelHit(h);
        }
    }

    /**
     * The flush before add matters because HitBuffer.add silently ignores hits once full, and
     * postFilter empties both buffers, not only the full one. A later hit whose physical id is
     * already buffered is ignored.
     */
    private void addMayBeHit( Hit h, HitBuffer buffer )
    {
        final String phyID = CloudViewUtils.getMeta( h, "physicalid" );
        if( phyID == null )
        {
            Log.logger.info( "[{}][{}][BASE SECU] Invalid Hit: no {}", cvServletParam.id, className,
                    "physicalid" );
            return;
        }

        if(buffer.isFull( ))
        {
            postFilter( );
        }
        
        buffer.add( phyID, h );
    }

    /**
     * Fetches exists, physicalid and current for the whole batch in one call. A row is yes when
     * exists is true in any case and current is not #DENIED!; any other row only triggers addNo.
     */
    private void postFilterSecurity_BO(  )
    {
        cvServletParam.timer.start( Timer.Event.SECU_BO );
        nbBoSecu++;
        nbBoPostProcess += boBuffer.getSize( );
        final SelectList l = new SelectList( );

        l.addElement( "exists" );
        l.addElement( "physicalid" );
        l.addElement( "current" );

        final String[] array_phyID = boBuffer.phyIDtoArray( );
        try
        {
            final BusinessObjectWithSelectList bos = BusinessObject
                    .getSelectBusinessObjectData( cvServletParam.getM1Context( ), array_phyID, l, true );
            BusinessObjectWithSelectItr it = new BusinessObjectWithSelectItr( bos );
            while( it.next( ) )
            {
                BusinessObjectWithSelect o = it.obj( );

                final String exists = o.getSelectData( "exists" );
                final String current = o.getSelectData( "current" );
                final String phyID = o.getSelectData( "physicalid" );

                if( "true".equalsIgnoreCase( exists ) && !"#DENIED!".equals( current ) )
                {
                    addYesBoHit( boBuffer.getHit( phyID ) );
                    //already managed
                    boBuffer.remove( phyID );                    
                }
                else
                {
                    secuProc.addNo( );
                }
            }
        }
        catch( MatrixException e )
        {
            System.out.println( "############## [BO_SECURITY_FAILED] ##############" );
            Log.logger.error( "[{}][{}][BO_SECURITY_FAILED] ", cvServletParam.id, className, e );
            // BaseSecurityException is not declared here, so it propagates unchecked, and the
            // buffer is left uncleared on this path.
            throw new BaseSecurityException( "Unable to postfilter the bo security " + e.getMessage( ),
                    e );
        }

        // Whatever is still buffered was not accepted, including ids the database returned no row
        // for, so those dids go to hashNoSecu.
        for( Hit h:boBuffer)
        {
            addNoHit(h);
        }
        // Without clearing, the next batch would resend these ids and the buffer would stay full.
        boBuffer.clear( );

        // The timer returns nanoseconds, so dividing by 1000000D turns 2500000 into 2.5 ms.
        final long timeInNanoSec = cvServletParam.timer.stop( Timer.Event.SECU_BO );
        final String str = "nbCall " + nbBoSecu + "\t nbHit " + array_phyID.length + "\t Time (ms) "
                + timeInNanoSec / 1000000D;

        Log.logger.debug( "[{}][{}][BO_SECU] {}", cvServletParam.id, className, str );

    }

    /**
     * Follows the same batch pattern as the business-object check, but a relationship is accepted
     * only when isfrozen is false, in any case.
     */
    private void postFilterSecurity_REL(  )
    {
        cvServletParam.timer.start( Timer.Event.SECU_REL );
        nbRelSecu++;
        nbRelPostProcess += relBuffer.getSize( );
        final SelectList l = new SelectList( );
        l.addElement( "isfrozen" );
        l.addElement( "physicalid" );

        final String[] array_phyID = relBuffer.phyIDtoArray( );
        try
        {

            final RelationshipWithSelectList rels = Relationship.getSelectRelationshipData(
                    cvServletParam.getM1Context( ), array_phyID, l, true );
            RelationshipWithSelectItr it = new RelationshipWithSelectItr( rels );
            while( it.next( ) )
            {
                final RelationshipWithSelect rel = it.obj( );
                final String isFrozen = rel.getSelectData( "isfrozen" );
                final String phyID = rel.getSelectData( "physicalid" );
                if( "false".equalsIgnoreCase( isFrozen ) )
                {
                    addYesRelHit( relBuffer.getHit( phyID ) );
                    //already managed
                    relBuffer.remove( phyID );
                }
                else
                {
                    secuProc.addNo( );
                }
            }
        }
        catch( MatrixException e )
        {
            System.out.println( "############## [REL_SECURITY_FAILED] ##############" );
            Log.logger.error( "[{}][{}][REL_SECURITY_FAILED] ", cvServletParam.id, className, e );
            throw new BaseSecurityException( "Unable to postfilter the rel security " + e.getMessage( ),
                    e );
        }

        for( Hit h:relBuffer)
        {
            addNoHit(h);
        }

        relBuffer.clear( );
        final long timeInNanoSec = cvServletParam.timer.stop( Timer.Event.SECU_REL );

        final String str = "nbCall " + nbRelSecu + "\t nbHit " + array_phyID.length + "\t Time (ms) "
                + timeInNanoSec / 1000000D;

        Log.logger.debug( "[{}][{}][REL_SECU] {}", cvServletParam.id, className, str );
    }

    private static final String className = BaseSecurityPostFiltering.class.getSimpleName( );
    private final CVServletParam cvServletParam;
    private final HitBuffer boBuffer = new HitBuffer( );
    private final HitBuffer relBuffer = new HitBuffer( );
    /**
     * Holds the dids of hits refused by the buffered checks, and it only grows across all batches
     * of this instance.
     */
    public final Set<Long> hashNoSecu = new HashSet<Long>( );
    private final SecurityProcessor secuProc;

    /**
     * nbBoSecu counts the batches sent for business objects and nbBoPostProcess the ids in them;
     * the rel pair does the same for relationships.
     */
    private int nbBoSecu = 0;
    private int nbBoPostProcess = 0;

    private int nbRelSecu = 0;
    private int nbRelPostProcess = 0;

    public BaseSecurityPostFiltering( SecurityProcessor secuProc, CVServletParam cv )
    {
        this.secuProc = secuProc;
        cvServletParam = cv;
    }

    /**
     * A hit without mxobjecttype is logged and dropped. A type other than BUSINESSOBJECT or
     * RELATIONSHIP is dropped silently, so neither kind reaches the processor or hashNoSecu.
     */
    public void addHit( Hit h )
    {
        String objectType = CloudViewUtils.getMeta( h, "mxobjecttype" );
        if( objectType == null )
        {
            Log.logger.info( "[{}][{}][BASE SECU] Invalid Hit: no {}", cvServletParam.id, className,
                    "mxobjecttype" );
            return;
        }

        if( isYesHit( h ) )
        {
            if( "BUSINESSOBJECT".equals( objectType ) )
            {
                addYesBoHit( h );
            }
            else
            {
                if( "RELATIONSHIP".equals( objectType ) )
                {
                    addYesRelHit( h );
                }
            }
        }
        else
        {
            if( "BUSINESSOBJECT".equals( objectType ) )
            {
                addMayBeHit( h, boBuffer );
            }
            else
            {
                if( "RELATIONSHIP".equals( objectType ) )
                {
                    addMayBeHit( h, relBuffer );
                }
            }
        }
    }

    /**
     * Business objects are checked before relationships, and an empty buffer makes no database
     * call.
     */
    public void postFilter()
    {
        if(!boBuffer.isEmpty( ))
        {
            postFilterSecurity_BO( );
        }

        if(!relBuffer.isEmpty( ))
        {
            postFilterSecurity_REL( );
        }
    }

    /**
     * Reflects only batches already flushed, so postFilter must run first if hits may still be
     * buffered.
     */
    public boolean isNoHit( Long did )
    {
        return hashNoSecu.contains( did );
    }


    /**
     * Writes both timer summaries at debug level and returns the counters as one tab-separated
     * line.
     */
    public String log()
    {
        Log.logger.debug( cvServletParam.timer.toString( cvServletParam.id, Timer.Event.SECU_BO ) );
        Log.logger.debug( cvServletParam.timer.toString( cvServletParam.id, Timer.Event.SECU_REL ) );
        return "nbNo : " + hashNoSecu.size( ) + "\t nbBoPostProcess " + nbBoPostProcess + "\t nbBoCallSecu "
                + nbBoSecu + "\t nbRelPostProcess " + nbRelPostProcess + "\t nbRelCallSecu " + nbRelSecu;
    }
}
