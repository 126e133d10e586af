// Stand-in for the outside ML library com.cav.ml (no registry serves it), used by the plugin's
// ml/MLIntegration. Weka does the work: the Loader reads a CSV whose column targetVarIndex is the
// target, trains a fresh model or, in apply mode, runs the model given by setModel, writes its
// predictions to the result CSV, and evaluates it on the same data. The n of the original is not used.
package com.cav.ml.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.misc.InputMappedClassifier;
import weka.core.converters.CSVLoader;
import weka.core.Instance;
import weka.core.Instances;

public class Loader {
	private final boolean isApply;
	private final String dataCsvPath;
	private final String resultCsvPath;
	private final int targetVarIndex;
	private String model;
	private String header;
	private String summary;

	public Loader(boolean isApply, String dataCsvPath, String resultCsvPath, int n, int targetVarIndex) {
		this.isApply = isApply;
		this.dataCsvPath = dataCsvPath;
		this.resultCsvPath = resultCsvPath;
		this.targetVarIndex = targetVarIndex;
	}

	public Loader(String algorithm, boolean isApply, String dataCsvPath, String resultCsvPath, int n, int targetVarIndex) {
		this(isApply, dataCsvPath, resultCsvPath, n, targetVarIndex);
	}

	/** The model as Base64 text of the serialized Weka model, as getModelAsText gives it. */
	public void setModel(String encodedModel) {
		this.model = encodedModel;
	}

	public String getModelAsText() {
		return model;
	}

	/** The CSV's column names, comma-separated. */
	public String getHeader() {
		return header;
	}

	public String getmodelSummary() {
		return summary;
	}

	/**
	 * Trains fresh (or, in apply mode, the model set before) on the data and returns its evaluation
	 * on that data. A nominal target is read as categories even when its values are numbers. The
	 * model keeps the training columns and maps the data's columns and categories onto them by name;
	 * in apply mode the result CSV gets the column predicted_<target> with one prediction a data row.
	 */
	public Evaluation run(Classifier fresh, boolean nominalTarget) throws IOException, ClassNotFoundException {
		CSVLoader csv = new CSVLoader();
		csv.setSource(new File(dataCsvPath));
		if (nominalTarget) {
			csv.setNominalAttributes(String.valueOf(targetVarIndex + 1));
		}
		Instances data = csv.getDataSet();
		data.setClassIndex(targetVarIndex);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < data.numAttributes(); i++) {
			names.append(i == 0 ? "" : ",").append(data.attribute(i).name());
		}
		header = names.toString();
		try {
			InputMappedClassifier c;
			if (isApply) {
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(model)))) {
					c = (InputMappedClassifier) in.readObject();
				}
			} else {
				c = new InputMappedClassifier();
				c.setClassifier(fresh);
				c.setSuppressMappingReport(true);
				c.buildClassifier(data);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(c);
				}
				model = Base64.getEncoder().encodeToString(bytes.toByteArray());
			}
			summary = c.getClassifier().toString();
			Instances mapped = c.getModelHeader(data);
			for (Instance row : data) {
				mapped.add(c.constructMappedInstance(row));
			}
			Evaluation eval = new Evaluation(mapped);
			StringBuilder result = new StringBuilder("predicted_" + mapped.classAttribute().name());
			for (Instance row : mapped) {
				double p = eval.evaluateModelOnceAndRecordPrediction(c.getClassifier(), row);
				result.append('\n').append(mapped.classAttribute().isNominal() ? mapped.classAttribute().value((int) p) : String.valueOf(p));
			}
			if (isApply) {
				Files.writeString(Paths.get(resultCsvPath), result.append('\n'));
			}
			return eval;
		} catch (IOException | ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
