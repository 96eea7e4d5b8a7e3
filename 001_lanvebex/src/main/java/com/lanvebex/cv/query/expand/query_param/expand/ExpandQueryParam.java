/*
 * Collects every parameter of an expand query and serves two builder-facing interfaces, routing
 * each setter to one of six sub-containers, four of which are built with the same name prefix.
 * Most expansion and filter setters forward straight to the attrgraph parameter. Select setters
 * write into the select object, and label and optimization getters read the misc object. Name
 * mapping and validation fan out over the containers in a fixed order. Callers fill the object
 * through the setters first and call check last, because check copies select values into the
 * attrgraph option before validating.
 */
package com.lanvebex.cv.query.expand.query_param.expand;

import com.lanvebex.cv.exception.InvalidQueryParameterException;
import com.lanvebex.cv.query.QueryType;
import com.lanvebex.cv.query.expand.ExpandQueryParamInterface;
import com.lanvebex.cv.query.expand.query_param.ExpandQueryParamInterfaceForBuilder;
import com.lanvebex.cv.query.expand.query_param.FindInContextParamContainer;
import com.lanvebex.cv.query.expand.query_param.FindPathFilterParamContainer;
import com.lanvebex.cv.query.expand.query_param.SequenceFilterParamContainer;
import com.lanvebex.federated_search.NameMapping;

import java.util.List;

public class ExpandQueryParam implements ExpandQueryParamInterface, ExpandQueryParamInterfaceForBuilder {

    static final String className = ExpandQueryParam.class.getSimpleName();

// Data

    public final ExpandAttrgraphParam             attrgraphParam;
    public final FindPathFilterParamContainer     findPathFilterParam;
    public final FindInContextParamContainer      findContextParam;
    public final SequenceFilterParamContainer     sequenceFilterParam;
    public final ExpandSelectParam                select;
    public final ExpandMiscParam                  misc;
    /**
     * Name prefix handed to the attrgraph, path filter, find-in-context and sequence filter
     * containers; it is empty when the no-argument constructor is used.
     */
    protected final String                        prefix;

// Init

//  protected so that subclasses can supply their own attrgraph parameter type
   protected ExpandAttrgraphParam initAttrgraphParam() { return new ExpandAttrgraphParam(prefix);}

    public ExpandQueryParam() {
        this("");
    }

    /**
     * Assigns prefix before anything else because initAttrgraphParam, which subclasses may
     * override, is called from here and reads it; an override runs before the subclass's own
     * fields are assigned, so it may rely only on prefix.
     */
    public ExpandQueryParam(String prefix)
    {
        this.prefix = prefix;
        this.attrgraphParam = initAttrgraphParam();
        this.findPathFilterParam = new FindPathFilterParamContainer(this.prefix);
        this.findContextParam = new FindInContextParamContainer(this.prefix);
        this.sequenceFilterParam = new SequenceFilterParamContainer(this.prefix);
        this.select = new ExpandSelectParam();
        this.misc = new ExpandMiscParam();
    }

    @Override
    public String getQueryType() {
        return "Expand";
    }

// Name mapping

@Override
public void mapping(NameMapping.QueryMappingProcessor processor) throws InvalidQueryParameterException
{
    // Passes the processor to the attrgraph, sequence filter and find-in-context containers in
    // that order; the first one that throws stops the rest.
    this.attrgraphParam.mapping(processor);
    this.sequenceFilterParam.mapping(processor);
    this.findContextParam.mapping(processor);
}

// Misc

    @Override
    public void setLabel(String label) {
        this.misc.setLabel(label);
    }

    @Override
    public String getLabel() {
        return misc.getLabel();
    }

// Output metadata

    @Override
    public ExpandSelectParam getSelect(){
        return select;
    }

// Optimization metadata

    @Override
    public ExpandMiscParam getMisc(){
        return misc;
    }

// Expansion

    @Override
    public void setRootPhysicalID(String rootPhysicalID) {
        // The root, config, iteration and type filter setters forward their values unchanged to
        // the attrgraph parameter, which stores and later validates them.
        this.attrgraphParam.setRootPhysicalID(rootPhysicalID);
    }

