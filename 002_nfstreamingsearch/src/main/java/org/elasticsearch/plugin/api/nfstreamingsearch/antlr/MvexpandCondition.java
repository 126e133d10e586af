package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

public class MvexpandCondition extends QueryCondition {
	private String fieldName;
	private String optionalString;
	private int limit;
	boolean optionCorrect=false;

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setOptionalString(String optionalString) {
		this.optionalString = optionalString;
	}


	public String getFieldName() {
		return fieldName;
	}


	public int getLimit() {
		// Throws if no optional string was set. Empty means no limit, returned as 0 and counted as
		// a correct option.
		if(optionalString.isEmpty()) {		//when no limit (limit=0)
			limit = 0;
			optionCorrect = true;
		}else {
			// The leading space lets " limit=" match only at a word start; calling this again adds
			// another space each time.
			optionalString = " " + optionalString;
			int index = optionalString.indexOf(" limit="); 
			if(index > -1) {						//if option is limit
				index = optionalString.indexOf("=");
				String limitStr = optionalString.substring(index+1,optionalString.length());
				// Everything after the first "=" must be an integer, e.g. "limit=5" gives 5;
				// otherwise parseInt throws. With no limit option optionCorrect stays false.
				limit = Integer.parseInt(limitStr);
				optionCorrect = true;
			}
		}
		return limit;
	}
	
	public boolean isOptionCorrect() {
		return this.optionCorrect;
	}
}
