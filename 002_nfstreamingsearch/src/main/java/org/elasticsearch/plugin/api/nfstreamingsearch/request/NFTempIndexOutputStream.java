/*
 * Writes hits into a series of temporary indices named by the pattern plus a counter.
 * initNewStream creates the next index and a new bulk processor, add queues a hit's source for the
 * newest index, and writeStream passes the bulk processor to IndexUtil for that index.
 * initNewStream must run before add or writeStream.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.request;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.IndexUtil;

public class NFTempIndexOutputStream extends NFOutputStream 
{
	/**
	 * Must be set before initNewStream, or index names start with "null". Example: pattern "t_"
	 * gives "t_0", then "t_1".
	 */
	private String tempIndexPattern; 
	private List<String> tempIndexList;
	/**
	 * Count of indices created so far, used as the suffix of the next name.
	 */
	private int curIndex;
	private BulkProcessor bulkProcessor;
	private String tdpIngestionIndex;
	
	public NFTempIndexOutputStream()
	{
		this.tempIndexList = new LinkedList<String>();
		this.curIndex = 0;
		this.tdpIngestionIndex = null;
	}
	
	@Override
	public List<String> getTempIndexList() {
		return tempIndexList;
	}

	public void setTempIndexList(List<String> tempIndexList) {
		this.tempIndexList = tempIndexList;
	}

	public String getTempIndexPattern() {
		return tempIndexPattern;
	}

	public void setTempIndexPattern(String tempIndexPattern) {
		this.tempIndexPattern = tempIndexPattern;
	}

	public int getCurIndex() {
		return curIndex;
	}

	public void setCurIndex(int curIndex) {
		this.curIndex = curIndex;
	}

	public void sendDataToNextInPipeline(NodeClient client)
	{
	}
	
	@Override
	public String[] getStreamLastIndex() 
	{
		// Null until the first initNewStream has added an index.
		if ( getTempIndexList().size()>0 )
		   return new String[] {getTempIndexList().get(getTempIndexList().size() - 1)};
		return null;
	}
	
	@Override
	public String[] getStreamAllIndices()
	{
		return getTempIndexList().toArray(new String[] {});
	}
	
	@Override
	public void writeStream(NodeClient client) 
	{
		// Writes nothing until initNewStream has made a bulk processor.
		if (this.bulkProcessor != null)
		{
			IndexUtil.insertUsingBulkProcessor(this.bulkProcessor, client, tempIndexList.get(tempIndexList.size() - 1));	
		}
	}
	
	@Override
	public void initNewStream(NodeClient client) 
	{
		// Each new stream replaces the bulk processor, so later adds and writes use only the
		// newest one.
		bulkProcessor = IndexUtil.getBulkProcessor(client);
		String indexName = this.tempIndexPattern + Integer.toString(this.curIndex);
		IndexUtil.createIndexOnSameNode(client, indexName);
		this.tempIndexList.add(indexName);
		this.curIndex++;
	}
	
	@Override
	public void add(NFHit hit) {
		// Throws NullPointerException if no stream has been opened, because getStreamLastIndex
		// then returns null.
		String index = getStreamLastIndex()[0];
		String type = hit.getType();

		// When the flag is set, only the extra source maps are written, and the hit's own source
		// is left out.
		if(hit.getNfHitFlag()) {
			List<Map<String, Object>> sourceMaps = hit.getNfHitSourceMapList();		
			IndexUtil.addSourceInBulkProcessor(this.bulkProcessor, sourceMaps, index, type);			
		}else {
			Map<String, Object> sourceMap = hit.getSourceMap();		
			IndexUtil.addSourceInBulkProcessor(this.bulkProcessor, sourceMap, index, type);			
		}
	}
	
	@Override
	public void addIndexForTDPIngestion(String index) {
		this.tdpIngestionIndex = index;
	}
	
	@Override
	public String getTDPIngestionIndex() {
		return this.tdpIngestionIndex;
	}
	
}
