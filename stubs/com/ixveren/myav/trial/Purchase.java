// Stand-in for Google Play billing's Purchase: the SKU bought and its state (0 = purchased).
package com.ixveren.myav.trial;

public class Purchase {
	final String sku;
	final int purchaseState;

	Purchase(String sku, int purchaseState) {
		this.sku = sku;
		this.purchaseState = purchaseState;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
