/*
 * Builds one processor stage of a chained streaming search, where each stage rewrites a search
 * request, runs it, passes every hit through subclass hooks and writes the surviving hits to an
 * output stream for the next stage. init links the stage into a doubly linked chain after a given
 * predecessor, numbers it and registers capability handlers; execute then rewrites the request,
 * picks its indices, ingests data and runs processHits. Stages talk through inter-processor
 * requests: sendInterProcessorRequest walks the chain, and each receiver stores the request's
 * attribute map in registeredCapAttrMap or config. modifySearchRequestPerConstructAggregation
 * later reads those stored maps to override size and sort.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.MultiSearchRequestChain;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFTempIndexOutputStream;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.SearchResultESInputStream;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.BoolQueryBuilderExtended;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.NFSearchRestAction;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryStringQueryBuilderExtended;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ProcessorPerfData;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.MainQueryDataCapability;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.ModifySizeCapability;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.SearchIndexCapability;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.SortCapability;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.search.sort.SortBuilder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public abstract class  QueryConstructProcessor extends RequestChainBase
							implements SortCapability, SearchIndexCapability, MainQueryDataCapability, ModifySizeCapability {

	public enum InputStreamType {COLLECTION, ESINDEX};
	public enum ConfigProp {
		SEARCH_INDEX("SearchIndex"), INPUT_STREAM_TYPE("InputStreamType");
		public String label = "";
		ConfigProp(String label){
			this.label = label;
		}
		public String getLabel() {
			return this.label;
		}
	};
	public enum SearchIndexType {ALL, LASTINDEX};
	/**
	 * Static, so every init call replaces it and it holds the logger of whichever stage was
	 * initialised last.
	 */
	static private NFLogger logger = null;
	/**
	 * Keyed by ConfigProp and enum constants, not by their labels; it only gets entries here from
	 * handleSearchIndexCapability, otherwise from subclasses.
	 */
	protected Properties config = new Properties();
	private NFSearchRestAction.UIWinParams uiParams;
	private MultiSearchRequestChain msrc;
	private JSONObject parsedResponse = null;
	private ProcessorPerfData processorPerf = new ProcessorPerfData();
	
	/**
	 * Maps a capability name taken from an incoming request's filter to its handler; created in
	 * init, so registerCapability fails before init has run.
	 */
	protected Map<String, Consumer<InterProcessorRequest>> capHandlers;
	/**
	 * Holds the last attribute map received per capability, under the keys "Sort", "Size" and
	 * "Data", which the request rewrite reads back.
	 */
	protected HashMap<String, HashMap<String, Object>> registeredCapAttrMap;

	
	public NFSearchRestAction.UIWinParams getUiParams() {
		return uiParams;
	}

	public void setUiParams(NFSearchRestAction.UIWinParams uiParams) {
		this.uiParams = uiParams;
	}
	
	/**
	 * Handlers are registered first because capHandlers is only created here. The stage is spliced
	 * in directly after prev and takes over prev's old successor, so inserting into the middle of
	 * a chain keeps its tail.
	 */
	public void init(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		logger = NFLogManager.getLogger(this.getClass());
		
		capHandlers = new HashMap<>();
		registeredCapAttrMap = new HashMap<>();
		
		// All capabilities are registered by default.

		Consumer<InterProcessorRequest> sortConsumer = (InterProcessorRequest ipr) -> {
			this.handleSortCapability(ipr);
		};
		registerCapability("Sort", sortConsumer);
		
		Consumer<InterProcessorRequest> searchIndexConsumer = (InterProcessorRequest ipr) -> {
			this.handleSearchIndexCapability(ipr);
		};
		registerCapability("Search_index", searchIndexConsumer);
		
		Consumer<InterProcessorRequest> modifySizeConsumer = (InterProcessorRequest ipr) -> {
			this.handleModifySizeCapability(ipr);
		};
		registerCapability("Size", modifySizeConsumer);
		
		
		setQueryPart(queryObjectPart);

		setRequestChainPrev(prev);
		setRequestCurrentChain(this);
		setRequestChainNext(null);

		setQueryContext(ctx);
		if (prev != null) {
			setRequestChainNext(prev.getRequestChainNext());
			prev.setRequestChainNext(this);
			// Only this stage gets a number; stages that already follow it keep theirs.
			this.setChainSeqNum(prev.getChainSeqNum()+1);
		} else {
			this.setChainSeqNum(0);
		}

		// Gives the temp index prefix a later stage will search, e.g. class Foo with sequence 2
		// and request id ABC yields "tempindex_foo_2_abc_".
		this.setIndexPrefixName(("tempIndex_"+ this.getConstructName()
											 + "_" + Integer.toString(this.chainSeqNum)
											 + "_" +getQueryContext().getRequestId()+"_").toLowerCase());
		
		// Works only if a subclass has put the input stream type into config before init runs,
		// because config starts empty.
		if (config.get(ConfigProp.INPUT_STREAM_TYPE) == InputStreamType.ESINDEX) {
			this.setInputStream(InputStreamType.ESINDEX);
		}
	}

	/**
	 * For ESINDEX the predecessor is made to write its hits into temp indices named by its own
	 * prefix, and this stage reads search results back from them; the head stage has no
	 * predecessor and only gets the input stream.
	 */
	public void setInputStream(InputStreamType ist) {
		switch(ist) {
		case ESINDEX:
			if (this.getRequestChainPrev() != null) {
				NFTempIndexOutputStream nfs = new NFTempIndexOutputStream();
				nfs.setTempIndexPattern(this.getRequestChainPrev().getIndexPrefixName());
				this.getRequestChainPrev().setChainOutputStream(nfs);
			}
			this.setChainInputStream(new SearchResultESInputStream(this));
			break;
		default:
			// No input stream is set for other types.
			break;
		}
	}
	
	/**
	 * Drops the package or enclosing-class part of the canonical name, e.g. "a.b.Outer.Inner"
	 * gives "Inner"; names are matched against IPR filters and "SearchRequestProcessor".
	 */
	public String getConstructName() {
		String name = this.getClass().getCanonicalName();
		int lastindex = name.lastIndexOf('.');
		if (lastindex != -1) {
			name =  name.substring(lastindex+1);
		}
		return name;
	}

	/**
	 * The request must be rewritten and pointed at its indices before ingesting, since the input
	 * stream runs it as given. Timing and hit counts build up in processorPerf across repeated
	 * calls, and the result is always 1.
	 */
	public int execute(SearchRequest request,NodeClient client)  {
		processorPerf.exeStartTS = System.currentTimeMillis();
		logger.setCurrProcessor(this.getConstructName());
	    msrc.getQuery_ss().dd.curProcessor = this.getConstructName();
		
	    modifySearchRequestPerConstruct(request);
		modifyRequestIndices(request);
		
		logger.debug("Executing Search Request: " + request + "\n");
		
		getChainInputStream().ingestDataFromPipeline(request, client);
		processHits(client);
		
		processorPerf.exeEndTS = System.currentTimeMillis();
		processorPerf.durationTotal += processorPerf.exeEndTS - processorPerf.exeStartTS;
		processorPerf.ingestedHitsLastIteration = getChainInputStream().getTotalHits();
		processorPerf.ingestedHitsTotal += processorPerf.ingestedHitsLastIteration;
		
		processorPerf.processorName = this.getConstructName();
		logger.info("Perf Data: " + processorPerf.toString() + "\n");
		return 1;
	}

	protected int count = 0;
	/**
	 * Each hit goes to processHit; a null result drops it, otherwise it is added to the output
	 * stream. With no output stream nothing is written and sendResponse runs instead, which makes
	 * this stage the one that answers.
	 */
	protected void processHits(NodeClient client) {
		Map<String, DocumentField> fieldMap;
		Map<String, Object> sourceFirstMap;
		String index, type;
		
		preProcessAllHits();
		
		if (getChainOutputStream() != null) {
			getChainOutputStream().initNewStream(client);
		}
		processorPerf.outHitsLastIteration = 0;

		Iterator<NFHit> iter = getChainInputStream().iterator();
		// The loop also stops once count is non-zero; count is a protected field that subclasses
		// can set.
		while (iter.hasNext() && (count == 0)) {
			NFHit hit = iter.next();
			index = hit.getIndex();
			type = hit.getType();
			sourceFirstMap = hit.getSourceMap();
			fieldMap = hit.getFieldMap();

			NFHit nhit = processHit(hit, index,type,sourceFirstMap,fieldMap);
			if (nhit != null) {
				if (getChainOutputStream() != null) {
					// Output hits are only counted when there is a stream to add them to.
					processorPerf.outHitsLastIteration++;
					getChainOutputStream().add(nhit);
				}
			}
		}
		processorPerf.outHitsTotal += processorPerf.outHitsLastIteration;
		
		postProcessAllHits();
		
		if (getChainOutputStream() != null) {
			getChainOutputStream().writeStream(client);
		} else {
			sendResponse();
		}
	}
	
	/**
	 * Parses only the first item of the multi-search response into JSON. On a parse error it logs
	 * and returns the previously stored parsedResponse, which is null if nothing has ever parsed.
	 */
	public JSONObject getParsedMultiSearchResponse() {
		MultiSearchResponse msr;
		MultiSearchResponse.Item response;
		
		msr = getChainInputStream().getMsresponse();
		response = msr.getResponses()[0];
		JSONParser jsonParser = new JSONParser();
		try {
			parsedResponse = (JSONObject)jsonParser.parse(response.getResponse().toString());
		} catch (Exception e)
		{
			logger.error("Error in parsing the response: " + response.getResponse().toString());
			logger.error("Exception :", e);
		}
		return parsedResponse;
	}
	
	/**
	 * Same as the no-argument version but for a response supplied by the caller; it also
	 * overwrites the shared parsedResponse.
	 */
	public JSONObject getParsedMultiSearchResponse(MultiSearchResponse msr) {
		MultiSearchResponse.Item response;
		response = msr.getResponses()[0];
		JSONParser jsonParser = new JSONParser();
		try {
			parsedResponse = (JSONObject)jsonParser.parse(response.getResponse().toString());
		} catch (Exception e)
		{
			logger.error("Error in parsing the response: " + response.getResponse().toString());
			logger.error("Exception :", e);
		}
		return parsedResponse;
	}

	/**
	 * Expects the query to be a BoolQueryBuilder. It strips every must_not clause and every
	 * match_phrase and exists filter, walking backwards so removals don't shift the positions
	 * still to be checked.
	 */
	public SearchRequest removePlusMinusFilter(SearchRequest request) {
    	BoolQueryBuilder bq = (BoolQueryBuilder) request.source().query();
    	BoolQueryBuilderExtended boolQueryBuilderExtended = new BoolQueryBuilderExtended(bq);
		for (int i = boolQueryBuilderExtended.getMustNot().size() - 1; i >= 0; i--) {
			boolQueryBuilderExtended.removeMustNot(i);
		}
		for (int i = boolQueryBuilderExtended.getFilter().size() - 1; i >= 0 ; i--) {
			if (boolQueryBuilderExtended.getFilter().get(i) instanceof MatchPhraseQueryBuilder)
				boolQueryBuilderExtended.getFilter().remove(i);
		}
		for (int i = boolQueryBuilderExtended.getFilter().size()-1; i >= 0 ; i--) {
			if (boolQueryBuilderExtended.getFilter().get(i) instanceof ExistsQueryBuilder)
				boolQueryBuilderExtended.getFilter().remove(i);
		}

		request.source().query(boolQueryBuilderExtended.getBoolQueryBuilder());
		return request;
	}
	
	public void sendResponse() {
		//Only the last construct must send the response 
	}
	
	/**
	 * Later stages (other than a SearchRequestProcessor) search the predecessor's output indices:
	 * all of them for ALL, otherwise only the last, which is also the choice when no SEARCH_INDEX
	 * is configured. The head stage and SearchRequestProcessor search the chain's original
	 * indices.
	 */
	protected void modifyRequestIndices(SearchRequest request) {
		String[] indices;
		if ((getRequestChainPrev() != null) && !this.getConstructName().equals("SearchRequestProcessor")) {
			SearchIndexType sit = (SearchIndexType) config.get(ConfigProp.SEARCH_INDEX);
			if (sit == SearchIndexType.ALL) {
				indices = getRequestChainPrev().getChainOutputStream().getStreamAllIndices();
			} else {
				indices = getRequestChainPrev().getChainOutputStream().getStreamLastIndex();
			}
		} else {
			indices = getMsrc().getOrigIndices();
		}
		request.indices(indices);    	
	}

	/**
	 * Default rewrite removes aggregations, script fields and search_after and applies any sort
	 * override.
	 */
	protected void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
		modifySearchRequestPerConstructAggregation(searchRequest, true /* removeAggregation */, 
											       true /* removeScriptedFields */, true /* removeSearchAfter */);
	}
	
	protected void modifySearchRequestPerConstructAggregation(SearchRequest searchRequest,
							boolean removeAggregation, boolean removeScriptedFields, boolean removeSearchAfter) {
		modifySearchRequestPerConstructAggregation(searchRequest, removeAggregation, removeScriptedFields, removeSearchAfter, true /* changeSort */);
	}

	/**
	 * Size is chosen in order of precedence: the query window size, replaced by a received
	 * Modify_Join_Size, else by Modify_Size. Sizes are parsed from their string form, so a number
	 * or a numeric string both work and anything else throws NumberFormatException.
	 */
	protected void modifySearchRequestPerConstructAggregation(SearchRequest searchRequest,
			boolean removeAggregation, boolean removeScriptedFields, 
			boolean removeSearchAfter, boolean changeSort) {
		modifyQueryStringPerConstruct(searchRequest, null);
		if (removeAggregation) {SearchSourceUtil.removeAggregations(searchRequest.source());}
		if (this.getQueryContext() != null) {
			searchRequest.source().size(getQueryContext().getQueryWinSize());
		}
		if (registeredCapAttrMap.get("Size") != null) {
			if (registeredCapAttrMap.get("Size").get("Modify_Join_Size") != null) {
				int iprSize = Integer.parseInt(registeredCapAttrMap.get("Size").get("Modify_Join_Size").toString());
				searchRequest.source().size(iprSize);
			} else if (registeredCapAttrMap.get("Size").get("Modify_Size") != null) {
				int iprSize = Integer.parseInt(registeredCapAttrMap.get("Size").get("Modify_Size").toString());
				searchRequest.source().size(iprSize);
			}
		}
		if (removeScriptedFields && (searchRequest.source().scriptFields() != null)) {
					// Script fields are removed from the front until the list is empty.
					while (searchRequest.source().scriptFields().size() > 0) {
						searchRequest.source().scriptFields().remove(0);
					}
				}
		if (removeSearchAfter) {SearchSourceUtil.removeSearchAfter(searchRequest.source());};

		if (changeSort) {
			HashMap<String, Object> sortAttrMap	= registeredCapAttrMap.get("Sort");
			if (sortAttrMap != null) {
				// A received "SortOn" attribute replaces every existing sort with its list, in
				// list order; it must be a SortsAsObject or the cast fails.
				SortsAsObject sobj = (SortsAsObject) sortAttrMap.get("SortOn");
				if (sobj != null) {
					SearchSourceUtil.removeSorts(searchRequest.source());
					for (SortBuilder<?> sb: sobj.sbl) {
						searchRequest.source().sort(sb);
					}
				}
			}
		}
		// Makes the total hit count exact up to Integer.MAX_VALUE instead of the default cap.
		searchRequest.source().trackTotalHitsUpTo(Integer.MAX_VALUE);
	}

	void QCPIngestDataFromPipeline(SearchRequest request,NodeClient client){
		getChainInputStream().ingestDataFromPipeline(request, client); 
	}
	/*
	 * newQueryStr : nfSearch query...If this parameter is null, "*" is used.
	 * Query string filters are replaced by a QueryStringQueryBuilderExtended and script filters are removed.
	 */
	
	public void modifyQueryStringPerConstruct(SearchRequest searchRequest, String newQueryStr) { 
		// A null newQueryStr is replaced by "*". Each query-string filter is swapped for an
		// extended builder carrying qstr.
		if (searchRequest.source().query() instanceof BoolQueryBuilder) {
					// Each query-string filter found is removed by position, and its replacement
					// is appended at the end of the filter list.
					BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();
					String qstr = (newQueryStr == null) ? "*" : newQueryStr;
					if ((qb.filter() != null) && (qb.filter().size() > 0)) {
						String queryBuilderStr = null;
						for( int i = 0; i < qb.filter().size(); i++ ) {
							if(qb.filter().get(i) instanceof QueryStringQueryBuilder) {
								QueryStringQueryBuilder qsqb = (QueryStringQueryBuilder) qb.filter().get(i);
						    	queryBuilderStr = qsqb.queryString();
						    }
					    	if(queryBuilderStr != null) {

					    		BoolQueryBuilderExtended boolQueryBuilderExtended = new BoolQueryBuilderExtended(qb);
					    		BoolQueryBuilder bq =  boolQueryBuilderExtended.removeFilter(i);
								searchRequest.source().query(bq);
								 
								QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilderExtended(qstr);
			            		((BoolQueryBuilder) searchRequest.source().query()).filter(queryStringQueryBuilder);
				    			
				    			// Reset so only a filter that matched in this pass triggers a
				    			// replacement.
				    			queryBuilderStr = null;
					    	}
					    	if (((BoolQueryBuilder) searchRequest.source().query()).filter().get(i).getName().equals("script")) { 
								((BoolQueryBuilder) searchRequest.source().query()).filter().remove(i);
							} 
					    	
						}
					}
		}
		// A second pass from the back removes any script filters still left after the first loop.
		int filterSize = ((BoolQueryBuilder) searchRequest.source().query()).filter().size();
    	
		for (int i = filterSize - 1; i >= 0; i--) {
			if (((BoolQueryBuilder) searchRequest.source().query()).filter().get(i).getName().equals("script")) 
				((BoolQueryBuilder) searchRequest.source().query()).filter().remove(i);
		}
		
	}
	

	public abstract void ingestDataFromPipeline(SearchRequest request, NodeClient client);

	public abstract void preProcessAllHits();

	public abstract void postProcessAllHits();

	public abstract NFHit processHit(NFHit hit, String index,String type,
			Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap);

	public QueryCtx getCtx() {
		return getQueryContext();
	}

	public void setCtx(QueryCtx ctx) {
		this.setQueryContext(ctx);
	}

	public MultiSearchRequestChain getMsrc() {
		return msrc;
	}

	public void setMsrc(MultiSearchRequestChain msrc) {
		this.msrc = msrc;
	}
	
	public ProcessorPerfData getProcessorPerf() {
		return processorPerf;
	}
	
	// The following section have the code handling the processor capabilities....
	public void registerCapability(String capName, Consumer<InterProcessorRequest> consumer) {
		capHandlers.put(capName, consumer);
	}
	
	/**
	 * A null processor name in the filter means every stage takes the request; otherwise only the
	 * stage whose construct name matches, ignoring case. Requests with no capability, or a
	 * capability with no handler, are ignored.
	 */
	public void handleInterProcessorRequest(InterProcessorRequest ipr) {
		Consumer<InterProcessorRequest> consumer = null;
		InterProcessorRequest.IPRFilter iprf = ipr.getFilter();
		
		if ((iprf.processorName != null) && (!this.getConstructName().equalsIgnoreCase(iprf.processorName))) {
			return; // Not for this processor...
		}
		
		if (iprf.capability != null) {
			if ((consumer = capHandlers.get(iprf.capability)) == null) {
				return;
			}
			consumer.accept(ipr);
			return;
		}

	} 

	public void sendInterProcessorRequest(InterProcessorRequest ipr, InterProcessorRequest.Where where) {
		// AFTERINCHAIN visits every stage after this one to the chain end; BEFOREINCHAIN visits
		// from the head up to but not including this one; any other Where value visits the whole
		// chain. This stage is always skipped.
		QueryConstructProcessor startQcp = (QueryConstructProcessor) ((where == InterProcessorRequest.Where.AFTERINCHAIN) ? this.getRequestChainNext() : this.getMsrc().getChainHead());
		QueryConstructProcessor endQcp =  (where == InterProcessorRequest.Where.BEFOREINCHAIN) ? this : null;
		
		if (startQcp == null) {
			return;
		}
		QueryConstructProcessor qcp = startQcp;
		// For BEFOREINCHAIN from the head stage, start and end are both this stage, so nothing is
		// visited.
		while (qcp != endQcp) {
			if (qcp == this) {
				qcp = (QueryConstructProcessor)qcp.getRequestChainNext();
				continue;
			}
			qcp.handleInterProcessorRequest(ipr);
			qcp = (QueryConstructProcessor)qcp.getRequestChainNext();
		}
	}


	@Override
	public boolean handleMainQueryDataCapability(InterProcessorRequest ipr) {
		// Stored under "Data"; init does not register a handler that calls this.
		registeredCapAttrMap.put("Data",  ipr.getAttributeMap());
		return true;
	}

	@Override
	public boolean handleModifySizeCapability(InterProcessorRequest ipr) {
		// The attribute map is kept by reference and read at the next request rewrite for
		// Modify_Join_Size or Modify_Size.
		registeredCapAttrMap.put("Size",  ipr.getAttributeMap());
		return true;
	}

	@Override
	public boolean handleSortCapability(InterProcessorRequest ipr) {
		// Read at the next rewrite for a "SortOn" entry.
		registeredCapAttrMap.put("Sort", ipr.getAttributeMap());
		return true;
	}

	@Override
	public boolean handleSearchIndexCapability(InterProcessorRequest ipr) {
		String searchOn;

		HashMap<String, Object> attrMap = ipr.getAttributeMap();
		if (attrMap == null) {
			return false;
		}
		if ((searchOn = (String) attrMap.get("SearchOnIndices")) == null) {
			return false;
		}
		if ("ALL".equalsIgnoreCase(searchOn)) {
			config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.ALL);
		} else if ("LASTINDEX".equalsIgnoreCase(searchOn)) {
			config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
		}

		return true;
	}
}
