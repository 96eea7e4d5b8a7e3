// Stand-in for the search engine client: not the real product. Only the members the program calls.
package com.exalead.searchapi.xmlv10.client.results.impl;

import com.exalead.searchapi.xmlv10.client.SliceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class SliceInfoImpl implements SliceInfo {
    private final Map<String, String> checkpoints = new LinkedHashMap<>();
    private String instance, lastJobId;
    private int slice;
    private long internalGeneration, lastCommit;

    public Map<String, String> getCheckpoints() {
        return checkpoints;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setSlice(int slice) {
        this.slice = slice;
    }

    public void setInternalGeneration(long internalGeneration) {
        this.internalGeneration = internalGeneration;
    }

    public void setLastCommit(long lastCommit) {
        this.lastCommit = lastCommit;
    }

    public void setLastJobId(String lastJobId) {
        this.lastJobId = lastJobId;
    }

    @Override
    public String toString() {
        return instance + "/" + slice + " gen " + internalGeneration + " commit " + lastCommit + " job " + lastJobId + " " + checkpoints;
    }
}
