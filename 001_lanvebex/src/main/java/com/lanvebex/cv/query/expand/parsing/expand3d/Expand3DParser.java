/*
 * Reads a JSON expand-3D query from a streaming jakarta JsonParser into a new Expand3DQueryParam.
 * Each top-level key is handed to ParseExpand3DObjectJSONQuery.run, which offers it to the generic
 * expand parser, then the volume_filter parser, then the generic and 3D attrgraph options, and
 * finally the select parser. The volume_filter value is read recursively into a VolumeFilterNode
 * tree. The box, sphere, ray, shape and assemblyshape keys add leaf filters to the current node,
 * while and/or keys add a child node and recurse into it. Each leaf kind has an object parser,
 * which creates its filter on the first key it sees, and an array parser, which builds one fresh
 * object parser per element and calls check on it once that element has been read.
 */
package com.lanvebex.cv.query.expand.parsing.expand3d;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.parsing.ExpandParserUtils;
import com.lanvebex.cv.query.expand.parsing.ExpandParsingConstant;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandParser;
import com.lanvebex.cv.query.expand.parsing.expand.ExpandSelectParser;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.expand3d.Expand3DQueryParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam.AssemblyShapeFilterParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam.BoxFilterParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam.RayFilterParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam.ShapeFilterParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam.SphereFilterParam;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam.VolumeFilterNode;
import com.lanvebex.cv.query.expand.query_param.expand3d.VolumeFilterParam.VolumeFilterOperator;
import com.lanvebex.federated_search.JSONUtils;
import com.lanvebex.federated_search.exceptions.ParsingException;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;
import jakarta.json.stream.JsonParsingException;

import org.slf4j.Logger;

public final class Expand3DParser implements ExpandParsingConstant {

	private static final Logger logger = Log.logger(Expand3DParser.class);

