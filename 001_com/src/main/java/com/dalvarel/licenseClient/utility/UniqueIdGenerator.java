package com.dalvarel.licenseClient.utility;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates feed stream ids: the current epoch milliseconds, raised when needed so that no two
 * calls in a process get the same id.
 */
public class UniqueIdGenerator {

	private static final AtomicLong lastStreamId = new AtomicLong();

	public static long getUniqueStreamId() {
		// For example, last 1700000000005 with a clock of 1700000000003 gives 1700000000006. The
		// first call gives the clock value.
		return lastStreamId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
	}
}
