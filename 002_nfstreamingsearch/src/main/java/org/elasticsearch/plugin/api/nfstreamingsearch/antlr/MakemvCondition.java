package org.elasticsearch.plugin.api.nfstreamingsearch.antlr;

import java.util.ArrayList;
import java.util.List;

/*
 * Class to contain makemv command details
 * */
public class MakemvCondition extends QueryCondition {
	private String fieldName;
	private String separator=",";
	private boolean allowempty=false;
    private List<String> options=new ArrayList<String>();
    StringBuilder sb = new StringBuilder();

	/*Suffix string(delim / tokenizer) is added for option correctness */
    boolean sflag=false;
	/*Suffix string(allowempty) is added for option correctness */
	boolean aflag=false;
	private boolean istokenizer = false;

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Each option is appended with a leading space, so the text reads like " delim=\";\"
	 * allowempty=true"; a second call appends again instead of replacing.
	 */
	public void setOptions(List<String> option) {
		this.options = option;
		if (this.options != null) {
			for (int i = 0; i < options.size(); i++) {
				sb.append(" " + options.get(i));
			}
		}
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getSeparator() {
		// Only the first option can set the separator; the value is taken between the quotes, e.g.
		// delim=";" gives ;. Sets sflag, which isOptionCorrect depends on, so call this first.
		String optionString = sb.toString();
		if(!optionString.isEmpty()) {
			String option = options.get(0);			
			if(optionString.indexOf(" delim=\"") > -1 && option.startsWith("delim")) {
				int index = option.indexOf("=");
				this.separator = option.substring(index + 2, option.length() - 1);
				sflag=true;
			}else if(optionString.indexOf(" tokenizer=\"") > -1 && option.startsWith("tokenizer")){//contains tokenizer=
				int index = option.indexOf("=");
				this.separator = option.substring(index + 2, option.length() - 1);
				sflag=true;
				istokenizer = true;
			}
		}
		return separator;
	}
			
	
	public boolean getAllowempty() {
		String optionString = sb.toString();
		if (!optionString.isEmpty()) {
			int  index = optionString.indexOf(" allowempty=");
			// Only the last option can set allowempty; a value starting with t or T means true, f
			// or F false, anything else leaves the default.
			String option = options.get(options.size()-1); //last option
			if(index > -1 && option.startsWith("allowempty") && optionString.length() > index + 12) {
				
				/* 12 is the length of " allowempty=", so index + 12 is
				 * the first character of allowempty's value */
				if(optionString.charAt(index + 12) == 'T' || optionString.charAt(index + 12) == 't') {
					allowempty =true;
					aflag=true; //aflag is for option correctness
				}
				else if(optionString.charAt(index + 12) == 'f' || optionString.charAt(index + 12) == 'F') {
					allowempty =false; 
					aflag=true; //aflag is for option correctness
				}
			}
		}
		return allowempty;
	}
	
	public boolean isTokenizer() {
		return istokenizer;
	}

	/* Options could be one or two or empty */
	public boolean isOptionCorrect(){
		if(options.isEmpty()){					//No Option is a valid scenario
			return true;
		}
		if(options.size() == 1){
			return aflag || sflag;
		}
		if(options.size() == 2){
			return sflag && aflag;
		}
		
		return false;
	}

}
