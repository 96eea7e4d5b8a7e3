/*
 * Buffers business-object and relation hits, each either already granted or still needing a
 * security check, and resolves them in two passes: first BO, then REL. During a pass, phyIDtoArray
 * lists only that pass's unresolved ids, processMaybe returns the hit at the shared cursor, and
 * each verdict callback records a state there and advances it. Verdicts are held back: the first
 * clear() keeps everything and switches to the REL pass. The second forwards every recorded state
 * to the wrapped SecurityProcessor, empties the buffer and ends the cycle.
 */
package com.lanvebex.cv.security.postprocessing.buffer;

import com.lanvebex.cv.exception.BaseSecurityException;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.federated_search.utils.StringUtils;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.ArrayList;
import java.util.List;

public final class BoRelYesMaybeHitBuffer extends MaybeHitBuffer {
	
	enum StateEnum {
		NO, // No right
		YES_SHOW, // Yes, but don't read the object
		YES_READ, // Yes, and you can read the object
		NEED_POSTPROCESS;
	}
	
	enum TypePostProcess {
		BO,
		REL,
		NONE; // End of the postprocesing cycle
	}
	
	/**
	 * The verdict changes during a pass; the BO/REL kind is fixed at insertion.
	 */
	private final static class State {
		StateEnum state;
		final TypePostProcess type;

		public State(StateEnum state, TypePostProcess type) {
			this.state = state;
			this.type = type;
		}	
	};
	
	/**
	 * Parallel to physicalid and hitBuffer: index j in all three describes the same hit.
	 */
	private final List<State> state=new ArrayList<State>();
	/**
	 * Current pass; NONE once the REL pass has been cleared, after which isReadyForPostprocessing
	 * stays false.
	 */
	private TypePostProcess typePostProcess=TypePostProcess.BO;

	public BoRelYesMaybeHitBuffer(SecurityProcessor sp) {
		super(sp);
	}	

	@Override
	public boolean isReadyForPostprocessing() {		
		// Besides the base checks, states must be aligned with ids and the cycle must not be
		// finished.
		return super.isReadyForPostprocessing() && state.size()==physicalid.size() && !TypePostProcess.NONE.equals(typePostProcess);	
	}// isReadyForPostprocessing
	
	@Override
	public boolean add(Hit hit,String physicalid,boolean maybe,boolean bo) {		
		if (!isFull()) {
			this.physicalid.add(physicalid);
			// A non-maybe hit is granted at once as YES_READ; the bo flag picks the pass that will
			// handle a maybe hit.
			final State s=new State(maybe?StateEnum.NEED_POSTPROCESS:StateEnum.YES_READ,bo?TypePostProcess.BO:TypePostProcess.REL);			
			this.state.add(s);
			this.hitBuffer.add(hit);					
			return true;
		}
		 return false;
	}// add
	
	@Override 
	public String[] phyIDtoArray() {
		assert this.state.size()==physicalid.size();
		assert this.state.size()==hitBuffer.size();		
		// Counts first so the array is exactly sized. Example: states BO/NEED, REL/NEED,
		// BO/YES_READ during the BO pass give one id, from index 0.
		int nb=0;
		for(State state:this.state) {
			if (typePostProcess.equals(state.type) && StateEnum.NEED_POSTPROCESS.equals(state.state))
				nb++;
		}// for
		final String[] phy=new String[nb];
		int i=0;
		for(int j=0; j<this.state.size(); j++) {
			State s=state.get(j);
			if (typePostProcess.equals(s.type) && StateEnum.NEED_POSTPROCESS.equals(s.state)) {
				phy[i]=physicalid.get(j);
				i++;
			} // if
		}// for					
		return phy;
	}// phyIDtoArray
	
	@Override
	public Hit processYes(){
		// Move the iterator to the next hit of the current type still needing postprocessing
		for(;it<state.size();it++) {
			final State s=state.get(it);
			if (!typePostProcess.equals(s.type) || StateEnum.YES_READ.equals(s.state)) continue;
			break;
		}// for			
		// Always null: granted hits reach the SecurityProcessor only through callSecurityProcessor
		// at the final clear.
		return null;
	}// processYes
	
