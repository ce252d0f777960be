// Stand-in for Google Play billing's Inventory: the purchases owned and the product details found
// by one query.
package com.ixveren.myav.trial;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	/** Null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** Null when no details were found for the SKU. */
	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}
}
