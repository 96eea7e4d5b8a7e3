package com.lanvebex.cv.query.navigate;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.exception.CVServletException;
import com.lanvebex.cv.query.fetch.v2.FetchQuery;
import com.lanvebex.cv.query.fetch.v2.FetchQueryParamForNavigation;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.federated_search.exceptions.CloudviewException;
import com.lanvebex.federated_search.exceptions.InvalidQueryException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.exalead.searchapi.xmlv10.client.SearchClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Class in charge of building new fetch request for R and bo ob navigation
 * <li> Create the fetch request
 * <li> Reconcile the fetch responses with the navigate result
 *
 */
public class NavigatePostProcessor {

    // Input
    private final CVServletParam cvServletParam;
    private final NavigateParam param;

    // Post-processing state
    private int number_of_results_seen = 0;
    /**
     * Effective cap on ids per fetch. With a server maximum of 500: a request of -1 or 800 gives
     * 500, 5 gives 10, and 100 gives 100.
     */
    private final int MAX_FETCH;
    private final Set<String> fetched_roots = new HashSet<>();
    private final Map<String, Map<String, List<String>>> ppResult = new HashMap<>();
    private final Map<String, List<JSONHit.CSL>> ppResultCSL = new HashMap<>();

    public NavigatePostProcessor ( CVServletParam cvServletParam, NavigateParam param)
    {
        this.cvServletParam = cvServletParam;
        this.param = param;

        // Compute MAX_FETCH from server conf and user conf
        if ( param.in.pnp.max_fetch < 0 || param.in.pnp.max_fetch > CVServletConfig.maxFetchedResultsNavigate())
            MAX_FETCH = CVServletConfig.maxFetchedResultsNavigate();
        else
        	if ( param.in.pnp.max_fetch < 10)
        		MAX_FETCH = 10;
        	else
        		MAX_FETCH = param.in.pnp.max_fetch;
        
    }

    /**
     * Builds the fetch for the given ids. Count-only and synthesis calls send no predicates or
     * file attributes; other calls send the requested attributes.
     */
    private FetchQueryParamForNavigation getFetchParam(Collection<String> toFetch, boolean isSynth) {
        FetchQueryParamForNavigation ret = new FetchQueryParamForNavigation();

        
        ret.setResourceID(toFetch);
        ret.setWithNLS(false);
        ret.setLabel(this.param.in.pnp.label);
        
        // select_predicate
        // select unit, select CSL, select_file
        List<String> select_pred = new ArrayList<>(this.param.in.pnp.attributes);
        // if count call or "ranked synth" call, we do not return any predicate
        if ( this.param.in.pnp.flags.contains("countsOnly") || isSynth)
        	select_pred.clear();
        
        // Added even for count-only and synthesis calls, because the pattern type post-filter
        // reads this metadata from the fetched hits.
        if ( ! this.param.in.patternTypeFilters.isEmpty() )
        	select_pred.add("flattenedtaxonomies"); // metadata for post filter
        	
        ret.setSelectPredicate(select_pred);
        
        // select unit
        ret.setSelectUnit(this.param.in.pnp.selectUnit);
                
        // select CSL
        ret.setSelectCSL(this.param.in.pnp.selectCSL);
        
        // select_file
        if ( this.param.in.pnp.flags.contains("countsOnly") || isSynth)
        	ret.setSelectFile(Collections.emptyList());  // no file attributes for count or synthesis calls
        else
        	ret.setSelectFile(this.param.in.pnp.fileAttributes);
        
        // Synthesis
        if ( isSynth )
        {
        	// Mono6W is set only when the caller gave a value; otherwise the parameter object's
        	// own default stays.
        	if ( this.param.in.pnp.enableMonoSixw != null )
        	{
        		ret.setMono6W(this.param.in.pnp.enableMonoSixw);
        	}
        	ret.setWithSynthesis(this.param.in.pnp.withSynthesis);
        	ret.setSelectSynthesis(this.param.in.pnp.selectSynthesis);
        	ret.setWithSynthesisHierarchical(this.param.in.pnp.withSynthesisHierarchical);
        	ret.setWithSynthesisAttribute(this.param.in.pnp.withSynthesisAttribute);
        	
        }
        return ret;
    }

