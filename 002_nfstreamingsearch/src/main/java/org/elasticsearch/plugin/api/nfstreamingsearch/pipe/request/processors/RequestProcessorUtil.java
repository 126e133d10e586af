/*
 * Static helpers that rewrite Elasticsearch search requests for pipe-style commands, delete
 * temporary indices and files, and normalize field data read back from hits. The query rewrites
 * expect the request's query to be a bool query whose first filter clause holds the user's query
 * string. They swap that clause for a "*" query string, cut the text after the first "|", or add a
 * script or range filter. The time range given to saveTimeRangeParams lives in static fields
 * shared by every caller, and resetTimeRange and changeNFJobQueryToStar read it back, so it must
 * be saved before either runs. The map helpers copy document fields into a source map, cut
 * decimals to three places and record, per index and type, which fields hold non-integer numbers.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.DedupCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ScriptedField;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.BoolQueryBuilderExtended;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryStringQueryBuilderExtended;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.IndexUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.SearchSourceUtil;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.TimeUtil;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.TopHitsAggregationBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for handling the request and response objects of the request processors.
 *
 */
public class RequestProcessorUtil {

    /**
     * Saved range bounds and date format, held statically so one save is seen by every later call
     * from any instance; they are null until saveTimeRangeParams runs.
     */
    private static String from;
    private static String to;
    private static String format;

    /**
     * One shared IndexUtil, used for the float and integer checks on field values.
     */
    private static IndexUtil indexUtil = new IndexUtil();

    private static final NFLogger logger = NFLogManager.getLogger(RexRequestProcessor.class);

    /**
     * Sets the original time range parameters back to the updated query within bool query.
     *
     * @param searchRequest
     */
    public static final void resetTimeRange(final SearchRequest searchRequest) {

        // Only a bool query is changed; any other query type leaves the request as it is.
        if (searchRequest.source().query() instanceof BoolQueryBuilder) {
            BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();
            final List<QueryBuilder> listBuilder = qb.filter();
            // Only top-level filter clauses are scanned, and every clause named "range" gets the
            // same saved bounds, whatever field it is on.
            for (QueryBuilder queryBuilder : listBuilder) {
                if (queryBuilder.getName().equals("range")) {
                    RangeQueryBuilder rangeQueryBuilder = (RangeQueryBuilder) queryBuilder;
                    ArrayList<String> list = getOriginalTimeRangeParams();
                    // The saved bounds must be numeric strings; if saveTimeRangeParams never ran
                    // they are null and Long.parseLong throws NumberFormatException.
                    long stime = Long.parseLong(list.get(0));
                    long etime = Long.parseLong(list.get(1));
                    rangeQueryBuilder.from(stime);
                    rangeQueryBuilder.to(etime);
                }
            }
        }
    }

