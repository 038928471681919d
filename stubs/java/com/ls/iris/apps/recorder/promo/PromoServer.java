// Stand-in for the licence and promo-code server, which can't be had here. It refuses every
// request: no code activates and no installation has features unlocked.
package com.ls.iris.apps.recorder.promo;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class PromoServer {

    /**
     * The server's refusal of a promo code.
     */
    public static final class RefusedException extends Exception {

        public RefusedException(String message) {
            super(message);
        }
    }

    private PromoServer() {
    }

    /**
     * Redeems a promo code for an installation and returns the features it unlocks.
     */
    public static List<PromoFeature> activate(String appUuid, String promoCode) throws IOException, RefusedException {
        throw new RefusedException("Promo code refused: " + promoCode);
    }

    /**
     * Returns the features unlocked for an installation by its redeemed code.
     */
    public static List<PromoFeature> getFeatures(String appUuid, String promoCode) throws IOException {
        return Collections.emptyList();
    }
}