    @Override
    public void setRootPathPhysicalID(List<List<String>> rootPathPhysicalID) {
        this.attrgraphParam.setRootPathPhysicalID(rootPathPhysicalID);
    }

    @Override
    public void setConfigFilter(String configFilter) {
        this.attrgraphParam.setConfigFilter(configFilter);
    }

    @Override
    public void setExpandIter(String expandIter) {
        this.attrgraphParam.setExpandIter(expandIter);
    }

    @Override
    public void setIterativeFilterQueryBo(QueryType type, String query) {
        this.attrgraphParam.setIterativeFilterQueryBo(type, query);
    }

    @Override
    public void setIterativeFilterQueryRel(QueryType type, String query) {
        this.attrgraphParam.setIterativeFilterQueryRel(type, query);
    }

    @Override
    public void setAttributeFilterOption(String option) {
    }

// Path Filter

    @Override
    public void addFindPathFilter(java.util.List<String> root, java.util.List<java.util.List<String>> path) {
        // Each call adds one root/path pair to the path filter container; nothing here checks the
        // lists.
        findPathFilterParam.add(root, path);
    }

// Filter

    @Override
    public void setTypeFilterBo(List<String> typeFilterBo) {
        this.attrgraphParam.setTypeFilterBo(typeFilterBo);
    }

    @Override
    public void setTypeFilterRel(List<String> typeFilterRel) {
        this.attrgraphParam.setTypeFilterRel(typeFilterRel);
    }

    @Override
    public void setNoTypeFilterBo(java.util.List<String> noTypeFilterBo){
        this.attrgraphParam.setNoTypeFilterBo(noTypeFilterBo);
    }

    @Override
    public void setNoTypeFilterRel(java.util.List<String> noTypeFilterRel) {
        this.attrgraphParam.setNoTypeFilterRel(noTypeFilterRel);
    }

// Select

    @Override
    public void addSelectBo(String select_bo){
        // A null element is ignored; a non-null one is appended to whatever list select currently
        // holds, including a list installed by setSelectBo.
        if(null != select_bo) this.select.selectBo.add(select_bo);
    }

    @Override
    public void setSelectBo(List<String> selectBo) {
        // Replaces the list by reference, so later addSelectBo calls append to the caller's own
        // list; a null argument keeps the current list.
        if(null != selectBo) this.select.selectBo = selectBo;
    }

    @Override
    public void addSelectRel(String select_rel){
        if(null != select_rel) this.select.selectRel.add(select_rel);
    }

    @Override
    public void setSelectRel(List<String> selectRel) {
        // Same rule as setSelectBo: the reference is stored, and null leaves the previous list in
        // place.
        if(null != selectRel) this.select.selectRel = selectRel;
    }

    public void setSelectDs6wFacet(List<String> selectDs6wFacet) {
        if(null != selectDs6wFacet) this.select.selectDs6wFacet = selectDs6wFacet;
    }

    public void setComputeSelectBo(List<String> computeSelectBo) {
        if(null != computeSelectBo) this.select.computeSelectBo = computeSelectBo;
    }

// Optimize

    @Override
    public Long getMaxCountPath()
    {
        return misc.getMaxCountPath();
    }

    @Override
    public Long getMaxOutputPath()
    {
        return misc.getMaxOutputPath();
    }

    @Override
    public boolean isFCSUrlsWarningsEnabled() {
        return misc.isFCSURLsWarningsEnabled();
    }

// Process

    @Override
    public void check(long configMask) throws InvalidQueryParameterException {
        // Copies select's PGP list (the same list object, not a copy) and the material flag into
        // the attrgraph option before validation, so the attrgraph check and any reader of the
        // option see the values set through select; each call of check copies them again.
        this.attrgraphParam.option.selectPGP = this.select.selectPGP; // push selectPGP from Select to Option structure
        this.attrgraphParam.option.getMaterials = select.getMaterials;
        // Validates the containers in this order; the first InvalidQueryParameterException aborts
        // the remaining checks.
        this.attrgraphParam.check(configMask);
        this.findPathFilterParam.check(configMask);
        this.findContextParam.check(configMask);
        this.sequenceFilterParam.check(configMask);
        if (this.misc != null) this.misc.check();
    }
}
