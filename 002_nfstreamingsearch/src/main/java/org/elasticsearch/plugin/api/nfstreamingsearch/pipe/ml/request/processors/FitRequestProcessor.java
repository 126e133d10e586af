package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.xcontent.support.XContentMapValues;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.FitCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.ml.MLIntegration;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

/**
 * Processor for the FIT stage, reading all indices of the previous stage as an Elasticsearch index
 * input: each pass writes every row so far to the training CSV, fits the model through
 * MLIntegration and hands the rows on.
 */
public class FitRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.ALL);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);

	}

	/**
	 * Builds through init with the query part, context and previous chain link.
	 */
	public FitRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		super.init(queryObjectPart, ctx, prev);
		fitCondition = (FitCondition) queryObjectPart.getQueryObject();
	}

	private static final NFLogger logger = NFLogManager.getLogger(FitRequestProcessor.class);
	private FitCondition fitCondition;

	public FitCondition getFitCondition() {
		return fitCondition;
	}

	@Override
	protected void modifySearchRequestPerConstruct(SearchRequest searchRequest) {
		super.modifySearchRequestPerConstruct(searchRequest);
		ConfusionMatrixRequestProcessor.readAllRows(this, searchRequest);
	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {

	}

	/**
	 * Writes <es.path.home>/config/ml/<algo>_fit_trainData.csv (target first) and fits; without
	 * into, the model name is null and MLIntegration fits nothing.
	 */
	@Override
	public void preProcessAllHits() {
		String algo = fitCondition.getAlgorithm();
		try {
			Files.write(mlFile(algo + "_fit_trainData.csv"), csv(fitCondition.getListOfFields(), getChainInputStream().iterator()));
			String modelName = fitCondition.getModelName().isEmpty() ? null : fitCondition.getModelName();
			MLIntegration.getInstance().fit(algo, modelName, fitCondition.getPredictionField(), getMsrc().getClient());
		} catch (IOException e) {
			logger.error("Exception :", e);
		}
	}

	/** A file in <es.path.home>/config/ml, where MLIntegration reads and writes; the folder is made if missing. */
	static Path mlFile(String name) throws IOException {
		Path dir = Paths.get(System.getProperty("es.path.home"), "config", "ml");
		return Files.createDirectories(dir).resolve(name);
	}

	/** The CSV lines MLIntegration reads: the field names, then their values in each row ("?" where a row has none). */
	static List<String> csv(String[] fields, Iterator<NFHit> rows) {
		List<String> lines = new ArrayList<>(List.of(String.join(",", fields)));
		while (rows.hasNext()) {
			Map<String, Object> source = rows.next().getSourceMap();
			StringJoiner line = new StringJoiner(",");
			for (String field : fields) {
				Object value = XContentMapValues.extractValue(field, source);
				line.add(value == null ? "?" : value.toString());
			}
			lines.add(line.toString());
		}
		return lines;
	}

	@Override
	public NFHit processHit(NFHit hit, String indexNm, String typeNm, Map<String, Object> source, Map<String, DocumentField> fields) {
		return hit;
	}

	@Override
	public void postProcessAllHits() {

	}
}
