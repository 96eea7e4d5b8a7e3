/*
 * Serves one fixed vocabulary whose lineage map is filled at startup from the JSON of a registry
 * resource and then returned as is by resolveLineage, whatever arguments it receives. A missing,
 * unreadable or unparsable resource is only logged, so startup carries on.
 */
package com.lanvebex.cv.vocabulary;

import com.lanvebex.cv.CVServletListener;
import com.lanvebex.cv.Registry;
import com.lanvebex.cv.misc.Log;
import com.matrixone.search.index.config.DataModelConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.commons.io.IOUtils;

public class Vocabulary6WResource extends Vocabulary implements CVServletListener {
    private final String className = Vocabulary6WResource.class.getSimpleName();
    
    /**
     * The same live map is handed to every caller, so its content is whatever
     * loadLineageFromJSONPayload left in it.
     */
    private final Map<String,String[]> lineages;

    public Vocabulary6WResource() {
        this.lineages = new LinkedHashMap<String, String[]>();
    }

    @Override
    public Map<String,String[]> resolveLineage(Context context,DataModelConfig dataModelCfg, String configXmlHash) {
        return lineages;
    }

    protected Collection<? extends String> getVocabularyNames(Context context, 
            DataModelConfig dataModelCfg, String configXmlHash) {
        // Reported even when no resource was loaded and the map is empty.
        return Arrays.asList("ds6w");
    }

    @Override
    public void onStartup(Registry registry, Context context, String vault) throws MatrixException {
        // Only the startup call made without a vault loads the resource; per-vault calls return at
        // once.
        if ( vault != null ) {
            return;
        }
        String modelName = "ds6w";
        // load contents 
        try {
            URL modelURL = registry.getResource(modelName+"Vocabulary");
            if ( modelURL == null ) {
                Log.startup.info("[{}] No vocabulary found in some resource ({})", className, modelName);
                return;
            }
            try (InputStream resourceStream = modelURL.openStream()) {
                String payload = IOUtils.toString(resourceStream, StandardCharsets.UTF_8);
                Vocabulary6WVocabWS.loadLineageFromJSONPayload(className, lineages, payload);
            } catch (ParseException e) {
                // The resource is looked up again only to name it in the log.
                Log.startup.info("[{}] Vocabulary {} not correct in file {}",
                        className, modelName, registry.getResource(modelName+"Vocabulary"), e);
            }
        } catch (IOException e) {
            Log.startup.info("[{}] Vocabulary {} not loaded from file {}",
                    className, modelName, registry.getResource(modelName+"Vocabulary"));
            
        }
    }

    @Override
    public void onShutdown(Registry registry, Context ctx, String vault) throws MatrixException {
        // do nothing
    }
}
