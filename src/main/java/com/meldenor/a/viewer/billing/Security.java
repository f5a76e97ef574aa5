/*
 * Parses the store's signed JSON into one purchase for each entry of its "orders" array. Each
 * purchase is stamped with the whole signed data, the signature and the nonce, so they can be
 * forwarded unchanged. The signature itself is not checked here. Any parse failure is logged and
 * returns whatever purchases were read before it.
 */
package com.meldenor.a.viewer.billing;

import android.util.Log;

import com.meldenor.a.viewer.utils.ViewerJsonUtils;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**
 * Reads the purchases out of the store's signed order data. The signature goes to the app
 * server with them, which checks it.
 */
public class Security {
	/** One purchased item, with the signed data it came in. */
	public static class MeldenorVerifiedPurchase {
		public String productId;
		public String orderId;
		public String signedData;
		public String signature;
		public long nonce;
	}

	public static ArrayList<MeldenorVerifiedPurchase> verifyPurchase(String signedData, String signature, long nonce) {
		ArrayList<MeldenorVerifiedPurchase> purchases = new ArrayList<MeldenorVerifiedPurchase>();
		try {
			JsonNode json = ViewerJsonUtils.mapper().readTree(signedData);
			// an answer to another request is not ours
			if (json.get("nonce").getLongValue() != nonce) {
				// A mismatch returns an empty list, so the observer receives no purchase for this
				// answer.
				return purchases;
			}
			for (JsonNode order : json.get("orders")) {
				MeldenorVerifiedPurchase purchase = new MeldenorVerifiedPurchase();
				purchase.productId = order.get("productId").getTextValue();
				purchase.orderId = order.get("orderId").getTextValue();
				purchase.signedData = signedData;
				purchase.signature = signature;
				purchase.nonce = nonce;
				purchases.add(purchase);
			}
		} catch (Exception e) {
			Log.e("Security", "Error reading signed data:" + e.getMessage());
		}
		return purchases;
	}
}
