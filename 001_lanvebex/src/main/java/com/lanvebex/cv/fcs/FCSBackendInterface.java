package com.lanvebex.cv.fcs;

import com.lanvebex.cv.fcs.functor.ComputeFunctorInterface;
import com.exalead.searchapi.xmlv10.client.Hit;

/**
 * Collects file requests per hit with add, resolves them in batches during compute, and drops
 * pending data and connections in close.
 */
public interface FCSBackendInterface {
	
	/** Call FCS for each list of 50 Matrix Object 
	 * @param hit data where physicalid should be present
	 * @param indexBo index to link the hit to the object and store related data
	 * @param type the file type whose URL is requested
	 * @return true when the data have been added and will be process during compute. false when an error occurs.*/
	boolean add(Hit hit, int indexBo, FileType type);

	/** Invalidate the stored data (if any) and terminate all connection opened. */
	void close();
	
	/** Call the {@link ComputeFunctorInterface} process for all valid {@link TypeURL} */
	void compute(ComputeFunctorInterface cfi);
	
}