    /**
     * Rewrites a request so that a pipe command's script runs over all documents: the first filter
     * is swapped for a "*" query string, the first script field is replaced by the given one, and
     * for REX the script is also turned into a filter. Aggregations are removed at the end even
     * when the query is not a bool query.
     */
    public static void modifyRequest(final SearchRequest searchRequest, ScriptedField scriptedField,
            QueryObjectPart.QueryObjectType queryObjectType) {

        if (searchRequest.source().query() instanceof BoolQueryBuilder) {
            BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();


            //Inorder to remove the script of rex, unescape... commands
            if (qb.filter() != null && qb.filter().size() > 0) {
                // Defaults to "*" so the rewrite below still runs when the first filter is not a
                // query string; it is skipped only when a query-string filter's text is null.
                String queryBuilderStr = "*";

                if (qb.filter().get(0) instanceof QueryStringQueryBuilder) {
                    logger.debug("[NFSearchPlugin] Inside query string query builder block.");
                    final QueryStringQueryBuilder qsqb = (QueryStringQueryBuilder) qb.filter().get(0);
                    queryBuilderStr = qsqb.queryString();
                }

                if (queryBuilderStr != null) {
                    final BoolQueryBuilderExtended boolQueryBuilderExtended =
                            new BoolQueryBuilderExtended(qb);
                    // The bool query returned by removeFilter(0) becomes the request's query, and
                    // the "*" filter is then appended to it, so the new query string sits last
                    // among the filters rather than first.
                    BoolQueryBuilder bq = boolQueryBuilderExtended.removeFilter(0);
                    searchRequest.source().query(bq);

                    QueryStringQueryBuilder queryStringQueryBuilder =
                            new QueryStringQueryBuilderExtended("*");
                    ((BoolQueryBuilder) searchRequest.source().query()).filter(queryStringQueryBuilder);
                }

                if (searchRequest.source().scriptFields() != null && searchRequest.source().scriptFields().size() > 0) {
                    // Drops the first script field so the one added below does not sit beside an
                    // older copy.
                    searchRequest.source().scriptFields().remove(0);
                }

                if (queryObjectType.equals(QueryObjectPart.QueryObjectType.REX)) {
                    scriptedField.getScript();
                    String scriptStr = scriptedField.getScript().getIdOrCode();
                    // Turns the value-extracting script into a true or false one: the matched
                    // group becomes true and the no-match and null returns become false, so it can
                    // serve as a script query filter. Only these exact substrings are replaced;
                    // any other script text is left as it is.
                    scriptStr = scriptStr.replace("m.group(1)", "true");
                    scriptStr = scriptStr.replace("\"no match\"", "false");
                    scriptStr = scriptStr.replace("return null", "return false");

                    final Script newScript = new Script(scriptStr);
                    final ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(newScript);
                    ((BoolQueryBuilder) searchRequest.source().query()).filter().add(scriptQueryBuilder);
                }

                // The original, unchanged script is still added as a script field, so hits also
                // carry the extracted value, with script failures ignored when isIgnoreFailure is
                // set.
                searchRequest.source().scriptField(scriptedField.getFieldName(),
                        scriptedField.getScript(), scriptedField.isIgnoreFailure());
            }
        }
        SearchSourceUtil.removeAggregations(searchRequest.source());
    }

    /**
     * Drains every filter clause through removeFilter(0), each returned bool query becoming the
     * request query in turn, then inserts a "*" query string at position 0 of the extended
     * builder's filter list.
     */
    public static void changePipeQuerytoStar(final SearchRequest searchRequest) {

        if (searchRequest.source().query() instanceof BoolQueryBuilder) {

            BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();

            if (qb.filter() != null && qb.filter().size() > 0) {
                String queryBuilderStr = "*";

                if (qb.filter().get(0) instanceof QueryStringQueryBuilder) {
                    logger.debug("[NFSearchPlugin] Inside query string query builder block.");
                    final QueryStringQueryBuilder qsqb =
                            (QueryStringQueryBuilder) qb.filter().get(0);
                    queryBuilderStr = qsqb.queryString();
                }

                if (queryBuilderStr != null) {
                    final BoolQueryBuilderExtended boolQueryBuilderExtended =
                            new BoolQueryBuilderExtended(qb);
                    // The loop stops only when the extended builder reports an empty filter list,
                    // so every filter, range clauses included, is dropped and not just the query
                    // string.
                    while(!boolQueryBuilderExtended.getFilter().isEmpty()){
                        BoolQueryBuilder bq = boolQueryBuilderExtended.removeFilter(0);
                        searchRequest.source().query(bq);
                    }

                    final QueryStringQueryBuilder queryStringQueryBuilder =
                            new QueryStringQueryBuilderExtended("*");
                    // Position 0 puts it where the other rewrites in this class look for the query
                    // string.
                    boolQueryBuilderExtended.getFilter().add(0, queryStringQueryBuilder);
                }
            }
        }

    }

    /**
     * Performs the same steps as changePipeQuerytoStar.
     */
    public static void changeQuerytoStar(final SearchRequest searchRequest) {

        if (searchRequest.source().query() instanceof BoolQueryBuilder) {

            BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();

            if (qb.filter() != null && qb.filter().size() > 0) {
                String queryBuilderStr = "*";

                if (qb.filter().get(0) instanceof QueryStringQueryBuilder) {
                    logger.debug("[NFSearchPlugin] Inside query string query builder block.");
                    final QueryStringQueryBuilder qsqb =
                            (QueryStringQueryBuilder) qb.filter().get(0);
                    queryBuilderStr = qsqb.queryString();
                }

                if (queryBuilderStr != null) {
                    final BoolQueryBuilderExtended boolQueryBuilderExtended =
                            new BoolQueryBuilderExtended(qb);
                    while(!boolQueryBuilderExtended.getFilter().isEmpty()){
                        BoolQueryBuilder bq = boolQueryBuilderExtended.removeFilter(0);
                        searchRequest.source().query(bq);
                    }

                    final QueryStringQueryBuilder queryStringQueryBuilder =
                            new QueryStringQueryBuilderExtended("*");
                    boolQueryBuilderExtended.getFilter().add(0, queryStringQueryBuilder);
                }
            }
        }

    }

