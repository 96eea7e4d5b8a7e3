/*
 * Builds and validates a tree of 3D volume filters for an expand query. Each VolumeFilterNode
 * holds lists of box, sphere, ray, shape and assembly-shape filters plus child nodes under an and,
 * or or none operator. It derives distinct name prefixes for its shape-based filters and its
 * children from its own prefix and a running counter. The add methods grow the tree and allow a
 * none node at most one filter of each kind. The per-filter check overloads keep the maybe3d and
 * inverted flags consistent within a node, and the outer class owns the root and passes validation
 * down the tree.
 */
package com.lanvebex.cv.query.expand.query_param.expand3d;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.utils.SingleQuery;
import com.lanvebex.federated_search.exceptions.ParsingException;

import java.util.ArrayList;
import java.util.List;

public class VolumeFilterParam
{

    /**
     * With none, a node may hold only one filter of each kind, as the add methods enforce.
     */
    public enum VolumeFilterOperator {   and,
                                         or,
                                         none  }
// Data

    public static final class BoxFilterParam
    {
        /**
         * Coordinates are kept as strings; CheckExpand3DQueryParam.box checks only list sizes,
         * three per corner and twelve for the matrix.
         */
        public List<String>       corner_min;
        public List<String>       corner_max;
        public List<String>       transformation_matrix;
        public String             intersection_mode;
        public boolean            maybe3d;

        public BoxFilterParam()
        {
        }
    }

    public static final class SphereFilterParam
    {
        public List<String>       center;
        public String             radius;
        public String             intersection_mode;
        public boolean            maybe3d;

        public SphereFilterParam()
        {
        }
    }

    public static final class RayFilterParam
    {
        public String             option;
        public List<String>       origin;
        public List<String>       direction;
        public boolean            maybe3d;

        public RayFilterParam()
        {
        }
    }

    public static final class ShapeFilterParam
    {
        public SingleQuery        shape_query;
        public String             shape_physicalid;
        public List<String>       shape_path_physicalid;
        public List<String>       transformation_matrix;
        public String             distance;
        public String             intersection_mode;
        public boolean            maybe3d = false;
        public boolean            inverted = false;

        public ShapeFilterParam(String prefix)
        {
            // The query name is the node-derived prefix followed by shape_query, so shape filters
            // added to the same node get distinct query names.
            this.shape_query = new SingleQuery(prefix + "shape_query");
        }
    }

    /**
     * Reuses the full 3D attrgraph parameter under its own prefix to describe the assembly root,
     * and adds a distance and an intersection mode.
     */
    public static final class AssemblyShapeFilterParam extends Expand3DAttrgraphParam
    {
        public String             distance;
        public String             intersection_mode;
        public boolean            maybe3d = false;

        public AssemblyShapeFilterParam(String prefix)
        {
            super(prefix);
        }
    }

    public static final class VolumeFilterNode
    {
        public VolumeFilterOperator  operator = VolumeFilterOperator.none;
        public List<BoxFilterParam>           boxFilter;
        public List<SphereFilterParam>        sphereFilter;
        public List<RayFilterParam>           rayFilter;
        public List<ShapeFilterParam>         shapeFilter;
        public List<AssemblyShapeFilterParam> assemblyShapeFilter;
        public List<VolumeFilterNode>         node;

        /**
         * Set once in the constructor; child nodes and shape-based filters derive their prefixes
         * from it.
         */
        private final  String              prefix;
        /**
         * Counter shared by shape filters, assembly-shape filters and child nodes, so no two of
         * them in one node get the same suffix.
         */
        private        int                 prefixIndexNode    = 0;

        // tri-state: -1 unset, 0 false, 1 true
        private int maybe3d = -1;
        /**
         * Merges a flag into a tri-state: an unset state (-1) takes the value, while a set state
         * must match it. Example: current -1 with true gives 1, current 1 with true stays 1, and
         * current 1 with false or current 0 with true throws ParsingException.
         */
        private static int checkOption( String name, boolean value, int current ) throws ParsingException  {
            if ((value && 0 == current) || (!value && 0 < current)) {
                throw new ParsingException("Invalid " + name + " option");
            }

            return 0 > current ? (value ? 1 : 0) : current;
        }
        private void checkMaybe3d(boolean value) throws ParsingException  {
            maybe3d = checkOption("maybe3d", value, maybe3d);
        }

