/*
 * Extends the expand query with a volume filter container and a 3D attrgraph parameter, and reuses
 * every base setter. Validation runs the base checks first and then walks the volume filter tree.
 */
package com.lanvebex.cv.query.expand.query_param.expand3d;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphParam;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandQueryParam;

public class Expand3DQueryParam extends ExpandQueryParam
{

// Data

    public final VolumeFilterParam  volumeFilterParam;

// Process
    @Override
    public void check(long configMask) throws InvalidQueryParameterException {
        super.check(configMask);
        this.volumeFilterParam.check(configMask);
    }

// Init

    @Override
    protected ExpandAttrgraphParam initAttrgraphParam() { return new Expand3DAttrgraphParam(prefix);}

    public Expand3DQueryParam() {
        this("");
    }

    public Expand3DQueryParam(String prefix)
    {
       super(prefix);
       // The volume filter is built only after super returns; it uses the same prefix but does not
       // yet exist while the base constructor runs.
       this.volumeFilterParam = new VolumeFilterParam(prefix);
    }

    @Override
    public String getQueryType()
    {
       return "Expand3D";
    }

    public Expand3DAttrgraphOption getOption3D(){
        // The initAttrgraphParam override always supplies an Expand3DAttrgraphParam, whose option
        // has the 3D type, so this cast and the one in setNbChildren hold for every instance.
        assert(attrgraphParam.option instanceof Expand3DAttrgraphOption);
        return (Expand3DAttrgraphOption)attrgraphParam.option;
    }

    public VolumeFilterParam.VolumeFilterNode getVolumeFilter()
    {
        return this.volumeFilterParam.getVolumeFilter();
    }

    /**
     * The container rejects an empty filter with InvalidQueryParameterException and otherwise
     * replaces the whole tree.
     */
    public void setVolumeFilter (VolumeFilterParam.VolumeFilterNode filter) throws InvalidQueryParameterException {
        this.volumeFilterParam.setVolumeFilter(filter);
    }

    public void setNbChildren (boolean nbChildren) {
        ((Expand3DAttrgraphOption)this.attrgraphParam.option).nbChildren = nbChildren;
    }

}
