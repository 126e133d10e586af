/*
 * Base for every processor in a request chain. It holds next and prev links, walked by
 * MultiSearchRequestChain.execute and isAppendPending, along with the query part, query context
 * and sequence number. It also holds links to the latest join and append processors, the
 * processor's input and output streams, a shared map and an index prefix. The response key is
 * derived from that prefix by getResponseKey.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.request;

import java.util.Map;

import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.AppendPreRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.JoinPreRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;

/**
 * The multiple Request processing defined as a Chain here
 *
 */
public abstract class RequestChainBase
{
	private RequestChainBase requestChainNext = null;
	private RequestChainBase requestChainPrev = null;
	private RequestChainBase requestCurrentChain = null;
	
	private QueryObjectPart queryPart = null;
	
	private QueryCtx queryContext;
	
	/**
	 * Empty by default, so getResponseKey returns "" until a prefix is set.
	 */
	private String indexPrefixName = ""; 
		
	/**
	 * Protected, so subclasses may assign it directly as well as through setChainSeqNum.
	 */
	protected int chainSeqNum;
	
	/**
	 * The latest join processor built earlier in the chain, set by MultiSearchRequestChain's
	 * constructor; null when none came before.
	 */
	private JoinPreRequestProcessor joinPreReqProcessor = null;
	
	private AppendPreRequestProcessor appReqProcessor = null;
	
	private NFInputStream<?> chainInputStream = null;

	private NFOutputStream chainOutputStream = null;
	
	/**
	 * The only assignment shown is in MultiSearchRequestChain, to SearchRequestProcessor stages
	 * after the head; other stages keep null unless it is set elsewhere.
	 */
	private Map<String, Object> sharedMap;
	
    public Map<String, Object> getSharedMap() {
		return sharedMap;
	}

	public void setSharedMap(Map<String, Object> sharedMap) {
		this.sharedMap = sharedMap;
	}

	public RequestChainBase getRequestChainNext() {
		return requestChainNext;
	}

	public void setRequestChainNext(RequestChainBase requestChainNext) {
		this.requestChainNext = requestChainNext;
	}
	
	public RequestChainBase getRequestChainPrev() {
		return requestChainPrev;
	}

	public void setRequestChainPrev(RequestChainBase requestChainPrev) {
		this.requestChainPrev = requestChainPrev;
	}

	public RequestChainBase getRequestCurrentChain() {
		return requestCurrentChain;
	}

	public void setRequestCurrentChain(RequestChainBase requestCurrentChain) {
		this.requestCurrentChain = requestCurrentChain;
	}
	
	public QueryObjectPart getQueryPart() {
		return queryPart;
	}

	public void setQueryPart(QueryObjectPart queryPart) {
		this.queryPart = queryPart;
	}
	
	public String getIndexPrefixName() {
		return indexPrefixName;
	}
	
	public void setIndexPrefixName(String indexPrefixName) {
		this.indexPrefixName = indexPrefixName;
	}

	public void setJoinPreProcessor(JoinPreRequestProcessor joinProcessor) {
		this.joinPreReqProcessor = joinProcessor;	
	}
	
	public JoinPreRequestProcessor getJoinPreProcessor() {
		return this.joinPreReqProcessor;
	}
	
	public void setAppendPreProcessor(AppendPreRequestProcessor appendPreProcessor) {
		this.appReqProcessor = appendPreProcessor;
	}

	/**
	 * Null until set; isAppendPending reads it on the stage that follows an append processor.
	 */
	public NFInputStream<?> getChainInputStream() {
		return chainInputStream;
	}

	public void setChainInputStream(NFInputStream<?> chainInputStream) {
		this.chainInputStream = chainInputStream;
	}
	
	public NFOutputStream getChainOutputStream() {
		return chainOutputStream;
	}

	public void setChainOutputStream(NFOutputStream chainOutputStream) {
		this.chainOutputStream = chainOutputStream;
	}
	
	public int getChainSeqNum() {
		return chainSeqNum;
	}

	public void setChainSeqNum(int chainSeqNum) {
		this.chainSeqNum = chainSeqNum;
	}
	
	public QueryCtx getQueryContext() {
		return queryContext;
	}

	public void setQueryContext(QueryCtx queryContext) {
		this.queryContext = queryContext;
	}
	
	/**
	 * Replaces every literal "tempIndex" in the prefix with "ResponseKey". Example:
	 * "q_tempIndex_2" becomes "q_ResponseKey_2", and a prefix without "tempIndex" is returned
	 * unchanged.
	 */
	public String getResponseKey() {
		return this.indexPrefixName.replace("tempIndex", "ResponseKey");
	}
}
