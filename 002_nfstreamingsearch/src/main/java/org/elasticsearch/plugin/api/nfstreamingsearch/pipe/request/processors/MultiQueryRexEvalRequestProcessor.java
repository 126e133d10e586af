/*
 * Builds the search for a chain step that computes rex and scripted fields and keeps only hits on
 * which every rex matched. The first condition may hold query text. Each ScriptedField after it is
 * added as a script field and also folded into one combined Painless script, which is added as a
 * filter. execute passes the request's sorts down the chain before the base class runs the search,
 * and that search calls modifySearchRequestPerConstruct to page with search_after from the last
 * hit of the previous response. processHit copies each hit's fields into its source map and adds
 * that map to the hit.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.QueryCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ScriptedField;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.BoolQueryBuilderExtended;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryStringQueryBuilderExtended;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.SortCapability;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilder;

public class MultiQueryRexEvalRequestProcessor extends QueryConstructProcessor{
	private static final NFLogger logger = NFLogManager.getLogger(MultiQueryRexEvalRequestProcessor.class);
	private static final String STATS_CHAIN = "Stats_Chain_";
	private static final String VIS_QUERY = "Vis_";
	public static String field = null;
	public static String var = null;
	public static SearchRequest jobRequest;
	/**
	 * Element 0 is either the query text or, when it is a ScriptedField, the first field to
	 * compute; every element the loop below reads is cast to ScriptedField.
	 */
	private List<Object> queryCondition;
	/**
	 * At the head of the chain the sort message goes out only on the first run; after a Loki
	 * search processor it is sent on every run.
	 */
	private boolean initOnce = true;
	/**
	 * Passed to the base aggregation step; it becomes false, and stays false, once this processor
	 * runs at the head of the chain or after a Loki processor.
	 */
	private boolean removeSearchAfterFlag = true;
	private boolean lokiEnable = false;
	private boolean lokiEnableForIPR = false;

	public MultiQueryRexEvalRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		queryCondition = (List) queryObjectPart.getQueryObject();
		config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
		config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
		super.init(queryObjectPart, ctx, prev);
	}

	@Override
	public int execute(SearchRequest request, NodeClient client) {
		/* Send the sort object to the following processors in the chain through an inter processor request */
		lokiEnable = client.settings().getAsBoolean("loki.enabled", false);
		// Later processors get the request's sorts from here only when this step heads the chain
		// or follows a Loki search processor.
		if ((getRequestChainPrev() == null && initOnce) || getRequestChainPrev() instanceof LokiSearchRequestProcessor) {
			initOnce = false;
			List<SortBuilder<?>> sbl = request.source().sorts();
			SortCapability.SortsAsObject sobj = new SortCapability.SortsAsObject(sbl);
			InterProcessorRequest ipr = new InterProcessorRequest("Sort", null, getConstructName() , null);
			ipr.addAttr("SortOn", sobj);
			sendInterProcessorRequest(ipr,InterProcessorRequest.Where.AFTERINCHAIN);
		}
		super.execute(request, client);
		// The head of the chain returns 0 when its input stream processed no hits; every other
		// case returns 1.
		if (getRequestChainPrev() == null && getChainInputStream().getProcessedHits() <= 0L) {
			return 0;
		}
		return 1;
	}

	@Override
	public void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
		if(getRequestChainPrev() == null || getRequestChainPrev() instanceof LokiSearchRequestProcessor)
			removeSearchAfterFlag = false;

		MultiSearchResponse msr = getChainInputStream().getMsresponse();
		if (msr != null) {
			Object[] sortvalues = null;
			// Only the first response of the multi-search is read. The sort values of its last hit
			// become search_after, so the next page starts after that hit; with no hits,
			// search_after is left as it was.
			SearchResponse sr = msr.getResponses()[0].getResponse();

			int lasthitindex = sr.getHits().getHits().length - 1;
			if (lasthitindex >= 0) {
				SearchHit sh = sr.getHits().getHits()[lasthitindex];
				sortvalues = sh.getSortValues();
			}

			if (sortvalues != null) {
				searchRequest.source().searchAfter(sortvalues);
				// The same sort values are also kept on getMsrc().
				getMsrc().setSortvalues(sortvalues);
			}
		}
		// Runs after search_after is set, with removeSearchAfterFlag as its last argument.
		super.modifySearchRequestPerConstructAggregation(searchRequest, true, true, removeSearchAfterFlag);
		removePlusMinusFilter(searchRequest);
		boolean scriptatzero = false;
		/* replace the query_string filter with one holding only the part before the first pipe */
		if (searchRequest.source().query() instanceof BoolQueryBuilder) {
			BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();
			BoolQueryBuilderExtended boolQueryBuilderExtended = new BoolQueryBuilderExtended(qb);

			List<QueryBuilder> listBuilder = boolQueryBuilderExtended.getFilter();

			// Only the first query_string filter is replaced. A script filter met before it sets
			// scriptatzero, so the loop below starts at condition 0.
			for (int i = 0; i < listBuilder.size(); i++) {
				if (listBuilder.get(i).getName().toString().equals("query_string")) {
					String queryString = ((QueryStringQueryBuilder) qb.filter().get(i)).queryString();
					BoolQueryBuilder bq = boolQueryBuilderExtended.removeFilter(i);
					searchRequest.source().query(bq);
					// When condition 0 is a field rather than query text, the text is replaced by
					// a match-all "*" and condition 0 is computed like the others.
					if (queryCondition.get(0) instanceof ScriptedField) {
						QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilderExtended("*");
						((BoolQueryBuilder) searchRequest.source().query()).filter(queryStringQueryBuilder);
						scriptatzero = true;
						break;
					}
					// Keeps the text before the first pipe, e.g. "status:500 | rex ..." gives
					// "status:500 ".
					QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilderExtended(queryString.split("\\|")[0]);
					((BoolQueryBuilder) searchRequest.source().query()).filter(queryStringQueryBuilder);
					break;
				}else if (listBuilder.get(i).getName().toString().equals("script")) {
					scriptatzero = true;
				}
			}

		}

		// Remove the existing script fields from the search request
		if(searchRequest.source().scriptFields() != null && searchRequest.source().scriptFields().size() > 0) {
			// Removing the list from itself empties it, so only the fields added below remain.
			searchRequest.source().scriptFields().removeAll(searchRequest.source().scriptFields());
		}

		int ind = 1;
		if(scriptatzero)
			ind =0;
		// nfcondition records whether every rex so far has matched; m is declared once here so
		// that each body's "def m =" can become a plain assignment below.
		String scriptString = "def nfcondition = true;def m";
		HashSet<String> fieldSet = new HashSet<>();

		for (; ind < queryCondition.size(); ind++) {
			ScriptedField sf = (ScriptedField) queryCondition.get(ind);
			/* Code To change doc.field_name.keyword.value = doc["field_name.keyword"].value */
			String scriptFieldIdOrCode = sf.getScript().getIdOrCode().toString();
			if(scriptFieldIdOrCode.contains(".keyword.value")) {
				// Only the first doc.X.keyword.value name (after its own "doc.") is found. replaceAll
				// rewrites every occurrence of that one name, and the name is used as a regex pattern.
				String fieldNameValue = scriptFieldIdOrCode.substring(scriptFieldIdOrCode.lastIndexOf("doc.", scriptFieldIdOrCode.indexOf(".keyword.value"))+4,scriptFieldIdOrCode.indexOf(".keyword.value"));
				// For example "doc.host.keyword.value == 'a'" becomes "doc['host.keyword'].value
				// == 'a'".
				scriptFieldIdOrCode = scriptFieldIdOrCode.replaceAll("doc."+fieldNameValue +".keyword.value", "doc['"+fieldNameValue+".keyword'].value");
				Script newScript = new Script(scriptFieldIdOrCode);

				sf.setScript(newScript);
			}
			// Each field first gets its own script as a script field; that entry is replaced below
			// when the script reads another computed field.
			searchRequest.source().scriptField(sf.getFieldName(), sf.getScript(), sf.isIgnoreFailure());
			// A statement separator is needed before the next declaration unless the script
			// already ends with a block or a semicolon.
			if(!scriptString.endsWith("}") && !scriptString.endsWith(";"))
				scriptString = scriptString +";";

			String field = sf.getFieldName();
			// A name shared by two conditions is declared only once in the combined script.
			if (!fieldSet.contains(field)) {
				scriptString = scriptString + " def " + field + " = null;";
			}
			fieldSet.add(field);
			// Each body runs in a block of its own, so its locals do not collide with those of the
			// other bodies, and only while every rex before it has matched.
			scriptString = scriptString + "if (nfcondition) {";
			// For a rex body, "return null}" becomes "nfcondition = false}else{" and every other
			// "return" becomes an assignment to the field; the appended "else{nfcondition =
			// false}}" closes that structure and clears the flag on the other path.
			if (sf.isRex()) {
				scriptString = scriptString + sf.getScript().getIdOrCode().toString()
						.replace("return null}", "nfcondition = false}else{")
						.replace("return", field +" = ");
				scriptString = scriptString + "else{nfcondition = false}}";
			}else
				scriptString = scriptString + sf.getScript().getIdOrCode().toString().replace("return", field +" = ");
			scriptString = scriptString + "}";
			
			// Catches dot-form keyword references left in the combined script; each pass rewrites
			// the one name found first.
			if(scriptString.contains(".keyword.value")) {
				String fieldNameValue = scriptString.substring(scriptString.lastIndexOf("doc.", scriptString.indexOf(".keyword.value"))+4,scriptString.indexOf(".keyword.value"));
				scriptString = scriptString.replaceAll("doc."+fieldNameValue +".keyword.value", "doc['"+fieldNameValue+".keyword'].value");
			}
			
			// Every body's "def m =" now assigns the m declared at the start of the script.
			scriptString = scriptString.replace("def m =", "m = ");
			Map<String, Object> params = sf.getScript().getParams();
			// params.rex lists names that the field's script reads as params.rex[i].
			if (params != null && ((List) params.get("rex")) != null
					&& !((List) params.get("rex")).isEmpty()) {
				String paramField;
				boolean isValid;
				int j = 0;
				// params.rex[i] is mapped to the rex parameter at position i when it names a
				// computed field; j counts those names.
				for (int i = 0; i < ((List) params.get("rex")).size(); i++) {
					isValid = false;
					paramField = ((List) params.get("rex")).get(i).toString();

					isValid = isValidParam(isValid, paramField);

					if (isValid) {
						// replace the rex parameter references with the field already computed in the script
						scriptString = scriptString.replace("params.rex == null || params['rex'].length <= 0", paramField + " == null");
						scriptString = scriptString.replace("params.rex[" + i + "]", paramField);
						j++;
					}
				}
				// the field's own script would read the names: it returns the field from the combined script up to it
				if (j > 0) {
					searchRequest.source().scriptFields().remove(searchRequest.source().scriptFields().size() - 1);
					searchRequest.source().scriptField(field, new Script(scriptString + (scriptString.endsWith("}")
							|| scriptString.endsWith(";") ? "" : ";") + "return " + field), sf.isIgnoreFailure());
				}
			}

		}

		// The script has changed from its starting text only if at least one field was processed.
		if (!scriptString.equals("def nfcondition = true;def m")
				&& searchRequest.source().query() instanceof BoolQueryBuilder) {
			if(!scriptString.endsWith("}") && !scriptString.endsWith(";"))
				scriptString = scriptString +";";
			// Any "return null}" still left gets the same rewrite as in the rex bodies before the
			// final result is appended.
			scriptString = scriptString.replace("return null}", "nfcondition = false}else{");
			// The filter keeps a document only while nfcondition is still true, so a failed rex
			// drops the hit.
			scriptString = scriptString + "return nfcondition";
			Script newScript = new Script(scriptString);
			ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(newScript);
			((BoolQueryBuilder) searchRequest.source().query()).filter(scriptQueryBuilder);
		}

		/* Only the first processor in the chain applies the sort */
		if (getRequestChainPrev() == null)
		{
			// Only the head of the chain replaces the request's sorts with the list held by
			// getMsrc().
			SearchSourceUtil.removeSorts(searchRequest.source());

			List<SortBuilder<?>> sbl = getMsrc().getSbl();
			for(SortBuilder<?> sb : sbl) {
				searchRequest.source().sort(sb);
			}
		}
	}
	
	/**
	 * Returns true when paramField equals the name of some ScriptedField in queryCondition;
	 * otherwise returns flag as given.
	 */
	private boolean isValidParam(boolean flag, String paramField) {

		for (Object existingScriptField : queryCondition) {

			if (!(existingScriptField instanceof ScriptedField))
				continue;

			ScriptedField existingField = (ScriptedField) existingScriptField;
			if (paramField.equals(existingField.getFieldName())) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
		super.QCPIngestDataFromPipeline(request, client);
	}

	@Override
	public void preProcessAllHits() {

	}

	@Override
	public void postProcessAllHits() {

	}

	@Override
	public void modifyQueryStringPerConstruct(SearchRequest request, String qstr) {
		QueryCondition qc = new QueryCondition();
		// The query string is the first condition's text, or null when every condition is a field
		// to compute.
		if (!(queryCondition.get(0) instanceof ScriptedField))
			qc.queryString = queryCondition.get(0).toString();
		else 
			qc.queryString = null;
		super.modifyQueryStringPerConstruct(request, qc.queryString);
	}

	

	@Override
	public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
			Map<String, DocumentField> fieldMap) {
		hit.setNfHitFlag(true);
		Map<String, Map<String, Set<String>>> doubleFieldMap = new HashMap<>();
		boolean isValidTypeAndFieldSet = false;
		Object[] sortValues = hit.getSortValues();
		// Fields are copied only when fieldMap is non-empty, and a null source map is replaced by
		// a new one first.
		if (fieldMap != null && fieldMap.size() > 0) {
			if (sourceMap == null)
				sourceMap = new HashMap<String, Object>();

			if (doubleFieldMap.get(index) == null) {
				isValidTypeAndFieldSet = true;
			} else {
				Map<String, Set<String>> typeFieldMap = doubleFieldMap.get(index);
				if (typeFieldMap.get(type) == null)
					isValidTypeAndFieldSet = true;
				else
					isValidTypeAndFieldSet = false;
			}

			Set<String> fields = sourceMap.keySet();
			// doubleFieldMap is filled from the fields already in the source map before the field
			// values are copied into it.
			RequestProcessorUtil.identifyFloatValuesFromExistingFields(sourceMap, fields, doubleFieldMap,index,type);

			// When the hit carries no @timestamp field, its first sort value is passed to the copy
			// helper as well.
			if (fieldMap.get("@timestamp") == null && sortValues != null && sortValues.length > 0) {

				RequestProcessorUtil.setSourceMapFromFieldMap(sourceMap, fieldMap, sortValues[0], doubleFieldMap,
						isValidTypeAndFieldSet,index,type);

			} else {
				RequestProcessorUtil.setSourceMapFromFieldMap(sourceMap, fieldMap, doubleFieldMap,
						isValidTypeAndFieldSet,index,type);
			}
		}

		if (fieldMap.get("timevalue") != null) {
			long now = Instant.now().toEpochMilli();
			// Seconds with a millisecond fraction: now = 12345 gives "12.345", i.e. 12.345; %03d
			// turns 7 ms into ".007", not ".7".
			String s = Long.toString(now / 1000) + "."
					+ String.format("%03d", now % 1000);
			try {
				sourceMap.put("timevalue", Double.valueOf(s));
			} catch (NumberFormatException e) {
                logger.error("Exception :", e);
			}
		}

		// set source index name in source map
		String orignalIndex = hit.getIndex();
		// A source_index value already in the map is left as it is.
		if(!sourceMap.containsKey("source_index"))
			sourceMap.put("source_index",orignalIndex);

		hit.addNfHitSourceMapList(sourceMap);
		return hit;
	}
}