    /**
     * Thrown when adding ids would push the fetch set past MAX_FETCH. postProcess catches it,
     * which stops collecting at the first result that does not fit.
     */
    private static class FetchLimitReachedException extends Exception
    {
		private static final long serialVersionUID = 101L;
    }

    // Used for R and BO
    public boolean skipOrAddIfPossible(NavigateResult result, Set<String> toFetch) throws FetchLimitReachedException {
        result.wasFetched = skipOrAddIfPossible(result.id, toFetch, false);
        return result.wasFetched;
    }

    // Used for root of R and BO
    public boolean skipOrAddRootIfPossible(String rootId,Set<String> toFetch) throws FetchLimitReachedException {
        boolean ret = skipOrAddIfPossible(rootId, toFetch, true);
        fetched_roots.add(rootId);
        return ret;
    }

    /**
     * Roots count toward MAX_FETCH but never toward paging. With start=3, results 1 and 2 are
     * skipped and result 3 is queued, because the counter is incremented before the comparison.
     */
    private boolean skipOrAddIfPossible(String key, Set<String> toFetch, boolean isRoot) throws FetchLimitReachedException {
        if ( ! isRoot)
            number_of_results_seen++;

        if ( ! isRoot &&  number_of_results_seen < param.in.pnp.start)
            return false;

        // The check runs before the add, so a full set throws even when the key is already
        // present.
        if (toFetch.size() + 1 > MAX_FETCH )
            throw new FetchLimitReachedException();

        toFetch.add(key);
        return true;
    }

    // Used in BO for backlinks
    public boolean skipOrAddIfPossible(NavigateResult result, Collection<String> extraKeys, Set<String> toFetch) throws FetchLimitReachedException {
        number_of_results_seen++;
        if (number_of_results_seen < param.in.pnp.start)
            return false;

        int allNeeded = 1 + extraKeys.size();

        if (toFetch.size() + allNeeded > MAX_FETCH)
            throw new FetchLimitReachedException();


        toFetch.addAll(extraKeys);
        toFetch.add(result.id);

        result.wasFetched = true;
        return true;
    }