        /**
         * Same tri-state for inverted. Only the shape overload can pass true, and the others pass
         * false, so a node that recorded an inverted shape rejects a later box, sphere, ray or
         * assembly-shape check, and a node that recorded one of those rejects an inverted shape.
         */
        private int inverted = -1;
        private void checkInverted(boolean value) throws ParsingException  {
            inverted = checkOption("inverted", value, inverted);
        }
        public boolean isInverted(){
           // True only after a true value was recorded; an unset state counts as not inverted.
           return (0 < inverted);
        }

// ----------------------------------- graph node management --------------------------------------------------------- //

        private String computeAndGetNextPrefix()
        {
            // Post-increment: with prefix q_none, the first call returns q_none_0 and the next
            // returns q_none_1.
            return this.prefix + "_" + prefixIndexNode++;
        }

        public VolumeFilterNode(String parentPref, VolumeFilterOperator op)
        {
            // Only a null operator yields none with the parent prefix unchanged; passing none
            // explicitly appends _none, as the outer class does for its root, so prefix q becomes
            // q_none.
            if (null == op)
            {
               this.operator = VolumeFilterOperator.none;
               this.prefix = parentPref;
            }
            else
            {
               this.operator = op;
               this.prefix = parentPref + "_" + this.operator.name();
            }
        }

        public boolean hasFilter()
        {
            // Looks at the direct filter lists only and ignores children; a null list and an empty
            // list count the same.
            return     (null != this.boxFilter && ! this.boxFilter.isEmpty())
                    || (null != this.sphereFilter && ! this.sphereFilter.isEmpty())
                    || (null != this.rayFilter && ! this.rayFilter.isEmpty())
                    || (null != this.shapeFilter && ! this.shapeFilter.isEmpty())
                    || (null != this.assemblyShapeFilter && ! this.assemblyShapeFilter.isEmpty());
        }

        public boolean hasFilterRec()
          {
            boolean rc = this.hasFilter();
            // Children are visited only when this node has no direct filter, and the short-circuit
            // or stops calling hasFilterRec once any child reports a filter.
            if (! rc && null != this.node) {
              for (VolumeFilterNode child : this.node) {
                rc = rc || child.hasFilterRec();
              }
            }

            return rc; 
          }


        /**
         * Validates the field contents of every filter through CheckExpand3DQueryParam and then
         * recurses into the children; it leaves the maybe3d and inverted states alone, since only
         * the check overloads below update them.
         */
        public void check(long configMask) throws InvalidQueryParameterException {
            try
            {
                if( this.boxFilter != null ) {
                    for(BoxFilterParam p : this.boxFilter) CheckExpand3DQueryParam.box(p);
                }

                if( this.sphereFilter != null ) {
                    for(SphereFilterParam p : this.sphereFilter) CheckExpand3DQueryParam.sphere(p);
                }

                if( this.rayFilter != null ) {
                    for(RayFilterParam p : this.rayFilter) CheckExpand3DQueryParam.ray(p);
                }

                if( this.shapeFilter != null ) {
                    for(ShapeFilterParam p : this.shapeFilter) CheckExpand3DQueryParam.shape(p);
                }

                if( this.assemblyShapeFilter != null ) {
                    for(AssemblyShapeFilterParam p : this.assemblyShapeFilter) CheckExpand3DQueryParam.assemblyShape(p);
                }
            }
            catch (ParsingException e)
            {
                // Parse failures are rewrapped so callers see one exception type; a failure in
                // this node stops before any child is checked.
                throw new InvalidQueryParameterException(e);
            }

            if(null != this.node) {
                for(VolumeFilterNode n : this.node) {
                    n.check(configMask);
                }
            }
        }


// ----------------------------------- filter graph management with consistency checks --------------------------------------------------------- //

        public BoxFilterParam addBoxFilter()  throws ParsingException {
            // The first call creates the list; a later call on a none node throws Wrong operator,
            // so a none node holds at most one box while an and or or node takes any number. The
            // same rule applies to every add method.
            if (null == this.boxFilter) {
                this.boxFilter = new ArrayList<BoxFilterParam>();
            } else if (VolumeFilterOperator.none.equals(this.operator)) {
                throw new ParsingException("Wrong operator");
            }
            BoxFilterParam filter = new BoxFilterParam();
            this.boxFilter.add(filter);
            return filter;
        }
        /**
         * Records the box's maybe3d flag and a non-inverted state on this node; add does not call
         * it, so callers must invoke it separately.
         */
        public void check(BoxFilterParam filter) throws ParsingException {
            this.checkMaybe3d(filter.maybe3d);
            this.checkInverted(false);
        }

        public SphereFilterParam addSphereFilter()  throws ParsingException {
            if (null == this.sphereFilter) {
                this.sphereFilter = new ArrayList<SphereFilterParam>();
            } else if (VolumeFilterOperator.none.equals(this.operator)) {
                throw new ParsingException("Wrong operator");
            }
            SphereFilterParam filter = new SphereFilterParam();
            this.sphereFilter.add(filter);
            return filter;
        }

