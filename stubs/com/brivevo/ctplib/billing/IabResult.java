/*
 * Stand-in for the in-app billing helper's IabResult (Google Play billing is not reachable here):
 * the response code and message of a billing operation.
 */
package com.brivevo.ctplib.billing;

public class IabResult {

	private int mResponse;
	private String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}

}
