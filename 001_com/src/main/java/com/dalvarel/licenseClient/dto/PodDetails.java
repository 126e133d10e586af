/*
 * Carries the pod's stored settings as strings and derives two values from them: the CR URL and
 * the account name decoded from the secret key. bucketRate starts at "5" unless a setter replaces
 * it.
 */
package com.dalvarel.licenseClient.dto;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class PodDetails {
	
	private String saasEnabled;
	
	private String secretKey;

	private String crProtocol;

	private String crIp;
	
	private String crPort;

	private String feedFrequency;
	
	private String bucketRate = "5";

	public String getSaasEnabled() {
		return saasEnabled;
	}

	public void setSaasEnabled(String saasEnabled) {
		this.saasEnabled = saasEnabled;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getCrProtocol() {
		return crProtocol;
	}

	public void setCrProtocol(String crProtocol) {
		this.crProtocol = crProtocol;
	}

	public String getCrIp() {
		return crIp;
	}

	public void setCrIp(String crIp) {
		this.crIp = crIp;
	}

	public String getCrPort() {
		return crPort;
	}

	public void setCrPort(String crPort) {
		this.crPort = crPort;
	}

	public String getFeedFrequency() {
		return feedFrequency;
	}

	public void setFeedFrequency(String feedFrequency) {
		this.feedFrequency = feedFrequency;
	}

	public String getBucketRate() {
		return bucketRate;
	}

	public void setBucketRate(String bucketRate) {
		this.bucketRate = bucketRate;
	}
	
	public String getCRUrl() {
		return this.crProtocol+"://"+this.crIp+":"+this.crPort;
	}
	
	public String getAccountName() {
		try {
			// The split pattern escapes $ because split takes a regular expression. The account
			// name is the text before the first $ in the decoded key.
			List<String> secretKeyList = Arrays.asList(new String(Base64.getDecoder().decode(secretKey)).split("\\$"));
			return secretKeyList.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
	}

	@Override
	public String toString() {
		return "PodDetails [saasEnabled=" + saasEnabled + ", secretKey=" + secretKey + ", crProtocol=" + crProtocol
				+ ", crIp=" + crIp + ", crPort=" + crPort + ", feedFrequency=" + feedFrequency + ", bucketRate="
				+ bucketRate + "]";
	}

}