        public void check(SphereFilterParam filter) throws ParsingException {
            this.checkMaybe3d(filter.maybe3d);
            this.checkInverted(false);
        }

        public RayFilterParam addRayFilter()  throws ParsingException {
            if (null == this.rayFilter) {
                this.rayFilter = new ArrayList<RayFilterParam>();
            } else if (VolumeFilterOperator.none.equals(this.operator)) {
                throw new ParsingException("Wrong operator");
            }
            RayFilterParam filter = new RayFilterParam();
            this.rayFilter.add(filter);
            return filter;
        }

        public void check(RayFilterParam filter) throws ParsingException {
            this.checkMaybe3d(filter.maybe3d);
            this.checkInverted(false);
        }

        public ShapeFilterParam addShapeFilter()  throws ParsingException {
            if (null == this.shapeFilter) {
                this.shapeFilter = new ArrayList<ShapeFilterParam>();
            } else if (VolumeFilterOperator.none.equals(this.operator)) {
                throw new ParsingException("Wrong operator");
            }
            // Shape filters consume a counter value for their prefix, while box, sphere and ray
            // filters leave the counter alone.
            ShapeFilterParam filter = new ShapeFilterParam(this.computeAndGetNextPrefix());
            this.shapeFilter.add(filter);
            return filter;
        }

        public void check(ShapeFilterParam filter) throws ParsingException {
            this.checkMaybe3d(filter.maybe3d);
            // This is the only overload that forwards a real inverted value.
            this.checkInverted(filter.inverted);
        }

        public AssemblyShapeFilterParam addAssemblyShapeFilter()  throws ParsingException {
            if (null == this.assemblyShapeFilter) {
                this.assemblyShapeFilter = new ArrayList<AssemblyShapeFilterParam>();
            } else  if (VolumeFilterOperator.none.equals(this.operator)) {
                throw new ParsingException("Wrong operator");
            }
            // Example: on a node with prefix q_none whose counter is at 1, the assembly shape gets
            // prefix q_none_1_as_.
            AssemblyShapeFilterParam filter = new AssemblyShapeFilterParam(this.computeAndGetNextPrefix() + "_as_");
            this.assemblyShapeFilter.add(filter);
            return filter;
        }

        public void check(AssemblyShapeFilterParam filter) throws ParsingException {
            this.checkMaybe3d(filter.maybe3d);
            this.checkInverted(false);
        }

// ----------------------------------- node graph management -------------------------------------------------------------- //

        public VolumeFilterNode addNode(VolumeFilterOperator operator)  throws ParsingException
        {
            if(null == this.node) {
                this.node = new ArrayList<VolumeFilterNode>();
            }
            // The child gets the next counter prefix and copies this node's maybe3d and inverted
            // states.
            VolumeFilterNode node = new VolumeFilterNode(this.computeAndGetNextPrefix(), operator);
            node.inverted = this.inverted;
            node.maybe3d = this.maybe3d;
            // Then records the copied states on this node again: an unset state (-1) is passed as
            // false, so adding a child to an unset node sets this node's flag to 0 while the child
            // stays unset; a state of 1 passes true and stays 1.
            this.checkMaybe3d(node.maybe3d > 0);
            this.checkInverted(node.inverted > 0);
            this.node.add(node);

            return node;
        }
    }

    private  final String         prefix;
    /**
     * Root of the tree: it starts as an empty node with prefix plus _none, and setVolumeFilter
     * replaces it whole.
     */
    private       VolumeFilterNode          filter;

// Init

    public VolumeFilterParam(String pref)
    {
        this.prefix = pref;
        this.filter = new VolumeFilterNode(this.prefix, VolumeFilterParam.VolumeFilterOperator.none);
    }

// Filter

    public void setVolumeFilter (VolumeFilterNode filter) throws InvalidQueryParameterException {
        // Accepts a node that has a direct filter or at least one child; the children's contents
        // are left to check.
        if (filter == null || !(filter.hasFilter() || (filter.node != null && !filter.node.isEmpty())) )
            throw new InvalidQueryParameterException("Invalid empty volume filter");
        this.filter = filter;
    }

    public VolumeFilterNode getVolumeFilter()
    {
        return this.filter;
    }

    public boolean isInverted()
      {
        // Reports the root's inverted state only.
        return this.filter.isInverted();
      }

    public void check(long configMask) throws InvalidQueryParameterException {
        if (filter != null) {
            filter.check(configMask);
        }
    }

}
