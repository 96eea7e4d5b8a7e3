/*
 * Holds the key strings used when parsing expand requests. ExpandParserUtils reads the public
 * fields of this interface by reflection and adds every field name except option to its
 * reserved-keyword set. An unknown JSON key equal to one of those names makes parsing fail instead
 * of being skipped. The set is built from field names, not values, so adding or renaming a field
 * here changes which keys are reserved.
 */
package com.lanvebex.cv.query.expand.parsing;

/**
 * Definition of all the strings used in the parsing.
 */
public interface ExpandParsingConstant {
	// All query types
	String maxTotalTimeMS = "max_total_time";
	/**
	 * The reserved set holds the field name maxQueryTimeMS, not the key text max_query_time.
	 */
	String maxQueryTimeMS = "max_query_time";
	String maxHitsPerSlice = "max_hits_per_slice";
	String enableMonoSixw = "enable_mono_sixw";
	String label = "label";
	String output_version = "output_version";
	String riipath = "riipath";
	String ignoreInvalid = "ignoreInvalid";
	String getMaterials = "get_materials";
	String boundingbox = "boundingbox";
	String nbchildren = "nbchildren";

	// roots
	String root_query = "root_query";
	/**
	 * Single-root and multi-root variants exist both for a physical id and for a path of physical
	 * ids.
	 */
	String root_physicalid = "root_physicalid";
	String root_path_physicalid = "root_path_physicalid";
	String multi_root_physicalid = "multi_root_physicalid";
	String multi_root_path_physicalid = "multi_root_path_physicalid";

	String overloaded_minor_physicalid = "overloaded_minor_physicalid";

	// Config filter params
	String config_filter = "config_filter";
	/**
	 * In JSON, this key takes an object of the form {"physical_id": ...};
	 * getPhysicalIdFromConfigFilterId reads exactly that one key and then requires the object to
	 * end.
	 */
	String config_filter_id = "config_filter_id";
	/**
	 * This is the only key allowed inside the config_filter_id object.
	 */
	String physical_id = "physical_id";
	
	// attrgraph
	String expand_iter = "expand_iter";
	String iterative_filter_query = "iterative_filter_query";
	String iterative_filter_query_bo = "iterative_filter_query_bo";

	String iterative_filter_query_rel = "iterative_filter_query_rel";
	String select_bo = "select_bo";
	String select_rel = "select_rel";
	String select_ds6w_facet = "select_ds6w_facet";
	String compute_select_bo = "compute_select_bo";
	String select_pgp = "select_pgp";
	String fcs_url_mode = "fcs_url_mode";
	String dos_bucket = "dos_bucket";

	// path
	String find_path_filter = "find_path_filter";
	String find_in_context = "find_in_context";
	String find_in_context_physicalid = "find_in_context_physicalid";

	// sequence_filter
	String sequence_filter = "sequence_filter";
	String definition = "definition";
	String type = "type";
	String query = "query";
	String mode = "mode";
	String cut_path = "cut_path";
	String cut_path_after_root_depth = "cut_path_after_root_depth";
	String enable_fcs_url_warnings = "enable_fcs_url_warnings";
	String max_output_path = "max_output_paths";
	/**
	 * The field max_output_path holds the key text max_output_paths, and only the field name goes
	 * into the reserved set.
	 */
	String max_count_path = "max_count_path";
	String path_physicalid =  "path_physicalid";
	
	// types
	String type_filter_bo = "type_filter_bo";
	String type_filter_rel = "type_filter_rel";
	String no_type_filter_bo = "no_type_filter_bo";
	String no_type_filter_rel = "no_type_filter_rel";

	// filters
	String volume = "volume_filter";
	String and = "and";
	String or = "or";

	String box = "box";
	String sphere = "sphere";
	String shape = "shape";
	String ray = "ray";
	String assemblyshape = "assemblyshape";
	String intersectionMode = "intersection_mode";
	String transformationMatrix = "transformation_matrix";
	String cornerMin = "corner_min";
	String cornerMax = "corner_max";
	String center = "center";
	String radius = "radius";
	/**
	 * This is the only field left out of the reserved-keyword set, so an unknown option key is
	 * skipped rather than rejected.
	 */
	String option = "option";
	String origin = "origin";
	String direction = "direction";

	// For 3D expand
	String physicalid = "physicalid";

	String distance = "distance";
	String maybe3d = "maybe3d";
	String inverted = "inverted";

	String density = "density";
	String zfighting = "zfighting";
	String pass = "pass";
	String screen_width_px = "screen_width_px";
	String screen_height_px = "screen_height_px";
	String eye_position = "eye_position";
	String sight = "sight";
	String up = "up";
	String angle = "angle";
	String zoom = "zoom";
	String near_plane = "near_plane";
	String far_plane = "far_plane";
	String pixel_culling = "pixel_culling";
	String max_path = "max_path";

	// last values, prefixed with last_
	String last_screen_width_px = "last_screen_width_px";
	String last_screen_height_px = "last_screen_height_px";
	String last_eye_position = "last_eye_position";
	String last_sight = "last_sight";
	String last_up = "last_up";
	String last_angle = "last_angle";

	String last_near_plane = "last_near_plane";
	String last_far_plane = "last_far_plane";
	String last_pixel_culling = "last_pixel_culling";

	// advanced options
	String advanced_options = "advanced_options";

	// operators
	String union = "union";
	/**
	 * Both the field names and the key texts are reserved, because here they are identical.
	 */
	String intersection = "intersection";
	String minus = "minus";

	// node
	String expand = "expand";
	/**
	 * All three node kinds are reserved names, so none of them can appear as an unknown key.
	 */
	String expand3d = "expand3d";
	String wrap = "wrap";

	String synthesis_mode = "synthesis_mode";
	String synthesis_hierarchical = "synthesis_hierarchical";
	/**
	 * Fields added at the end of the interface join the reserved set just like the earlier ones.
	 */
	String unescape_slashes_in_attribute_values = "unescape_slashes_in_attribute_values";

}
