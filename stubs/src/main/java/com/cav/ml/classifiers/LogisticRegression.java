// Stand-in for the outside ML library com.cav.ml (no registry serves it): LogisticRegression, done by
// Weka's Logistic.
package com.cav.ml.classifiers;

import java.io.IOException;

import com.cav.ml.Helper.Loader;

public class LogisticRegression {
	private final Loader loader;
	private weka.classifiers.Evaluation eval;

	public LogisticRegression(Loader loader) {
		this.loader = loader;
	}

	public void execute() throws IOException, ClassNotFoundException {
		eval = loader.run(new weka.classifiers.functions.Logistic(), true);
	}

	/** The figures of the last execute. */
	public Evaluation.ClassifierStats getstats(Loader loader) throws Exception {
		return new Evaluation.ClassifierStats(eval);
	}
}
