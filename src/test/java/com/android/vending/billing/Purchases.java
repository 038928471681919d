package com.android.vending.billing;

/**
 * Test code only: records purchases in the store stand-in, which nothing in the app can do.
 */
public final class Purchases {

    private Purchases() {
    }

    public static void buy(String productId) {
        PlayStore.purchasedProducts.add(productId);
    }

    public static void refundAll() {
        PlayStore.purchasedProducts.clear();
    }
}
