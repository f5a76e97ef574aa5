package com.meldenor.a.viewer.billing;

/**
 * Sends billing requests to the app store.
 */
public class BillingService {
	public class RequestPurchase {
	}

	public class RestoreTransactions {
	}
}
