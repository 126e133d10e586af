/*
 * Iterates over a SearchHit array, wrapping each hit in a new NFHit on every call to next; remove
 * is not supported.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.request;

import java.util.Iterator;

import org.elasticsearch.search.SearchHit;

public class NFHitIterator<T> implements Iterator<NFHit>
{
	private int current = 0;
	private SearchHit[] hits;
		
    public NFHitIterator(SearchHit[] hits) 
    { 
    	this.current = 0;
    	this.hits = hits;
    }	
    
	@Override
	public boolean hasNext() {
		return (current < this.hits.length);	
	}

	@Override
	public NFHit next() {
		// No bounds check: calling this past the end throws ArrayIndexOutOfBoundsException.
		NFHit data = new NFHit(hits[current]);
		current++;
		return data;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
