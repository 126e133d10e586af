package com.dalvarel.licenseClient.utility;

/**
 * Time helper of the licence client.
 */
public class TokenManagement {

	/**
	 * Current time in epoch milliseconds.
	 */
	public static long getCurrentTimeStamp() {
		// This is wall-clock time, so it can go backwards if the system clock is changed.
		return System.currentTimeMillis();
	}
}
