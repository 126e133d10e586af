package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

/*
 * Class to hold the details of "lookup" query
 */
public class LookupCondition extends QueryCondition {
	private String fileName;
	private String field1;
	private String[] field2;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		/* append the .json extension when it is missing */
		if(!fileName.contains(".json")) {
			fileName=fileName.concat(".json");
			this.fileName = fileName;
		}else {
			this.fileName = fileName;
		}
	}

	public String getField1() {
		return field1;
	}

	public void setField1(String field1) {
		this.field1 = field1;
	}

	public String[] getField2() {
		return field2;
	}

	/**
	 * The array is stored as passed, so later changes by the caller show through.
	 */
	public void setField2(String... field2) {
		/* One or more field names */
		this.field2 = field2;
	}
	
}