    public void postProcess() throws CloudviewException, CVServletException, IOException, InvalidQueryException, SearchClientException {

        Set<String> toFetch = new HashSet<>();
        // The LinkedHashSet drops duplicate input ids and keeps their input order.
        LinkedHashSet<String> todo = new LinkedHashSet<>(param.in.pnp.inputIds);  // Ids for which R,BO criteria was matched

        List<String> missing = new ArrayList<String>();


        try
        {
            for ( String id : todo )
            {
                // Every root is queued before its matches, including roots with no valid results.
                // The missing-root handling below relies on that fetch.
                skipOrAddRootIfPossible(id, toFetch);
                if ( this.param.out.validResults.containsKey(id) )
                {
                    //
                    // about tri :
                    // - useler specify in which order he wants the patterns to be displayed
                    // - results from navigate primitive are not necessarily organized the same manner
                    // - example : user ask for Ppp then for Paa
                    //             but primitive as been ordered to do interrogate aa before interrogate pp
                    // - so results will be stored in "validResult" in an order that does not correspond to user query
                    // - so this tri is here to reorganize the results, as asked by user
                    //
                    // note : possible optimization, a map of sorted patterns is prepared, in
                    // order to avoid lookup+sort for each root id
                    List<String> patterns = new ArrayList<String>(this.param.out.validResults.get(id).keySet());
                    // Patterns are processed in lexicographic order of their names.
                    Collections.sort(patterns);

                    // ok, now let's process results
                    for ( String pattern : patterns)
                    {
                        // Every pattern key in validResults must have an entry in patternFlags.
                        boolean returnPaths = this.param.in.pnp.patternFlags.get(pattern).returnPaths;
                        for ( NavigateResult result : this.param.out.validResults.get(id).get(pattern) )
                        {
                            if (! returnPaths)
                            {
                                if (result.type == NavHit.HitType.REGULAR)
                                    skipOrAddIfPossible(result, toFetch);
                                else
                                    skipOrAddIfPossible(result, ((NavigateResultLink) result).getLinkIds(), toFetch);
                            }
                            else
                            {
                                // With paths, each parent path is a separate add call. One result
                                // therefore advances number_of_results_seen once per path, and the
                                // set is cleared and reused for each path.
                                Set<String> links = new HashSet<>();
                                for ( List<PathPart> parentPath : result.parentPaths)
                                {
                                    links.clear();
                                    for ( PathPart p : parentPath)
                                    {
                                        links.add(p.id);
                                    }

                                    if (result.type != NavHit.HitType.REGULAR)
                                        links.addAll(((NavigateResultLink) result).getLinkIds());

                                    skipOrAddIfPossible(result, links, toFetch);
                                }
                            }
                        }
                    }
                }
                else // no route from this bo to a requested pattern
                {
                    missing.add(id);
                }
            } // End of for each root object (input)
        }
        catch (FetchLimitReachedException flre)
        {
            // Reached at the first result that does not fit, and the remaining roots are not
            // visited. next_start is that result's position: if the limit hits on result 7, a
            // rerun with start=7 skips 1 to 6 and queues 7 first.
            String message = "Limit of [" + MAX_FETCH + "] hits reached ! (max_fetched_results_navigate)";
            NavigateLoggers.CV_ACCESS.warn(message);


            this.param.out.info.warnings.put("max_hits", message);
            this.param.out.info.warnings.put("next_start", Integer.toString(number_of_results_seen));
        }

        cvServletParam.timer.stop(Timer.Event.COMPLETE_QUERY);

        // Fetch relevant ids
        fetchIds(toFetch);

        // filter on ghost objects in validResults
        // Note: PatternFilter / Retour de Chocs in BO ?
        // Note: No filter in fetch to keep paths coherent, e.g. obj1 -> link2 -> retour de chocs -> obj3, so obj3 fetched though filter on boundary
        if (! param.in.pnp.withGhostObjects)
        {
            // Drops results absent from the fetch answer or never queued (including those skipped
            // by paging). Patterns left empty are removed. A root is removed only when it has no
            // patterns left and was not returned by the fetch itself.
            Iterator<String> it_root = this.param.out.validResults.keySet().iterator();
            while (it_root.hasNext())
            {
                String root = it_root.next();

                Set<String> patterns = this.param.out.validResults.get(root).keySet();
                Iterator<String> it_pattern = patterns.iterator();
                while (it_pattern.hasNext())
                {
                    String pattern = it_pattern.next();
                    List<NavigateResult> results = param.out.validResults.get(root).get(pattern);
                    Iterator<NavigateResult> it_results = results.iterator();
                    while (it_results.hasNext())
                    {
                        NavigateResult result = it_results.next();
                        if (   !result.postFilterFromValidIds(ppResult.keySet())
                            || !result.wasFetched
                           )
                        {
                            it_results.remove();
                        }
                    }
                    if (results.isEmpty())
                        it_pattern.remove();
                }
                if (patterns.isEmpty() && ! ppResult.keySet().contains(root))
                    it_root.remove();
            }
        }

        // Filter based on missing fetched ids
        for (String id : missing)
        {
            // A root with no route is reported with an empty pattern map only if the fetch
            // returned it. Otherwise it is left out.
            if (ppResult.keySet().contains(id))
            {
                param.out.validResults.put(id, Collections.emptyMap());
            }
        }
        
        // If only ranked synthesis is asked, we need to fetch first
        // Only one call if more than one root ids in input
        if ( this.param.in.pnp.withSynthesis )
		{
        	// A single synthesis fetch covers every result id still present after filtering,
        	// whatever the number of roots. Only its facets are kept.
        	List<String> allIds = new ArrayList<>();
        	param.out.validResults.forEach((p,p_)->p_.forEach((pat,res)->res.forEach(r->allIds.add(r.id))));
        	if ( ! allIds.isEmpty() )
        	{
        		boolean isSynth = true;
				FetchQueryParamForNavigation fetchParam = getFetchParam(allIds, isSynth);
		        JSONAnswer fetchResult = new FetchQuery().runLocal(this.cvServletParam, fetchParam);
		        if ( this.param.in.pnp.flags.contains("countCVcalls") )
		        {
		        	// Per-request counter of fetch calls, created at 1 on the first call.
		        	Integer calls = this.param.out.info.stats.get("CVcalls");
		        	this.param.out.info.stats.put("CVcalls", calls == null ? 1:calls+1);
		        }
		        this.param.out.facets = fetchResult.facets;
        	}
		}
        
    }

