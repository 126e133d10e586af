/*
 * Runs a scripted-field construct against the index that the previous stage wrote, with both input
 * settings fixed in the constructor. Before the search, the request is stripped by the base class
 * and its first script field is replaced with the construct's script, whose references to earlier
 * computed fields are rewritten to read from _source. For each returned hit, the hit's fields are
 * folded into its source map, an index name is added when missing, and a fresh timevalue is set
 * when requested. The map is then attached to the hit.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ScriptedField;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.elasticsearch.script.Script;

public class EvalRequestProcessor extends QueryConstructProcessor
{
    private static final NFLogger logger = NFLogManager.getLogger(EvalRequestProcessor.class);

    public EvalRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx,
            QueryConstructProcessor prev)
    {
        // Both settings go into config before super.init is called, so they are already set while
        // init runs.
        config.put(ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
        config.put(ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);
        super.init(queryObjectPart, ctx, prev);
    }

    @Override
    public void modifySearchRequestPerConstruct(SearchRequest searchRequest)
    {
        // All three flags are true; the overridden signature names them removeAggregation,
        // removeScriptedFields and removeSearchAfter.
        super.modifySearchRequestPerConstructAggregation(searchRequest, true, true, true);
        ScriptedField scriptedField = (ScriptedField) (getQueryPart().getQueryObject());

        if (searchRequest.source().scriptFields() != null)
        {
            if (searchRequest.source().scriptFields().size() > 0)
            {
                // Only the first entry is removed, so the field added below takes its place rather
                // than being appended after it.
                searchRequest.source().scriptFields().remove(0);
            }

        }
        searchRequest.source().scriptField(scriptedField.getFieldName(), sourceParams(scriptedField.getScript()),
                scriptedField.isIgnoreFailure());
    }

    /**
     * params.rex holds the names of fields computed earlier in the query; in a stage that reads an
     * earlier stage's index the script reads their values in the hit's _source instead.
     */
    private static Script sourceParams(Script script)
    {
        List<?> names = (List<?>) script.getParams().get("rex");
        String code = script.getIdOrCode();
        // Example: with params.rex = ["a","b"], the text "params.rex[1]" becomes
        // "params._source['b']"; the closing bracket keeps "params.rex[10]" from matching i = 1.
        // No rex list leaves the code unchanged, and the params are reused as they are.
        for (int i = 0; names != null && i < names.size(); i++)
            code = code.replace("params.rex[" + i + "]", "params._source['" + names.get(i) + "']");
        return new Script(script.getType(), script.getLang(), code, script.getParams());
    }

    @Override
    public void ingestDataFromPipeline(SearchRequest request, NodeClient client)
    {
        super.QCPIngestDataFromPipeline(request, client);
    }

    @Override
    public void preProcessAllHits()
    {
    }

    @Override
    public void postProcessAllHits()
    {
    }

    @Override
    public NFHit processHit(NFHit hit, String index, String type,
            Map<String, Object> sourceMap, Map<String, DocumentField> fieldMap)
    {
        // The flag is set on every hit, whether or not it has fields.
        hit.setNfHitFlag(true);
        Map<String, Map<String, Set<String>>> doubleFieldMap = new HashMap<>();
        boolean isValidTypeAndFieldSet = false;
        Object[] sortValues = hit.getSortValues();

        if ((fieldMap != null) && (fieldMap.size() > 0))
        {
            if (sourceMap == null)
            {
                sourceMap = new HashMap<String, Object>();
            }

            // doubleFieldMap is Index->Type->{FieldName1, FieldName2}.
            // isValidTypeAndFieldSet is true when the type is not yet in doubleFieldMap.
            if (doubleFieldMap.get(index) != null)
            {
                Map<String, Set<String>> typeFieldMap = doubleFieldMap.get(index);

                if (typeFieldMap.get(type) == null)
                {
                    isValidTypeAndFieldSet = true;
                }
                else
                {
                    isValidTypeAndFieldSet = false;
                }
            }
            else
            {
                isValidTypeAndFieldSet = true;
            }

            Set<String> fields = sourceMap.keySet();
            RequestProcessorUtil.identifyFloatValuesFromExistingFields(sourceMap, fields,
                    doubleFieldMap, index, type);

            // When the fields carry no @timestamp, the first sort value of the hit is passed as an
            // extra argument to the copy.
            if ((fieldMap.get("@timestamp") == null) && (sortValues != null)
                    && (sortValues.length > 0))
            {
                RequestProcessorUtil.setSourceMapFromFieldMap(sourceMap, fieldMap, sortValues[0],
                        doubleFieldMap, isValidTypeAndFieldSet, index, type);
            }
            else
            {
                RequestProcessorUtil.setSourceMapFromFieldMap(sourceMap, fieldMap,
                        doubleFieldMap, isValidTypeAndFieldSet, index, type);
            }

        }

        // if doesn't have index field add it
        if (!sourceMap.containsKey("index"))
        {
            String tmpIndex;

            // A name carrying "_tempindex" is cut back to the text before it, and any cluster
            // alias is prefixed. For example, "logs_tempindex7" with alias "c1" gives "c1:logs",
            // and without an alias it gives "logs".
            if (hit.getIndex().contains("_tempindex"))
                tmpIndex = hit.getClusterAlias() == null ? hit.getIndex().split("_tempindex")[0]
                        : hit.getClusterAlias() + ':' + hit.getIndex().split("_tempindex")[0];
            else
                tmpIndex = hit.getClusterAlias() == null ? hit.getIndex()
                        : hit.getClusterAlias() + ':' + hit.getIndex();

            sourceMap.put("index", tmpIndex);
        }

        // Support to check for time value
        if (fieldMap.get("timevalue") != null)
        {
            // Seconds and milliseconds are joined as text from one clock read, so 1700000000005 ms
            // gives "1700000000.005".
            long now = Instant.now().toEpochMilli();
            String timeValue = Long.toString(now / 1000) + "."
                    + String.format("%03d", now % 1000);
            try
            {
                // put overwrites any timevalue that the field copy above may already have written.
                sourceMap.put("timevalue", Double.valueOf(timeValue));

            }
            catch (NumberFormatException e)
            {
                logger.error("Exception :", e);
            }
        }

        // The hit is returned with its map, unlike stages that return null to hold hits back.
        hit.addNfHitSourceMapList(sourceMap);
        return hit;
    }

}
