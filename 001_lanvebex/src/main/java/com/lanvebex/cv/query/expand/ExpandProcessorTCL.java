/*
 * Writes an expand answer as TCL text. Object and relation hits are pre-formatted into
 * dumpedObjects by DID. Each path from addPath is stored in pathBuffer as only the part it does
 * not share with the previous path. When the buffer would overflow, and on close, the security
 * post-filter runs, the buffered paths are printed as one line per visible object with its
 * relation, and dumpedObjects is cleared. The constructor opens the result and close ends it.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.exception.WriteException;
import com.lanvebex.federated_search.AttrName2CVName;
import com.lanvebex.federated_search.expand_utils.TCLHelper;
import com.exalead.expandapi.FleaExpandAnswerParser;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.matrixone.search.index.impl.IndexingUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Processor and writer of results for an expand request in TCL format
 *
 */
public class ExpandProcessorTCL extends ExpandProcessor {

	private final PrintWriter out;
	
	private static String repeat(String str, int times) {
	    StringBuilder sb = new StringBuilder();

	    for(int i = 0; i < times; i++)
	        sb.append(str);

	    return sb.toString();
	}
		
	ExpandProcessorTCL(CVServletParam cvServletParam, ExpandQueryBuilderLight expandQueryBuilderLight) {
		super(cvServletParam, expandQueryBuilderLight);
		out = cvServletParam.getOutputParam().out;
		// One empty pair of braces per selected relation attribute, e.g. three attributes give
		// {}{}{}. It is printed in place of relation metadata for a root object, which has no
		// relation.
		emptyParameterRel = repeat("{}", selectRel.size()); 
		TCLHelper.beginResult(out, expandQueryBuilderLight.getLabel());
	}
	
	/**
	 * Maps a DID to its pre-formatted TCL attribute string. Only the first hit for a DID is kept,
	 * and writeVisibleDid throws if a DID it needs is absent, so hits must be added before the
	 * paths that use them are flushed.
	 */
	final private Map<Long, String> dumpedObjects = new HashMap<>();
	
	private static String escapaMetaValue(AttrName2CVName attr, MetaValue metaValue) {
		if ("type".equals(attr.getAttrName()))
			return IndexingUtils.unEscapeSlash(metaValue.getStringValue());
		else
			return metaValue.getStringValue();
	}
	
	private static void meta2TCL(Hit hit, List<AttrName2CVName> selection, StringBuilder sb) {
		for (AttrName2CVName attr: selection) {
			Meta meta = hit.getMeta(attr.getCVName());
			if (meta == null) {
				sb.append("{{}}");
			} else {
				List<MetaValue> l = meta.getValues();
				sb.append('{');
				for (MetaValue val : l) {
					sb.append('{');
					sb.append(escapaMetaValue(attr, val));
					sb.append('}');
				}
				sb.append('}');
			}
		}
	}

	@Override
	public void addYesBoHit(Hit hit) {
		addYesHit(hit, selectBo);		
	}

	@Override
	public void addYesRelHit(Hit hit) {
		addYesHit(hit, selectRel);		
	}
	
	public void addYesHit(Hit hit, List<AttrName2CVName> selection) {
		Long did = hit.getDid();
		if (!dumpedObjects.containsKey(did)) {
			final StringBuilder sb = new StringBuilder(128);
			meta2TCL(hit, selection, sb);
			dumpedObjects.put(did, sb.toString());
		}
	}
	
	/**
	 * Holds records of the form [prefix length, count, count path elements], where the prefix
	 * length is how many leading elements the path shares with the previous one.
	 */
	final int pathBuffer[] = new int[pathBufferCapacity];
	int pathBufferSize = 0;
	int lastPath[] = new int[0];
	/**
	 * Position reached by the last written path. A later path that diverges beyond it lies under
	 * an element that was hidden, so writePath skips it.
	 */
	int secuDepth = 0;
	
	final private String emptyParameterRel;

