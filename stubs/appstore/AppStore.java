package appstore;

import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers every
 * purchase as not paid; only a test's own call to setPaid(true) makes it answer paid, with order
 * data signed by the store, which the stand-in server checks with isSigned.
 */
public class AppStore {
	/** The store's answer to a purchase request. */
	public static class Answer {
		public final boolean paid;
		public final String signedData;
		public final String signature;

		Answer(boolean paid, String signedData, String signature) {
			this.paid = paid;
			this.signedData = signedData;
			this.signature = signature;
		}
	}

	private static final byte[] KEY = "stand-in store key".getBytes();
	private static boolean paid = false;
	private static boolean billingSupported = true;

	public static void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	public static void setBillingSupported(boolean supported) {
		billingSupported = supported;
	}

	public static boolean isBillingSupported() {
		return billingSupported;
	}

	public static Answer requestPurchase(String productId, long nonce) {
		if (!paid) {
			return new Answer(false, null, null);
		}
		String data = "{\"nonce\":" + nonce + ",\"orders\":[{\"orderId\":\"" + UUID.randomUUID() + "\",\"productId\":\""
				+ productId + "\",\"purchaseState\":0,\"purchaseTime\":" + System.currentTimeMillis() + "}]}";
		return new Answer(true, data, sign(data));
	}

	public static boolean isSigned(String data, String signature) {
		return data != null && sign(data).equals(signature);
	}

	private static String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
			return java.util.Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
