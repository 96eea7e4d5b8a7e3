// Stand-in for the search engine: not the real product. Evaluates the volume operators and the camera
// of 3D queries on the boxes of the index.
package stubs.engine;

import com.exalead.searchapi.xmlv10.client.SearchClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Which documents a volume keeps, from their box: the field "box", "xmin ymin zmin xmax ymax zmax" in
 * world coordinates (from the sample world's "box" key). A document without a box passes only #novolume.
 * <ul>
 * <li>#novolume: every document; #and(...) / #or(...): all / any of the volumes inside;</li>
 * <li>#box3d(#point3d(min),#point3d(max),#matrix3d(m0 ... m11),#mode): the box moved by the matrix's
 * translation (m9 m10 m11; the rotation is not applied);</li>
 * <li>#sphere3d(#point3d(centre),radius,#mode);</li>
 * <li>#ray3d{options}(#point3d(origin),#vector3d(direction)): the boxes the half-line hits (no mode);</li>
 * <li>#shape3d(query,[#matrix3d(...),]distance,#mode): the boxes of the objects the query finds (the
 * end of each path of a path query), moved by the matrix's translation, grown by distance on every
 * side; #shape3dinverted(query,[#matrix3d(...),]#mode): the same boxes, not grown, roles swapped (the
 * document's box is the volume that the shape must lie inside);</li>
 * <li>#assemblyshape3d(graph,distance,#mode): the boxes of the objects on the paths of graph, grown.</li>
 * </ul>
 * Modes: #inside (the box lies wholly in the volume), #intersecting (box and volume share a point),
 * #outside (they share none); against several boxes, inside or sharing a point with any of them.
 * Another mode is refused with SearchClientException.
 */
final class Volume {
    private Volume() {
    }

    static Predicate<Doc> of(Query.Node n, Expand expand) throws SearchClientException {
        Query.Op op = n instanceof Query.Op o ? o : null;
        List<Query.Node> a = op == null ? List.of() : op.flat();
        switch (op == null ? "" : op.name) {
            case "novolume":
                return d -> true;
            case "and", "or": {
                List<Predicate<Doc>> parts = new ArrayList<>();
                for (Query.Node p : a) parts.add(of(p, expand));
                boolean and = op.name.equals("and");
                return d -> and ? parts.stream().allMatch(p -> p.test(d)) : parts.stream().anyMatch(p -> p.test(d));
            }
            case "box3d": {
                double[] min = numbers(op.arg(0), 3), max = numbers(op.arg(1), 3), m = numbers(op.arg(2), 12);
                double[] box = new double[6];
                for (int i = 0; i < 3; i++) {
                    box[i] = Math.min(min[i], max[i]) + m[9 + i];
                    box[i + 3] = Math.max(min[i], max[i]) + m[9 + i];
                }
                return boxes(List.of(box), mode(op.arg(3)), false);
            }
            case "sphere3d": {
                double[] c = numbers(op.arg(0), 3);
                double r = number(op.arg(1));
                String mode = mode(op.arg(2));
                return d -> {
                    double[] b = d.box();
                    if (b == null) return false;
                    double near = 0, far = 0;
                    for (int i = 0; i < 3; i++) {
                        double lo = b[i] - c[i], hi = b[i + 3] - c[i];
                        near += Math.pow(Math.max(0, Math.max(lo, -hi)), 2);
                        far += Math.pow(Math.max(Math.abs(lo), Math.abs(hi)), 2);
                    }
                    return passes(mode, far <= r * r, near <= r * r);
                };
            }
            case "ray3d": {
                double[] o = numbers(op.arg(0), 3), v = numbers(op.arg(1), 3);
                return d -> d.box() != null && hits(d.box(), o, v);
            }
            case "shape3d", "shape3dinverted", "assemblyshape3d": {
                boolean inverted = op.name.equals("shape3dinverted");
                List<Doc> found = new ArrayList<>();
                if (op.name.equals("assemblyshape3d")) {
                    for (List<Doc> p : expand.paths(op.arg(0)).list) found.addAll(p);
                } else {
                    found.addAll(expand.found(op.arg(0)));
                }
                int i = 1;
                double[] m = a.get(i) instanceof Query.Op t && t.name.equals("matrix3d") ? numbers(a.get(i++), 12) : new double[12];
                double grow = inverted ? 0 : number(op.arg(i++));
                List<double[]> shapes = new ArrayList<>();
                for (Doc f : found) {
                    double[] b = f.box();
                    if (b == null) continue;
                    for (int k = 0; k < 6; k++) b[k] += m[9 + k % 3] + (k < 3 ? -grow : grow);
                    shapes.add(b);
                }
                return boxes(shapes, mode(op.arg(i)), inverted);
            }
            default:
                throw new SearchClientException("Query parsing failed: volume operator #" + (op == null ? n.literal() : op.name)
                        + " is not supported by this search engine");
        }
    }

