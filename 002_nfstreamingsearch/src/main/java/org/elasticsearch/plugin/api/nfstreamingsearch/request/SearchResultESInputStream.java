package org.elasticsearch.plugin.api.nfstreamingsearch.request;

import java.util.Iterator;

import org.apache.lucene.search.TotalHits;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.plugin.api.nfstreamingsearch.exceptions.NFSearchException;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class SearchResultESInputStream extends NFInputStream<MultiSearchResponse.Item> {

	
	NFLogger logger = NFLogManager.getLogger(SearchResultESInputStream.class);
	private SearchHits searchHits;
	private MultiSearchResponse msresponse;

	
	/**
	 * Sets the query construct processor
	 * @param qcp - query construct processor instance
	 */
	public SearchResultESInputStream(QueryConstructProcessor qcp) {
		super(qcp);
	}



	/**
	 * Returns an iterator over the search hits, empty if no search has been made
	 * 
	 * @see NFHitIterator
	 */
	@Override
	public Iterator<NFHit> iterator() {
		if(searchHits == null) {
			// With no search made, an empty hits object with a total of zero is cached, so later
			// getSearchHits calls return it instead of null.
			searchHits = new SearchHits(new SearchHit[0], new TotalHits(0, TotalHits.Relation.EQUAL_TO), 0);
			return new NFHitIterator<SearchHit>(searchHits.getHits());
		}
		return new NFHitIterator<SearchHit>(searchHits.getHits());
	}
	
	/**
	 * returns the searchhits object
	 * @return searchhits
	 */
	public SearchHits getSearchHits() {
		return searchHits;
	}


	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
		msresponse = null;
		String err = null;
		try {
			msresponse = client.prepareMultiSearch().add(request).get();
			// A multi-search can succeed as a whole while its single item failed; the item's
			// failure is rethrown so it takes the same error path as a transport failure.
			err = msresponse.getResponses()[0].getFailureMessage();
			if(err != null) {
				throw msresponse.getResponses()[0].getFailure();
			}
		}catch(Exception e) {
			logger.error("Error in making multi search request from SearchRequest {}", request.toString());
			NFSearchException nfex = null;
			// err is non-null only when the item itself failed, so the item's own failure text is
			// kept; otherwise the message names the construct.
			if(err !=null) {
				nfex = new NFSearchException(e.toString(),e);
			}else
				nfex = new NFSearchException("Error in making MultiSearchRequest in construct "+getQcp().getConstructName(), e);
			// Failures are recorded on the shared context rather than thrown, so callers must
			// check it; searchHits then keeps whatever it held before. The first failure of a run
			// is kept, so a later search on the failed stage's empty output does not hide its cause.
			if(getQcp().getMsrc().getNFException() == null)
				getQcp().getMsrc().setNFException(nfex);
			return;
		}
		
		// Only the first item is read because ingestDataFromPipeline always adds exactly one
		// request to the multi-search.
		MultiSearchResponse.Item response = msresponse.getResponses()[0]; //currently handling only one search request at a time
		if(response.getResponse() == null) {
			logger.error("Invalid MultiSearchResponse: {}", response.toString());
			NFSearchException nfex = new NFSearchException("Invalid MultiSearchResponse in "+getQcp().getConstructName());
			getQcp().getMsrc().setNFException(nfex);
			return;
		}
		
		searchHits = response.getResponse().getHits();
		
		logger.info("search hits--------"+searchHits.getHits().length +"\n");
		
	}


	@Override
	public MultiSearchResponse getMsresponse() {
		return msresponse;
	}


	/**
	 * Counts only hits returned in this page, not the total; any failure on the response path is
	 * reported as 0.
	 */
	@Override
	public long getProcessedHits() {
		try {
			if(msresponse == null)
				return 0;
			return msresponse.getResponses()[0].getResponse().getHits().getHits().length;
		}catch(Exception e) {
			return 0;
		}
	}


	/**
	 * Reads the total reported by the engine, which may be a lower bound depending on the
	 * total-hits relation; any failure yields 0.
	 */
	@Override
	public long getTotalHits() {
		try {
			if(msresponse == null)
				return 0;
			return msresponse.getResponses()[0].getResponse().getHits().getTotalHits().value;
		}catch(Exception e) {
			return 0;
		}
	}


}