	@Override
	public Hit processMaybe(String sortedPhysicalid,String maybePhysicalid) {			
		// Unlike the base class, the cursor is not advanced here; the verdict callback that
		// follows moves it.
		assert it<state.size();
		final State s=state.get(it);
		assert typePostProcess.equals(s.type) && StateEnum.NEED_POSTPROCESS.equals(s.state);		
		if (StringUtils.isNullOrEmpty(maybePhysicalid))
			throw new BaseSecurityException("Invalid buffer physicalid");
		if (!StringUtils.isNullOrEmpty(sortedPhysicalid) && !maybePhysicalid.equals(sortedPhysicalid))
			throw new BaseSecurityException("Invalid db/buffer kernel physicalid");
		if (!maybePhysicalid.equals(physicalid.get(it)))
				throw new BaseSecurityException("Invalid buffer kernel / buffer physicalid");
		return hitBuffer.get(it);
	}// processMaybe
	
	
	private void updateTypePostprocess() {
		if (typePostProcess.equals(TypePostProcess.BO))
			typePostProcess=TypePostProcess.REL;
		else
			typePostProcess=TypePostProcess.NONE;			
	}// updateTypePostrocess
	
	/**
	 * Each entry is forwarded by its final state and kind; an entry still NEED_POSTPROCESS hits
	 * the default branch, so every maybe must have received a verdict first.
	 */
	private void callSecurityProcessor() {
		for(int i=0; i<state.size(); i++) {
			final State s=state.get(i);
			final Hit hit=hitBuffer.get(i);
			switch(s.state) {
			case YES_READ:
				if (TypePostProcess.BO.equals(s.type))
					secuProc.addYesBoHit(hit);
				else if (TypePostProcess.REL.equals(s.type))
					secuProc.addYesRelHit(hit);
				break;
			case YES_SHOW:
				if (TypePostProcess.BO.equals(s.type))
					secuProc.addShowOnlyBoHit(hit);
				else if (TypePostProcess.REL.equals(s.type))
					secuProc.addShowOnlyRelHit(hit);	
				break;
			case NO: 
				if (TypePostProcess.BO.equals(s.type))
					secuProc.addNoBoHit(hit);
				else if (TypePostProcess.REL.equals(s.type))
					secuProc.addNoRelHit(hit);
				break;
			default: assert false;				
			}// switch										
		}// for
		
	}// callSecurityProcessor
	
	@Override
	public void clear() {
		assert state.size()==physicalid.size();
		assert state.size()==hitBuffer.size();
		assert !TypePostProcess.NONE.equals(typePostProcess);
		// Resetting the cursor lets the REL pass walk the same lists from the start.
		try {
			it=0;
			// After the BO pass nothing is flushed or emptied, so REL entries and BO verdicts
			// survive into the next pass.
			if (!TypePostProcess.REL.equals(typePostProcess)) return;
			callSecurityProcessor();
			super.clear();
			state.clear();
		} finally {
			// Runs on the early return too, so each clear() moves the cycle one pass forward.
			updateTypePostprocess();			
		}
	}// clear
	
	/**
	 * Records the verdict for the hit at the cursor and steps past it; the hit passed to the
	 * public callback is not used.
	 */
	private void changeBOState(StateEnum newState) {
		final State s=state.get(it);
		assert TypePostProcess.BO.equals(s.type);
		assert StateEnum.NEED_POSTPROCESS.equals(s.state);		
		s.state=newState;
		it++;
	}
	
	private void changeRelState(StateEnum newState) {
		final State s=state.get(it);
		assert TypePostProcess.REL.equals(s.type);
		assert StateEnum.NEED_POSTPROCESS.equals(s.state);		
		s.state=newState;
		it++;
	}

	@Override
	public void addYesBoHit(Hit b) {
		changeBOState(StateEnum.YES_READ);
	}
	
	@Override
	public void addYesRelHit(Hit r) {
		changeRelState(StateEnum.YES_READ);
	}

	@Override
	public void addShowOnlyBoHit(Hit b) {
		changeBOState(StateEnum.YES_SHOW);
	}

	@Override
	public void addShowOnlyRelHit(Hit r) {
		changeRelState(StateEnum.YES_SHOW);
	}

	@Override
	public void addNoBoHit(Hit b) {
		changeBOState(StateEnum.NO);
	}

	@Override
	public void addNoRelHit(Hit r) {
		changeRelState(StateEnum.NO);
	}

	
}
