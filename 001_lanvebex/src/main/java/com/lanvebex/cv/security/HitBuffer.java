/*
 * Batches hits by physical id for the security post-process: a map gives each id its insertion
 * index and a list holds the hit at that index. The capacity is read from CVServletConfig for each
 * instance, and an id stays counted until clear, even after remove.
 */
package com.lanvebex.cv.security;

import com.lanvebex.cv.CVServletConfig;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class is used to sort hits in a easy way for further security post process.
 * The post process needs :
 * - the physical id of hit as parameter
 * - the hit meta #unique for the security fail management
 *
 */
public final class HitBuffer implements Iterable<Hit>
{

    private final int hitBufferCapacity = CVServletConfig.hitBufferCapacity( );
    
    private final List<Hit> hitBuffer = new ArrayList<Hit>( );
    private final Map<String, Integer> buffer = new HashMap<String, Integer>( );


    public int getSize()
    {
    	return buffer.size();
    }
    
    public boolean isEmpty()
    {
    	return buffer.isEmpty();
    }
    
    public boolean isFull()
    {
        return hitBufferCapacity <= buffer.size( );
    }
    
    public void clear()
    {
    	buffer.clear( );
    	hitBuffer.clear( );
    }

    /**
     * A full buffer or a duplicate id is ignored without notice, so callers flush before adding
     * and the first hit for an id is kept.
     */
    public void add( final String phyID, final Hit hit )
    {
        if( !isFull( ) && !buffer.containsKey( phyID ) )
        {
            Integer index = buffer.put( phyID , hitBuffer.size( ) );
            assert index == null;
            hitBuffer.add( hit );
        }
    }
    
    /**
     * Only the list slot is nulled while the id stays in the map, so getSize, isFull and
     * phyIDtoArray still count it and getHit and iteration yield null.
     */
    public void remove( final String phyID )
    {
    	Integer index = buffer.get( phyID );
    	if(index != null)
    	{
    		hitBuffer.set( index , null );
    	}
    }

    /**
     * Indices run from 0 to size minus one without gaps, so every slot is filled and ids come out
     * in insertion order.
     */
    public String[] phyIDtoArray()
    {
		final String[] result = new String[buffer.size()];
		for (Map.Entry<String, Integer> e:buffer.entrySet()  )
		{
			result[e.getValue()] = e.getKey();			
		}
        return result;    	
    }
    
    public Hit getHit( final String phyID ) throws IndexOutOfBoundsException
    {
    	Integer index = buffer.get( phyID );
    	if(index != null)
    	{
    		return hitBuffer.get( index );
    	}
    	else
    	{
    		return null;
    	}
    }


	@Override
	public Iterator<Hit> iterator( )
	{
		return hitBuffer.iterator( );
	}
    

    
}
