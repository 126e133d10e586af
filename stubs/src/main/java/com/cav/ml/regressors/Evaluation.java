// Stand-in for the outside ML library com.cav.ml (no registry serves it): a regressor's error
// figures, taken from Weka's evaluation.
package com.cav.ml.regressors;

public class Evaluation {

	public static class RegressorStats {
		private final Double meanAbsoluteError;
		private final Double rootMeanSquaredError;

		RegressorStats(weka.classifiers.Evaluation e) {
			meanAbsoluteError = e.meanAbsoluteError();
			rootMeanSquaredError = e.rootMeanSquaredError();
		}

		public Double getMeanabsoluteerror() {
			return meanAbsoluteError;
		}

		public Double getRootmeansquarederror() {
			return rootMeanSquaredError;
		}
	}
}
