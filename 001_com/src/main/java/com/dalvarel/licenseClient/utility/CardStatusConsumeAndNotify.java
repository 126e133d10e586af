package com.dalvarel.licenseClient.utility;

/**
 * One-slot handshake between the card status page and getAccountCards: produce marks the card
 * status as updated, consume waits for that mark and takes it.
 */
public class CardStatusConsumeAndNotify {

	private static final CardStatusConsumeAndNotify instance = new CardStatusConsumeAndNotify();

	private boolean statusUpdated;

	private CardStatusConsumeAndNotify() {
	}

	public static CardStatusConsumeAndNotify getInstance() {
		return instance;
	}

	/**
	 * The loop guards against wakeups without a produce. Resetting the flag lets each produce
	 * release one consume.
	 */
	public synchronized void consume() throws InterruptedException {
		while (!statusUpdated) {
			wait();
		}
		statusUpdated = false;
	}

	/**
	 * A produce with no consumer waiting keeps the flag set, so the next consume returns at once.
	 * Two produces in a row count as one.
	 */
	public synchronized void produce() {
		statusUpdated = true;
		notifyAll();
	}
}
