package com.pelrelor.model;

import java.util.List;

/**
 * One page of a Modrinth search. Hits stay null until a response was parsed.
 */
public class SearchResult {
    /**
     * Callers must check hits for null, because an unparsed page holds no empty list.
     */
    private List<ModInfo> hits;
    private int offset;
    private int limit;
    private int totalHits;

    public List<ModInfo> getHits() { return hits; }
    public void setHits(List<ModInfo> hits) { this.hits = hits; }

    public int getOffset() { return offset; }
    public void setOffset(int offset) { this.offset = offset; }

    public int getLimit() { return limit; }
    public void setLimit(int limit) { this.limit = limit; }

    public int getTotalHits() { return totalHits; }
    public void setTotalHits(int totalHits) { this.totalHits = totalHits; }
}
