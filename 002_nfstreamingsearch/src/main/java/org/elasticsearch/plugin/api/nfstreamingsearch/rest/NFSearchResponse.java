/*
 * Wraps the outcome of one streaming search so it can be written as an XContent object. The
 * outcome is either the multi-search results, with stream counters, query context, per-processor
 * timings and debug state, or an NFSearchException. Each constructor fixes the response code, and
 * toXContent branches on that code, so it reads only the fields that constructor filled. When a
 * StreamSession is given, both constructors take its stats, perf string and debug string.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.rest;

import java.io.IOException;
import java.util.Collections;

import org.apache.lucene.search.TotalHits;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.ToXContentObject;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.exceptions.NFSearchException;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.StreamSession;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.StreamStats;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.elasticsearch.search.suggest.Suggest;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NFSearchResponse implements ToXContentObject {

	/**
	 * Label written as the SearchResponseCode field; MSR selects the results layout in toXContent
	 * and NFException the error layout.
	 */
	public enum SearchResponseCode {
		MSR("MultiSearchResponse"), NFException("NFException");
		public String label = "";

		SearchResponseCode(String label) {
			this.label = label;
		}

		public String getLabel() {
			return this.label;
		}

		public String toString() {
			return label;
		};
	}

	private SearchResponseCode rc;
	private QueryCtx qc;
	private StreamStats stats;
	private String perfData;
	private String debugData;
	private NFSearchException exception;
	private MultiSearchResponse msr;

	/**
	 * Success path. When msr is null, a placeholder MultiSearchResponse is built with one item
	 * holding zero hits (total 0, exact), max score 0.0 and one successful shard, so serialization
	 * always has a response to emit. stats starts as zeroed counters and is replaced by the
	 * session's own StreamStats object when ss is given, so the counts shown are the session's
	 * live values.
	 */
	public NFSearchResponse(MultiSearchResponse msr, QueryCtx qc, StreamSession ss) {
		this.setRc(SearchResponseCode.MSR);
		if (this.stats == null) {
			this.stats = new StreamStats();
		}
		this.setQc(qc);

		if (ss != null) {
			this.setStats(ss.stat);
			this.setPerfData(ss.getPerfData());
			this.setDebugData(ss.getDebugData());
		}
		if (msr == null) {
			SearchResponse sr = new SearchResponse(new InternalSearchResponse(
					new SearchHits(new SearchHit[0], new TotalHits(0L, TotalHits.Relation.EQUAL_TO), 0.0f),
					InternalAggregations.EMPTY, new Suggest(Collections.emptyList()), null, false, false, 1), "", 1, 1,
					0, 0, ShardSearchFailure.EMPTY_ARRAY, SearchResponse.Clusters.EMPTY);
			msr = new MultiSearchResponse(new MultiSearchResponse.Item[] { new MultiSearchResponse.Item(sr, null), },
					0L);
		}
		this.setMsr(msr);
	}

	/**
	 * Error path; qc must not be null because its status is set to ERROR here. stats stays null
	 * unless ss is given, which does no harm because the NFException branch of toXContent never
	 * reads it.
	 */
	public NFSearchResponse(NFSearchException exp, QueryCtx qc, StreamSession ss) {
		this.setRc(SearchResponseCode.NFException);
		this.setQc(qc);

		if (ss != null) {
			this.setStats(ss.stat);
			this.setPerfData(ss.getPerfData());
			this.setDebugData(ss.getDebugData());
		}
		qc.setQs(QueryCtx.QueryStatus.ERROR);
		this.setException(exp);
	}

	public SearchResponseCode getRc() {
		return rc;
	}

	public void setRc(SearchResponseCode rc) {
		this.rc = rc;
	}

	public QueryCtx getQc() {
		return qc;
	}

	public void setQc(QueryCtx qc) {
		this.qc = qc;
	}

	public StreamStats getStats() {
		return stats;
	}

	public void setStats(StreamStats stats) {
		this.stats = stats;
	}

	public NFSearchException getException() {
		return exception;
	}

	public void setException(NFSearchException exception) {
		this.exception = exception;
	}

	public MultiSearchResponse getMsr() {
		return msr;
	}

	public void setMsr(MultiSearchResponse msr) {
		this.msr = msr;
	}

	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
		builder.startObject();
		// getLabel gives the readable name, for example MultiSearchResponse rather than MSR.
		builder.field("SearchResponseCode", this.rc.getLabel());
		if (this.rc == SearchResponseCode.NFException) {
			this.exception.toXContent(builder, params);
		} else {
			builder.startObject("Stats");
			// Counts and times are written as strings, not as JSON numbers.
			builder.field("totalCount", Long.toString(stats.totalCount));
			builder.field("processedCount", Long.toString(stats.processedCount));
			builder.field("matchedCount", Long.toString(stats.matchedCount));
			builder.endObject();
			builder.startObject("QueryCtx");
			builder.field("QueryOP", this.qc.getQueryOP().getLabel());
			builder.field("QueryStatus", this.qc.getQs().getLabel());
			builder.field("queryStartTime", Long.toString(this.qc.getQueryStartTime()));
			builder.field("queryWinSize", Long.toString(this.qc.getQueryWinSize()));
			builder.field("requestId", this.qc.getRequestId());
			builder.endObject();
			builder.field("PerfData", this.getPerfData());
			builder.field("DebugData", this.getDebugData());
			try {
				// The MultiSearchResponse text is parsed back into a JSON value so it is nested as
				// an object instead of a quoted string; if parsing fails, the stack trace is
				// printed and the field is left out.
				builder.field("MultiSearchResponse", new JSONParser().parse(this.msr.toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		builder.endObject();
		return builder;
	}

	public String toString() {
		// Renders the same JSON that toXContent builds.
		return Strings.toString(this);
	}

	public String getPerfData() {
		return perfData;
	}

	public void setPerfData(String pd) {
		this.perfData = pd;
	}

	public String getDebugData() {
		return debugData;
	}

	public void setDebugData(String dd) {
		this.debugData = dd;
	}
}
