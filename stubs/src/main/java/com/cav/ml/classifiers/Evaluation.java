// Stand-in for the outside ML library com.cav.ml (no registry serves it): a classifier's
// evaluation figures, taken from Weka's evaluation.
package com.cav.ml.classifiers;

public class Evaluation {

	public static class ClassifierStats {
		private final Double accuracy;
		private final Double weightedPrecision;
		private final Double weightedRecall;
		private final Double weightedFmeasure;
		private final String confusionMatrix;

		ClassifierStats(weka.classifiers.Evaluation e) throws Exception {
			accuracy = e.pctCorrect() / 100;
			weightedPrecision = e.weightedPrecision();
			weightedRecall = e.weightedRecall();
			weightedFmeasure = e.weightedFMeasure();
			confusionMatrix = e.toMatrixString();
		}

		public Double getAccuracy() {
			return accuracy;
		}

		public Double getWeighted_pecision() {
			return weightedPrecision;
		}

		public Double getWeighted_recall() {
			return weightedRecall;
		}

		public Double getWeighted_Fmeasure() {
			return weightedFmeasure;
		}

		public String getConfusionMatrixString() {
			return confusionMatrix;
		}
	}
}
