/*
 * Mutable outcome holder: success starts false because a boolean field defaults to false, and an
 * error message can be attached.
 */
package com.brivevo.ctplib.api.model;

/**
 * Result of an API call; unsuccessful until set otherwise
 */
public class APIResult {

	private boolean successful;

	private String error;

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public void setError(String error) {
		this.error = error;
	}
}
