// Stand-in for Google Play billing's SkuDetails: the price, title and description of one product.
package com.ixveren.myav.trial;

public class SkuDetails {
	final String price;
	final String title;
	final String description;

	SkuDetails(String price, String title, String description) {
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
