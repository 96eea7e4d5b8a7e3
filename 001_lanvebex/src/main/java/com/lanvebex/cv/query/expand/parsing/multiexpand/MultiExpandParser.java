/*
 * Turns a multiexpand JSON request into a MultiExpandQueryParam. It builds a tree node whose
 * operator comes from the top-level key "union", "intersection" or "minus", and fills it with
 * expand, expand3d and wrap sub-queries read from arrays. Other top-level keys go to the select
 * parser, or are logged and checked against reserved keywords. After parsing, bounding-box and
 * child-count flags are forbidden inside expand3d and wrap entries, and are then copied down from
 * the multiexpand level.
 */
package com.lanvebex.cv.query.expand.parsing.multiexpand;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.parsing.ExpandParserUtils;
import com.lanvebex.cv.query.expand.parsing.ExpandParsingConstant;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandParser;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandSelectParser;
import com.lanvebex.cv.query.expand.parsing.expand3d.Expand3DParser;
import com.lanvebex.cv.query.expand.parsing.wrap.WrapParser;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.cv.query.expand.query_param.multiexpand.MultiExpandQueryParam;
import com.lanvebex.cv.query.expand.query_param.wrap.WrapQueryParam;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.util.List;

import org.slf4j.Logger;

public final class MultiExpandParser implements ExpandParsingConstant {
	private static final Logger logger = Log.logger(MultiExpandParser.class);

	/**
	 * Array element handler that parses one expand object per element and attaches it to the node;
	 * the 3D and wrap handlers below reuse its node and counter fields.
	 */
	private static class ParserArrayExpand implements JSONUtils.ParserArrayObject {
		final MultiExpandQueryParam.MultiExpandQueryNode node;
		/**
		 * Running index used to give each sub-query a unique prefix; it is read back by the node
		 * parser after the array is done.
		 */
		int nbExpand;

		ParserArrayExpand(final MultiExpandQueryParam.MultiExpandQueryNode node, final int nbExpand) {
			this.node = node;
			this.nbExpand = nbExpand;
		}

		@Override
		public void parseArray(final JsonParser parser, final String name) throws ParsingException {
			// Post-increment makes the first element get "0_", the next "1_", and so on,
			// continuing from whatever count the node parser passed in.
			final ExpandQueryParam param = new ExpandQueryParam(nbExpand++ + "_");

			ExpandParserUtils.parseJSONQuery(parser, new ExpandParser.ParseExpandObjectJSONQuery(param));

			node.addExpand(param);
		}
	}

	/**
	 * Same flow as the base handler, but each element becomes an Expand3DQueryParam added through
	 * addExpand3D.
	 */
	private static final class ParserArrayExpand3D extends ParserArrayExpand {

		ParserArrayExpand3D(final MultiExpandQueryParam.MultiExpandQueryNode node, final int nbExpand) {
			super(node, nbExpand);
		}

		@Override
		public void parseArray(final JsonParser parser, final String name) throws ParsingException {
			final Expand3DQueryParam param = new Expand3DQueryParam(nbExpand++ + "_");

			ExpandParserUtils.parseJSONQuery(parser, new Expand3DParser.ParseExpand3DObjectJSONQuery(param));

			node.addExpand3D(param);
		}
	}

	/**
	 * Same flow again, producing WrapQueryParam entries added through addWrap.
	 */
	private static final class ParserArrayWrap extends ParserArrayExpand {

		ParserArrayWrap(final MultiExpandQueryParam.MultiExpandQueryNode node, final int nbExpand) {
			super(node, nbExpand);
		}

		@Override
		public void parseArray(final JsonParser parser, final String name) throws ParsingException {
			final WrapQueryParam param = new WrapQueryParam(nbExpand++ + "_");

			ExpandParserUtils.parseJSONQuery(parser, new WrapParser.ParseWrapObjectJSONQuery(param));

			node.addWrap(param);
		}
	}

	/**
	 * Object handler for the body of an operator key; it dispatches each member key to the
	 * matching array handler.
	 */
	private static class ParserMultiExpandNode implements JSONUtils.ParserObject {
		final MultiExpandQueryParam.MultiExpandQueryNode node;

		/**
		 * Shared across all arrays of this node, so prefixes stay unique across array kinds: an
		 * "expand" array of two items yields "0_" and "1_", then a "wrap" array of one item yields
		 * "2_".
		 */
		int nbExpand = 0;

		public ParserMultiExpandNode(final MultiExpandQueryParam.MultiExpandQueryNode node) {
			this.node = node;
		}

