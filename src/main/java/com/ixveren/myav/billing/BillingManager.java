/*
 * Checks in-app purchases for the SKUs "pro" and "one" through the static IabHelper. It then
 * either shows a TrialOverDialog with store prices or records the owned tier. The constructor
 * starts setup or, if setup already happened, queries the inventory right away, and in both cases
 * purchaseListener runs on the result. The listener reads ownership from the inventory it is given
 * and prices from a second, synchronous query with SKU details.
 */
package com.ixveren.myav.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixveren.myav.MyAV;
import com.ixveren.myav.trial.IabException;
import com.ixveren.myav.trial.IabHelper;
import com.ixveren.myav.trial.IabResult;
import com.ixveren.myav.trial.Inventory;
import com.ixveren.myav.trial.Purchase;
import com.ixveren.myav.trial.SkuDetails;
import com.ixveren.myav.trial.TrialOverDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * helper is static, so only the first BillingManager runs setup. Later instances reuse it and
 * query the inventory again, so every activity that makes one gets the check.
 */
public class BillingManager {
	Context context;
	Activity activity;
	public static IabHelper helper;
	public static String pendingSku = null;

	public BillingManager(Activity activity, Context context) {
		this.context = context;
		this.activity = activity;
		LicenseKeyProvider l = new LicenseKeyProvider();
		String licenseKey = l.getLicenseKey();
		if (licenseKey == null)
			System.out.println("BILLING==KEY===NULL");
		if (helper == null) {

			helper = new IabHelper(context, licenseKey);
			helper.startSetup(new IabHelper.SetupFinishedListener() {
				@Override
				public void onSetupFinished(IabResult result) {
					if (result.isSuccess() && helper != null) {
						helper.queryInventoryAsync(purchaseListener);
					}
				}
			});
		} else {
			helper.queryInventoryAsync(purchaseListener);
		}
	}

	/**
	 * Field initializers run before the constructor body, so this listener is already set when the
	 * constructor passes it to queryInventoryAsync.
	 */
	IabHelper.QueryInventoryListener purchaseListener = new IabHelper.QueryInventoryListener() {
		// Called when the inventory query finishes
		@SuppressWarnings("unused")
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			List<String> skuBillingList = new ArrayList<String>();

			skuBillingList.add("pro");
			skuBillingList.add("one");
			Purchase proPurchase = null;
			Purchase onePurchase = null;
			// 999 marks a SKU with no purchase, and a purchase state of 0 counts as owned. With
			// pro absent (999) and one at 0, the test below is false and trialVersion becomes 1.
			int pro = 999;
			int one = 999;
			Inventory inventoryFull = null;

			try {
				if (helper != null && result.isSuccess()) {
					System.out.println("BILLING==result====" + result.getMessage());
					// Synchronous query with SKU details for both names, used only for prices,
					// descriptions and titles.
					inventoryFull = helper.queryInventory(true, skuBillingList);
					System.out.println("BILLING==fff=="
							+ helper.queryInventory(true, skuBillingList));
					// Is purchased?
					proPurchase = inventory.getPurchase("pro");
					onePurchase = inventory.getPurchase("one");
					if (proPurchase != null)
						pro = proPurchase.getPurchaseState();
					if (onePurchase != null)
						one = onePurchase.getPurchaseState();
					System.out.println("BILLING==pro==" + pro);
					System.out.println("BILLING==one==" + one);

					if (pro != 0 && one != 0) {
						ArrayList<List<String>> bListFinal = new ArrayList<List<String>>();

						// Only SKUs the store returns details for are listed, so bListFinal may
						// hold zero, one or two rows of id, price, description and title.
						SkuDetails skuDetails = inventoryFull
								.getSkuDetails("pro");
						if (skuDetails != null) {
							List<String> xList = new ArrayList<String>();
							xList.add("pro");
							xList.add(skuDetails.getPrice() + "");
							xList.add(skuDetails.getDescription() + "");
							xList.add(skuDetails.getTitle() + "");
							bListFinal.add(xList);
						}
						skuDetails = inventoryFull.getSkuDetails("one");

						System.out
								.println("BILLING==skuDetails = inventoryFull.getSkuDetails(\"one\")=="
										+ skuDetails);
						if (skuDetails != null) {
							List<String> xList = new ArrayList<String>();
							xList.add("one");
							xList.add(skuDetails.getPrice() + "");
							xList.add(skuDetails.getDescription() + "");
							xList.add(skuDetails.getTitle() + "");
							bListFinal.add(xList);
						}
						List<String> xList = new ArrayList<String>();
						xList.add("one");
						xList.add("$0.99");
						xList.add("Only works with Samsung devices");
						xList.add("Samsung Only");
						TrialOverDialog trial = new TrialOverDialog();
						trial.show(activity, context, bListFinal, helper);
					} else {
						// activate trialversion
						if (onePurchase != null)
							MyAV.trialVersion = 1;
						// Checked after one, so owning both leaves trialVersion at 0.
						if (proPurchase != null)
							MyAV.trialVersion = 0;
						// commit writes the tier to the UserInfo preferences under TRIALVERSION
						// before returning.
						SharedPreferences s = activity
								.getSharedPreferences("UserInfo", 0);
						SharedPreferences.Editor e = s.edit();
						e.putInt("TRIALVERSION", MyAV.trialVersion);
						e.commit();
					}
				}
			} catch (IabException e) {
				// A failed synchronous query skips both the dialog and the preference update.
				System.out.println("BILLING==ERROR iabexception");
			}
		}
	};

}
