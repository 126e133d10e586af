// Stand-in for the outside ML library com.cav.ml (no registry serves it): DecisionTree, done by
// Weka's J48.
package com.cav.ml.classifiers;

import java.io.IOException;

import com.cav.ml.Helper.Loader;

public class DecisionTree {
	private final Loader loader;
	private weka.classifiers.Evaluation eval;

	public DecisionTree(Loader loader) {
		this.loader = loader;
	}

	public void execute() throws IOException, ClassNotFoundException {
		eval = loader.run(new weka.classifiers.trees.J48(), true);
	}

	/** The figures of the last execute. */
	public Evaluation.ClassifierStats getstats(Loader loader) throws Exception {
		return new Evaluation.ClassifierStats(eval);
	}
}
