// Stand-in for the store that sells the full version (in-app billing is not rebuilt here). It
// answers unpaid for every product: nothing in the app records a purchase.
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class PlayStore {

    static final Set<String> purchasedProducts = new HashSet<String>();

    private PlayStore() {
    }

    public static boolean isPurchased(String productId) {
        return purchasedProducts.contains(productId);
    }
}
