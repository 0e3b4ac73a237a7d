/*
 * Stand-in for Google Play in-app billing: a purchase, of which the stand-in makes none.
 */
package com.android.vending.billing.util;

public class Purchase {
}
