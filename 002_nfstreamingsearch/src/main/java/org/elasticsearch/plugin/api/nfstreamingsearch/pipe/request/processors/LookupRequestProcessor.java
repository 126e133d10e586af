/*
 * Enriches each hit from a JSON lookup file kept under the node's config/lookup directory.
 * processHit resolves the configured file name inside that directory and parses the file into a
 * list of row maps. For every row whose sourceField value equals the hit's, it copies the listed
 * fields into the hit's source map, which is then attached to the hit. The file is read and parsed
 * again on each call. A null return covers an unresolvable or absent file and a hit lacking
 * sourceField.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.LookupCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

public class LookupRequestProcessor extends QueryConstructProcessor {

	private String fileName;
	/**
	 * Field whose value must match between the hit and a lookup row.
	 */
	private String sourceField;
	/**
	 * Fields copied from each matching row; a name the row lacks is put with the value null.
	 */
	private String listsOfFeilds[];

	public LookupRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		LookupCondition queryObject = (LookupCondition) queryObjectPart.getQueryObject();
		this.fileName = queryObject.getFileName();
		this.sourceField = queryObject.getField1();
		this.listsOfFeilds = queryObject.getField2();

		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, SearchIndexType.LASTINDEX);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, InputStreamType.ESINDEX);

		super.init(queryObjectPart, ctx, prev);
	}

	private static final NFLogger logger = NFLogManager.getLogger(LookupRequestProcessor.class);
	private LookupCondition lookupCondition;

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {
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
		ObjectMapper mapper = new ObjectMapper();
		String nfdbHome = System.getProperty("es.path.home");
		List<Map<String, Object>> lookupFileInConfig = null;
		// The file name comes from the query, so resolveLookupFile keeps it inside this directory.
		Path lookupPath = resolveLookupFile(nfdbHome + "/config/lookup");
		if (lookupPath == null) {
			return null;
		}
		File f = lookupPath.toFile();
		if (f.exists()) {

			try {
				byte[] mapData = Files.readAllBytes(lookupPath);
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				// Unknown-property checking is off, and the file must be a JSON array of objects.
				// On any read or parse error the list stays null, and the hit is still attached,
				// unchanged.
				lookupFileInConfig = mapper.readValue(mapData,
						new TypeReference<List<Map<String, Object>>>() {
						});
			} catch (Exception e) {
				logger.error("Missing run-time access permisson in java.policy", e);
			}

			if (sourceMap.containsKey(sourceField)) {
				String fieldVlaueInIndex = Objects.toString(sourceMap.get(sourceField), null);
				if (lookupFileInConfig != null) {
					for (Map<String, Object> lookupRow : lookupFileInConfig) {

						// A row without sourceField, or a hit whose value is null, matches nothing.
						// Values are compared as strings.
						String fieldInLookupFile = Objects.toString(lookupRow.get(sourceField), null);
						if (fieldInLookupFile != null && fieldInLookupFile.equals(fieldVlaueInIndex)) {
							// Each matching row overwrites these fields, so when several rows
							// match, the last one in file order wins.
							for (String field : listsOfFeilds) {
								sourceMap.put(field, lookupRow.get(field));
							}
						}

					}
				}
			} else {
				return null;

			}
			hit.addNfHitSourceMapList(sourceMap);
		}

		else {
			return null;
		}

		return hit;
	}

	/**
	 * Returns the normalized path of fileName inside lookupDir, or null when the name is not a
	 * valid path or escapes the directory. For example, ../x.json normalizes to a sibling of
	 * lookupDir, fails startsWith, and yields null.
	 */
	private Path resolveLookupFile(String lookupDir) {
		try {
			Path baseDir = Paths.get(lookupDir).toAbsolutePath().normalize();
			Path resolved = baseDir.resolve(String.valueOf(fileName)).normalize();
			return resolved.startsWith(baseDir) ? resolved : null;
		} catch (InvalidPathException e) {
			return null;
		}
	}
}
