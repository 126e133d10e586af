package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Names of the query language's constructs and functions, in lower case; they may not be used as
 * field names.
 */
public class NFConstructVar {

	/**
	 * Arrays.asList gives a fixed-size list: add and remove throw UnsupportedOperationException,
	 * but set would change it for every user.
	 */
	public static final List<String> constructVariableList = Arrays.asList("rex", "eval", "stats", "docstats",
			"streamstats", "dedup", "join", "append", "table", "lookup", "where", "nomv", "makemv", "mvcombine",
			"mvexpand", "sort", "merge", "top", "fetch", "fetchlog", "loki", "fit", "apply", "summary", "listmodels",
			"deletemodel", "sample", "classificationstatistics", "confusionmatrix", "abs", "avg", "ceiling", "count",
			"distinct_count", "earliest", "exec", "floor", "indexof", "latest", "len", "max", "maxstr", "min",
			"minstr", "perc", "pow", "random", "round", "sqrt", "stdev", "substr", "sum", "sumsq", "var");
}