    public static void changeNFJobQueryToStar(final SearchRequest searchRequest) {
        if (searchRequest.source().query() instanceof BoolQueryBuilder) {

            BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();

            if (qb.filter() != null && qb.filter().size() > 0) {
                String queryBuilderStr = "*";

                if (qb.filter().get(0) instanceof QueryStringQueryBuilder) {
                    logger.debug("[NFSearchPlugin] Inside query string query builder block.");
                    final QueryStringQueryBuilder qsqb =
                            (QueryStringQueryBuilder) qb.filter().get(0);
                    queryBuilderStr = qsqb.queryString();
                    // The query-string filter is taken out of qb directly before the extended
                    // builder wraps it; the loop below then drains whatever filters remain.
                    qb.filter().remove(0);
                }

                if (queryBuilderStr != null) {
                    final BoolQueryBuilderExtended boolQueryBuilderExtended =
                            new BoolQueryBuilderExtended(qb);

                    while(!boolQueryBuilderExtended.getFilter().isEmpty()){
                        BoolQueryBuilder bq = boolQueryBuilderExtended.removeFilter(0);
                        searchRequest.source().query(bq);
                    }

                    final QueryStringQueryBuilder queryStringQueryBuilder =
                            new QueryStringQueryBuilderExtended("*");
                    final RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp");

                    logger.debug("[NFSearchPlugin] updating RangeQueryBuilder block.");
                    ArrayList<String> list = getOriginalTimeRangeParams();
                    long stime = Long.parseLong(list.get(0));
                    long etime = Long.parseLong(list.get(1));
                    String formatstr = list.get(2);
                    rangeQueryBuilder.from(stime);
                    rangeQueryBuilder.to(etime);
                    rangeQueryBuilder.format(formatstr);
                    boolQueryBuilderExtended.getFilter().add(0, queryStringQueryBuilder);
                    boolQueryBuilderExtended.getFilter().add(1, rangeQueryBuilder);
                }
            }
        }

    }

    /**
     * Keeps only the search part of a piped query: query-string filters are removed and one query
     * string holding the text before the first "|" is appended. Example: "status:500 | dedup host"
     * becomes "status:500 " with its trailing space; with no "|" the whole text is kept, and with
     * no leading query-string filter the new filter is "*".
     */
    public static void stripPipeQueryPart(final SearchRequest searchRequest) {

        if (searchRequest.source().query() instanceof BoolQueryBuilder) {

            BoolQueryBuilder qb = (BoolQueryBuilder) searchRequest.source().query();

            if (qb.filter() != null && qb.filter().size() > 0) {
                String queryBuilderStr = "*";

                if (qb.filter().get(0) instanceof QueryStringQueryBuilder) {
                    final QueryStringQueryBuilder qsqb =
                            (QueryStringQueryBuilder) qb.filter().get(0);
                    queryBuilderStr = qsqb.queryString();
                }

                if (queryBuilderStr != null) {
                    final BoolQueryBuilderExtended boolQueryBuilderExtended =
                            new BoolQueryBuilderExtended(qb);

                    // Only query-string clauses are removed here; filters of other kinds, such as
                    // range clauses, stay in the list.
                    for (int i = 0; i < qb.filter().size(); i++) {
                        if (qb.filter().get(i) instanceof QueryStringQueryBuilder) {
                            ((BoolQueryBuilder) searchRequest.source().query()).filter().remove(i);
                        }
                    }

                    final QueryStringQueryBuilder queryStringQueryBuilder =
                            new QueryStringQueryBuilderExtended(queryBuilderStr.split("\\|")[0]);

                    ((BoolQueryBuilder) searchRequest.source().query()).filter(queryStringQueryBuilder);
                }
            }
        }
    }

