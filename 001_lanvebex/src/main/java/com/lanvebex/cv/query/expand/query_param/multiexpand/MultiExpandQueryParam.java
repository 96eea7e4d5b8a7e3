/*
 * Describes a multiexpand query: a set of expand, 3D expand and wrap sub-queries that are combined
 * by one operator. The outer parameter holds a single node plus the shared select and misc
 * settings. Callers pick an operator by replacing node, add parts through the addX methods, then
 * run mapping and check. check validates the operator and the part count, stamps each part with
 * the shared label and select options, and caps the total at MAX_UNION.
 */
package com.lanvebex.cv.query.expand.query_param.multiexpand;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.query_param.ExpandQueryParamInterfaceForBuilder;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandMiscParam;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandSelectParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;
import com.lanvebex.federated_search.NameMapping;

import java.util.ArrayList;
import java.util.List;

public class MultiExpandQueryParam implements ExpandQueryParamInterfaceForBuilder {
	/**
	 * The constructor default is none, and check rejects it, so a real operator must be supplied
	 * by replacing the node; minus also requires exactly two parts.
	 */
	public static enum MultiExpandOperator {
		none,
		union,
		intersection,
		minus
	}
	public static final class MultiExpandQueryNode {
		public final MultiExpandOperator operator;
		public final List<ExpandQueryParam> expandParam;
		public final List<Expand3DQueryParam> expand3DParam;
		public final List<WrapQueryParam> wrapParam;
		/**
		 * Holds every added part of all three kinds in insertion order; the typed lists keep them
		 * grouped by kind.
		 */
		public final List<ExpandQueryParam> paramOrder;

		public MultiExpandQueryNode(MultiExpandOperator operator) {
			this.operator = operator;
			this.expandParam = new ArrayList<ExpandQueryParam>();
			this.expand3DParam = new ArrayList<Expand3DQueryParam>();
			this.wrapParam = new ArrayList<WrapQueryParam>();
			this.paramOrder = new ArrayList<ExpandQueryParam>();
		}

		/**
		 * Forwards the mapping processor to every part, taking the expand parts first, then the 3D
		 * parts, then the wrap parts. The first exception stops the rest.
		 */
		public void mapping(NameMapping.QueryMappingProcessor mappingProcessor) throws InvalidQueryParameterException {
			for (ExpandQueryParam part : expandParam)
				part.mapping(mappingProcessor);
			for (Expand3DQueryParam part : expand3DParam)
				part.mapping(mappingProcessor);
			for (WrapQueryParam part : wrapParam)
				part.mapping(mappingProcessor);
		}

		/**
		 * Null is ignored, so a failed parse adds nothing and leaves the two lists in step.
		 */
		public void addExpand(ExpandQueryParam param) {
			if (param != null) {
				expandParam.add(param);
				paramOrder.add(param);
			}
		}

		public void addExpand3D(Expand3DQueryParam param) {
			if (param != null) {
				expand3DParam.add(param);
				paramOrder.add(param);
			}
		}

		public void addWrap(WrapQueryParam param) {
			if (param != null) {
				wrapParam.add(param);
				paramOrder.add(param);
			}
		}

		/**
		 * Returns count plus this node's number of parts. For example, union with 3 expands and 2
		 * wraps turns 0 into 5. Each part gets the label "multiexpand" before its own check runs.
		 * It gets the node's selectPGP and getMaterials only after that check, so the shared
		 * values override the part's own.
		 */
		public int check(long federated, int count, ExpandSelectParam multiExpandSelect) throws InvalidQueryParameterException {
			int result = count;
			if (operator == MultiExpandOperator.none) {
				throw new InvalidQueryParameterException("Multiexpand, invalid none operator");
			}
			final int nbParts = expandParam.size() + expand3DParam.size() + wrapParam.size();
			if (operator == MultiExpandOperator.minus && nbParts != 2) {
				throw new InvalidQueryParameterException("Multiexpand, minus is a binary operator");
			}
			result += nbParts;
			for (ExpandQueryParam param : expandParam) {
				param.misc.setLabel("multiexpand");
				param.check(federated);
				param.attrgraphParam.option.selectPGP = multiExpandSelect.selectPGP;
				param.attrgraphParam.option.getMaterials = multiExpandSelect.getMaterials;
			}
			for (Expand3DQueryParam param : expand3DParam) {
				param.misc.setLabel("multiexpand");
				param.check(federated);
				param.attrgraphParam.option.selectPGP = multiExpandSelect.selectPGP;
				param.attrgraphParam.option.getMaterials = multiExpandSelect.getMaterials;
			}
			for (WrapQueryParam param : wrapParam) {
				param.misc.setLabel("multiexpand");
				param.check(federated);
				param.attrgraphParam.option.selectPGP = multiExpandSelect.selectPGP;
				param.attrgraphParam.option.getMaterials = multiExpandSelect.getMaterials;
			}
			return result;
		}
	}

	public MultiExpandQueryNode node;
	public final ExpandSelectParam select;
	public final ExpandMiscParam misc;
	public boolean withBoundingBox = false;
	public boolean withNbChildren = false;

	/**
	 * Upper bound on the total number of parts across the whole query: 8 passes, 9 fails.
	 */
	private final static int MAX_UNION = 8;

	public MultiExpandQueryParam() {
		this.node = new MultiExpandQueryNode(MultiExpandOperator.none);
		this.select = new ExpandSelectParam();
		this.misc = new ExpandMiscParam();
	}

	@Override
	public String getQueryType() {
		return "MultiExpand";
	}

	@Override
	public void mapping(NameMapping.QueryMappingProcessor mappingProcessor) throws InvalidQueryParameterException {
		// A null node is skipped here; check is what rejects it.
		if (node != null) {
			node.mapping(mappingProcessor);
		}
	}

	@Override
	public void check(long federated) throws InvalidQueryParameterException {
		if (node == null) {
			throw new InvalidQueryParameterException("Empty multiexpand query");
		}
		final int count = node.check(federated, 0, select);
		if (count > MAX_UNION) {
			throw new InvalidQueryParameterException("Too many expand/expand3d/wrap in multiexpand: " + count + " Max: " + MAX_UNION);
		}
		// Reached when a union or intersection node has no parts, since none and minus fail inside
		// node.check.
		if (count <= 0) {
			throw new InvalidQueryParameterException("Empty multiexpand query");
		}
		misc.check();
	}

	@Override
	public String getLabel() {
		return misc.getLabel();
	}

	@Override
	public Long getMaxCountPath() {
		return misc.getMaxCountPath();
	}

	@Override
	public Long getMaxOutputPath() {
		return misc.getMaxOutputPath();
	}

	@Override
	public boolean isFCSUrlsWarningsEnabled() {
		return misc.isFCSURLsWarningsEnabled();
	}

	@Override
	public ExpandSelectParam getSelect() {
		return select;
	}

	@Override
	public ExpandMiscParam getMisc() {
		return misc;
	}
}
