/*
 * Plain holder of one millisecond value. It is 0 until set, and nothing checks or clamps it.
 */
package com.daldavel.module.manager;

/**
 * Keeps the time, in milliseconds, that a network load was measured to take.
 */
public class NetworkTimeChecker {

	private long timeToWait = 0;

	public void setTimeToWait(long timeToWait) {
		this.timeToWait = timeToWait;
	}

	public long getTimeToWait() {
		return timeToWait;
	}
}