	@Override
	protected void addPath(FleaExpandAnswerParser.Path path) {
		assert path!=null;
		int[] p = path.getPath();
		assert p!=null;
		assert p.length>0;
		assert p.length%2==1;
		int i = 0;
		// i becomes the length of the prefix shared with the previous path, e.g. [5,7,9,4,6] after
		// [5,7,9,3,8] gives i=3 and depth=2, so only 4 and 6 are stored.
		for(int min = Math.min(lastPath.length, p.length); i<min && lastPath[i]==p[i]; i++) {}
		int depth=p.length - i;
		// A record needs 2 + depth ints; if storing it would reach the capacity, the buffered
		// paths are flushed and this path is written at once.
		if (pathBufferCapacity <= pathBufferSize + 2 + depth) {
			processBufferAndWritePath(p, i, depth);
			lastPath = p.clone();
		} else { // store the uncommon part of the path in the buffer
			pathBuffer[pathBufferSize++] = i;
			pathBuffer[pathBufferSize++] = depth;
			for (int j=i; j<p.length; j++) {
				pathBuffer[pathBufferSize++] = p[j];
			}
			lastPath = p.clone();
		}	
	}

	/**
	 * Each line is {{level}{}{}{}, then the object attributes, then the relation attributes, then
	 * }; an unknown object or relation DID throws WriteException.
	 */
	protected void writeVisibleDid(Long did, Long rel, int depth) {
		out.print("{{" + depth + "}{}{}");
		if (dumpedObjects.containsKey(did)) {
			out.print("{}" + dumpedObjects.get(did));
			if (dumpedObjects.containsKey(rel)) { 
				out.print(dumpedObjects.get(rel));
			} else if (rel == -1L) { 
				out.print(emptyParameterRel);
			} else {
				throw new WriteException("Error in formating TCL, unknown Rel DID: " + rel);
			}
			out.print("}\n");
		} else {
			throw new WriteException("Error in formating TCL, unknown BO DID: " + did);
		}
	}

	int count = 0;
	
	/**
	 * 
	 * @param p array holding the path elements (alternating relation and object DIDs)
	 * @param start index where to start read through the path
	 * @param depth position in the path of the first element to write
	 * @param i number of path elements to write
	 */
	private void writePath(int[] p, int start, int depth, int i) {
		if (depth > secuDepth) return;
		int d = depth;
		int j = 0;
		if (depth == 0) { // write the root object of the path, which has no relation
			Long did = Long.valueOf(p[start]);
			if (security.isNoHit(did)) {
				j = i;
			} else {
				writeVisibleDid(did, -1L, (d+1)/2);
				j++;
				d++;
			}
		} 
		while (j<i) {
			Long rel  = start + j     > 0 ? Long.valueOf(p[start + j]) : -1L;
			Long did  = Long.valueOf(p[start + j + 1]);
			// Writing stops at the first hidden relation or object, so nothing deeper on this path
			// is printed.
			if ((!security.isNoHit(did)) && (!security.isNoHit(rel))) {
				// Here d is the position of the relation, so the level (d+1)/2 is 1 for the first
				// hop (d=1) and 2 for the second (d=3).
				writeVisibleDid(did, rel, (d+1)/2);	
				j=j+2;
				d=d+2;
			} else {
				break;
			}
		}
		secuDepth = d;
		count++;
	}
	
	private void writePathBuffer() {
		for (int s=0; s<pathBufferSize;) {
			int start = pathBuffer[s++];
			int i = pathBuffer[s++];
			writePath(pathBuffer, s, start, i);
			s+=i;
		}
	}
	
	/**
	 * Runs the security post-filter, writes and empties the buffer, but keeps dumpedObjects so a
	 * caller can still write a path that uses them.
	 */
	private void processBufferDoNotClearDumpObjects() {
		security.postFilter();
		writePathBuffer();
		pathBufferSize = 0;
	}
	
	private void processBuffer() {
		processBufferDoNotClearDumpObjects();
		dumpedObjects.clear();
	}
	
	private void processBufferAndWritePath(int[] p, int start, int depth) {
		processBufferDoNotClearDumpObjects();
		writePath(p, start, start, depth);
		dumpedObjects.clear();
	}

	@Override
	public void close() throws CVServletException {
		processBuffer();
		TCLHelper.endResult(out);
		super.close();
	}

}