    /**
     * Replaces any hits and aggregations with a chain of terms aggregations, one level per dedup
     * field, ending in a top-hits aggregation. Example: fields [host, user] with getDedupDocs 2
     * give stats_1 on host, substats_1 on user inside it, and "dedupdocs" inside that holding the
     * 2 newest documents of each host and user pair.
     */
    public static void setDedupAggInRequest(final SearchRequest searchRequest,
                                            final DedupCondition dedupCondition, final boolean hasMaxDocs) {

        // Size 0 returns no plain hits; the documents come back only through the top-hits buckets.
        searchRequest.source().size(0);
        SearchSourceUtil.removeAggregations(searchRequest.source());

        // Stays 1 for the whole build, so the outer aggregation is always named stats_1; nested
        // levels are named substats_ plus their field position, starting at 1.
        int aggind = 1;


        final int dedupDocs = dedupCondition.getDedupDocs();
        logger.debug("[NFSearchPlugin] Dedup docsize is: {}", dedupDocs);
        List<String> terms = dedupCondition.getFields();


        final TopHitsAggregationBuilder topHitsAggregationBuilder =
                new TopHitsAggregationBuilder("dedupdocs");
        topHitsAggregationBuilder.size(dedupDocs);
        // Newest first by @timestamp, so the documents kept per bucket are the latest ones.
        topHitsAggregationBuilder.sort("@timestamp", SortOrder.DESC);

        AggregationBuilder builderRoot = null;
        AggregationBuilder builder = null;
        AggregationBuilder builder2 = null;

        for (int i = 0; i < terms.size(); i++) {
            if (i == 0) {
                if (hasMaxDocs) {
                    // With hasMaxDocs each level asks for Integer.MAX_VALUE buckets; otherwise
                    // each level returns at most 10000 buckets and larger groups are cut off.
                    builder = AggregationBuilders.terms("stats_" + aggind).field(terms.get(i)).size(Integer.MAX_VALUE);
                } else {
                    builder = AggregationBuilders.terms("stats_" + aggind).field(terms.get(i)).size(10000);
                }
                builderRoot = builder;
            } else {
                if (hasMaxDocs) {
                    builder2 = AggregationBuilders.terms("substats_" + i).field(terms.get(i)).size(Integer.MAX_VALUE);
                } else {
                    builder2 = AggregationBuilders.terms("substats_" + i).field(terms.get(i)).size(10000);
                }
                // builder always points at the innermost level built so far, while builderRoot
                // keeps the outermost one that is attached to the request.
                builder.subAggregation(builder2);
                builder = builder2;
            }
        }

        // With an empty field list nothing is nested or attached, and the request is left with
        // size 0 and no aggregations.
        if (builder != null) {
            builder.subAggregation(topHitsAggregationBuilder);
        }

        builder = builderRoot;

        if (builder != null) {
            searchRequest.source().aggregation(builder);
        }

        aggind++;
    }

    /**
     * Writes the shared static bounds through an instance; the strings are stored as given, so bad
     * numbers only fail later when resetTimeRange or changeNFJobQueryToStar parses them.
     */
    public void saveTimeRangeParams(final String from, final String to, final String format) {
        this.from = from;
        this.to = to;
        this.format = format;
    }

