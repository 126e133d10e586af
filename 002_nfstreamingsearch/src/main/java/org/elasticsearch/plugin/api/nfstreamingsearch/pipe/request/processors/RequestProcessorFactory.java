package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors.ApplyRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors.ClassificationStatsRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors.ConfusionMatrixRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors.DeleteModelRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors.FitRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors.ListModelsRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors.SampleRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors.SummaryRequestProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.MultiSearchRequestChain;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;

/**
 * Builds the processor for one parsed query part and links it after the previous processor, so
 * repeated calls form a chain.
 */
public class RequestProcessorFactory {
	/**
	 * Every processor is created with prev as its predecessor, and the returned one always carries
	 * msrc. A null type name throws NullPointerException at the switch.
	 */
	public QueryConstructProcessor getRequestProcessor(final QueryObjectPart queryObjectPart, final QueryCtx ctx,
			final QueryConstructProcessor prev, final MultiSearchRequestChain msrc) {
		QueryConstructProcessor qop = null;
		switch (queryObjectPart.getQueryTypeName()) {
		case LOKI:
			qop = new LokiSearchRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case QUERY:
			qop = new SearchRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case REX:
			qop = new RexRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case EVAL:
			qop = new EvalRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case DEDUP:
			qop = new DedupRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case STATS:
			qop = new StatsRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case JOIN:
			qop = new JoinRequestProcessor(queryObjectPart, ctx, prev);
			break;
		// The pre-join step becomes the predecessor of a search over the same part, so the search
		// processor is the one returned. The inner step gets msrc here because only the returned
		// processor is given it below.
		case PREJOIN:
			qop = new JoinPreRequestProcessor(queryObjectPart, ctx, prev);
			qop.setMsrc(msrc);
			qop = new SearchRequestProcessor(queryObjectPart, ctx, qop);
			break;
		case TABLE:
			qop = new TableRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case DOCSTATS:
			qop = new DocStatsRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case STREAMSTATS:
			qop = new StreamStatsRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case MULTIQUERYREXEVAL:
			qop = new MultiQueryRexEvalRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case LOOKUP:
			qop = new LookupRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case WHERE:
			qop = new WhereRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case NOMV:
			qop = new NomvRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case MAKEMV:
			qop = new MakemvRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case MVCOMBINE:
			qop = new MvcombineRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case MVEXPAND:
			qop = new MvexpandRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case APPEND:
			qop = new AppendRequestProcessor(queryObjectPart, ctx, prev);
			break;

		// Same wrapping as PREJOIN: the pre-append step gets msrc, then sits behind a search over
		// the same part.
		case PREAPPEND:
			qop = new AppendPreRequestProcessor(queryObjectPart, ctx, prev);
			qop.setMsrc(msrc);
			qop = new SearchRequestProcessor(queryObjectPart, ctx, qop);
			break;
		case SORT: {
			qop = new SortRequestProcessor(queryObjectPart, ctx, prev);
			break;
		}

		case MERGE:
			qop = new MergeRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case TOP: {
			qop = new TopRequestProcessor(queryObjectPart, ctx, prev);
			break;
		}

		case FETCH:
			qop = new FetchRequestProcessor(queryObjectPart, ctx, prev);
            break;

		case FETCHLOG:
			qop = new FetchLogRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case FIT:
			qop = new FitRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case APPLY:
			qop = new ApplyRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case CLASSIFICATIONSTATISTICS:
			qop = new ClassificationStatsRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case CONFUSIONMATRIX:
			qop = new ConfusionMatrixRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case SUMMARY:
			qop = new SummaryRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case DELETEMODEL:
			qop = new DeleteModelRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case SAMPLE:
			qop= new SampleRequestProcessor(queryObjectPart,ctx,prev);
			break;
		case LISTMODELS:
			qop=new ListModelsRequestProcessor(queryObjectPart,ctx,prev);
			break;
	  case QUERYAGGREGATION:
		  qop = new QueryAggregationProcessor(queryObjectPart, ctx, prev);
		  break;

		// A type with no case leaves qop null, so setMsrc below throws NullPointerException. A new
		// query type needs its own case.
		default:
			break;
		}
		qop.setMsrc(msrc);
		return qop;
	}
}
