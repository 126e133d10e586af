/*
 * Turns one string field of each hit into a string array, either by splitting on a separator or,
 * in tokenizer mode, by collecting each regex match of the separator as a value. The constructor
 * copies the field name, the separator and both flags from the parsed condition. processHit reads
 * the field through RequestProcessorUtil.checkAndGetFieldValue and builds the array. It writes the
 * array back directly under the field key, or, when the field is not a top-level key, through a
 * JSON copy of the source map that changeMap edits and that is converted back to a map. A null
 * value, or one starting with [, returns null.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.MakemvCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;
import org.json.JSONObject;

public class MakemvRequestProcessor extends QueryConstructProcessor {
	private String field;

	private String seperator;

	private boolean istokenizer;

	private boolean allowempty;

	public MakemvRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		MakemvCondition queryObject = (MakemvCondition) queryObjectPart.getQueryObject();
		this.seperator = queryObject.getSeparator();
		this.field = queryObject.getFieldName();
		this.istokenizer = queryObject.isTokenizer();
		this.allowempty = queryObject.getAllowempty();

		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);

		super.init(queryObjectPart, ctx, prev);
	}

	private static final NFLogger logger = NFLogManager.getLogger(MakemvRequestProcessor.class);
	private MakemvCondition condition;

	public MakemvCondition getCondition() {
		return this.condition;
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {

		// Ingest The Data for Further Processing
		super.QCPIngestDataFromPipeline(request, client);
	}

	@Override
	public void preProcessAllHits() {

	}

	@Override
	public void postProcessAllHits() {
	}

	@Override
	public NFHit processHit(NFHit hit, String index, String type, Map<String, Object> sourceMap,
			Map<String, DocumentField> fieldMap) {
		hit.setNfHitFlag(true);
		String fieldValue = RequestProcessorUtil.checkAndGetFieldValue(this.field, sourceMap);
		if (fieldValue != null && !fieldValue.startsWith("[")) {

			if (this.istokenizer) {
				// In tokenizer mode the separator is a regex whose matches are the values
				// themselves, not the gaps between them: the pattern \d+ on a1b22 gives [1, 22].
				Pattern pattern = Pattern.compile(this.seperator);
				Matcher matcher = pattern.matcher(fieldValue);
				List<String> array = new ArrayList<String>();
				// Empty matches, possible when the pattern can match zero characters, are kept as
				// empty strings only with allowempty; the other branch drops them.
				if (this.allowempty) {
					while (matcher.find()) {
						if (matcher.group().isEmpty()) {
							array.add("");
						} else {
							array.add(matcher.group());
						}
					}
				} else {
					while (matcher.find()) {
						if (!matcher.group().isEmpty()) {
							array.add(matcher.group());
						}
					}
				}

				if (sourceMap.containsKey(this.field)) {
					sourceMap.put(this.field, array.toArray(new String[0]));
					hit.addNfHitSourceMapList(sourceMap);
				} else {
					// The field is not a top-level key, so it is taken as a dotted path. Only its
					// last segment, for example c in a.b.c, is handed to changeMap along with the
					// old value and the new array.
					String keys[] = this.field.split("[.]");
					JSONObject json = new JSONObject(sourceMap);
					try {
						RequestProcessorUtil.changeMap(json, keys[keys.length - 1], fieldValue,
								array.toArray(new String[0]));
					} catch (Exception ex) {
						logger.error("Exception occurred while putting value in map In MAKEMV construct ", ex);
					}

					// The edited JSON is read back into a plain map; if that fails, the empty map
					// is attached instead.
					HashMap<String, Object> newSourceMap = new HashMap<>();
					ObjectMapper mapper = new ObjectMapper();
					try {
						newSourceMap = (HashMap<String, Object>) mapper.readValue(json.toString(),
								new TypeReference<Map<String, Object>>() {
								});
					} catch (IOException e) {
						logger.error("Exception occurred while converting JsonObject to HashMap in MAKEMV", e);
					}

					hit.addNfHitSourceMapList(newSourceMap);
				}

			} else {
				String[] arr = new String[0];
				// String.split takes a regex, and a bare | would match the empty string, so it is
				// escaped. Any other separator is used as a regex as given.
				if (this.seperator.equals("|")) {
					arr = fieldValue.split("\\|");
				} else {
					arr = fieldValue.split(this.seperator);
				}
				String[] valarr;
				if (this.allowempty) {
					valarr = arr;
				} else {
					// Empty pieces are dropped, and each piece loses one leading quote or else one
					// trailing quote, then is trimmed: separator , on a,,"b gives [a, b], while
					// allowempty keeps [a, , "b].
					List<String> array = new ArrayList<String>();

					for (int i = 0; i < arr.length; i++) {
						if (!arr[i].isEmpty()) {
							if (arr[i].startsWith("\"")) {
								array.add(arr[i].substring(1).trim());
							} else if (arr[i].endsWith("\"")) {
								array.add(arr[i].substring(0, arr[i].length() - 1).trim());
							} else {
								array.add(arr[i].trim());
							}
						}

					}
					valarr = array.toArray(new String[0]);
				}
				if (sourceMap.containsKey(this.field)) {
					if (this.allowempty) {
						sourceMap.put(this.field, valarr);
						hit.addNfHitSourceMapList(sourceMap);
					} else if (valarr.length != 0) {
						sourceMap.put(this.field, valarr);
						hit.addNfHitSourceMapList(sourceMap);
					}
				} else {
					// Same dotted-path update as in tokenizer mode, using the split array.
					String keys[] = this.field.split("[.]");
					JSONObject json = new JSONObject(sourceMap);
					try {
						RequestProcessorUtil.changeMap(json, keys[keys.length - 1], fieldValue, valarr);
					} catch (Exception ex) {
						logger.error("Exception occurred while putting value in map In MAKEMV construct ", ex);
					}
					HashMap<String, Object> newSourceMap = new HashMap<>();
					ObjectMapper mapper = new ObjectMapper();
					try {
						newSourceMap = (HashMap<String, Object>) mapper.readValue(json.toString(),
								new TypeReference<Map<String, Object>>() {
								});
					} catch (IOException e) {
						logger.error("Exception occurred while converting JsonObject to HashMap in MAKEMV", e);
					}
					hit.addNfHitSourceMapList(newSourceMap);
				}
			}
		} else {

			return null;

		}

		return hit;
	}

}
