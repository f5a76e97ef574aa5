/*
 * Holds the response codes that BillingService reports to its observer.
 */
package com.meldenor.a.viewer.billing;

/**
 * Constants shared by the billing classes.
 */
public class Consts {
	/** The store's answers to a request. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
