/*
 * Turns search hits and facet categories into a JSONAnswer. addYesHit builds one JSONHit from
 * fixed metas (type icon, mxphid, modified and created dates), from the selected metas and from
 * the hit's own ds6w category tree. processDS6W adds the answer-level ds6w facets, and
 * processInfos fills the counts. Both category walks share processCategory, which hands each leaf
 * and its title path to a LeafFunctor. Display values come from SNResourceServices.getNLSValue
 * with the locale from the query builder.
 */
package com.lanvebex.cv.query.search;

import com.lanvebex.SNResourceServices.SNResourceServices;
import com.lanvebex.SNResourceServices.SNResourceServices.SNIconSize;
import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.query.NameMapping.EnoviaCVName;
import com.lanvebex.federated_search.search_utils.HitFacet;
import com.lanvebex.federated_search.search_utils.JSONAnswer;
import com.lanvebex.federated_search.search_utils.JSONHit;
import com.lanvebex.federated_search.search_utils.JSONHit.HitAttribute;
import com.lanvebex.federated_search.search_utils.Tag6w;
import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.matrixone.search.index.impl.IndexingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FederatedSearchProcessor extends SearchProcessor {

	/**
	 * Collects hits, facets and counts; ELLQLFederatedSearchQuery reads it to write the response.
	 */
	JSONAnswer jsonAnswer;
	/**
	 * Null when the request gives no locale option; it is passed to getNLSValue as it is.
	 */
	final Locale locale;

	/**
	 * Type strings set on attributes that are built here rather than copied from a meta's own
	 * type.
	 */
	private static class TypeName {
		public static String STRING = "STRING";
		public static String DATE = "DATE";
	}

	FederatedSearchProcessor(CVServletParam p, SearchServletQueryBuilder qb) {
		super(p,qb);

		// The locale option is used as a language code, so "fr" gives new Locale("fr").
		String extLocale = qb.getLocale();
		if (extLocale!=null)
			locale= new Locale(extLocale);
		else
			locale = null;

		jsonAnswer = new JSONAnswer();
	}

	/**
	 * Adds one attribute for each value of each mapped name's meta, so a multi-valued meta yields
	 * several attributes with the same Enovia name. Names whose meta is absent on the hit are
	 * skipped. The CV name reads the hit, and the Enovia name is what the JSON carries.
	 */
	private void addSelect(List<EnoviaCVName> l, String format, Hit h, JSONHit jsonHit, String policy) {

		for (EnoviaCVName name : l) {

			Meta meta = h.getMeta(name.getCVName());

			if (meta != null) {

				for (MetaValue metaValue : (List<MetaValue>) meta.getValues()) {

					HitAttribute attr = new HitAttribute();
					attr.format = format;
					attr.type   = metaValue.getType().toString();
					attr.field  = null;
					attr.name   = name.getEnoviaName();
					attr.value  = metaValue.getStringValue();
					attr.dispValue = SNResourceServices.getNLSValue(cvServletParam.getM1Context(), attr.name, policy, attr.value, locale);
					jsonHit.addAttribute(attr);
				}
			}
		}
	}

	@Override
	public void addYesHit(Hit h) {

		JSONHit jsonHit = new JSONHit();

		Meta metaPolicy = h.getMeta("policy");
		// An absent policy becomes the empty string, so getNLSValue always gets a non-null policy.
		String policy = (metaPolicy!=null)? metaPolicy.getStringValue() : "";

		Meta metaType = h.getMeta("type");

		if (metaType != null) {

			HitAttribute attr = new HitAttribute();
			attr.format = "attribute";
			attr.type   = TypeName.STRING;
			attr.field  = null;
			attr.name   = "type_icon_url";
			String type = SNResourceServices.getTypeIconProperty(cvServletParam.getM1Context(), metaType.getStringValue(), SNIconSize.SMALL);

			// An empty icon path gives an empty value rather than the bare host URL; otherwise the
			// path is appended to the host URL. No dispValue is set for the icon.
			attr.value =   (type.isEmpty()) ? "" : (cvServletParam.getHostURL() + type);
			jsonHit.addAttribute(attr);
		}

		// The same mxphid value is emitted twice, under resourceid and resourceid_tagger.
		Meta metaMxPhid = h.getMeta("mxphid");

		if (metaMxPhid != null) {
			HitAttribute attr = new HitAttribute();
			attr.format = "attribute";
			attr.type   = metaMxPhid.getType().toString();
			attr.field  = null;
			attr.name   = "resourceid";
			attr.value  = metaMxPhid.getStringValue();
			attr.dispValue = SNResourceServices.getNLSValue(cvServletParam.getM1Context(), attr.name, policy, attr.value, locale);
			jsonHit.addAttribute(attr);

			attr = new HitAttribute();
			attr.format = "attribute";
			attr.type   = metaMxPhid.getType().toString();
			attr.field  = null;
			attr.name   = "resourceid_tagger";
			attr.value  = metaMxPhid.getStringValue();
			attr.dispValue = SNResourceServices.getNLSValue(cvServletParam.getM1Context(), attr.name, policy, attr.value, locale);
			jsonHit.addAttribute(attr);
		}

		// The meta is looked up by the escaped field name, while the attribute keeps the plain
		// ds6w:modified name.
		Meta metaModified = h.getMeta(IndexingUtils.escapeFieldName("ds6w:modified"));

		if (metaModified != null) {
			HitAttribute attr = new HitAttribute();
			attr.format = "ds6w";
			attr.type   = TypeName.DATE.toString();
			attr.field  = null;
			attr.name   = "ds6w:modified";
			// Expects "M/D/Y T" text and rewrites it to "Y-M-D T". A value with no space, or with
			// fewer than three slash-separated parts, throws ArrayIndexOutOfBoundsException here.
			String[] dateMetaModified =  metaModified.getStringValue().split(" ")[0].split("/");
			String timeMetaModified =  metaModified.getStringValue().split(" ")[1];
			attr.value  = dateMetaModified[2] + "-" + dateMetaModified[0] + "-" + dateMetaModified[1] + " " + timeMetaModified;
			attr.dispValue = SNResourceServices.getNLSValue(cvServletParam.getM1Context(), attr.name, policy, attr.value, locale);
			jsonHit.addAttribute(attr);

			// The sort key is set only when ordering by update; putting the year first makes the
			// key compare by year, then month, then day.
			if (orderField!=null && orderField.equals("update")) {
				jsonHit.sort.sortValue = dateMetaModified[2]+"/"+dateMetaModified[0]+"/"+dateMetaModified[1];
				jsonHit.sort.sortType  = "date";
			}
		}

		// Same date rewrite as for the modified date, but the created date never sets the sort
		// key.
		Meta metaCreated = h.getMeta(IndexingUtils.escapeFieldName("ds6w:created"));

		if (metaCreated != null) {
			HitAttribute attr = new HitAttribute();
			attr.format = "ds6w";
			attr.type   = TypeName.DATE.toString();
			attr.field  = null;
			attr.name   = "ds6w:created";
			String[] dateMetaCreated =  metaCreated.getStringValue().split(" ")[0].split("/");
			String timeMetaCreated =  metaCreated.getStringValue().split(" ")[1];
			attr.value  = dateMetaCreated[2] + "-" + dateMetaCreated[0] + "-" + dateMetaCreated[1] + " " + timeMetaCreated;
			attr.dispValue = SNResourceServices.getNLSValue(cvServletParam.getM1Context(), attr.name, policy, attr.value, locale);
			jsonHit.addAttribute(attr);
		}

		// Attributes from the request's select lists, tagged attribute and ds6w respectively.
		addSelect(selectAttr, "attribute", h, jsonHit, policy);
		addSelect(selectDs6w,      "ds6w", h, jsonHit, policy);

		// Relevance ordering stores the hit score as text, with sort type integer.
		if (orderField!=null) {
			if (orderField.equals("relevance")) {
				jsonHit.sort.sortValue = ""+h.getScore();
				jsonHit.sort.sortType  = "integer";
			}
		}

		// The hit's own ds6w category tree becomes ds6w_facet attributes on this hit.
		processCategory(new LeafHitFunctor(h, jsonHit, policy), "ds6w");

		jsonAnswer.addHit(jsonHit);
	}

	/**
	 * Leaf handler for the answer-level walk: it reads groups from the whole answer and turns each
	 * leaf into a HitFacet with that category's hit count.
	 */
	private final class LeafFacetFunctor implements LeafFunctor {

		final SearchAnswer answer;

		public LeafFacetFunctor(SearchAnswer answer) {
			super();
			this.answer = answer;
		}

		@Override
		public CategoryGroup getCategoryGroup(final String name) {
			CategoryGroup categoryGroup = answer.getCategoryGroup(name);
			return categoryGroup;
		}

		@Override
		public void add(Category category, final String[] path) {
			HitFacet hitFacet = new HitFacet(path, category.getHitCount());
			// The facet object is unescaped before translation, and null is passed as the policy.
			hitFacet.object = IndexingUtils.unEscapeSlash(hitFacet.object);
			hitFacet.dispValue = SNResourceServices.getNLSValue(cvServletParam.getM1Context(), hitFacet.sixw, null, hitFacet.object, locale);
			jsonAnswer.addFacet(hitFacet);
		}
	}

	/**
	 * Leaf handler for one hit: it reads groups from the hit and adds each leaf as a ds6w_facet
	 * attribute, with type, field and sixw taken by Tag6w from the path.
	 */
	private final class LeafHitFunctor implements LeafFunctor {

		final Hit hit;
		final JSONHit jsonHit;
		final String policyStr;

		public LeafHitFunctor(Hit hit, JSONHit jsonHit, String policyStr) {
			super();
			this.hit      = hit;
			this.jsonHit  = jsonHit;
			this.policyStr = policyStr;
		}

		@Override
		public CategoryGroup getCategoryGroup(final String name) {
			CategoryGroup categoryGroup = hit.getCategoryGroup(name);
			return categoryGroup;
		}

		@Override
		public void add(final Category category, final String[] path) {
			HitAttribute attr = new HitAttribute();
			Tag6w tag6w = new Tag6w(path);
			attr.format = "ds6w_facet";
			attr.type   = tag6w.getType();
			attr.field  = tag6w.getField();
			attr.name   = tag6w.getSixw();
			attr.value  = IndexingUtils.unEscapeSlash(tag6w.getObject());
			attr.dispValue = SNResourceServices.getNLSValue(cvServletParam.getM1Context(), attr.name, policyStr, attr.value, locale);
			jsonHit.addAttribute(attr);
		}
	}

	/**
	 * Walks the group depth-first without recursion. stackNavigation holds one iterator per open
	 * level, and path holds the group name plus the title of each open category. A category with
	 * children pushes its iterator and breaks to descend; a leaf goes to fct and its title is
	 * popped. Example: group g holding category a with leaves b and c gives paths [g,a,b] then
	 * [g,a,c]. An absent group does nothing.
	 */
	public void processCategory(final LeafFunctor fct, final String name) {

		CategoryGroup categoryGroup = fct.getCategoryGroup(name);

		if (categoryGroup != null) {

			List<String>   path = new ArrayList<String>();
			List<Iterator<Category>> stackNavigation = new ArrayList<Iterator<Category>>();
			stackNavigation.add(categoryGroup.getCategories().iterator());
			path.add(categoryGroup.getName());

			while (!stackNavigation.isEmpty()) {

				int indexStack = stackNavigation.size();
				Iterator<Category> iterator = stackNavigation.get(indexStack - 1);
				while (iterator.hasNext()) {

					Category category = iterator.next();
					path.add(category.getTitle());
					Iterator<Category> subIterator = category.getCategories().iterator();
					if (subIterator.hasNext()) {
						stackNavigation.add(subIterator);
						break;

					} else {

						// toArray copies the path, so later pops do not change what the functor
						// received.
						fct.add(category, path.toArray(new String[0]));

						// removing current path
						path.remove(path.size() - 1);
					}
				}
				// An unchanged size means the loop ended because the iterator ran out, not because
				// a child was pushed; the level and its title are then dropped.
				if (indexStack == stackNavigation.size()) {
					// current level exhausted
					// removing current iterator
					stackNavigation.remove(indexStack - 1);
					// removing category
					path.remove(path.size() - 1);
				}
			}
		}
	}

	/**
	 * nhits is always set; nmatches is set only for relevance or update ordering.
	 */
	public void processInfos(SearchAnswer answer) {
		jsonAnswer.infos.nhits = answer.getNumberOfRetrievableHits();
		if (orderField!=null && (orderField.equals("relevance") || orderField.equals("update")))
			jsonAnswer.infos.nmatches = answer.getNumberOfMatches();
	}

	/**
	 * Answer-level facets use the same walk as the per-hit facets, over the ds6w group.
	 */
	public void processDS6W(SearchAnswer answer) {
		processCategory(new LeafFacetFunctor(answer), "ds6w");
	}

	/**
	 * Lets processCategory serve both sources: where the group comes from and what to do with each
	 * leaf.
	 */
	private interface LeafFunctor {
		public CategoryGroup getCategoryGroup(final String name);
		public void add(final Category category, final String[] path);
	}
}
