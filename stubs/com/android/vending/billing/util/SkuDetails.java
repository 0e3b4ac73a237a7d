/*
 * Stand-in for Google Play in-app billing: a product of the store catalog and its price.
 */
package com.android.vending.billing.util;

public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
