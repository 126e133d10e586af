/*
 * Wraps one SearchHit and forwards index, type, source, fields, sort values and cluster alias to
 * it. It also carries an extra list of source maps and a flag; when the flag is set,
 * NFTempIndexOutputStream.add writes those maps instead of the hit's own source.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.search.SearchHit;

public class NFHit {
    private SearchHit sh;
    /**
     * Starts empty and is never null after construction. One overload appends a single map and the
     * other appends every map of a list.
     */
    private List<Map<String, Object>> nfHitSourceMapList = null;
    /**
     * Public, yet also reached through setNfHitFlag and getNfHitFlag; both routes see the same
     * value.
     */
    public boolean nfHitFlag;

    public NFHit(SearchHit searchHit) {
        this.sh = searchHit;
        this.nfHitSourceMapList = new ArrayList<>();
        this.nfHitFlag = false;
    }

    public String getIndex() {
        return this.sh.getIndex();
    }

    public String getType() {
        return this.sh.getType();
    }

    public SearchHit getSh() {
        return this.sh;
    }

    public Map<String, Object> getSourceMap() {
        return this.sh.getSourceAsMap();
    }

    public Map<String, DocumentField> getFieldMap() {
        return this.sh.getFields();
    }

    public Object[] getSortValues() {
        return this.sh.getSortValues();
    }

    public String getClusterAlias() {
        return this.sh.getClusterAlias();
    }

    public List<Map<String, Object>> getNfHitSourceMapList() {
        return this.nfHitSourceMapList;
    }

    public void addNfHitSourceMapList(Map<String, Object> listMap) {
        this.nfHitSourceMapList.add(listMap);
    }

    public void setNfHitFlag(boolean nfHitFlag) {
        this.nfHitFlag = nfHitFlag;
    }

    public boolean getNfHitFlag() {
        return this.nfHitFlag;
    }

    public void addNfHitSourceMapList(List<Map<String, Object>> listMap) {
        this.nfHitSourceMapList.addAll(listMap);
    }
}
