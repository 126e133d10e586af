package com.dalvarel.licenseClient.dto;

/**
 * Pairs a random string with the timestamp of its last update. The constructor sets both, and the
 * accessors are protected, so only code in this package or subclasses can read or change them.
 */
public class TokenString {
	
	private String randomString;
	private long updatedTimeStamp;
	
	
	public TokenString(String randomString, long updatedTimeStamp) {
		super();
		this.randomString = randomString;
		this.updatedTimeStamp = updatedTimeStamp;
	}


	protected String getRandomString() {
		return randomString;
	}


	protected void setRandomString(String randomString) {
		this.randomString = randomString;
	}


	protected long getUpdatedTimeStamp() {
		return updatedTimeStamp;
	}


	protected void setUpdatedTimeStamp(long updatedTimeStamp) {
		this.updatedTimeStamp = updatedTimeStamp;
	}

}