    /**
     * Runs one fetch for the queued ids. Each hit's attributes are stored under its resource id,
     * and the whole accumulated map is returned.
     */
    public Map<String, Map<String, List<String>>> fetchIds(Set<String> toFetch) throws CVServletException, CloudviewException, InvalidQueryException, IOException, SearchClientException {
    	boolean isSynth = false;
        FetchQueryParamForNavigation fetchParam = getFetchParam(toFetch, isSynth);
        JSONAnswer ret = new FetchQuery().runLocal(this.cvServletParam, fetchParam);
        if ( this.param.in.pnp.flags.contains("countCVcalls") )
        {
        	Integer calls = this.param.out.info.stats.get("CVcalls");
        	this.param.out.info.stats.put("CVcalls", calls == null ? 1:calls+1);
        }

        for (JSONHit hit : ret.results) {
            Map<String, List<String>> attrs = new HashMap<>();
            String id = "";
            for (JSONHit.HitAttribute attr: hit.attributes)
            {
                // A hit counts only if resourceid has exactly one value; hits without one are
                // dropped. Repeated attribute names are merged into the list stored for the first
                // occurrence.
                if ("resourceid".equals(attr.name) && attr.value.size() == 1)
                {
                    id = attr.value.get(0);
                }
                else if (attrs.containsKey(attr.name))
                {
                    attrs.get(attr.name).addAll(attr.value);
                }
                else
                {
                    attrs.put(attr.name, attr.value);
                }
            }
            if (! id.isEmpty())
            {
                // A later hit with the same id replaces an earlier one.
                ppResult.put(id, attrs);
                ppResultCSL.put(id, hit.csls);
            }
        }

        return ppResult;
    }

    public void postFilterTypesForPattern(List<NavigateResult> toFilter, PatternTypeFilter f)
    {
        // Post-filter
        ListIterator<NavigateResult> it = toFilter.listIterator();
        while ( it.hasNext())
        {
            NavigateResult hit = it.next();
            if ( f.mustFilter(hit, this) )
                it.remove();
        }
    }


    public Map<String, List<String>> getAttributes(String id) {
        return CollectionUtils.nonNullMap(ppResult.get(id));
    }

    public boolean isGhostObject(String id)
    {
    	// Always false when ghost objects are excluded, since those results were already removed
    	// in postProcess.
    	return param.in.pnp.withGhostObjects ? !ppResult.containsKey(id):false;
    }

    /**
     * A root is recorded only if queuing it did not throw. Recorded means queued, not necessarily
     * returned by the fetch.
     */
    public boolean wasRootFetched(String id)
    {
        return fetched_roots.contains(id);
    }


    public List<JSONHit.CSL> getCSLS(String id) {
        return CollectionUtils.nonNullList(ppResultCSL.get(id));

    }

}
