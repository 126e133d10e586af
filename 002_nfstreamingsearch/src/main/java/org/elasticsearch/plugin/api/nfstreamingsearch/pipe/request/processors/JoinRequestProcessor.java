/*
 * Joins rows from the main query's data with the source documents of a parsed multi-search
 * response on one field, as a left or inner join, and attaches every merged row to a single NFHit.
 * The first processHit call of a pass appends the main rows to a list kept across passes, parses
 * the second side once, and sorts both lists by the join field with missing values last. Each main
 * row is then binary-searched against the second side, and matching pairs are merged with the main
 * row's fields taking precedence unless listed as override fields. Emitted rows leave the main
 * list, and any rows left over carry into the next pass. postProcessAllHits resets the per-pass
 * counter that gates this work.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.JoinCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr.InterProcessorRequest;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.search.SearchHit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JoinRequestProcessor extends QueryConstructProcessor {

    /**
     * joinCondition is the name of the field both sides are matched on; joinType is compared
     * case-sensitively against "left" and "inner".
     */
    private String joinCondition, joinType;
    /**
     * arrFirstList holds the main rows and keeps any row not yet emitted across passes;
     * arrSecondList holds the second side's parsed sources, filled only once.
     */
    private List<Map<String, Object>> arrFirstList = new ArrayList<>(), arrSecondList = new ArrayList<>();

    /**
     * Maximum merged rows emitted per main row; because the cap is checked after a row is added, a
     * value of zero or below still yields one merged row.
     */
    private int maxdoc = 0;
    /**
     * Fields present on both sides for which the second side's value replaces the main row's value
     * in the merged row.
     */
    private Set<String> overrideFields;
    /**
     * countForHit is zero until a join runs in the current pass, is incremented by both join
     * methods, and is reset in postProcessAllHits.
     */
    private int joinAlias = 0, countForHit = 0, joinLoopCount;
    /**
     * Stays true only until the second side has been parsed, so that parsing happens once per
     * processor.
     */
    private boolean secondListFlag = true;

    public JoinRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
        JoinCondition queryObject = (JoinCondition) queryObjectPart.getQueryObject();
        joinCondition = queryObject.getJoinColumn();
        joinType = queryObject.getJointype();
        maxdoc = queryObject.getMaxmatch();
        overrideFields = queryObject.getOverridefield();
        joinAlias = queryObject.getJoinAlias();
        joinLoopCount = 0;

        config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
        logger.info("Join field" + joinCondition);
        logger.info("joinType" + joinType);
        logger.info("maxmatch" + maxdoc);
        logger.info("overridefields" + overrideFields.toString());

        super.init(queryObjectPart, ctx, prev);

        // The main rows are later read from registeredCapAttrMap under "Data" and then
        // "Main_Query_Data".
        Consumer<InterProcessorRequest> dataConsumer = ipr -> handleMainQueryDataCapability(ipr);
        registerCapability("Data", dataConsumer);
    }

    private static final NFLogger logger = NFLogManager.getLogger(JoinRequestProcessor.class);
    private static final String ZX = "zx", JOIN = "join";

    @Override
    public void ingestDataFromPipeline(final SearchRequest request, final NodeClient client) {
        super.QCPIngestDataFromPipeline(request, client);
    }

    @Override
    public void preProcessAllHits() {

    }

    @Override
    public void postProcessAllHits() {
        // With no hit of the sub-search in this pass, the main rows are still joined (left join keeps them).
        if (countForHit == 0 && getMsrc().getNFException() == null)
            getChainOutputStream().add(processHit(new NFHit(new SearchHit(0, null, new Text("_doc"), null)), null, null, null, null));
        // Resetting here lets the first hit of the next pass run the join again.
        countForHit = 0;
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
            Map<String, DocumentField> fieldMap) {

        // Only the first hit of a pass does the join; any later hit in the same pass falls through
        // to return null.
        if (countForHit == 0) {
            joinLoopCount++;
            hit.setNfHitFlag(true);
            // The second side is read from the "hits" array nested inside the top-level "hits"
            // object of the parsed response.
            JSONObject jsonObjectSecond = getParsedMultiSearchResponse();
            JSONArray hitsSecond = (JSONArray) ((JSONObject) jsonObjectSecond.get("hits")).get("hits");

            // A copy of the capability's list is appended, so rows an inner join left unmatched in
            // earlier passes stay ahead of the new ones.
            List<Map<String, Object>> arrFirstListTemp = new ArrayList<>(
                    (ArrayList<Map<String, Object>>) registeredCapAttrMap.get("Data").get("Main_Query_Data"));
            arrFirstList.addAll(arrFirstListTemp);
            ObjectMapper mapper = new ObjectMapper();

            // Runs at most once, because the flag is cleared below and never set again; later
            // passes reuse the already sorted second list.
            while (secondListFlag) {
                for (int l = 0; l < hitsSecond.size(); l++) {

                    Map<String, Object> hitSourceMapSecond = new HashMap<>();

                    try {
                        hitSourceMapSecond = mapper.readValue(((JSONObject) (((JSONObject) hitsSecond.get(l)).get("_source"))).toString(),
                                new TypeReference<Map<String, Object>>() {
                                });
                    } catch (IOException e) {
                        // On a parse failure the empty map is still added, so that entry has no
                        // join value and sorts to the end.
                        logger.info("Exception occurred while converting JsonObject to HashMap in dedup", e);
                    }

                    arrSecondList.add(hitSourceMapSecond);
                }
                secondListFlag = false;
                // bSearch relies on this ascending order with rows lacking the join value placed
                // last.
                sortList(arrSecondList, joinCondition);
            }

            // Resorted on every pass because new main rows were just appended.
            sortList(arrFirstList, joinCondition);

            // Any join type other than these two returns null without joining.
            if (joinType.equals("left")) {
                return processLeftJoin(hit);
            } else if (joinType.equals("inner")) {
                return processInnerJoin(hit);
            }
        }

        return null;
    }

    /**
     * Emits one merged row per matching pair, up to maxdoc per main row; main rows with no match
     * or no join value are not emitted and stay in arrFirstList.
     */
    private NFHit processInnerJoin(NFHit hit) {

        ArrayList<Integer> removeList = new ArrayList<>();
        for (int i = 0; i < arrFirstList.size(); i++) {
            int count = 0;
            Map<String, Object> sourceFirstMap = arrFirstList.get(i);

            if (sourceFirstMap.get(joinCondition) != null) {

                // With an empty second list the range is 0 to -1, so bSearch returns an empty map
                // and the row is skipped.
                HashMap<String, Object> headTailMap = new HashMap<>(bSearch(
                        arrSecondList.toArray(), sourceFirstMap.get(joinCondition), joinCondition, 0,
                        arrSecondList.size() - 1));

                if (!headTailMap.isEmpty())
                    for (int matchedCounter = (int) headTailMap.get("head"); matchedCounter <= (int) headTailMap
                            .get("tail"); matchedCounter++) {

                        // A fresh map per match starts with every field of the main row, so the
                        // lists' own maps are not altered.
                        Map<String, Object> joinMap = new HashMap<>();
                        Iterator<String> itr = sourceFirstMap.keySet().iterator();

                        while (itr.hasNext()) {
                            String key = itr.next();
                            joinMap.put(key, sourceFirstMap.get(key));
                        }

                        Map<String, Object> sourceSecondMap = arrSecondList.get(matchedCounter);
                        itr = sourceSecondMap.keySet().iterator();

                        // Fields already present are only overwritten when listed as override fields
                        while (itr.hasNext()) {
                            String key = itr.next();
                            if (joinMap.containsKey(key)) {
                                if (overrideFields.contains(key)) {
                                    joinMap.put(key, sourceSecondMap.get(key));
                                }
                                continue;
                            }
                            joinMap.put(key, sourceSecondMap.get(key));
                        }

                        hit.addNfHitSourceMapList(joinMap);
                        count++;
                        // Example: maxdoc 2 and a run from head 3 to tail 6 emit merges with rows
                        // 3 and 4, mark the main row, and stop.
                        if (count >= maxdoc) {
                            removeList.add(i);
                            break;
                        }
                        // Reaching the tail under the cap marks the row; the cap check breaks
                        // first, so a row is never marked twice.
                        if (matchedCounter == (int) headTailMap.get("tail")) {
                            removeList.add(i);
                        }
                    }
            }
        }

        // Indices were collected in ascending order, so removing from the back keeps the remaining
        // indices valid.
        for (int i = removeList.size() - 1; i >= 0; i--) {
            arrFirstList.remove((int) removeList.get(i));
        }

        countForHit++;
        return hit;
    }

    /**
     * Works like processInnerJoin, but main rows with no match or no join value are emitted
     * unchanged, so every main row is removed and arrFirstList is empty afterwards.
     */
    private NFHit processLeftJoin(NFHit hit) {

        ArrayList<Integer> removeList = new ArrayList<>();
        for (int i = 0; i < arrFirstList.size(); i++) {
            int count = 0;
            Map<String, Object> sourceFirstMap = arrFirstList.get(i);

            if (sourceFirstMap.get(joinCondition) != null) {

                HashMap<String, Object> headTailMap = new HashMap<>(bSearch(
                        arrSecondList.toArray(), sourceFirstMap.get(joinCondition), joinCondition, 0,
                        arrSecondList.size() - 1));

                if (!headTailMap.isEmpty())
                    for (int matchedCounter = (int) headTailMap.get("head"); matchedCounter <= (int) headTailMap
                            .get("tail"); matchedCounter++) {

                        Map<String, Object> joinMap = new HashMap<>();
                        Iterator<String> itr = sourceFirstMap.keySet().iterator();

                        while (itr.hasNext()) {
                            String key = itr.next();
                            joinMap.put(key, sourceFirstMap.get(key));
                        }

                        Map<String, Object> sourceSecondMap = arrSecondList.get(matchedCounter);
                        itr = sourceSecondMap.keySet().iterator();

                        // Fields already present are only overwritten when listed as override fields
                        while (itr.hasNext()) {
                            String key = itr.next();
                            if (joinMap.containsKey(key)) {
                                if (overrideFields.contains(key)) {
                                    joinMap.put(key, sourceSecondMap.get(key));
                                }
                                continue;
                            }
                            joinMap.put(key, sourceSecondMap.get(key));
                        }

                        hit.addNfHitSourceMapList(joinMap);
                        count++;
                        if (count >= maxdoc) {
                            removeList.add(i);
                            break;
                        }
                        if (matchedCounter == (int) headTailMap.get("tail")) {
                            removeList.add(i);
                        }
                    }

                else {
                    // This adds the first row's own map, not a copy.
                    hit.addNfHitSourceMapList(sourceFirstMap);
                    removeList.add(i);
                }
            } else {
                // Main rows without the join field are passed through as they are.
                hit.addNfHitSourceMapList(sourceFirstMap);
                removeList.add(i);
            }
        }

        for (int i = removeList.size() - 1; i >= 0; i--) {
            arrFirstList.remove((int) removeList.get(i));
        }

        countForHit++;
        return hit;
    }

    // Binary search on the sorted list; returns the head/tail indices of the run matching key, or an empty map
    private HashMap<String, Object> bSearch(Object[] bArray, Object key, String joinCondition, int start,
            int end) {
        // An empty map means no match; both join methods test isEmpty before reading "head" and
        // "tail".
        HashMap<String, Object> map = new HashMap<>();
        if (end >= start) {
            // Computing mid this way avoids the int overflow that start + end could cause.
            int mid = start + (end - start) / 2;
            int h = 1;
            int t = 1;
            int head = mid, tail = mid;

            if ((((HashMap) bArray[mid]).get(joinCondition)) != null
                    && compareWith(((HashMap) bArray[mid]).get(joinCondition), key) == 0) {

                // Walks left while neighbours share the key, stopping at index 0; example: keys
                // [1,2,2,2,5] and key 2 give mid 2, then head 1.
                while ((mid - h != -1)
                        && (((HashMap) bArray[mid - h]).get(joinCondition)) != null
                        && compareWith(((HashMap) bArray[mid - h]).get(joinCondition), key) == 0) {
                    head--;
                    h++;
                }

                // Walks right up to the last index; in the same example tail becomes 3, so the run
                // is indices 1 to 3.
                while ((mid + t != bArray.length)
                        && (((HashMap) bArray[mid + t]).get(joinCondition)) != null
                        && compareWith(((HashMap) bArray[mid + t]).get(joinCondition), key) == 0) {
                    tail++;
                    t++;
                }

                map.put("head", head);
                map.put("tail", tail);
                return map;
            }

            // A row without the key sorts after all others, so the run can only lie before it.
            if ((((HashMap) bArray[mid]).get(joinCondition)) == null
                    || compareWith(((HashMap) bArray[mid]).get(joinCondition), key) > 0) {
                map = bSearch(bArray, key, joinCondition, start, mid - 1);
            }

            else if ((((HashMap) bArray[mid]).get(joinCondition)) != null
                    && compareWith(((HashMap) bArray[mid]).get(joinCondition), key) < 0) {
                map = bSearch(bArray, key, joinCondition, mid + 1, end);
            }
        }
        return map;
    }

    /**
     * Sorts docList in place by the value under key.
     */
    public void sortList(List<Map<String, Object>> docList, String key) {
        Comparator<Map<String, Object>> comp = new Comparator<Map<String, Object>>() {

            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {

                Object key1 = o1.get(key), key2 = o2.get(key);

                // Rows missing the key go last, matching bSearch's choice to search left when mid
                // has no value.
                if (key1 == null && key2 == null)
                    return 0;
                else if (key1 == null)
                    return 1;
                else if (key2 == null)
                    return -1;

                return compareWith(key1, key2);
            }
        };
        // Collections.sort is stable, so rows with equal keys keep their previous relative order.
        Collections.sort(docList, comp);
    }

    /**
     * Two values of the same listed wrapper type are ordered, and two numbers of any types (such
     * as Integer against Long) by their value. Any other pair, such as a String against a number,
     * compares as 0 and so counts as equal in both sorting and matching.
     */
    public int compareWith(Object a, Object b) {

        // Same-type pairs use their natural ordering; for Boolean, false sorts before true.
        if (a instanceof Integer && b instanceof Integer) {
            Integer intValue1 = (Integer) a;
            Integer intValue2 = (Integer) b;
            return intValue1.compareTo(intValue2);
        } else if (a instanceof String && b instanceof String) {
            String stringValue1 = (String) a;
            String stringValue2 = (String) b;
            return stringValue1.compareTo(stringValue2);
        } else if (a instanceof Boolean && b instanceof Boolean) {
            Boolean boolValue1 = (Boolean) a;
            Boolean boolValue2 = (Boolean) b;
            return boolValue1.compareTo(boolValue2);
        } else if (a instanceof Double && b instanceof Double) {
            Double doubleValue1 = (Double) a;
            Double doubleValue2 = (Double) b;
            return doubleValue1.compareTo(doubleValue2);
        } else if (a instanceof Float && b instanceof Float) {
            Float floatValue1 = (Float) a;
            Float floatValue2 = (Float) b;
            return floatValue1.compareTo(floatValue2);
        } else if (a instanceof Long && b instanceof Long) {
            Long longValue1 = (Long) a;
            Long longValue2 = (Long) b;
            return longValue1.compareTo(longValue2);
        } else if (a instanceof Number && b instanceof Number) {
            // Mixed numeric types compare by decimal value; example: Integer 5 against Long 7
            // gives -1, and Integer 5 against Long 5 gives 0, so they match in bSearch.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }

        return 0;
    }
}