    /**
     * Returns a new list holding from, to and format in that order; callers read positions 0, 1
     * and 2, and entries are null when nothing was saved.
     */
    public static ArrayList<String> getOriginalTimeRangeParams() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(from);
        list.add(to);
        list.add(format);
        return list;
    }

    /**
     * Deletes, and waits on, every index whose name ends with the suffix by prefixing a "*"
     * wildcard; suffixes containing "largedataset" are never deleted. Example: suffix "_abc"
     * matches "x_abc" and "y_abc".
     */
    public static void cleanup(NodeClient client, String indexSuffixName) {
        try {
            if (!indexSuffixName.contains("largedataset")) {
                final DeleteIndexRequest request = new DeleteIndexRequest("*" + indexSuffixName);
                client.admin().indices().delete(request).actionGet();
            }
        } catch (ElasticsearchException exception) {
            // Any ElasticsearchException, including NOT_FOUND for a missing index, ends the call
            // without being rethrown.
            if (exception.status() == RestStatus.NOT_FOUND) {
                //Do Nothing.
            }
        }
    }

    /**
     * Deletes one named index and waits for the result, unless the name contains "largedataset".
     */
    public static void cleanIndex(NodeClient client, String index) {
        try {
            if (!index.contains("largedataset")) {
                final DeleteIndexRequest request = new DeleteIndexRequest(index);
                client.admin().indices().delete(request).actionGet();
            }
        } catch (ElasticsearchException exception) {
            // Any ElasticsearchException ends the call here too, without being rethrown.
            if (exception.status() == RestStatus.NOT_FOUND) {
                //Do Nothing.
            }
        }
    }

    public static void cleanUsedTempIndices(NodeClient client, String[] indices) {
        for (String index : indices) {
            // Only names containing "temp" are passed on, and cleanIndex still spares any that
            // also contain "largedataset".
            if (index.contains("temp")) {
                cleanIndex(client,index);
            }
        }
    }

    /**
     * @param path to cleanup
     * @throws IOException
     */
    public static void cleanupFiles(final String path) throws IOException {

        // The stream from Files.walk holds directory handles and must be closed, hence
        // try-with-resources; a path that does not exist makes it throw an IOException.
        try (final Stream<Path> filePath = Files.walk(Paths.get(path))) {
            // Only regular files are deleted, so the directory tree itself stays; File.delete
            // signals failure only through its return value, which is not checked.
            filePath.filter(candidate -> Files.isRegularFile(candidate))
                    .map(Path::toFile)
                    .forEach(File::delete);
        }

        logger.info("cleaning up temporary files ");
    }

    /**
     * check for the field value in map. If field exits, it returns.
     * Otherwise it will check for field in sub json object.
     */

    public static String checkAndGetFieldValue(final String field, final Map<String, Object> sourceMap){

        // A top-level key wins even when the field name contains dots, and a key mapped to null
        // returns null without trying the nested path.
        if(sourceMap.containsKey(field)){
            if(sourceMap.get(field) != null)
                return sourceMap.get(field).toString();
            else
                return null;
        }
        // if field is not found try to check the field in sub JSON object.
        else if (field.contains(".")) {
            // Example: "user.name" on {user: {name: "x"}} reads user, then name, and returns "x";
            // a missing segment throws JSONException, which is logged and makes the result null.
            String nestedFieldValues[] = field.split("[.]");
            // Wrapping the map in a JSONObject lets nested maps and lists be reached as JSONObject
            // and JSONArray values.
            JSONObject json = new JSONObject(sourceMap);
            Object value = json;
            for (int i = 0; i < nestedFieldValues.length && value != null; i++) {
                try {
                    if (value instanceof JSONObject) {
                        value = ((JSONObject) value).get(nestedFieldValues[i]);
                    } else if (value instanceof JSONArray) {
                        // Inside an array the path segment is the element's position, so "a.1.b"
                        // reads b of the second element of a.
                        value = ((JSONArray) value).get(Integer.parseInt(nestedFieldValues[i]));
                    }
                } catch (JSONException | NumberFormatException e) {
                    logger.error("The field " + field + " not found while executing NOMV", e);
                    value = null;
                }
            }

            return (value != null ? value.toString() : null);
        }
        // A name without a dot that is not a top-level key gives null.
        return null;
    }

    /**
     * Walks the object recursively and, in place, replaces the value of a scalar or array entry
     * whose key equals key and whose string form equals oldValue; the same object is returned. The
     * comparison uses String.equals, so only a String oldValue can match. Example: key "code",
     * oldValue "1", newValue 2 turn {"a": {"code": 1}} into {"a": {"code": 2}}.
     */
    public static JSONObject changeMap(
            JSONObject jsonobj, String key, Object oldValue, Object newValue) throws JSONException {
        Iterator iterator = jsonobj.keys();
        String tmpkey = null;
        while (iterator.hasNext()) {
            tmpkey = (String) iterator.next();
            //Skipping if it is Array or JSonObject
            if(jsonobj.optJSONArray(tmpkey) == null && jsonobj.optJSONObject(tmpkey) == null){
                // A match at this level returns at once, leaving the later keys of this object
                // unchanged.
                if(tmpkey.equals(key) && (jsonobj.get(tmpkey).toString().equals(oldValue))){
                    jsonobj.put(tmpkey, newValue);
                    return jsonobj;
                }
            }

            if (jsonobj.optJSONObject(tmpkey) != null) {
                //if it's jsonobject
                changeMap(jsonobj.getJSONObject(tmpkey), key, oldValue, newValue);
            }

            if (jsonobj.optJSONArray(tmpkey) != null) {
                // A whole array is replaced only when its JSON text, such as [1,2], equals
                // oldValue.
                if(tmpkey.equals(key) && (jsonobj.get(tmpkey).toString().equals(oldValue))){
                    jsonobj.put(tmpkey, newValue);
                    return jsonobj;
                }
                //if it's jsonarray
                JSONArray jArray = jsonobj.getJSONArray(tmpkey);
                for (int i=0; i < jArray.length(); i++)
                {
                    // Only object elements are searched; scalar elements inside an array are never
                    // compared.
                    if (jArray.optJSONObject(i) != null) {
                        changeMap(jArray.getJSONObject(i), key, oldValue, newValue);
                    }
                }
            }
        }
        return jsonobj;
    }

    public static void setSourceMapFromFieldMap(Map<String, Object> sourceMap,
            Map<String, DocumentField> fieldMap,
            Map<String, Map<String, Set<String>>> doubleFieldMap,
            boolean isValidTypeAndFieldSet,String index,String type) {

        setSourceMapFromFieldMap(sourceMap, fieldMap, null, doubleFieldMap, isValidTypeAndFieldSet, index, type);

    }

    public static void setSourceMapFromFieldMap(Map<String, Object> sourceMap,
                                                 Map<String, DocumentField> fieldMap, Object timestamp,
                                                 Map<String, Map<String, Set<String>>> doubleFieldMap,
                                                 boolean isValidTypeAndFieldSet,
                                                 String index, String type) {
        Set<String> doubleFields = new HashSet<>();

        String time = "";
        // The time is taken from, in order, the first value of the @timestamp field, the timestamp
        // argument, or the source map's @timestamp converted to epoch; if none is present, the
        // toString call on the missing source value throws NullPointerException.
        DocumentField timestampField = fieldMap.get("@timestamp");
        if (timestampField != null) {
            List<Object> timeArray = timestampField.getValues();
            if (timeArray.size() > 0)
                time = timeArray.get(0).toString();
        } else if (timestamp != null) {
            time = timestamp.toString();
        } else {
            time = Long.toString(TimeUtil.convertDateToEpoch(sourceMap.get("@timestamp").toString()));
        }

        for (Map.Entry<String,DocumentField> entry : fieldMap.entrySet()){
            String fieldName = entry.getKey();
            if (entry.getValue() != null) {
                // DocumentField.getValue gives only the first value, so a multi-valued field keeps
                // one value in the source map.
                Object fieldValue = entry.getValue().getValue();
                // Both timestamp fields are skipped, so the source map keeps its own values for
                // them.
                if (fieldName.equals("@timestamp") || fieldName.equals("timestamp"))
                    continue;
                else if (fieldValue != null && fieldValue.toString() != null && !fieldValue.toString().trim().equals("")
                        && time.equals(fieldValue.toString())) {
                    // Any other field whose text equals the document time is stored as a date
                    // string in the pattern yyyy-MM-dd HH:mm:ss.SSS instead of the raw value.
                    sourceMap.put(fieldName, TimeUtil.convertEpochToDateTimeSystemTZone(fieldValue, "yyyy-MM-dd HH:mm:ss.SSS"));
                    continue;
                }
                else if (fieldValue == null) {
                    // null values are put into the source map unchanged
                }
                else {
                    String val = fieldValue.toString();
                    if( doubleFieldMap != null && isValidTypeAndFieldSet ){
                        Map<String, Set<String>> typeFieldMap = doubleFieldMap.get(index);
                        if(typeFieldMap != null) {
                            // getOrDefault returns the stored set itself, so adding to
                            // doubleFields below changes doubleFieldMap in place; once bound, that
                            // set stays in doubleFields for the rest of the loop.
                            doubleFields = typeFieldMap.getOrDefault(type, doubleFields);
                        }

                        boolean isFloat = false;
                        boolean isInt = false;

                        isFloat = indexUtil.isFloatType(val);
                        isInt = indexUtil.isIntType(val);

                        // A field is recorded only when IndexUtil reports its text as a float and
                        // not as an integer.
                        if (isFloat && !isInt) {
                            doubleFields.add(fieldName);
                        }
                        if(typeFieldMap != null) {
                            typeFieldMap.put(type, doubleFields);
                        }
                        doubleFieldMap.put(index, typeFieldMap);
                    }
                    // Applied to every copied non-null, non-time value, whether or not the double
                    // fields are tracked.
                    fieldValue = truncateDecimalValues(fieldValue,val);
                }
                sourceMap.put(fieldName, fieldValue);
            }
        }

    }

    /**
     * Keeps at most three decimal places, by cutting rather than rounding, for non-String values
     * whose text has a dot; String values come back unchanged. Example: Double 12.87654 with val
     * "12.87654" becomes Double 12.876, while Double 5.0 comes back as the original object because
     * "5" has no dot. val must parse as a double, or NumberFormatException propagates.
     */
    protected static Object truncateDecimalValues(Object fieldValue, String val) {

        Object value = fieldValue;
        //We should revisit this getClass checking. Every derived Object will have a distinct class
        if (!fieldValue.getClass().getName().equalsIgnoreCase("java.lang.String") && val.contains(".")) {
            /*12.7 --> 12.700000 = double's default value.
                   For double values it expects double class.
                   So need to convert to doube
              12.87654321 --> 12.876544 = float's default value.
                   For float values it expects float class.
                   So convert to doube, truncate, and then back to float.
             */
            Double number = Double.parseDouble(val);
            //Whole numbers are kept as a long and not with the decimal.
            if (number.longValue() == number.doubleValue()) {
                val = Long.toString(number.longValue());
            } else {
                //This is to prevent Exponentials. eg: 1.23456E+25
                val = BigDecimal.valueOf(number).toPlainString();
            }
            //Prevents Integers from getting updated
            if (val.contains(".")) {
                StringBuilder sb = new StringBuilder();
                int i = val.indexOf(".");
                // Keeps the integer part, the dot and up to three following digits; "0.1" stays
                // "0.1" because the end index is capped at the string length.
                sb.append(val.substring(0, i)).append(".").append(val.substring(i + 1, Math.min(i + 4, val.length())));
                fieldValue = sb.toString();
                String s = sb.toString();
                // A Double input stays a Double; any other non-String type, Float included, comes
                // back as a Float.
                if (value.getClass().getName().equalsIgnoreCase("java.lang.Double")) {
                    value = Double.parseDouble(s);
                } else {
                    value = Float.parseFloat(s);
                }
            } else {
                value = fieldValue;
            }
        }
        return value;
    }

    /**
     * Records float fields for an index and type only when that pair has no entry yet, so the
     * first call for a pair fixes its set and later calls leave it as it is.
     */
    public static void identifyFloatValuesFromExistingFields(Map<String, Object> sourceMap, Set<String> fields,
                                                             Map<String, Map<String, Set<String>>> doubleFieldMap, String index, String type) {

        Set<String> doubleFields = new HashSet<>();
        Map<String, Set<String>> typeFieldMap = new HashMap<String, Set<String>>();
        if(doubleFieldMap.get(index) == null) {
            addTypesAndFields(sourceMap, fields, doubleFieldMap, index, type, doubleFields, typeFieldMap);
        }else{
            typeFieldMap = doubleFieldMap.get(index);
            // An existing index map is reused so the entries for its other types are kept.
            if(typeFieldMap.get(type) == null){
                addTypesAndFields(sourceMap, fields, doubleFieldMap, index, type, doubleFields, typeFieldMap);
            }
        }

    }

    /**
     * Adds to doubleFields each field whose source value IndexUtil reports as a float but not an
     * integer, then stores the set under type and the type map under index. The set is stored even
     * when empty, which marks the pair as already examined. Fields missing from sourceMap or
     * mapped to null are skipped.
     */
    public static void addTypesAndFields(Map<String, Object> sourceMap, Set<String> fields,
                                         Map<String, Map<String, Set<String>>> doubleFieldMap, String index, String type, Set<String> doubleFields, Map<String, Set<String>> typeFieldMap) {
        for (String field : fields) {
            boolean isFloat = false;
            boolean isInt = false;
            if (sourceMap.get(field) != null) {
                String val = sourceMap.get(field).toString();
                isFloat = indexUtil.isFloatType(val);
                isInt = indexUtil.isIntType(val);

                if (isFloat && !isInt) {
                    doubleFields.add(field);
                }
            }
        }

        typeFieldMap.put(type, doubleFields);
        doubleFieldMap.put(index, typeFieldMap);
    }
}
