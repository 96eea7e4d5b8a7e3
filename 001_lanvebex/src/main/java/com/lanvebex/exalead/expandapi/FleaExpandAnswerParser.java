/*
 * Decodes a binary expand-query answer read through a FleaInputStream into hits, paths and footer
 * data. init reads the answer header first. processResults then pulls records one at a time
 * through readNext, where each record's leading marker byte says whether a hit, a path or the end
 * follows, and hands each hit or path to an ExpandProcessor. The two-argument constructor collects
 * them into lists for getHits and getPaths; the three-argument one, required when the query's
 * streaming parameter is true, passes them to the caller's processor. Reading the end marker
 * decodes the footer and optional category synthesis and closes the stream, after which the footer
 * getters work.
 */
package com.lanvebex.exalead.expandapi;

import com.exalead.flea.FleaInputStream;
import com.exalead.search.internal.answer.AnswerFooter;
import com.exalead.search.internal.answer.AnswerHeader;
import com.exalead.search.internal.answer.CategorySynthesis;
import com.exalead.search.internal.answer.Checkpoint;
import com.exalead.search.internal.answer.FullHit;
import com.exalead.search.internal.answer.SearchStats;
import com.exalead.searchapi.client.SearchAPIClientFactory;
import com.exalead.searchapi.xmlv10.client.ArgUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.exalead.searchapi.xmlv10.client.SliceInfo;
import com.exalead.searchapi.xmlv10.client.results.fleaimpl.HitImpl;
import com.exalead.searchapi.xmlv10.client.results.impl.SliceInfoImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FleaExpandAnswerParser implements Serializable
{
	private static final long serialVersionUID = -2097872685621493025L;
	/**
	 * Set only by init from the "streaming" query parameter; it decides which constructor is
	 * accepted and whether getHits and getPaths may be called.
	 */
	public boolean streamed = false; //Response format is not the same if streamed or not

    private final FleaInputStream fleaReader;

    /**
     * Marker byte last read by readNext: -1 means nothing read yet, and 0 means the end was
     * reached and the stream closed, so later readNext calls return false without touching the
     * stream.
     */
    private int lastContinuationByteRead = -1;
    /**
     * One-record buffer filled by readNext; at most one of nextFullHit and nextPath is non-null at
     * a time, and processResults clears it after dispatching.
     */
    private FullHit nextFullHit;
    private int[] nextPath;

    /**
     * Read by init before any record; its metaMapping is needed to turn each FullHit into a Hit.
     */
    private AnswerHeader header;

    /**
     * Created only by the non-streamed constructor, so both lists stay null in streamed mode.
     */
    private List<Hit> hits;
    private List<int[]> paths;

    /**
     * Stays null until readNext consumes the end marker, so footer getters depend on every record
     * having been read first.
     */
    private AnswerFooter footer;

    /**
     * Builder for non-streamed query
     */
    public FleaExpandAnswerParser (SearchQuery searchQuery, InputStream inputStream) throws IOException, IllegalArgumentException 
    {
    	fleaReader = new FleaInputStream (inputStream);
    	// init must run before reading records: it sets streamed and consumes the header, leaving
    	// the stream at the first record marker.
    	init(searchQuery);
   	    if (streamed)
   	    {
   	    	// By this point the header has already been consumed from the stream.
   	    	throw new IllegalArgumentException("You must use an ExpandProcessor if streaming is activated.\n");
   	    } 
   	    else
        {
            // The lists exist before processResults runs so the anonymous processor can append to
            // them; hits and paths each keep stream order, but their interleaving is not recorded.
            hits = new ArrayList<>();
            paths = new ArrayList<>();
 
            //Build and run a processor that adds to arrays.
            processResults(new ExpandProcessor() {
                @Override
                public void processHit(Hit h) {
					hits.add(h);
				}
				@Override
				public void processPath(int[] path) {
					paths.add(path);
				}
            });
            
        }   	
    }
    
    /**
     * Builder for streamed query
     */
    public FleaExpandAnswerParser(SearchQuery sq, InputStream inputStream, ExpandProcessor p) throws IOException, IllegalArgumentException
    {
    	fleaReader = new FleaInputStream (inputStream);
    	init(sq);
   	    if (!streamed)
   	    {
   	    	throw new IllegalArgumentException("You must activate streaming in order to use an expand processor.\n");
       	} 
   	    else
   	    {
   	    	// Returns only after the end marker, so when the constructor finishes the processor
   	    	// has seen every record and the footer is filled.
   	    	processResults (p);
   	    }
    }
    
    /**
     * Initializes the streamed boolean according to query parameters and reads the answer header
     */
	public void init(SearchQuery searchQuery) throws IOException,	IllegalArgumentException
	{	
		/* TEST ON PARAMETERS */
	    String streamingParameter = searchQuery.getParameterValue("streaming");
	    // A missing or non-true value leaves streamed false.
	    if (streamingParameter != null && ArgUtils.isTrue(streamingParameter)) 
	        streamed = true;

	    String exposeSynth = searchQuery.getParameterValue("expand");
	    // Only an explicit false value rejects the query; a missing expand parameter is accepted.
	    if (exposeSynth != null && ArgUtils.isFalse(exposeSynth)) {
	        throw new IllegalArgumentException ("This answer parser is meant for expand queries only (ie parameter expand=true).");
	    }

        try {
            // Any failure while decoding the header is rethrown as IOException carrying only the
            // message text, not the original cause.
            header = new AnswerHeader(fleaReader);
        } catch (Exception e) {
            throw new IOException("Failed to deserialize answer, bad SearchAPI version ? " + e.getMessage());
        }
	}

    public String getSearchContext()
    {
        // footer is used without a null check; both constructors fill it before returning by
        // reading up to the end marker.
        checkCanReadFooter();
        return footer.searchContext;
    }

    // -------------------------------------------------------------------------
    // Methods for non-streamed access
    // -------------------------------------------------------------------------

    public List<Hit> getHits() {
    	// Throws Error rather than an exception, so a caller catching Exception will not intercept
    	// it.
    	if(streamed){
    		throw new Error("Streamed search: can't getHits()");
    	}
        return hits;
    }

    public List<int[]> getPaths() {
    	if(streamed){
    		throw new Error("Streamed search: can't getPaths()");
    	}
	    return paths;
	}

    // -------------------------------------------------------------------------
    // Methods valid after stream end or for non-streamed access
    // -------------------------------------------------------------------------

    public Map<String,String> getInfos()
    {
        checkCanReadFooter();

        // Values go through String.valueOf, so numbers and booleans become their text form and a
        // null searchContext becomes the text "null".
        Map<String,String> rst = new HashMap<String,String>();
        rst.put("context", footer.searchContext);
        rst.put("nmatches", String.valueOf(footer.nmatches));
        rst.put("estimated", String.valueOf(footer.estimated));
        rst.put("autocorrected", String.valueOf(footer.autocorrected));
        rst.put("nhits", String.valueOf(footer.nhits));
        rst.put("start", String.valueOf(footer.first));
        rst.put("last", String.valueOf(footer.last));
        rst.put("ellql", String.valueOf(footer.ellql));

        // queryASTJson is added only when present and non-empty, so callers must allow for that
        // key being absent.
        if(footer.queryASTJson!=null && footer.queryASTJson.length()>0){
            rst.put("queryASTJson", footer.queryASTJson);
        }
        return rst;
    }

    public Map<String, String> getStats()
    {
        Map<String,String> rst = new HashMap<String,String>();
        // Without a footer or search stats the result is an empty map rather than an error.
        if (footer != null && footer.searchStats != null)
        {
            SearchStats stats = footer.searchStats;

            // Codes 0, 1, 2 and 3 map to ok, error, timeout and limited; a code such as 4 leaves
            // the map without a "status" key.
            if (stats.status == 0)
                rst.put ("status", "ok");
            else if (stats.status == 1)
                rst.put ("status", "error");
            else if (stats.status == 2)
                rst.put ("status", "timeout");
            else if (stats.status == 3)
                rst.put ("status", "limited");
            else if (stats.status == 2)
                rst.put ("status", "from_cache");

            rst.put ("queueTime", "" + stats.queueTime);
            rst.put ("queryProcessingElapsedTime", "" + stats.queryProcessingElapsedTime);
            rst.put ("queryProcessingCPUTime", "" + stats.queryProcessingCPUTime);
            rst.put ("queryExecElapsedTime", "" + stats.queryExecElapsedTime);
            rst.put ("queryExecSearcherCPUTime", "" + stats.queryExecSearcherCPUTime);
            rst.put ("queryExecIndexCPUTime", "" + stats.queryExecIndexCPUTime);
            rst.put ("synthesisAndFullHitsElapsedtime", "" + stats.synthesisAndFullHitsElapsedTime);
            rst.put ("synthesisSearcherCPUTime", "" + stats.synthesisSearcherCPUTime);
            rst.put ("synthesisIndexCPUTime", "" + stats.synthesisIndexCPUTime);
            rst.put ("fullHitsSearcherCPUTime", "" + stats.fullHitsSearcherCPUTime);
            rst.put ("fullHitsIndexCPUTime", "" + stats.fullHitsIndexCPUTime);
            rst.put ("totalTime", "" + stats.totalTime);

            rst.put ("ilistNumber", "" + stats.ilistsNumber);
            rst.put ("ilistsTotalSize", "" + stats.ilistsTotalSize);
            rst.put ("ilistsUsedSize", "" + stats.ilistsUsedSize);
            rst.put ("ilistsIOs", "" + stats.ilistsIOs);
            rst.put ("ilistsIOSize", "" + stats.ilistsIOSize);
            rst.put ("ilistsCacheHits", "" + stats.ilistsCacheHits);

            rst.put ("categorySynthesisTotalDidCids", "" + stats.categorySynthesisTotalDidCids);
            rst.put ("categorySynthesisUsedDidCids", "" + stats.categorySynthesisUsedDidCids);
            rst.put ("categorySynthesisRetrievedCids", "" + stats.categorySynthesisRetrievedCids);
            rst.put ("categorySynthesisSelectedCids", "" + stats.categorySynthesisSelectedCids);

            //extra stats
            rst.put ("cache", "" + stats.cache);
        }
        return rst;
    }

    public List<SliceInfo> getSlicesInfo()
    {
        List<SliceInfo> sis = new ArrayList<SliceInfo>();
        // Each internal slice description is copied into a new SliceInfoImpl; checkpoint pairs go
        // into its map, so a repeated key keeps the last value.
        for (com.exalead.search.internal.answer.SliceInfo internalSI : footer.slicesInfo.sliceInfos)
        {
            SliceInfoImpl newSliceInfo = new SliceInfoImpl();
            newSliceInfo.setInstance(internalSI.instance);
            newSliceInfo.setSlice(internalSI.slice);
            newSliceInfo.setInternalGeneration(internalSI.internalGeneration);
            newSliceInfo.setLastCommit(internalSI.lastCommit);
            newSliceInfo.setLastJobId(internalSI.lastJobId);
            for(Checkpoint checkpoint : internalSI.checkpoints)
                newSliceInfo.getCheckpoints().put(checkpoint.key, checkpoint.value);
            sis.add(newSliceInfo);
        }
        return sis;
    }

    // -------------------------------------------------------------------------

    /**
     * Tests if there is a next hit (or path). Don't call in non-streaming mode.
     */
    private boolean hasNextFullHit()
    {
        // A record already buffered counts as pending; otherwise one is read, and a true result
        // leaves that record buffered rather than consumed.
        if (streamed)
        {
	        if (nextFullHit != null || nextPath != null)
	            return true;
	        try {
	            if (readNext()) return true;
	        } catch (IOException e) {
	            // IOException is wrapped in Error because callers of this method do not declare
	            // it.
	            throw new Error (e);
	        }
	        return false;
        }
        else
        	throw new Error("Shouldn't be called in non-streaming mode");
    }

    private void processResults(ExpandProcessor p)
    {
        // Each pass reads one record, dispatches it and clears the buffer until readNext reports
        // the end. Example: markers 1, 3, 1, 0 give processHit, processPath, processHit, then the
        // footer is decoded and the loop ends.
        boolean hasNextHit = true;
        while (hasNextHit)
        {
            try {
                hasNextHit = readNext();
            } catch (IOException e) {
                throw new Error (e);
            }
            if (hasNextHit == false)
            {
                break;
            }
            if (nextFullHit != null)
            {
                // The header's meta mapping is needed to interpret the hit's metas.
                Hit h = new HitImpl (nextFullHit, header.metaMapping);
                p.processHit(h);
                // Clearing matters because hasNextFullHit treats any non-null buffer as a pending
                // record.
                nextFullHit = null;
            }
            else if (nextPath != null)
            {
            	p.processPath(nextPath);
            	nextPath = null;
            }
            else
                throw new Error ("readNext did not fill nextFullHit nor path");
        }
    }

    /**
     *
     * @return true if there is new data AND nextFullHit or nextPath have been filled
     * @throws IOException
     */
    private boolean readNext() throws IOException
    {
        // End of stream already reached ?
        if (lastContinuationByteRead == 0)
            return false;

        // Retrieve next continuation byte from the stream
        lastContinuationByteRead = fleaReader.read();

        // Marker 1 precedes a serialized FullHit, 3 a tagged int array, 0 the footer; any other
        // value raises Error.
        if (lastContinuationByteRead == 1) //Hit
        {
        	nextFullHit = new FullHit(fleaReader);
        	nextPath = null;
            return true;
        }
        else if (lastContinuationByteRead == 3) //Path
        {
        	// The coded tag in front of the path array is read and discarded so the array itself
        	// can be read.
        	fleaReader.readCodedTag();
            nextFullHit = null;
            nextPath = fleaReader.readIntarrayField();
            return true;
        }
        else if (lastContinuationByteRead == 0) // No more data
        {
            footer = new AnswerFooter(fleaReader);

            // Read categories (optional)
            if (fleaReader.read() > 0) {  // "drops" next bytes of stream
                footer.categorySynthesis = CategorySynthesis.deserializeDerecursive(fleaReader);
            }

            // stream is fully consumed, we can release associated resources
            fleaReader.close();
            return false;
        }

        else   // continuation byte
            throw new Error("Unexpected continuation byte: "
                    + lastContinuationByteRead);
    }

    private void checkCanReadFooter()
    {
        // In streamed mode with no footer yet, this peeks for another record and fails if one
        // exists; if none exists, the peek has already read the end marker and filled the footer.
        if (streamed && footer == null && hasNextFullHit())
            throw new Error("streamed search: you must read all hits before calling other methods");
    }

    // -------------------------------------------------------------------------
    // Tests
    // -------------------------------------------------------------------------

	public static void streamedTest(SearchClient searchClient, SearchQuery searchQuery) throws Exception
    {
    	// Streaming is forced on so the three-argument constructor accepts the query; the
    	// processor discards every record, and stats are available because the constructor
    	// consumed the whole stream.
    	searchQuery.setParameter("streaming", "true");
    	InputStream is = searchClient.getResultsAsStream(searchQuery);

    	FleaExpandAnswerParser parser = new FleaExpandAnswerParser(searchQuery, is, new ExpandProcessor()
        {
        	//do nothing.
        	public void processHit(Hit h) {}
        	public void processPath(int[] h) {}
        });
        System.out.println ("Query stats: ");
        for (Map.Entry<String,String> kv : parser.getStats().entrySet())
            System.out.println (kv.getKey () + " = " + kv.getValue ());
    }

	public static void bufferedTest(SearchClient searchClient, SearchQuery searchQuery) throws Exception
    {
    	// Streaming must be false for the two-argument constructor, and this override is needed
    	// because generateDummyQuery sets it to true.
    	searchQuery.setParameter("streaming", "false");
    	InputStream is = searchClient.getResultsAsStream(searchQuery);

    	FleaExpandAnswerParser parser = new FleaExpandAnswerParser(searchQuery, is);
    	List hits = parser.getHits();
    	List paths = parser.getPaths();

        System.out.println ("Hit count: " + hits.size());
        System.out.println ("Path count: " + paths.size());
        System.out.println ("Query stats: ");
        for (Map.Entry<String,String> kv : parser.getStats().entrySet())
            System.out.println (kv.getKey () + " = " + kv.getValue ());

    }

	public static SearchQuery generateDummyQuery(SearchClient searchClient)
	{
	    SearchQuery searchQuery = searchClient.newSearchQuery();

        searchQuery.setParameter("eq", "#attrgraph(graph, cfgdicoid, effectivity, rule, staticmapping, majorid, \"\", -1, "+
				" #alphanum{k=0}(plmexternalid, \"0650_ROOT\") #alphanum{k=0}(type, \"INST\") "+
				" #or(#alphanum{k=0}(type, \"REF\") #alphanum{k=0}(type, \"REP\")) " +
				"#false #true #false #false #true)");
	    
        // Each test method overrides this value before running the query.
        searchQuery.setParameter("streaming", "true");
        searchQuery.setParameter("hf", "-1");
        // of=flea selects the binary format this parser reads, and expand=true passes the check in
        // init.
        searchQuery.setParameter("of", "flea");
        searchQuery.setParameter("use_logic_hit_metas", "false");
        searchQuery.setParameter("use_logic_hit_facets", "false");
        searchQuery.setParameter("timeout", "0");
        searchQuery.setParameter("expand", "true");
        
        return searchQuery;
	}

	public static void main(String[] args)
	{
		// With no argument this throws ArrayIndexOutOfBoundsException outside the try block.
		String hostname = args[0];

	    try
	    {
            final SearchClient searchClient = SearchAPIClientFactory.build(hostname).searchClient("search-api");

            SearchQuery sq;
            long t1, t2;

            t1 = 0;
            System.out.println ("Test with streaming...");
            t1 = System.currentTimeMillis();
            sq = generateDummyQuery(searchClient);
            streamedTest (searchClient, sq);
            t2 = System.currentTimeMillis();
            System.out.println ("Spent " + (t2 - t1) + " ms");

            System.out.println ("Test with bufferized response...");
            t1 = System.currentTimeMillis();
            // A fresh query is built for each test because each test changes its streaming
            // parameter.
            sq = generateDummyQuery(searchClient);
            bufferedTest (searchClient, sq);
            t2 = System.currentTimeMillis();
            System.out.println ("Spent " + (t2 - t1) + " ms");

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Called once per record in stream order: processHit receives a Hit built with the header's
	 * meta mapping, and processPath receives the decoded int array as read.
	 */
	public interface ExpandProcessor 
	{
		  public void processHit(Hit hit);
		  public void processPath(int[] path);
	}
	
}
