/*
 * Turns each purchase into a synchronous call to AppStore and reports back through the one
 * registered PurchaseObserver. The observer first gets the response code, then each purchase that
 * Security reads out of the signed answer. setObserver must come before checkBillingSupported or
 * requestPurchase, because both use the observer without a null check.
 */
package com.meldenor.a.viewer.billing;

import java.security.SecureRandom;

import appstore.AppStore;

/**
 * Sends billing requests to the app store and hands its answers to the registered
 * PurchaseObserver.
 */
public class BillingService {
	private static final SecureRandom random = new SecureRandom();
	private PurchaseObserver mObserver;

	public void setObserver(PurchaseObserver observer) {
		mObserver = observer;
	}

	public boolean checkBillingSupported() {
		boolean supported = AppStore.isBillingSupported();
		mObserver.onBillingSupported(supported);
		return supported;
	}

	public void requestPurchase(String productId) {
		new RequestPurchase(productId).run();
	}

	/** Asks the store to sell one item. */
	public class RequestPurchase {
		public final String mProductId;
		/**
		 * Each request gets a fresh random nonce, which must come back inside the signed data for
		 * verifyPurchase to return any purchase.
		 */
		public final long mNonce = random.nextLong();

		public RequestPurchase(String productId) {
			mProductId = productId;
		}

		void run() {
			AppStore.Answer answer = AppStore.requestPurchase(mProductId, mNonce);
			mObserver.onRequestPurchaseResponse(this, answer.paid ? Consts.ResponseCode.RESULT_OK : Consts.ResponseCode.RESULT_USER_CANCELED);
			if (answer.paid) {
				for (Security.MeldenorVerifiedPurchase purchase : Security.verifyPurchase(answer.signedData, answer.signature, mNonce)) {
					mObserver.postPurchaseStateChange(purchase);
				}
			}
		}
	}

	/** Asks the store for the items bought before. */
	public class RestoreTransactions {
	}
}