    /**
     * The camera of #viewquery (pass, width, height, #point3d(eye), #vector3d(sight), #vector3d(up),
     * angle, zoom): the documents whose box centre lies in the cone from the eye around the sight, of
     * opening angle degrees narrowed by zoom (half opening atan(tan(angle / 2) / zoom)). The pass, the
     * screen and the up vector are read; they change nothing in a circular cone.
     */
    static Predicate<Doc> cone(List<List<Query.Node>> camera) throws SearchClientException {
        if (camera.size() != 8) throw new SearchClientException("Query parsing failed: #viewquery(..., pass, width, height, eye, sight, up, angle, zoom) expected");
        for (int i : new int[] {0, 1, 2}) number(camera.get(i).get(0));
        double[] eye = numbers(camera.get(3).get(0), 3), sight = numbers(camera.get(4).get(0), 3);
        numbers(camera.get(5).get(0), 3);
        double half = Math.atan(Math.tan(Math.toRadians(number(camera.get(6).get(0))) / 2) / number(camera.get(7).get(0)));
        double min = Math.cos(half) * Math.sqrt(sight[0] * sight[0] + sight[1] * sight[1] + sight[2] * sight[2]);
        return d -> {
            double[] b = d.box();
            if (b == null) return false;
            double dot = 0, len = 0;
            for (int i = 0; i < 3; i++) {
                double v = (b[i] + b[i + 3]) / 2 - eye[i];
                dot += v * sight[i];
                len += v * v;
            }
            return dot >= Math.sqrt(len) * min;
        };
    }

    private static Predicate<Doc> boxes(List<double[]> volumes, String mode, boolean inverted) {
        return d -> {
            double[] b = d.box();
            if (b == null) return false;
            boolean inside = false, meets = false;
            for (double[] v : volumes) {
                inside |= inverted ? contains(b, v) : contains(v, b);
                meets |= overlaps(v, b);
            }
            return passes(mode, inside, meets);
        };
    }

    private static boolean contains(double[] outer, double[] inner) {
        for (int i = 0; i < 3; i++) if (inner[i] < outer[i] || inner[i + 3] > outer[i + 3]) return false;
        return true;
    }

    private static boolean overlaps(double[] a, double[] b) {
        for (int i = 0; i < 3; i++) if (a[i] > b[i + 3] || b[i] > a[i + 3]) return false;
        return true;
    }

    /** Slab test: the half-line origin + t * direction (t >= 0) meets the box. */
    private static boolean hits(double[] b, double[] o, double[] v) {
        double lo = 0, hi = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (v[i] == 0) {
                if (o[i] < b[i] || o[i] > b[i + 3]) return false;
                continue;
            }
            double t1 = (b[i] - o[i]) / v[i], t2 = (b[i + 3] - o[i]) / v[i];
            lo = Math.max(lo, Math.min(t1, t2));
            hi = Math.min(hi, Math.max(t1, t2));
        }
        return lo <= hi;
    }

    private static boolean passes(String mode, boolean inside, boolean meets) {
        return mode.equals("inside") ? inside : mode.equals("intersecting") ? meets : !meets;
    }

    private static String mode(Query.Node n) throws SearchClientException {
        String name = n instanceof Query.Op m && m.flat().isEmpty() ? m.name : String.valueOf(n.literal());
        if (!List.of("inside", "intersecting", "outside").contains(name)) {
            throw new SearchClientException("Intersection mode '" + name + "' is not supported by this search engine (inside, intersecting, outside)");
        }
        return name;
    }

    static double number(Query.Node n) throws SearchClientException {
        try {
            return Double.parseDouble(String.valueOf(n.literal()).trim());
        } catch (NumberFormatException e) {
            throw new SearchClientException("Query parsing failed: a number is expected, not " + n.literal());
        }
    }

    /** The values of #point3d / #vector3d / #matrix3d. */
    static double[] numbers(Query.Node n, int count) throws SearchClientException {
        List<Query.Node> values = n instanceof Query.Op op ? op.flat() : List.of();
        if (values.size() != count) throw new SearchClientException("Query parsing failed: " + count + " numbers expected in a point, vector or matrix");
        double[] out = new double[count];
        for (int i = 0; i < count; i++) out[i] = number(values.get(i));
        return out;
    }
}
