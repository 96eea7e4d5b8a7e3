/*
 * Holds the output-selection settings of an expand query: lists of attribute selects, the material
 * and synthesis flags, the FCS URL mode, time and hit limits, and per-predicate units. Fields are
 * public, and the owning query mutates them directly. The setters here add string parsing, turning
 * an invalid mode name into a ParsingException and ignoring null values.
 */
package com.lanvebex.cv.query.expand.query_param.expand;

import com.lanvebex.cv.config.FCSURLConfig;
import com.lanvebex.federated_search.exceptions.ParsingException;
import com.lanvebex.federated_search.fcs.Mode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExpandSelectParam {

// Data
    public List<String>   selectBo                = new ArrayList<String>();
    public List<String>   computeSelectBo         = new ArrayList<String>();
    public List<String>   selectRel               = new ArrayList<String>();
    public List<String>   selectDs6wFacet         = new ArrayList<String>();
    public List<String>   selectPGP               = new ArrayList<String>();
    public boolean        getMaterials = false;
    /**
     * The initial mode comes from the configuration helper called with null.
     */
    public Mode           fcsURLMode     = FCSURLConfig.expandFCSURLMode(null);
    public String         dosBucket = null;
    public SynthesisMode  synthesisMode = SynthesisMode.NONE;
    public boolean        synthesisHierarchical = false;
    public boolean        unescape_slashes_in_attribute_values = false;
    /**
     * The time and hit limits start at -1, and no setter in this class changes them.
     */
    public int            maxTotalTimeMS = -1;
    public int            maxQueryTimeMS = -1; 
    public int            maxHitsPerSlice  = -1;
    public Boolean        enableMonoSixw = null;
    public final Map<String, String> predicateUnit = new HashMap<>();


// Init

    public void setDOSBucket(String bucket){
        dosBucket = bucket;
    }

    public void setFCSURLMode(String fcsURLMode) throws ParsingException
    {
        try
        {
            // Mode.valueOf needs the exact constant name with no case folding, unlike
            // setSynthesisMode; the catch keeps the enum's message in the ParsingException.
            this.setFCSURLMode(Mode.valueOf(fcsURLMode));
        }
        catch(IllegalArgumentException e)
        {
            throw new ParsingException("Invalid fcs url mode parameter, " + e.getMessage());
        }
    }

    public void setFCSURLMode(Mode fcsURLMode){
        // A null mode leaves the previous one in place.
        if (null != fcsURLMode)
            this.fcsURLMode = fcsURLMode;
    }

    public void setSynthesisMode(String synthesisMode) throws ParsingException {
        // A null name leaves the current mode unchanged instead of failing.
        if (synthesisMode == null) {
            return;
        }

        try
        {
            // Upper-cased with Locale.ROOT, so "flat" and "Flat" both give FLAT whatever the
            // default locale; an unknown name such as "tree" ends in a ParsingException.
            this.setSynthesisMode(SynthesisMode.valueOf(synthesisMode.toUpperCase(Locale.ROOT)));
        }
        catch(IllegalArgumentException e)
        {
            throw new ParsingException("Invalid synthesis mode parameter, " + e.getMessage());
        }
    }

    public void setSynthesisMode(SynthesisMode synthesisMode){
        // A null mode keeps the current one, which starts as NONE.
        if (null != synthesisMode) {
            this.synthesisMode = synthesisMode;
        }
    }

    public void setSynthesisHierarchical(boolean synthesisHierarchical) {
        this.synthesisHierarchical = synthesisHierarchical;
    }

    public void setUnescapeSlashesInAttributeValues(boolean unescape) {
        this.unescape_slashes_in_attribute_values = unescape;
    }
}
