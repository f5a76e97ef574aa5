package com.meldenor.a.viewer.billing;

/**
 * Constants shared by the billing classes.
 */
public class Consts {
	/** The answers the store gives to a request. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ERROR
	}
}
