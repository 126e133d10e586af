/*
 * Abstract input side of a chain processor. It holds the processor it belongs to and an optional
 * wrapper of type T, and it is iterable over NFHits. Subclasses define how data is taken in from
 * the pipeline and how processed hits, total hits and the multi-search response are reported.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.request;

import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;

public abstract class NFInputStream<T> implements Iterable<NFHit>
{
	private T wrapper;
	private QueryConstructProcessor qcp;
			
	/**
	 * Leaves the wrapper null; only the processor is set.
	 */
	public NFInputStream(QueryConstructProcessor qcp)
	{
		this.setQcp(qcp);
	}
	
	/**
	 * This constructor stores the wrapper and the processor.
	 */
	public NFInputStream(T t, QueryConstructProcessor qcp)
	{
		this.setWrapper(t);
		this.setQcp(qcp);
	}

	public T getWrapper() {
		return wrapper;
	}

	public void setWrapper(T wrapper) {
		this.wrapper = wrapper;
	}

	public QueryConstructProcessor getQcp() {
		return qcp;
	}

	public void setQcp(QueryConstructProcessor qcp) {
		this.qcp = qcp;
	}
	
	public abstract void ingestDataFromPipeline(SearchRequest request, NodeClient client);
	
	/**
	 * MultiSearchRequestChain.isAppendPending compares this count with the query window size.
	 */
	public abstract long getProcessedHits();
	
	public abstract long getTotalHits();
	
	public abstract MultiSearchResponse getMsresponse();

}