	/**
	 * Returns true once the key has been consumed. Generic expand keys are tried first, so any key
	 * that ExpandParser.parseExpand accepts never reaches the volume filter parser.
	 */
	public static boolean parseExpand3D(JsonParser parser, Expand3DQueryParam param, String key) throws ParsingException {
		if(ExpandParser.parseExpand(parser, param, key)) {
			return true;
		}
		if(parseVolumeFilter(parser, param, key)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false for any key other than boundingbox and nbchildren, so the caller can offer the
	 * key to another parser.
	 */
	public static boolean parseAttrgraph3DOption(JsonParser parser, Expand3DAttrgraphOption option, String key) throws ParsingException {
		switch (key) {
		case "boundingbox":
			option.getbbox = JSONUtils.parseBool(parser, "boundingbox");
			break;
		case "nbchildren":
			option.nbChildren = JSONUtils.parseBool(parser, "nbchildren");
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * The generic attrgraph option parser runs first. Because || short-circuits, the 3D-specific
	 * keys are only tried when the generic parser declines the key.
	 */
	private static boolean parseExpand3DOption(JsonParser parser, Expand3DQueryParam param, String key) throws ParsingException {
		if(ExpandParser.parseAttrgraphOption(parser, param.attrgraphParam.option, key) || parseAttrgraph3DOption(parser, param.getOption3D(), key) ) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Adapts parseVolumeFilter(JsonParser, VolumeFilterNode, String) to a ParserObject. Every key
	 * of one JSON object is therefore dispatched against the same node.
	 */
	private static final class ParserVolumeFilter implements JSONUtils.ParserObject{

		/**
		 * Read directly by parseVolumeFilter(JsonParser, Expand3DQueryParam, String) after
		 * parsing, so the filled node can be handed to setVolumeFilter.
		 */
		private final VolumeFilterNode filter;
		public ParserVolumeFilter(VolumeFilterNode filter) {
			super();
			this.filter = filter;
		}
		
		@Override
		public void parse(JsonParser parser, String key) throws ParsingException {
			parseVolumeFilter(parser, filter, key);
		}
	}

	/**
	 * Used for an array value of and/or. Every element is parsed into the same child node, so
	 * "and":[{"box":...},{"sphere":...}] adds both leaves to one and-node.
	 */
	private static final class ParserVolumeFilterArray implements JSONUtils.ParserArrayObject{

		public final VolumeFilterNode node;
		public ParserVolumeFilterArray(VolumeFilterNode node) {
			super();
			this.node = node;
		}
		
		@Override
		public void parseArray(JsonParser parser, String key) throws ParsingException {
			JSONUtils.parseObject(parser, key, new ParserVolumeFilter(node), Event.START_OBJECT);	
		}
	
	}

	/**
	 * Collects the fields of one JSON box object into one BoxFilterParam owned by the node.
	 */
	private static final class ParserVolumeFilterBox implements JSONUtils.ParserObject{
		
		private final VolumeFilterNode node;
		private BoxFilterParam filter;
		public ParserVolumeFilterBox(VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parse(JsonParser parser, String key) throws ParsingException {
			// The filter is created lazily on the first key. An empty object {} therefore adds no
			// box to the node, and check then has nothing to validate.
			if(filter == null) {
				filter = node.addBoxFilter();
			}
			parseVolumeFilterBox(parser, filter, key);			
		}
		
		/**
		 * Must run only after the whole object has been read, because node.check sees the filter
		 * with every field already set. Both callers call it after parseObject or
		 * parseObjectOrArray returns.
		 */
		public void check() throws ParsingException {
			if(filter != null) {
				node.check(filter);
			}
		}
	}
	
	private static final class ParserVolumeFilterBoxArray implements JSONUtils.ParserArrayObject{

		public final VolumeFilterNode node;
		public ParserVolumeFilterBoxArray(VolumeFilterNode node) {
			super();
			this.node = node;
		}
		
		@Override
		public void parseArray(JsonParser parser, String key) throws ParsingException {
			// A new box parser per element makes each array element a separate box filter. Reusing
			// one instance would merge the fields of all elements into a single filter.
			ParserVolumeFilterBox box = new ParserVolumeFilterBox(node);
			JSONUtils.parseObject(parser, key, box, Event.START_OBJECT);
			box.check();
		}
	
	}

	/**
	 * Takes the field name from the parser's current event through getString, so the parser must
	 * be positioned on the key name. The key argument only prefixes the names passed to JSONUtils,
	 * for example key + "_corner_min". Coordinates stay as the strings JSONUtils returns; no
	 * numeric checking happens here.
	 */
	public static void parseVolumeFilterBox(JsonParser parser, BoxFilterParam param, String key) throws ParsingException {
		final String name = parser.getString();
		switch (name) {
		case "corner_min":
			param.corner_min = JSONUtils.parseListString(parser, key + "_corner_min");
			break;
		case "corner_max":
			param.corner_max = JSONUtils.parseListString(parser, key + "_corner_max");
			break;
		case "transformation_matrix":
			param.transformation_matrix = JSONUtils.parseListString(parser, key + "_transformation_matrix");
			break;
		case "intersection_mode":
			param.intersection_mode = JSONUtils.parseString(parser, key + "_intersection_mode");
			break;
		case "maybe3d":
			param.maybe3d = JSONUtils.parseBool(parser, key + "_maybe3d");
			break;
		default:
			// An unknown field does not fail the parse; it is only logged at debug level.
			logger.debug("Json Parsing {}, unknown parameter: {}", key, name);
			break;
		}
	}
	
	/**
	 * Same lazy create-then-check pattern as the box parser, producing a SphereFilterParam.
	 */
	private static final class ParserVolumeFilterSphere implements JSONUtils.ParserObject{
		
		private final VolumeFilterNode node;
		private SphereFilterParam filter;
		public ParserVolumeFilterSphere(VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parse(JsonParser parser, String key) throws ParsingException {
			if(filter == null) {
				filter = node.addSphereFilter();
			}
			parseVolumeFilterSphere(parser, filter, key);			
		}
		
		public void check() throws ParsingException {
			if(filter != null) {
				node.check(filter);
			}
		}
	}


	/**
	 * Gives each array element its own sphere parser, and so its own SphereFilterParam, checked as
	 * soon as that element ends.
	 */
	private static final class ParserVolumeFilterSphereArray implements JSONUtils.ParserArrayObject{
	
		private final VolumeFilterNode node;
		public ParserVolumeFilterSphereArray(VolumeFilterNode node) {
			super();
			this.node = node;
		}
		
		@Override
		public void parseArray(JsonParser parser, String key) throws ParsingException {
			ParserVolumeFilterSphere box = new ParserVolumeFilterSphere(node);
			JSONUtils.parseObject(parser, key, box, Event.START_OBJECT);	
			box.check();
		}
	
	}

	/**
	 * Fills center, radius, intersection_mode and maybe3d from the field named at the parser's
	 * current position. radius is stored as a string, not a number.
	 */
	public static void parseVolumeFilterSphere(JsonParser parser, SphereFilterParam param, String key) throws ParsingException {
		final String name = parser.getString();
		switch (name) {
		case "center":
			param.center = JSONUtils.parseListString(parser, key + "_center");
			break;
		case "radius":
			param.radius = JSONUtils.parseString(parser, key + "_radius");
			break;
		case "intersection_mode":
			param.intersection_mode = JSONUtils.parseString(parser, key + "_intersection_mode");
			break;
		case "maybe3d":
			param.maybe3d = JSONUtils.parseBool(parser, key + "_maybe3d");
			break;
		default:
			logger.debug("Json Parsing {}, unknown parameter: {}", key, name);
			break;
		}
	}

	/**
	 * Same lazy create-then-check pattern as the box parser, producing a RayFilterParam.
	 */
	private static final class ParserVolumeFilterRay implements JSONUtils.ParserObject{
		
		private final VolumeFilterNode node;
		private RayFilterParam filter;

		public ParserVolumeFilterRay(VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parse(JsonParser parser, String key) throws ParsingException {
			if(filter == null) {
				filter = node.addRayFilter();
			}
			parseVolumeFilterRay(parser, filter, key);			
		}
		
		public void check() throws ParsingException {
			if(filter != null) {
				node.check(filter);
			}
		}
	}

	/**
	 * Gives each array element its own ray parser, and so its own RayFilterParam.
	 */
	private static final class ParserVolumeFilterRayArray implements JSONUtils.ParserArrayObject{
	
		private final VolumeFilterNode node;
		public ParserVolumeFilterRayArray(VolumeFilterNode node) {
			super();
			this.node = node;
		}
		
		@Override
		public void parseArray(JsonParser parser, String key) throws ParsingException {
			ParserVolumeFilterRay ray = new ParserVolumeFilterRay(node);
			JSONUtils.parseObject(parser, key, ray, Event.START_OBJECT);		
			ray.check();
		}
	
	}

	/**
	 * A ray takes option, origin and direction, and unlike box and sphere it has no
	 * intersection_mode case. That key falls into default and is only logged.
	 */
	public static void parseVolumeFilterRay(JsonParser parser, RayFilterParam param, String key) throws ParsingException {
		final String name = parser.getString();
		switch (name) {
		case "option":
			param.option = JSONUtils.parseString(parser, key + "_option");
			break;
		case "origin":
			param.origin = JSONUtils.parseListString(parser, key + "_origin");
			break;
		case "direction":
			param.direction = JSONUtils.parseListString(parser, key + "_direction");
			break;
		case "maybe3d":
			param.maybe3d = JSONUtils.parseBool(parser, key + "_maybe3d");
			break;
		default:
			logger.debug("Json Parsing {}, unknown parameter: {}", key, name);
			break;
		}
	}
	
	/**
	 * Same lazy create-then-check pattern, producing a ShapeFilterParam. Its fields are public,
	 * unlike those of the other leaf parsers.
	 */
	private static final class ParserVolumeFilterShape implements JSONUtils.ParserObject{

		public final VolumeFilterNode node;
		public ShapeFilterParam filter;

		public ParserVolumeFilterShape(VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parse(JsonParser parser, String key) throws ParsingException {
			if(filter == null) {
				filter= node.addShapeFilter();
			}
			parseVolumeFilterShape(parser, filter, key);			
		}

		public void check() throws ParsingException {
			if(filter != null) {
				node.check(filter);
			}
		}
	}
	
	/**
	 * Gives each array element its own shape parser, and so its own ShapeFilterParam.
	 */
	private static final class ParserVolumeFilterShapeArray implements JSONUtils.ParserArrayObject{

		private final VolumeFilterNode node;
		public ParserVolumeFilterShapeArray(VolumeFilterNode node) {
			super();
			this.node = node;
		}
		
		@Override
		public void parseArray(JsonParser parser, String key) throws ParsingException {
			ParserVolumeFilterShape shape = new ParserVolumeFilterShape(node);
			JSONUtils.parseObject(parser, key, shape, Event.START_OBJECT);	
			shape.check();
		}
	
	}

	/**
	 * Reads a shape reference by physicalid or by a list path of ids, along with its placement and
	 * matching options. inverted appears only on this leaf kind.
	 */
	public static void parseVolumeFilterShape(JsonParser parser, ShapeFilterParam param, String key) throws ParsingException {
		final String name  = parser.getString();
		switch (name) {
		case "physicalid":
			param.shape_physicalid = JSONUtils.parseString(parser, key + "_physicalid");
			break;
		case "path_physicalid":
			param.shape_path_physicalid = JSONUtils.parseListString(parser, key + "_path_physicalid");
			break;
		case "transformation_matrix":
			param.transformation_matrix = JSONUtils.parseListString(parser, key + "_transformation_matrix");
			break;
		case "distance":
			param.distance = JSONUtils.parseString(parser, key + "_distance");
			break;
		case "intersection_mode":
			param.intersection_mode = JSONUtils.parseString(parser, key + "_intersection_mode");
			break;
		case "maybe3d":
			param.maybe3d = JSONUtils.parseBool(parser, key + "_maybe3d");
			break;
		case "inverted":
			param.inverted = JSONUtils.parseBool(parser, key + "_inverted");
			break;	
		default:
			logger.debug("Json Parsing {}, unknown parameter: {}", key, name);
			break;
		}
	}

	/**
	 * Same lazy create-then-check pattern, producing an AssemblyShapeFilterParam.
	 */
	private static final class ParserVolumeFilterAssemblyShape implements JSONUtils.ParserObject{
		
		private final VolumeFilterNode node;
		private AssemblyShapeFilterParam filter;

		public ParserVolumeFilterAssemblyShape(VolumeFilterNode node) {
			super();
			this.node = node;
		}

		@Override
		public void parse(JsonParser parser, String key) throws ParsingException {
			if(filter == null) {
				filter= node.addAssemblyShapeFilter();
			}
			parseVolumeFilterAssemblyShape(parser, filter, key);			
		}

		public void check() throws ParsingException {
			if(filter != null) {
				node.check(filter);
			}
		}
	}
	
	/**
	 * Gives each array element its own assembly-shape parser, and so its own
	 * AssemblyShapeFilterParam.
	 */
	private static final class ParserVolumeFilterAssemblyShapeArray implements JSONUtils.ParserArrayObject{

		private final VolumeFilterNode node;
		public ParserVolumeFilterAssemblyShapeArray(VolumeFilterNode node) {
			super();
			this.node = node;
		}
		
		@Override
		public void parseArray(JsonParser parser, String key) throws ParsingException {
			ParserVolumeFilterAssemblyShape shape = new ParserVolumeFilterAssemblyShape(node);
			JSONUtils.parseObject(parser, key, shape, Event.START_OBJECT);	
			shape.check();
		}
	
	}

	/**
	 * The field name is first offered to ExpandParser.parseAttrgraph with the whole param, so any
	 * attrgraph key it accepts takes priority over the local switch.
	 */
	public static void parseVolumeFilterAssemblyShape(JsonParser parser, AssemblyShapeFilterParam param, String key) throws ParsingException {
		final String name  = parser.getString();
		if(!ExpandParser.parseAttrgraph(parser, param, name)) {
			switch (name) {
			case "distance":
				param.distance = JSONUtils.parseString(parser, key + "_distance");
				break;
			case "intersection_mode":
				param.intersection_mode = JSONUtils.parseString(parser, key + "_intersection_mode");
				break;
			case "riipath":
				// riipath is written into the nested option object rather than onto param itself.
				param.option.riipath = JSONUtils.parseBool(parser, "riipath");
				break;
			case "maybe3d":
				param.maybe3d = JSONUtils.parseBool(parser, key + "_maybe3d");
				break;	
			default:
				logger.debug("Json Parsing {}, unknown parameter: {}", key, name);
				break;
			}
		}
	}

	/**
	 * Handles only the top-level volume_filter key. The object is parsed into the node returned by
	 * getVolumeFilter, and that same node is then passed back through setVolumeFilter.
	 */
	private static boolean parseVolumeFilter(JsonParser parser, Expand3DQueryParam param, String key) throws ParsingException {
		switch (key) {
		case "volume_filter":{
			ParserVolumeFilter filter = new ParserVolumeFilter(param.getVolumeFilter());
			JSONUtils.parseObject(parser, "volume_filter", filter);
			try {
				param.setVolumeFilter(filter.filter);
			} catch (InvalidQueryParameterException e) {
				// Wrapping the exception keeps ParsingException as the single checked parse
				// failure that callers see.
				throw new ParsingException(e);
			}
			return true;
		}
		default: return false;
		}
	}
	
	/**
	 * Dispatches one key of a filter object. Leaf keys accept either one object or an array of
	 * objects, and and/or add a child node whose content is parsed recursively.
	 */
	public static void parseVolumeFilter(JsonParser parser, VolumeFilterNode node, String key) throws ParsingException {
		final String name = parser.getString();
		switch (name) {
		case "box":{
			ParserVolumeFilterBox box = new ParserVolumeFilterBox(node);
			JSONUtils.parseObjectOrArray(parser, box, new ParserVolumeFilterBoxArray(node), key + "_box");	
			// When the value is an array, this object-form parser never sees a key, so its filter
			// stays null and check does nothing. Each element is checked inside
			// ParserVolumeFilterBoxArray instead. The same holds for the other leaf kinds below.
			box.check();
			break;
		}
		case "sphere":{
			ParserVolumeFilterSphere sphere = new ParserVolumeFilterSphere(node);
			JSONUtils.parseObjectOrArray(parser, sphere, new ParserVolumeFilterSphereArray(node), key + "_sphere");	
			sphere.check();
			break;
		}
		case "ray":{
			ParserVolumeFilterRay ray = new ParserVolumeFilterRay(node);
			JSONUtils.parseObjectOrArray(parser, ray, new ParserVolumeFilterRayArray(node), key + "_ray");	
			ray.check();
			break;
		}
		case "shape":{
			ParserVolumeFilterShape shape = new ParserVolumeFilterShape(node);
			JSONUtils.parseObjectOrArray(parser, shape , new ParserVolumeFilterShapeArray(node),key + "_shape");	
			shape.check();
			break;
		}
		case "assemblyshape":{
			ParserVolumeFilterAssemblyShape shape = new ParserVolumeFilterAssemblyShape(node);
			JSONUtils.parseObjectOrArray(parser, shape , new ParserVolumeFilterAssemblyShapeArray(node),key + "_assemblyshape");	
			shape.check();
			break;
		}
		case "and":{
			// A node whose operator is none and which already holds a filter cannot also take an
			// operator child, so {"box":{...},"and":[...]} throws. The test uses the node's state
			// at the moment and is read, so the outcome depends on key order.
			if((VolumeFilterOperator.none.equals(node.operator)) && node.hasFilter() ) {
				throw new ParsingException("Json Parsing, unexpected and operator");
			} else {
				// The new child carries the and operator, and its object or array value is parsed
				// into that child, not into node.
				VolumeFilterNode child = node.addNode(VolumeFilterOperator.and);
				JSONUtils.parseObjectOrArray(parser, new ParserVolumeFilter(child), new ParserVolumeFilterArray(child) ,key + "_and");				
			}
			break;
		}
		case "or": {
			// Same rule as for and: a node whose operator is none and which already holds a filter
			// cannot take an or child.
			if((VolumeFilterOperator.none.equals(node.operator)) && node.hasFilter() ) {
				throw new ParsingException("Json Parsing, unexpected or operator");
			} else {
				VolumeFilterNode child = node.addNode(VolumeFilterOperator.or);
				JSONUtils.parseObjectOrArray(parser, new ParserVolumeFilter(child), new ParserVolumeFilterArray(child), key + "_or");				
			}
			break;
		}
		default:
			logger.debug("Json Parsing {}, unknown parameter: {}", key, name);
			break;
		}
	}

	/**
	 * Bridges ExpandParserUtils.parseJSONQuery to the parsers of this class for one
	 * Expand3DQueryParam, which it shares across all keys.
	 */
	public final static class ParseExpand3DObjectJSONQuery implements ExpandParserUtils.ParseJSONQuery{

		private final Expand3DQueryParam param;

		public ParseExpand3DObjectJSONQuery(Expand3DQueryParam param) {
			super();
			this.param = param;
		}

		// Returns true when the key was not handled by any of the parsers
		@Override
		public boolean run(JsonParser parser, String key) throws ParsingException {
			// Order matters: a key claimed by an earlier parser is never offered to a later one,
			// so expand and volume_filter keys take precedence over options and select.
			if(parseExpand3D(parser, param, key)) {
				return false;
			}
			if(parseExpand3DOption(parser, param, key)) {
				return false;
			}
			if(ExpandSelectParser.parseSelect(parser, param.select, param.misc, key)) {
				return false;
			}
			return true;		
		}
	}

	/**
	 * Creates a fresh param for each call and fills it as the parser streams through the query. A
	 * JsonParsingException from malformed JSON is not caught here and reaches the caller
	 * unchanged.
	 */
	public static Expand3DQueryParam parseExpand3DJSONQuery(final JsonParser parser) throws JsonParsingException, ParsingException {
		final Expand3DQueryParam param = new Expand3DQueryParam();

		ExpandParserUtils.parseJSONQuery(parser, new ParseExpand3DObjectJSONQuery(param));

		return param;
	}

}