		@Override
		public void parse(final JsonParser parser, final String name) throws ParsingException {
			// Reads the member name at the parser's current position, which is expected to be a
			// key.
			final String key = parser.getString();

			switch (key) {
			case "expand":
				final ParserArrayExpand expand = new ParserArrayExpand(node, nbExpand);
				JSONUtils.parseArrayObject(parser, name + "_" + "expand", expand);
				// Copies the advanced counter back so the next array continues numbering instead
				// of restarting at zero.
				nbExpand = expand.nbExpand;
				break;
			case "expand3d":
				final ParserArrayExpand3D expand3D = new ParserArrayExpand3D(node, nbExpand);
				JSONUtils.parseArrayObject(parser, name + "_expand3d", expand3D);
				nbExpand = expand3D.nbExpand;
				break;
			case "wrap":
				final ParserArrayWrap wrap = new ParserArrayWrap(node, nbExpand);
				JSONUtils.parseArrayObject(parser, name + "_wrap", wrap);
				nbExpand = wrap.nbExpand;
				break;
			default:
				// Unrecognised members are only logged, not rejected, and the node is left
				// unchanged.
				logger.debug("Json Parsing {}, unknown parameter: {}", name, key);
				break;
			}
		}
	}

	/**
	 * Returns false without touching the parser when the key is not an operator, so the caller can
	 * try other handlers. For an operator key it consumes the whole object value and returns true.
	 */
	private static boolean parseMultiExpand(final JsonParser parser, final MultiExpandQueryParam param,
			MultiExpandQueryParam.MultiExpandQueryNode node, final String key) throws ParsingException {
		MultiExpandQueryParam.MultiExpandOperator operator = MultiExpandQueryParam.MultiExpandOperator.none;

		switch (key) {
		case "union":
			operator = MultiExpandQueryParam.MultiExpandOperator.union;
			break;
		case "intersection":
			operator = MultiExpandQueryParam.MultiExpandOperator.intersection;
			break;
		case "minus":
			operator = MultiExpandQueryParam.MultiExpandOperator.minus;
			break;
		default:
			break;
		}

		if (operator != MultiExpandQueryParam.MultiExpandOperator.none) {
			// The public entry point always passes null, so each operator key creates a fresh top
			// node; a second operator key replaces param.node with a new one.
			if (node == null) {
				//the top node
				node = new MultiExpandQueryParam.MultiExpandQueryNode(operator);
				param.node = node;
			}

			final ParserMultiExpandNode nodeParser = new ParserMultiExpandNode(node);
			// The name passed for nested parsing is, for example, "multiexpand_union", and arrays
			// inside it become "multiexpand_union_expand".
			JSONUtils.parseObject(parser, "multiexpand_" + operator, nodeParser);

			return true;
		}

		return false;
	}

	/**
	 * Convenience overload for top-level keys, where no node exists yet.
	 */
	private static boolean parseMultiExpand(final JsonParser parser, final MultiExpandQueryParam param, final String key)
			throws ParsingException {
		return parseMultiExpand(parser, param, null, key);
	}

	/**
	 * Parse a multiexpand request
	 *
	 * @param parser,          the content of the request
	 * @return query schema data
	 * @throws JsonParsingException
	 * @throws ParsingException
	 * @throws InvalidQueryParameterException 
	 */
	public static MultiExpandQueryParam parseMultiExpandJSONQuery(final JsonParser parser)
			throws JsonParsingException, ParsingException, InvalidQueryParameterException {
		final MultiExpandQueryParam param = new MultiExpandQueryParam();

		JsonParser.Event event = null;

		// Reads events until the first END_OBJECT seen at this level. Nested objects and arrays
		// are consumed by the helpers, so their closing events are not seen here.
		while (parser.hasNext() && event != JsonParser.Event.END_OBJECT) {
			event = parser.next();

			if (event == JsonParser.Event.KEY_NAME) {
				final String key = parser.getString();

				// Operator keys are tried before select keys; a key handled by either skips the
				// unknown-key path.
				if (parseMultiExpand(parser, param, key)) {
					continue;
				}

				if (ExpandSelectParser.parseMultiExpandSelect(parser, param, key)) {
					continue;
				}

				logger.debug("Json Parsing, unknown parameter: {}", key);

				// Runs after the debug log, so an unknown key is first logged and then checked
				// against the reserved keywords.
				ExpandParserUtils.checkNotReservedKeyword(key);
			}
		}

		// Relies on param.node having been set by an operator key during the loop above.
		checkBoundingBoxNbChildren(param, param.node.expand3DParam);
		checkBoundingBoxNbChildren(param, param.node.wrapParam);
		
		return param;
	}
	
	/**
	 * The check and the copy run in a single pass, so each entry is validated before its flags are
	 * overwritten. An entry that sets its own bounding box or child count aborts the whole request
	 * with InvalidQueryParameterException.
	 */
	private static void checkBoundingBoxNbChildren(final MultiExpandQueryParam param, final List<? extends Expand3DQueryParam> list) throws InvalidQueryParameterException {
		assert list != null;
		
		for (int i = 0; i < list.size(); i++) {
			final Expand3DQueryParam expandParam = list.get(i);

			if (expandParam.getOption3D().getbbox) {
				throw new InvalidQueryParameterException("multiexpand: boundingbox in a expand3d/wrap node");
			}

			if (expandParam.getOption3D().nbChildren) {
				throw new InvalidQueryParameterException("multiexpand: nbchildren in a expand3d/wrap node");
			}

			// the multiexpand-level settings apply to every node
			expandParam.getOption3D().getbbox = param.withBoundingBox;
			expandParam.getOption3D().nbChildren = param.withNbChildren;
		}
	}
}
