package com.lanvebex.cv.query.expand.filter_folder;

import com.lanvebex.cv.query.expand.ExpandProcessor;
import com.exalead.expandapi.FleaExpandAnswerParser;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.SynthesisCategoryGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process data returned from Flea to keep, from the list given in parameter,
 * only the products not found deep in the folder
 */
public class FilterFolderProcessor extends ExpandProcessor implements AutoCloseable {

    /**
     * Only objects whose physicalid was requested are mapped here: did to physicalid.
     */
    private final Map<Long, String> didPhyid = new HashMap<>();
    private final Map<String, Integer> phyidMaxDepth = new HashMap<>();
    private final List<String> filterProduct;

    public FilterFolderProcessor(List<String> initialProductList, List<String> products) {
        // Every requested product starts at depth 0, so a product the expand never reaches is
        // still kept. Duplicate ids collapse into one entry.
        initialProductList.forEach(physicalid -> phyidMaxDepth.put(physicalid, 0));
        this.filterProduct = products;
    }

    public void processHit(Hit hit) {
        Meta metaPhysicalid = hit.getMeta("physicalid");
        if (metaPhysicalid != null) {
            String physicalid = metaPhysicalid.getStringValue();
            // Hits for products that were not requested are ignored.
            if (phyidMaxDepth.containsKey(physicalid)) {
                didPhyid.put(hit.getDid(), physicalid);
            }
        }
    }

    /**
     * Act on categories received in synthesis
     * @param cats data received for one attribute to process
     */
    @Override
    protected void processCategorySynthesis(SynthesisCategoryGroup cats) {
        // Not taken into account in this mode (expand under root request)
    }

    @Override
    protected void processBuffer() {
        // Mark all parent to find the max depth of the product in the graph
        for (FleaExpandAnswerParser.Path path : pathBuffer) {
            final var dids = path.getPath();
            // Index i is the depth from the folder root. Counting stops at the first no-hit
            // marker, so the rest of that path is not counted.
            for (int i = 0; i < dids.length; ++i) {
                final var did = (long) dids[i];
                if (isNoHit(String.valueOf(did))) {
                    break;
                }
                final String phyid = didPhyid.get(did);
                // get(phyid) is never null here, because didPhyid only holds keys taken from
                // phyidMaxDepth.
                if (phyid != null && i > phyidMaxDepth.get(phyid)) {
                    phyidMaxDepth.put(phyid, i);
                }
            }
        }
        clearPathBuffer();
    }

    public void computeFilterProduct() {
        // Products whose max depth from the folder is below 3 are kept
        for (Map.Entry<String, Integer> entry : phyidMaxDepth.entrySet()) {
            // Depth 0, 1 or 2 is kept and 3 or more is dropped. For example, the path folder, sub,
            // product puts product at index 2, so it is kept. The output follows HashMap order,
            // not the input order.
            if (entry.getValue() < 3) {
                filterProduct.add(entry.getKey());
            }
        }
    }

    @Override
    public void close() {
        // processBuffer must run first, so paths still buffered when the expand ends are counted
        // before the filter is applied.
        processBuffer();
        computeFilterProduct();
    }

    @Override
    public void addYesBoHit(Hit hit) {
        processHit(hit);
    }

    /**
     * Relationship hits carry no product, so they are not recorded.
     */
    @Override
    public void addYesRelHit(Hit hit) {
    }


    @Override
    public void addShowOnlyBoHit(Hit hit) {
        processHit(hit);
    }

    @Override
    public void addShowOnlyRelHit(Hit hit) {
    }
}
