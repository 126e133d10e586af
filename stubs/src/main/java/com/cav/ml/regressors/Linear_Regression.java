// Stand-in for the outside ML library com.cav.ml (no registry serves it): linear regression, done
// by Weka's LinearRegression.
package com.cav.ml.regressors;

import java.io.IOException;

import com.cav.ml.Helper.Loader;

public class Linear_Regression {
	private final Loader loader;
	private weka.classifiers.Evaluation eval;

	public Linear_Regression(Loader loader) {
		this.loader = loader;
	}

	public void execute() throws IOException, ClassNotFoundException {
		eval = loader.run(new weka.classifiers.functions.LinearRegression(), false);
	}

	/** The figures of the last execute. */
	public Evaluation.RegressorStats getstats(Loader loader) {
		return new Evaluation.RegressorStats(eval);
	}
}
