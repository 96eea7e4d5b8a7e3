/*
 * Collects expand answer paths into a buffer that is capped by the total number of path elements,
 * not by the number of paths, and leaves the handling of that buffer and of category synthesis
 * groups to subclasses. Optional collaborators (timer, file backend, file resolver, unit, 6W
 * processor) are set through chained with-methods and restored to their defaults by reset. The
 * buffer and its size counter are kept in step by addPath and clearPathBuffer.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.config.SecurityConfig;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.query.Tag6wProcessor;
import com.lanvebex.cv.query.Unit;
import com.lanvebex.cv.security.postprocessing.SecurityProcessor;
import com.lanvebex.cv.security.postprocessing.StoreNoDid;
import com.lanvebex.federated_search.Timer;
import com.exalead.expandapi.FleaExpandAnswerParser;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SynthesisCategoryGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public abstract class ExpandProcessor extends StoreNoDid implements SecurityProcessor {

    /**
     * Read from the configuration once, when each instance is built.
     */
    protected final int pathBufferCapacity = SecurityConfig.pathBufferCapacity();
    /**
     * Sum of the element counts of all buffered paths.
     */
    protected int pathBufferSize = 0;
    protected final List<FleaExpandAnswerParser.Path> pathBuffer = new ArrayList<>();
    protected abstract void processBuffer();
    protected abstract void processCategorySynthesis(SynthesisCategoryGroup categoryGroup);
    protected void processExtraInfos(Hit hit){
        // Fails only when assertions are enabled; otherwise it does nothing.
        assert false;
    }


    protected Timer timer = null;
    protected Tag6wProcessor sixwProcessor = null;
    protected Unit unit = Unit.EMPTY;
    protected FileBackend fileBackend = null;
    /**
     * By default it returns null for any name and hit.
     */
    protected BiFunction<String, Hit, String> fileResolver = (s, hit) -> null;

    public ExpandProcessor withFileBackend(FileBackend fileBackend){
        this.fileBackend = fileBackend;
        return this;
    }

    public ExpandProcessor withFileResolver(BiFunction<String, Hit, String> fileResolver){
        this.fileResolver = fileResolver;
        return this;
    }

    public ExpandProcessor withUnitConverter(Unit unit){
        this.unit = unit;
        return this;
    }

    public ExpandProcessor withSixwProcessor(Tag6wProcessor sixwProcessor){
        this.sixwProcessor = sixwProcessor;
        return this;
    }

    public ExpandProcessor withTimer(Timer timer){
        this.timer = timer;
        return this;
    }


    /**
     * Resets the collaborators only; buffered paths and their count stay as they are.
     */
    public ExpandProcessor reset(){
        this.timer = null;
        this.fileBackend = null;
        this.unit = Unit.EMPTY;
        this.sixwProcessor = null;
        this.fileResolver = (s, hit) -> null;

        return this;
    }

    public void processAndWriteWarnings(){

    }

    public boolean addPath(FleaExpandAnswerParser.Path path){
        assert path != null;
        final int pathSize = path.getPath().length;
        // Refuses a path that would bring the total to the capacity or beyond, leaving the buffer
        // unchanged. For example, with capacity 10, size 6 and a path of length 4, 10 <= 10
        // returns false.
        if(pathBufferCapacity <= pathBufferSize + pathSize) return false;
        pathBufferSize += pathSize;
        pathBuffer.add(path);
        return true;
    }

    protected void clearPathBuffer(){
        pathBuffer.clear();
        // The list is empty at this point, so the counter becomes 0.
        pathBufferSize = pathBuffer.size();
    }

    public boolean isEmptyPathBuffer(){
        // True only when both the list and the element counter are empty.
        return pathBuffer.isEmpty() && pathBufferSize == 0;
    }
}
