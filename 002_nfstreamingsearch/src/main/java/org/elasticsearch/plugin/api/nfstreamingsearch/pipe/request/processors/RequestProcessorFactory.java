/*
 * Builds one query-construction processor for a parsed query part, picking the class from the
 * part's query type name and passing in the processor built for the previous part as prev, so
 * calls made in sequence form a chain. Each returned processor gets the multi-search request chain
 * set on it just before it is returned. The PREJOIN and PREAPPEND types build two linked
 * processors: a search processor wrapped around a join or append pre-processor.
 */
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
 * Has no fields, so one instance can serve any number of calls.
 */
public class RequestProcessorFactory {
	/**
	 * The switch only chooses the class, since every constructor gets the same three arguments;
	 * msrc is attached once after the switch, not in each case.
	 */
	public QueryConstructProcessor getRequestProcessor(final QueryObjectPart queryObjectPart, final QueryCtx ctx,
			final QueryConstructProcessor prev, final MultiSearchRequestChain msrc) {
		QueryConstructProcessor processor = null;
		// The switch is on an enum value, so a null type name throws NullPointerException here
		// before any case runs.
		switch (queryObjectPart.getQueryTypeName()) {
		case LOKI:
			processor = new LokiSearchRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case QUERY:
			processor = new SearchRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case REX:
			processor = new RexRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case EVAL:
			processor = new EvalRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case DEDUP:
			processor = new DedupRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case STATS:
			processor = new StatsRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case JOIN:
			processor = new JoinRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case PREJOIN:
			processor = new JoinPreRequestProcessor(queryObjectPart, ctx, prev);
			// The pre-processor is not the object returned, so the setMsrc after the switch never
			// reaches it; without this line it would hold no request chain.
			processor.setMsrc(msrc);
			// The order becomes prev, then the join pre-processor, then this search processor,
			// which is the one the caller receives.
			processor = new SearchRequestProcessor(queryObjectPart, ctx, processor);
			break;
		case TABLE:
			processor = new TableRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case DOCSTATS:
			processor = new DocStatsRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case STREAMSTATS:
			processor = new StreamStatsRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case MULTIQUERYREXEVAL:
			processor = new MultiQueryRexEvalRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case LOOKUP:
			processor = new LookupRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case WHERE:
			processor = new WhereRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case NOMV:
			processor = new NomvRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case MAKEMV:
			processor = new MakemvRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case MVCOMBINE:
			processor = new MvcombineRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case MVEXPAND:
			processor = new MvexpandRequestProcessor(queryObjectPart, ctx, prev);
			break;
		case APPEND:
			processor = new AppendRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case PREAPPEND:
			processor = new AppendPreRequestProcessor(queryObjectPart, ctx, prev);
			// As with PREJOIN, the inner append pre-processor needs its own setMsrc because only
			// the outer search processor gets the final call.
			processor.setMsrc(msrc);
			// The chain becomes prev, then the append pre-processor, then this search processor,
			// which is returned.
			processor = new SearchRequestProcessor(queryObjectPart, ctx, processor);
			break;
		// The braces only open a block scope and change nothing about the case.
		case SORT: {
			processor = new SortRequestProcessor(queryObjectPart, ctx, prev);
			break;
		}

		case MERGE:
			processor = new MergeRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case TOP: {
			processor = new TopRequestProcessor(queryObjectPart, ctx, prev);
			break;
		}

		case FETCH:
			processor = new FetchRequestProcessor(queryObjectPart, ctx, prev);
            break;

		case FETCHLOG:
			processor = new FetchLogRequestProcessor(queryObjectPart, ctx, prev);
			break;

		// The machine-learning processors come from a separate package but take the same
		// constructor arguments as the rest.
		case FIT:
			processor = new FitRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case APPLY:
			processor = new ApplyRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case CLASSIFICATIONSTATISTICS:
			processor = new ClassificationStatsRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case CONFUSIONMATRIX:
			processor = new ConfusionMatrixRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case SUMMARY:
			processor = new SummaryRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case DELETEMODEL:
			processor = new DeleteModelRequestProcessor(queryObjectPart, ctx, prev);
			break;

		case SAMPLE:
			processor= new SampleRequestProcessor(queryObjectPart,ctx,prev);
			break;
		case LISTMODELS:
			processor=new ListModelsRequestProcessor(queryObjectPart,ctx,prev);
			break;
	  case QUERYAGGREGATION:
		  processor = new QueryAggregationProcessor(queryObjectPart, ctx, prev);
		  break;

		// A type with no case leaves processor null, so setMsrc below throws NullPointerException. A new
		// query type needs its own case.
		default:
			break;
		}
		// For PREJOIN and PREAPPEND this sets msrc on the outer search processor, so both linked
		// processors then hold the same chain.
		processor.setMsrc(msrc);
		return processor;
	}
}
