/*
 * Abstract output side of a chain processor: subclasses open streams, buffer hits with add, write
 * them out, and report the indices written so far plus one index kept for TDP ingestion.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.request;

import java.util.List;

import org.elasticsearch.client.node.NodeClient;

public abstract class NFOutputStream 
{
	public abstract String[] getStreamLastIndex();
	
	public abstract String[] getStreamAllIndices();
	
	public abstract void writeStream(NodeClient client);
	
	public abstract void initNewStream(NodeClient client);
	
	public abstract void add(NFHit hit);
	
	public abstract List<String> getTempIndexList() ;
	
	public abstract void addIndexForTDPIngestion(String index);

	public abstract String getTDPIngestionIndex();
	
}
