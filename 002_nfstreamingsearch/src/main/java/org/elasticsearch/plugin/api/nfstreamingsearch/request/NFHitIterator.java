package org.elasticsearch.plugin.api.nfstreamingsearch.request;

import java.util.Iterator;

import org.elasticsearch.search.SearchHit;

/**
 * Wraps each SearchHit as a new NFHit on every next() call, so flags set on a returned NFHit are
 * not kept. next() past the end throws ArrayIndexOutOfBoundsException, and remove is unsupported.
 */
public class NFHitIterator<NFhit> implements Iterator<NFHit>
{
	private int current = 0;
	private SearchHit[] sh_arr;
		
    public NFHitIterator(SearchHit[] shhits_outer) 
    { 
    	this.current = 0;
    	this.sh_arr = shhits_outer;
    }	
    
	@Override
	public boolean hasNext() {
		return (current < this.sh_arr.length);	
	}

	@Override
	public NFHit next() {
		NFHit data = new NFHit(sh_arr[current]);
		current++;
		return data;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
