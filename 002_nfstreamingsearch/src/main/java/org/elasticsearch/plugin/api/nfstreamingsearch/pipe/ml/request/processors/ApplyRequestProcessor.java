/*
 * Runs a saved model over the incoming rows. preProcessAllHits loads the model document by name
 * and joins its text from the "model" field and any numbered chunk fields. It then writes the
 * rows, in the model's feature columns, to a CSV and calls MLIntegration.apply. Last, it reads
 * result.csv: the first line names the output field and each later line is one prediction.
 * processHit then writes those predictions into the hits in turn, using next as a cursor into the
 * list.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.pipe.ml.request.processors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.plugin.api.nfstreamingsearch.antlr.ml.ApplyCondition;
import org.elasticsearch.plugin.api.nfstreamingsearch.exceptions.NFSearchException;
import org.elasticsearch.plugin.api.nfstreamingsearch.ml.MLIntegration;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.antlr.QueryObjectPart;
import org.elasticsearch.plugin.api.nfstreamingsearch.pipe.request.processors.QueryConstructProcessor;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.NFHit;
import org.elasticsearch.plugin.api.nfstreamingsearch.request.RequestChainBase;
import org.elasticsearch.plugin.api.nfstreamingsearch.rest.QueryCtx;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogManager;
import org.elasticsearch.plugin.api.nfstreamingsearch.utils.NFLogger;

/**
 * Processor for the APPLY stage: it runs the saved model over the rows through MLIntegration and
 * hands the rows on with the predicted value.
 */
public class ApplyRequestProcessor extends QueryConstructProcessor {

	{
		config.put(QueryConstructProcessor.ConfigProp.SEARCH_INDEX, QueryConstructProcessor.SearchIndexType.LASTINDEX);
		config.put(QueryConstructProcessor.ConfigProp.INPUT_STREAM_TYPE, QueryConstructProcessor.InputStreamType.ESINDEX);

	}

	public ApplyRequestProcessor(QueryObjectPart queryObjectPart, QueryCtx ctx, RequestChainBase prev) {
		super.init(queryObjectPart, ctx, prev);
		applyCondition = (ApplyCondition) queryObjectPart.getQueryObject();
	}

	private static final NFLogger logger = NFLogManager.getLogger(ApplyRequestProcessor.class);
	private ApplyCondition applyCondition;
	private final List<Object> predictions = new ArrayList<>();
	private String predictedField;
	private int next;

	public ApplyCondition getApplyCondition() {
		return applyCondition;
	}

	@Override
	public void modifyQueryStringPerConstruct(SearchRequest request, String qstr) {		

	}

	@Override
	public void ingestDataFromPipeline(SearchRequest request, NodeClient client) {

	}

	/**
	 * The saved model document (as MLIntegration saves it into ml.model.index), or null after
	 * setting the "does not exist" error on the chain.
	 */
	static Map<String, Object> model(QueryConstructProcessor qcp, String name) {
		Map<String, Object> model = null;
		try {
			NodeClient client = qcp.getMsrc().getClient();
			// model stays null both when the model index is missing, because the exception is
			// swallowed, and when no document has this id, because getSourceAsMap then returns
			// null. Both cases set the same error.
			model = client.prepareGet().setIndex(client.settings().get("ml.model.index")).setId(name).get().getSourceAsMap();
		} catch (IndexNotFoundException e) {
		}
		if (model == null) {
			qcp.getMsrc().setNFException(new NFSearchException("Model " + name + " does not exist"));
		}
		return model;
	}

	/**
	 * Writes the rows in the model's columns to <algo>_apply_trainData.csv, applies the model (one
	 * field, or chunks "0", "1", ...) and reads the predictions back from result.csv.
	 */
	@Override
	public void preProcessAllHits() {
		// Reset on each pass so that an earlier pass's predictions are never written into this
		// pass's hits. When the model is missing, the list stays empty and processHit leaves every
		// hit unchanged.
		predictions.clear();
		next = 0;
		Map<String, Object> model = model(this, applyCondition.getModel());
		if (model == null) {
			return;
		}
		String algo = (String) model.get("algorithm");
		String[] columns = ((String) model.get("feature_variables")).split(",");
		StringBuilder encoded = new StringBuilder(model.getOrDefault("model", "").toString());
		// Model text may be split over fields "0", "1", and so on. They are appended in order up
		// to the first missing number, so with keys model, 0, 1 and 3 the chunk in 3 is never
		// read.
		for (int i = 0; model.containsKey("" + i); i++) {
			encoded.append(model.get("" + i));
		}
		try {
			Path result = FitRequestProcessor.mlFile("result.csv");
			// Deleted first so that, if apply writes nothing, an earlier pass's result is not read
			// back. readAllLines then throws, and the catch sets the error.
			Files.deleteIfExists(result);
			Files.write(FitRequestProcessor.mlFile(algo + "_apply_trainData.csv"), FitRequestProcessor.csv(columns, getChainInputStream().iterator()));
			// The target index is targetVar's position among the feature columns, or -1 when it is
			// not one of them. For example, columns y,x1,x2 with targetVar y give 0.
			MLIntegration.getInstance().apply(algo, encoded.toString(), Arrays.asList(columns).indexOf(model.get("targetVar")), getMsrc().getClient());
			List<String> lines = Files.readAllLines(result);
			// An empty result file makes get(0) throw, which ends in the catch below.
			predictedField = lines.get(0);
			for (String value : lines.subList(1, lines.size())) {
				// Only LinearRegression predictions are parsed to Double; a non-numeric value
				// there throws into the catch. Other algorithms keep the label as a String.
				predictions.add("LinearRegression".equals(algo) ? (Object) Double.valueOf(value) : value);
			}
		} catch (Exception e) {
			logger.error("Exception :", e);
			getMsrc().setNFException(new NFSearchException("Model " + applyCondition.getModel() + " could not be applied", e));
		}
	}

	@Override
	public NFHit processHit(NFHit hit, String indexNm, String typeNm, Map<String, Object> source,
			Map<String, DocumentField> fields) {
		// Predictions match hits by position, so the n-th hit processed gets the n-th CSV row's
		// prediction. Hits past the end of the list pass through untouched.
		if (next < predictions.size()) {
			source.put(predictedField, predictions.get(next++));
		}
		return hit;
	}

	@Override
	public void postProcessAllHits() {

	}
}
