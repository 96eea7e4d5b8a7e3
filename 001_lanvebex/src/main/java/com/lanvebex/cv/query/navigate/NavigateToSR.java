/*
 * Builds a search query that selects the input objects by physicalid. When any of the role,
 * semantics, sr_id or appindex filters is set, it also requires the object's semantic-relation
 * path meta, picked by pnts.type, to match those filters. getMetaList requests the fields that
 * addYesHit later reads. For each hit, addYesHit parses that meta through postFilterPathSR and,
 * depending on pnts.mode, reports the first element, the last element or the whole relation to the
 * processor.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.federated_search.navigate_utils.ParsedNavigateToSR;
import com.lanvebex.misc.CloudViewName;
import com.lanvebex.misc.CloudViewUtils;
import com.lanvebex.search.index.helper.SemanticRelation;
import com.lanvebex.search.index.helper.StructureNavigation;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;

import java.util.Collection;

public class NavigateToSR extends NavigatePrimitiveSR {
    /**
     * This static field is always null; the mode that addYesHit switches on is pnts.mode.
     */
    @Deprecated
	final static public String mode = null;
    
	final public ParsedNavigateToSR pnts;
	public NavigateToSR(ParsedNavigateToSR pnts)
	{
		super(pnts);
		this.pnts = pnts;
	}
	
	protected String buildInputQuery(Collection<String> inputIds) {
		return super.buildInputQuery(inputIds,true);
	}

	@Override
	public String buildQuery(Collection<String> input) {
		final StringBuilder query = new StringBuilder();
		// Any non-empty filter turns on the filtered form, which wraps the physicalid clause in
		// parentheses and ANDs it with a clause on the path meta.
		final boolean useFilter = !filter.pnf.role.isEmpty() || !filter.pnf.semantics.isEmpty() || !filter.pnf.sr_id.isEmpty() || !filter.pnf.appindex.isEmpty();
		if (useFilter) query.append("(");
		query.append("physicalid");
		query.append(":");
		query.append(buildInputQuery(input));
		if (useFilter) {
			query.append(")");
			query.append(" AND ");
			query.append("(");
			query.append(CloudViewName.pathtypetometa(pnts.type));
			query.append(":");
			query.append("(");
			query.append("(");
			String sep = "";
			if(!filter.pnf.role.isEmpty()) {
				query.append(super.buildQueryFilter(StructureNavigation.SRAttribute.SR_MARKER_ROLE, filter.pnf.role));
				sep = " AND ";
			}
			if(!filter.pnf.semantics.isEmpty()) {
				query.append(sep);
				query.append(super.buildQueryFilter(StructureNavigation.SRAttribute.SR_MARKER_CAT, filter.pnf.semantics));
				sep = " AND ";
			}
			if(!filter.pnf.sr_id.isEmpty()) {
				query.append(sep);
				query.append(super.buildQueryFilter(StructureNavigation.SRAttribute.SR_MARKER_IDREL, filter.pnf.sr_id));
				sep = " AND ";
			}
			if(!filter.pnf.appindex.isEmpty()) {
				query.append(sep);
				query.append(super.buildQueryFilter(StructureNavigation.SRAttribute.SR_MARKER_APPINDEX, filter.pnf.appindex));
				sep = " AND ";
			}
			query.append(")");
			query.append(" SPLIT ");
			query.append("\"");
			query.append("Sep");
			query.append("\"");
			query.append(")");
			query.append(")");
		}
		return query.toString();
	}

	@Override
	public <COL extends Collection<String>> COL getMetaList(COL fields) {
		// The physicalid meta and the pnts.type path meta are the two values addYesHit reads back
		// from each hit.
		fields.add("mxobjecttype");
		fields.add("physicalid");
		fields.add(CloudViewName.pathtypetometa(pnts.type));
		return fields;
	}

	@Override
	public <Processor extends YesHitProcessor> Processor addYesHit(Hit queryResult, Processor yesproc) {
		final String physicalid = CloudViewUtils.getMeta(queryResult, "physicalid");
		// A hit without physicalid or without the path meta adds nothing and returns the processor
		// unchanged.
		if(physicalid==null) return yesproc;
		final Meta meta = queryResult.getMeta(CloudViewName.pathtypetometa(pnts.type));
		if(meta==null) return yesproc;
		for (StructureNavigation.ParsedSemanticRelation psr : postFilterPathSR(meta.getValue().getStringValue())) {						
			// The modes first and last report a plain NavHit on one element's phyid, while path
			// keeps the whole parsed relation in a NavHitSR; any other mode adds nothing for that
			// relation.
			switch(pnts.mode)
			{
			case "first":
			{
				SemanticRelation.SemanticRelationElement e = psr.sr.pathElements.get(0);
				final NavHit nh = new NavHit(e.phyid);
				yesproc.processYesHit(physicalid, addSRMatches(nh, psr));
			}	break;
			case "last":
			{
				SemanticRelation.SemanticRelationElement e = psr.sr.pathElements.get(psr.sr.pathElements.size() - 1);
				final NavHit nh = new NavHit(e.phyid);
				yesproc.processYesHit(physicalid, addSRMatches(nh, psr));
			}	break;
			case "path":
			{
				final NavHitSR nhsr = new NavHitSR(physicalid, psr);
				yesproc.processYesHit(physicalid, addSRMatches(nhsr, psr));
			}	break;
			}
		}
		return yesproc;
	}	
}
