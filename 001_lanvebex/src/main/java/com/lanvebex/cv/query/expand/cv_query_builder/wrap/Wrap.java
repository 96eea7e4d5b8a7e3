/*
 * Builds the #wrapquery expression around a find-path filter and a cut filter as child nodes.
 * build stores the optional filters on the SearchQuery, then writes the option block and volume
 * field, then the config and volume filters. After those come a fixed list of #query references,
 * the child output and any subclass arguments. The named sub-queries are saved last. Subclasses
 * such as View change only queryName and buildAdditionnalParameter.
 */
package com.lanvebex.cv.query.expand.cv_query_builder.wrap;

import com.lanvebex.cv.query.expand.cv_query_builder.MultiNode;
import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph.ExpandGraphAndStaticQuery;
import com.lanvebex.cv.query.expand.cv_query_builder.attrgraph3d.Attrgraph3D;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.CutFilter;
import com.lanvebex.cv.query.expand.cv_query_builder.filter.FindPathFilter;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;
import com.lanvebex.cv.security.Security;
import com.exalead.searchapi.xmlv10.client.SearchQuery;

import java.util.Arrays;

public class Wrap extends MultiNode {
	/**
	 * Not final because build wraps it in braces in place.
	 */
	protected String option;
	private final Attrgraph3D attrgraph3D;

	@Override
	public void build(StringBuilder out, SearchQuery sq, Security sec) {
		// These checks run only with assertions enabled; without them a missing sub-query surfaces
		// later as a null or empty reference.
		assert attrgraph3D.attrgraphParam.volume_filter_query != null;
		assert !attrgraph3D.attrgraphParam.expand_iter.isNull();
		assert !attrgraph3D.attrgraphParam.expand_iter.getOption().isEmpty();
		assert !attrgraph3D.attrgraphParam.root_query.isNull();
		assert !attrgraph3D.graphStaticQuery.instance_query.isNull();
		assert !attrgraph3D.graphStaticQuery.reference_representation_query.isNull();
		assert !attrgraph3D.graphStaticQuery.config_dico_query.isNull();
		assert !attrgraph3D.attrgraphParam.iterative_filter_query.isNull();
		assert !attrgraph3D.attrgraphParam.overloaded_minors_query.isNull();
		assert !attrgraph3D.attrgraphParam.allrefs_from_overloaded_majors_query.isNull();
		// Each optional filter is stored on the query only when it is set.
		if (!attrgraph3D.attrgraphParam.iterative_filter_query_bo.isNull())
			attrgraph3D.attrgraphParam.iterative_filter_query_bo.saveQuery(sq);
		if (!attrgraph3D.attrgraphParam.type_filter_query_bo.isNull())
			attrgraph3D.attrgraphParam.type_filter_query_bo.saveQuery(sq);
		if (!attrgraph3D.attrgraphParam.iterative_filter_query_rel.isNull())
			attrgraph3D.attrgraphParam.iterative_filter_query_rel.saveQuery(sq);
		if (!attrgraph3D.attrgraphParam.type_filter_query_rel.isNull())
			attrgraph3D.attrgraphParam.type_filter_query_rel.saveQuery(sq);
		// The braced form is stored back into the field, so each further build adds another pair,
		// e.g. "a", "{a}", "{{a}}"; an empty option prints nothing.
		if (!option.isEmpty())
			option = '{' + option + '}';
		out.append(queryName()).append(option).append('(');
		out.append(Attrgraph3D.attrgraphVolumeField);
		out.append('"').append(attrgraph3D.attrgraphParam.config_filter.getOption()).append("\",");
		attrgraph3D.attrgraphParam.volume_filter_query.build(out, sq, sec);
		out.append(',');
		out.append("#query(").append(attrgraph3D.attrgraphParam.root_query.getName()).append(") ");
		out.append("#query(").append("instance_query").append(") ");
		out.append("#query(").append("reference_representation_query").append(") ");
		out.append("#query(").append("config_dico_query").append(") ");
		// The iterative filter is written inline as query text, unlike the neighbours referenced
		// by name.
		out.append(attrgraph3D.attrgraphParam.iterative_filter_query.getQuery()).append(' ');
		out.append("#query(").append(attrgraph3D.attrgraphParam.overloaded_minors_query.getName()).append(") ");
		out.append("#query(").append(attrgraph3D.attrgraphParam.allrefs_from_overloaded_majors_query.getName())
				.append(") ");
		out.append("#query(").append("octree_query").append("),");
		// Comparing lengths detects whether any child wrote anything; if none did, #none fills the
		// argument slot.
		int tmpIndex = out.length();
		for (Node n : node) {
			n.build(out, sq, sec);
		}
		if (tmpIndex == out.length()) {
			out.append("#none");
		}
		buildAdditionnalParameter(out);
		out.append(')');
		// The three sub-queries referenced by name in the expression are stored on sq so those
		// names can be found.
		attrgraph3D.attrgraphParam.root_query.saveQuery(sq);
		attrgraph3D.attrgraphParam.overloaded_minors_query.saveQuery(sq);
		attrgraph3D.attrgraphParam.allrefs_from_overloaded_majors_query.saveQuery(sq);
	}

	protected String queryName() {
		return "#wrapquery";
	}

	protected void buildAdditionnalParameter(StringBuilder out) {
	}

	protected Wrap(WrapQueryParam eqp, ExpandGraphAndStaticQuery graphQuery, String wrapOption) {
		// Children run in this order: find-path filter first, then cut filter at the configured
		// depth.
		super(Arrays.asList(
				new FindPathFilter(null, eqp.findPathFilterParam),
				new CutFilter(null, eqp.misc.cut_path_depth)
		));
		option = wrapOption;
		attrgraph3D = new Attrgraph3D(eqp, graphQuery);
	}

	public Wrap(WrapQueryParam eqp, ExpandGraphAndStaticQuery graphQuery) {
		this(eqp, graphQuery, new WrapOption<>(eqp.getOptionWrap()).get());
	}

}
