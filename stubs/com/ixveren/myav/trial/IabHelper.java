// Stand-in for Google Play billing's IabHelper: no store is reached. Setup always succeeds and the
// account is unpaid: it owns only the purchases a test records with recordPurchase, and a product
// has details only when a test gives them with addSkuDetails. Nothing in the app can record one.
package com.ixveren.myav.trial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public interface SetupFinishedListener {
		void onSetupFinished(IabResult result);
	}

	public interface QueryInventoryListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	// The store account: what it owns and the products it describes. Filled only by tests.
	static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	static final Map<String, SkuDetails> offered = new HashMap<String, SkuDetails>();

	boolean setupDone = false;

	/**
	 * Both arguments are ignored, whereas Google Play billing's IabHelper keeps the context to
	 * bind the billing service and the key to verify purchase signatures.
	 */
	public IabHelper(Context context, String licenseKey) {
	}

	/** Test hook: the account owns sku (state 0, purchased); a purchase flow for it then succeeds. */
	public static synchronized void recordPurchase(String sku) {
		owned.put(sku, new Purchase(sku, 0));
	}

	/** Test hook: the store describes sku with these details. */
	public static synchronized void addSkuDetails(String sku, String price, String title, String description) {
		offered.put(sku, new SkuDetails(price, title, description));
	}

	/** Test hook: back to an unpaid account with no product details. */
	public static synchronized void reset() {
		owned.clear();
		offered.clear();
	}

	/** Like the store's replies, the listener is called later on the main thread. */
	public void startSetup(final SetupFinishedListener listener) {
		// A second call is accepted, whereas Google Play billing's IabHelper throws
		// IllegalStateException once it is already set up.
		setupDone = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), queryInventory(false, null));
				} catch (IabException e) {
					listener.onQueryInventoryFinished(new IabResult(-1, e.getMessage()), null);
				}
			}
		});
	}

	/** The owned purchases, and with querySkuDetails the details offered for the SKUs in moreSkus. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Google Play billing's IabHelper throws IllegalStateException when not set up; this stub
		// throws IabException, which queryInventoryAsync hands its listener as a failed result.
		if (!setupDone)
			throw new IabException("Billing not set up");
		Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			inventory.purchases.putAll(owned);
			if (querySkuDetails && moreSkus != null) {
				for (String sku : moreSkus) {
					if (offered.containsKey(sku))
						inventory.details.put(sku, offered.get(sku));
				}
			}
		}
		return inventory;
	}

	/** A flow ends within launchPurchaseFlow, so no result is ever waiting here. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Succeeds only for a SKU a test recorded; any other purchase fails. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		Purchase purchase;
		synchronized (IabHelper.class) {
			purchase = owned.get(sku);
		}
		if (!setupDone)
			listener.onIabPurchaseFinished(new IabResult(-1, "Billing not set up"), null);
		else if (purchase == null)
			listener.onIabPurchaseFinished(new IabResult(1, "Purchase of " + sku + " not completed"), null);
		else
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
	}

	/** No operation is left running, so there is nothing to end. */
	public void flagEndAsync() {
	}
}
