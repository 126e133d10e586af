/*
 * Holds a list of QueryObjectPart entries, each pairing a stage type with that stage's condition
 * object.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr;

import java.util.ArrayList;
import java.util.List;

public class CompoundQueryObject {
	/**
	 * Starts empty; the setter swaps in the caller's list itself.
	 */
	private List<QueryObjectPart> queryObjectPartList = new ArrayList<QueryObjectPart>();

	public List<QueryObjectPart> getQueryObjectPartList() {
		return queryObjectPartList;
	}

	public void setQueryObjectPartList(List<QueryObjectPart> queryObjectPartList) {
		this.queryObjectPartList = queryObjectPartList;
	}
}
