/*
 * A navigation primitive that follows semantic-relation paths stored in a path meta. buildQuery
 * selects hits whose path places the input ids at the start, at the end or anywhere, depending on
 * the content setting, with optional role, semantics, sr_id and appindex filters. getMetaList
 * requests the metas that addYesHit later reads. For each returned hit, addYesHit parses and
 * post-filters its paths, then hands the chosen element ids to the processor, each paired with a
 * NavHit for the hit's own physicalid that carries the path matches.
 */
package com.lanvebex.cv.query.navigate;

import com.lanvebex.federated_search.navigate_utils.ParsedNavigateFromSR;
import com.lanvebex.misc.CloudViewName;
import com.lanvebex.misc.CloudViewUtils;
import com.lanvebex.search.index.helper.SemanticRelation;
import com.lanvebex.search.index.helper.StructureNavigation;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;

import java.util.Collection;
import java.util.Iterator;

public class NavigateFromSR extends NavigatePrimitiveSR {
	@Deprecated
	public final static String     content = null;
	public final ParsedNavigateFromSR pnfs;
	public NavigateFromSR(ParsedNavigateFromSR pnfs) {
		super(pnfs);
		this.pnfs = pnfs;
	}

	/**
	 * Delegates to the inherited two-argument builder with false; buildQueryContent uses it for
	 * "contains".
	 */
	protected String buildInputQuery(Collection<String> inputPhysicalIds) {
		return super.buildInputQuery(inputPhysicalIds, false);
	}

	/**
	 * For example, with content "starts", inputs a and b and a role filter, the result is
	 * (META:((((\"PS\" BEFORE/1 a) OR (\"PS\" BEFORE/1 b)) AND roleFilter) SPLIT "Sep")) OR
	 * (fixed:fixed). Each non-empty filter list adds one AND clause.
	 */
	@Override
	public String buildQuery(Collection<String> inputPhysicalIds) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append(CloudViewName.pathtypetometa(pnfs.type));
		sb.append(":");
		sb.append("(");
		sb.append("(");
		sb.append(buildQueryContent(inputPhysicalIds));
		// Uses the inherited filter; an empty list puts no constraint on that marker.
		if (!filter.pnf.role.isEmpty()) {
			sb.append(" AND ");
			sb.append(buildQueryFilter(StructureNavigation.SRAttribute.SR_MARKER_ROLE, filter.pnf.role));
		}
		if (!filter.pnf.semantics.isEmpty()) {
			sb.append(" AND ");
			sb.append(buildQueryFilter(StructureNavigation.SRAttribute.SR_MARKER_CAT, filter.pnf.semantics));
		}
		if (!filter.pnf.sr_id.isEmpty()) {
			sb.append(" AND ");
			sb.append(buildQueryFilter(StructureNavigation.SRAttribute.SR_MARKER_IDREL, filter.pnf.sr_id));
		}
		if (!filter.pnf.appindex.isEmpty()) {
			sb.append(" AND ");
			sb.append(buildQueryFilter(StructureNavigation.SRAttribute.SR_MARKER_APPINDEX, filter.pnf.appindex));
		}
		sb.append(")");
		sb.append(" SPLIT ");
		sb.append("\"").append("Sep").append("\"");
		sb.append(")");
		sb.append(")");
		sb.append(" OR ");
		sb.append("(");
		// The second disjunct is a fixed field:value pair that does not depend on the inputs or
		// the filters.
		sb.append("zfxdzfwsdaddafqzagfrkggkaezea");
		sb.append(":");
		sb.append("zfxdzfwsdaddafqzagfrkggkaezea");
		sb.append(")");
		return sb.toString();
	}

	@Override
	public <COL extends Collection<String>> COL  getMetaList(COL needed) {
		needed.add("mxobjecttype");
		needed.add("physicalid");
		final String pathMeta = CloudViewName.pathtypetometa(pnfs.type);
		needed.add(pathMeta);
		return needed;
	}

	/**
	 * A hit with no physicalid or no path meta adds nothing. Otherwise each path kept by
	 * postFilterPathSR sends element ids to the processor: the first for "starts", the last for
	 * "ends", every one for "contains", each with a fresh NavHit for the parent id. For example,
	 * path [x,y,z] with "ends" sends only z.
	 */
	@Override
	public <Processor extends YesHitProcessor> Processor  addYesHit(Hit yesHit, Processor yesHitsProcessor) {

		// safety check
		final String parentPhyid = CloudViewUtils.getMeta(yesHit, "physicalid");
		if (parentPhyid == null)   return yesHitsProcessor;
		final Meta pathMeta = yesHit.getMeta(CloudViewName.pathtypetometa( pnfs.type));
		if ( pathMeta == null)  return yesHitsProcessor;
		final String pathSRstring = pathMeta.getValue().getStringValue();

		// For each path :
		for (StructureNavigation.ParsedSemanticRelation path : postFilterPathSR(pathSRstring)) {
			switch (pnfs.content) {
			case "starts": {
				final SemanticRelation.SemanticRelationElement  startElement = path.sr.pathElements.get(0);
				yesHitsProcessor.processYesHit(startElement.phyid, addSRMatches(new NavHit(parentPhyid), path));
				break;
			}
			case "ends": {
				final SemanticRelation.SemanticRelationElement  stopElement = path.sr.pathElements.get(path.sr.pathElements.size() -1);
				yesHitsProcessor.processYesHit(stopElement.phyid, addSRMatches(new NavHit(parentPhyid), path));
				break;
			}
			case "contains": {
				for (SemanticRelation.SemanticRelationElement element :path.sr.pathElements)
					yesHitsProcessor.processYesHit(element.phyid, addSRMatches(new NavHit(parentPhyid), path));
				break;
			}
			default : // other contents add nothing
			}
		}
		return yesHitsProcessor;
	}

	/**
	 * For "starts" each input becomes ("PS" BEFORE/1 id) and for "ends" (id BEFORE/1 "PE"), with
	 * the clauses ORed together. "contains" uses buildInputQuery. Any other content, or an empty
	 * input collection under "starts" or "ends", leaves "()".
	 */
	private String buildQueryContent(Collection<String> inputPhysicalIds ) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		switch (pnfs.content) {
		case "starts": {
			for (Iterator<String> it=inputPhysicalIds.iterator(); it.hasNext(); ) {
				String input=it.next();
				sb.append("(");
				sb.append("\"").append("PS").append("\"").append(" BEFORE/1 ").append(input);
				sb.append(")");
				if (it.hasNext()) {
					sb.append(" OR ");
				}
			}
			break;
		}
		case "ends": {
			for (Iterator<String> it=inputPhysicalIds.iterator(); it.hasNext(); ) {
				String input=it.next();
				sb.append("(");
				sb.append(input).append(" BEFORE/1 ").append("\"").append("PE").append("\"");
				sb.append(")");
				if (it.hasNext()) {
					sb.append(" OR ");
				}
			}
			break;
		}
		case "contains": { sb.append(buildInputQuery(inputPhysicalIds)); break;}
		}

		sb.append(")");
		return sb.toString();
	}
}
