/*
 * Stand-in for Google Play in-app billing (IabHelper), which needs the Play Store of a device.
 * It answers unpaid: the products and prices come from catalog.txt beside this file, nothing
 * is owned, and every purchase fails.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Answers at once on the caller's thread with success, while the library first binds to
        // the Play Store billing service.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();

        if (querySkuDetails) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    IabHelper.class.getResourceAsStream("catalog.txt"), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] product = line.trim().split("\\s+", 2);
                    if (product.length == 2 && moreSkus.contains(product[0])) {
                        inv.addSkuDetails(product[0], new SkuDetails(product[1]));
                    }
                }
            } catch (Exception ex) {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                        "Store catalog unreadable: " + ex), null);
                return;
            }
        }

        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        // Fails at once without starting the Play Store purchase flow that the library starts.
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                "Purchase of " + sku + " failed: no store here."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, since no purchase flow is ever started.
        return false;
    }

    public void dispose() {
    }
}
