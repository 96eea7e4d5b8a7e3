/*
 * Validates the individual volume filters of a 3D expand query and turns any missing or malformed
 * part into a ParsingException whose message names the field. Each public method checks one filter
 * kind by combining the private null, non-empty and fixed-size list tests. The first failing test
 * throws, so later fields are not examined.
 */
package com.lanvebex.cv.query.expand.query_param.expand3d;

import com.lanvebex.cv.Log;
import com.lanvebex.federated_search.exceptions.ParsingException;

import java.util.List;

import org.slf4j.Logger;

public final class CheckExpand3DQueryParam
{

    private static final Logger logger = Log.logger(CheckExpand3DQueryParam.class);

    /**
     * Only null is rejected here, and unlike the other helpers this one throws without logging.
     */
    private static <T> void checkFilter(T param, String name) throws ParsingException {
        if (null == param) {
            throw new ParsingException("Parsing query failed: " + name);
        }
    }

    /**
     * Null and empty strings fail alike; the value is not parsed, so any non-empty text, for
     * example as a radius, passes.
     */
    private static void checkOption(String option, String name) throws ParsingException {
        if ((null == option) || (option.isEmpty())) {
            logger.info("Parsing query failed: {}", name);
            throw new ParsingException("Parsing query failed: " + name);
        }
    }

    /**
     * A point must hold exactly three entries; their contents are not inspected.
     */
    public static void checkPoint3d(List<String> point, String name) throws ParsingException {
        if ((null == point) || (point.size() != 3)) {
            logger.info("Parsing query failed: {}", name);
            throw new ParsingException("Parsing query failed: " + name);
        }
    }

    /**
     * Exactly twelve entries are required; any other size, including an empty list, fails.
     */
    public static void checkMatrix(List<String> matrix, String name) throws ParsingException {
        if ((null == matrix) || (matrix.size() != 12)) {
            logger.info("Parsing query failed: {}", name);
            throw new ParsingException("Parsing query failed: " + name);
        }
    }

    public static void box(VolumeFilterParam.BoxFilterParam filter) throws ParsingException {
        checkFilter(filter, "box");
        checkPoint3d(filter.corner_min, "box corner_min");
        checkPoint3d(filter.corner_max, "box corner_max");
        checkMatrix(filter.transformation_matrix, "box transformation_matrix");
        checkOption(filter.intersection_mode, "box intersection_mode");
    }

    public static void sphere(VolumeFilterParam.SphereFilterParam filter) throws ParsingException {
        checkFilter(filter, "sphere");
        checkPoint3d(filter.center, "sphere center");
        checkOption(filter.radius, "sphere radius");
        checkOption(filter.intersection_mode, "sphere intersection_mode");
    }

    /**
     * A ray needs only an origin and a direction; its option field is not checked.
     */
    public static void ray(VolumeFilterParam.RayFilterParam filter) throws ParsingException {
        checkFilter(filter, "ray");
        checkPoint3d(filter.origin, "ray origin");
        checkPoint3d(filter.direction, "ray direction");
    }

    public static void shape(VolumeFilterParam.ShapeFilterParam filter) throws ParsingException {
        checkFilter(filter, "shape");
        // Distance is required only for a shape that is not inverted.
        if (! filter.inverted) {
            checkOption(filter.distance, "shape_distance");
        }
        checkOption(filter.intersection_mode, "shape intersection_mode");
        // exactly one of physical id and path must be given
        boolean hasPhysicalId = (null != filter.shape_physicalid);
        boolean hasPath = ((null != filter.shape_path_physicalid) && !filter.shape_path_physicalid.isEmpty());
        if (hasPhysicalId == hasPath) {
            logger.info("Parsing query failed: shape_root_physicalid, shape_root_path_physicalid");
            throw new ParsingException("Parsing query failed: shape_root_physicalid, shape_root_path_physicalid");
        }
    }

    public static void assemblyShape(VolumeFilterParam.AssemblyShapeFilterParam filter) throws ParsingException {
        // hasRoot comes from the inherited attrgraph parameter, and the root is checked before
        // distance and intersection mode.
        if (! filter.hasRoot()) {
            throw new ParsingException("Parsing query failed: assemblyshape_root_path_physicalid");
        }
        checkOption(filter.distance, "assemblyshape_distance");
        checkOption(filter.intersection_mode, "assemblyshape_intersection_mode");
    }
}
