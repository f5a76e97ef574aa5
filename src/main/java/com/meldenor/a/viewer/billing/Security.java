package com.meldenor.a.viewer.billing;

/**
 * What a store answer carries about one purchase.
 */
public class Security {
	public static class MeldenorVerifiedPurchase {
		public String productId;
	}
}
