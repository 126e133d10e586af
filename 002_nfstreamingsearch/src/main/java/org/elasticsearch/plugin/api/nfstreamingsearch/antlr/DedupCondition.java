package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import java.util.List;

/*
 * Class to hold the details of "dedup [N] f1 f2" query: N documents are kept per key, 1 when no
 * number is given
 */
public class DedupCondition extends QueryCondition {
	/**
	 * Starts at 1 so that a dedup without a count keeps one document per key.
	 */
	private int dedupDocs = 1;
	private List<String> fields;

	public int getDedupDocs() {
		return dedupDocs;
	}

	public void setDedupDocs(int dedupDocs) {
		this.dedupDocs = dedupDocs;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}
}
