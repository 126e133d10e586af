/*
 * Merges the hits that share the same values in a set of merge fields into one row each. The
 * constructor copies the merge condition's field lists and its include, exclude and first/last
 * maps. On its first call, execute asks the later processors to search the last index.
 * modifySearchRequestPerConstruct sets the search size and pulls out the range filter's upper
 * bound, which processHit then uses to stamp each output row. processHit gathers the distinct
 * values of each merge key from the parsed multi-search response into uniq and adds one row per
 * key to the given hit, and postProcessAllHits passes the total hit count on when no Size was
 * registered.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.MergeCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.TimeUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MergeRequestProcessor extends QueryConstructProcessor {

  /**
   * Fields whose values together form a merge key; their order in this list sets the position
   * numbers used in the key.
   */
  private List<String> mergeFields;
  /**
   * Fields copied into each output row, taken from the values gathered for that key.
   */
  private List<String> resultFields;
  private Map<String, List<String>> includeMap;
  private Map<String, List<String>> excludeMap;
  /**
   * Maps a result field to "last" (in any case) to take its last distinct value instead of its
   * first.
   */
  private Map<String, String> firstLastMap;
  /**
   * Maps a merge key to field names and their distinct values in first-seen order; it lives on the
   * instance, so it is kept across processHit calls.
   */
  private Map<String, Map<String, LinkedHashSet<Object>>> uniq = new HashMap<>();
  /**
   * Text of the range filter's upper bound, or null until modifySearchRequestPerConstruct finds a
   * range filter.
   */
  private Object timeStampRange=null;
  /**
   * Makes execute send its index request only on the first call.
   */
  private boolean initOnce =true;

  public MergeRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx,
      RequestChainBase prev) {
    MergeCondition queryObject =(MergeCondition) queryObjectPart.getQueryObject();
    mergeFields =queryObject.getMergeFields();
    resultFields = queryObject.getResultFields();
    includeMap = queryObject.getIncludeMap();
    excludeMap = queryObject.getExcludeMap();
    firstLastMap=queryObject.getFirstLastMap();
    // These config entries are put before super.init is called, so they are already set while init
    // runs.
    config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.ALL);
    config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
    super.init(queryObjectPart, ctx, prev);
  }

  private static final NFLogger logger = NFLogManager.getLogger(MergeRequestProcessor.class);
  private MergeCondition mergeCondition;

  @Override
  public int execute(SearchRequest searchRequest, NodeClient nodeClient) {
    // Only the first call on this instance sends the request that asks later processors in the
    // chain to search the last index; every call then delegates to super.execute.
    if(initOnce==true){
      initOnce=false;
      InterProcessorRequest searchipr=new InterProcessorRequest("Search_index",null,getConstructName(),null);
      searchipr.addAttr("SearchOnIndices","LASTINDEX");
      sendInterProcessorRequest(searchipr, InterProcessorRequest.Where.AFTERINCHAIN);
    }
    return super.execute(searchRequest, nodeClient);
  }

  @Override
  public void modifySearchRequestPerConstruct(SearchRequest searchRequest) {

    super.modifySearchRequestPerConstructAggregation(searchRequest, true, true, true);

    // Without a registered Size attribute, the result size is raised to 1000000 hits.
    if(registeredCapAttrMap.get("Size") == null) {
      searchRequest.source().size(1000000);
    }
    // The query must be a BoolQueryBuilder, or this cast throws; only its filter clauses are
    // searched, and the first one named range is used.
    BoolQueryBuilder qb=(BoolQueryBuilder)searchRequest.source().query();

    List<QueryBuilder> queryList=qb.filter();
    String queryStr=null;
    for(int i=0;i<queryList.size();i++){
      if(queryList.get(i).getName().toString().equals("range")){
        queryStr=queryList.get(i).toString();
        break;
      }
    }
    if(queryStr!=null){
      // take the upper bound ("to") value out of the range filter's text
      int startind=queryStr.indexOf("to");
      // For text like "to" : 1700000000000, the value starts two characters past the colon that
      // follows "to", skipping the colon and the space, and ends at the next comma, giving
      // "1700000000000".
      timeStampRange=queryStr.substring(queryStr.indexOf(':',startind)+2,queryStr.indexOf(',',(startind+4)));
    }
  }

  @Override
  public void ingestDataFromPipeline(SearchRequest searchRequest, NodeClient nodeClient) {}

  @Override
  public void preProcessAllHits() {
  }

  @Override
  public void postProcessAllHits() {
    // Resets the count field, which processHit sets to 1.
    count=0;
    if(registeredCapAttrMap.get("Size") != null ) {
      if(registeredCapAttrMap.get("Size").get("Modify_Join_Size") != null) {
      }
    }else{
      // When no Size attribute was registered, the input stream's total hit count is sent to the
      // later processors as Modify_Join_Size.
      InterProcessorRequest ipr=new InterProcessorRequest("Size",null,getConstructName(),null);
      ipr.addAttr("Modify_Join_Size",String.valueOf(getChainInputStream().getTotalHits()));
      sendInterProcessorRequest(ipr, InterProcessorRequest.Where.AFTERINCHAIN);
    }
  }

  /**
   * Returns the value of col from a hit's source, or null. A name without a dot is a plain key
   * lookup. A dotted name is always walked as a path through the source wrapped as a JSONObject,
   * even when a top-level key with that exact name exists, so "user.name" on {"user":{"name":"x"}}
   * gives "x". A failed lookup ends the walk with null, and any other exception, such as a
   * non-numeric array position, returns null.
   */
  private Object checkAndGetValue(String col, Map<String, Object> sourceMap) {
    if (!sourceMap.containsKey(col) && !col.contains(".")) {
      return null;
    }
    try {
      if (!col.contains(".")) {
        return sourceMap.get(col);
      }
      else {
        String[] colArray = col.split("[.]");
        JSONObject json = new JSONObject(sourceMap);
        Object value = json;
        // The loop stops as soon as a failed lookup has set value to null.
        for (int i = 0; i < colArray.length && value != null; i++) {
          try {
            if (value instanceof JSONObject) {
              value = ((JSONObject) value).get(colArray[i]);
            }
            else if (value instanceof JSONArray) {
              // Inside an array the path segment is the element's position, as in
              // RequestProcessorUtil.checkAndGetFieldValue.
              value = ((JSONArray) value).get(Integer.parseInt(colArray[i]));
            }
          } catch (JSONException e) {
            logger.error("NO value found along the key in  the stats ", e);
            value = null;
          }
        }
        return value;
      }
    }catch(Exception e){
      return null;
    }
  }

  @Override
  public NFHit processHit(NFHit hit, String index, String id, Map<String, Object> sourceMap,
      Map<String, DocumentField> map) {
    // processHit takes timeStampRange set by modifySearchRequestPerConstruct; if no range filter
    // was found it is null and the current time stands in. The stamp written on every merged row is
    // the range upper bound minus 10, e.g. 1700000000000 becomes 1699999999990.
    String timeStamp=TimeUtil.convertEpochToDateTime(Long.valueOf((timeStampRange==null ? System.currentTimeMillis() : Long.parseLong(timeStampRange.toString()))-10));
    count=1;
    hit.setNfHitFlag(true);
    // Rows are built from every hit in the hits.hits array of the parsed multi-search response,
    // not from the hit passed in, which only receives the merged rows.
    org.json.simple.JSONObject jsonObject=getParsedMultiSearchResponse();
    org.json.simple.JSONArray hits=(org.json.simple.JSONArray) ((org.json.simple.JSONObject) jsonObject.get("hits")).get("hits");
    Map<String,Object> hitSourceMap=new HashMap<String, Object>();
    for(int l=0;l<hits.size();l++)
    {
      hitSourceMap=(org.json.simple.JSONObject) ((org.json.simple.JSONObject) hits.get(l)).get("_source");
      StringBuffer colKey = new StringBuffer();
      Map<String, LinkedHashSet<Object>> groupValues = new HashMap<>();
      for (String col : mergeFields) {
        Object val = checkAndGetValue(col, hitSourceMap);
        if (val != null) {
          // Each value is preceded by its field's position and its length, so ("ab","c") and
          // ("a","bc") give different keys.
          colKey.append(mergeFields.indexOf(col)).append(':').append(val.toString().length()).append(':').append(val);
        }
      }
      // A hit with no value in any merge field gives an empty key and is skipped.
      if (colKey != null && colKey.toString() != null && !colKey.toString().isEmpty()) {
        if (uniq.containsKey(colKey.toString())) {
          // An existing group is updated in place, so values from later hits join the same sets.
          groupValues = uniq.get(colKey.toString());
        }
        // Result fields are read only as top-level keys of the source; dotted paths are used only
        // when building the key above.
        for (int i = 0; i < resultFields.size(); i++) {
          LinkedHashSet<Object> set = new LinkedHashSet<>();
          String field = resultFields.get(i);
          if (hitSourceMap.containsKey(field)) {
            Object value = hitSourceMap.get(field);
            if (groupValues.containsKey(field)) {
              set = groupValues.get(field);
            }
            // With an exclude list, a value is kept only when it is not listed; with an include
            // list, only when it is listed. A field with neither list keeps every value.
            // A null source value is compared as the text "null".
            if (excludeMap.containsKey(field) && !excludeMap.get(field).contains(String.valueOf(value))) {
              set.add(value);
            } else if (includeMap.containsKey(field) && includeMap.get(field)
                .contains(String.valueOf(value))) {
              set.add(value);
            } else if (!excludeMap.containsKey(field) && !includeMap.containsKey(field)) {
              set.add(value);
            }
            if (!set.isEmpty()) {
              groupValues.put(field, set);
            }
          }
        }
        // Merge field values are gathered under the same filter rules, so each row shows the first
        // kept value of each merge field.
        for (int i = 0; i < mergeFields.size(); i++) {
          LinkedHashSet<Object> set = new LinkedHashSet<>();
          String field = mergeFields.get(i);
          if (hitSourceMap.containsKey(field)) {
            Object value = hitSourceMap.get(field);
            if (groupValues.containsKey(field)) {
              set = groupValues.get(field);
            }
            if (excludeMap.containsKey(field) && !excludeMap.get(field).contains(String.valueOf(value))) {
              set.add(value);
            } else if (includeMap.containsKey(field) && includeMap.get(field)
                .contains(String.valueOf(value))) {
              set.add(value);
            } else if (!excludeMap.containsKey(field) && !includeMap.containsKey(field)) {
              set.add(value);
            }
            if (!set.isEmpty()) {
              groupValues.put(field, set);
            }
          }
        }
        // A group is stored only if at least one value passed the filters.
        if (!groupValues.isEmpty()) {
          uniq.put(colKey.toString(), groupValues);
        }
      }
    }
    // uniq is a HashMap, so the rows are not added in the order of the hits, and groups kept from
    // earlier calls are emitted too.
    uniq.forEach((k, groupValues) -> {

      Map<String, Object> row = new HashMap<>();
      for (int i = 0; i < resultFields.size(); i++) {
        String field = resultFields.get(i);
        Object value = null;
        if (groupValues.containsKey(field)) {
          LinkedHashSet<Object> values = groupValues.get(field);
          int size = values.size();
          // This local count shadows the count field. With "last", the loop steps through all size
          // values and keeps the final one; otherwise it stops after the first. For values seen as
          // a, b, a, c the set is [a, b, c], so "last" gives c and the default gives a.
          int count;
          if (firstLastMap.containsKey(field) && firstLastMap.get(field).equalsIgnoreCase("last")) {
            Iterator<Object> it = values.iterator();
            count=1;
            while (it.hasNext() && count<=size) {
              value = it.next();
              count++;
            }
          } else {
            Iterator<Object> it = values.iterator();
            count=1;
            while (it.hasNext() && count<=1) {
              value = it.next();
              count++;
            }
          }
          // A result field with no gathered values is left out of the row rather than set to null.
          row.put(field, value);
        }
      }
      boolean added = false;
      for (int i = 0; i < mergeFields.size(); i++) {
        String field = mergeFields.get(i);
        Object value = null;
        if (groupValues.containsKey(field)) {
          LinkedHashSet<Object> values = groupValues.get(field);
          Iterator<Object> it = values.iterator();
          int count=1;
          while (it.hasNext() && count<=1) {
            value = it.next();
            count++;
          }
          // A row is added only if at least one result field had a value. The same row map is
          // added once, at the first merge field present, and gets the later ones in place.
          if(row.size()!=0) {
            row.put(field, value);
            row.put("@timestamp",timeStamp);
            if (!added)
              hit.addNfHitSourceMapList(row);
            added = true;
          }
        }
      }
    });
    // The same hit is returned, now carrying the merged rows as source maps.
    return hit;
  }
}
