package com.ls.iris.apps.recorder.promo;

/**
 * Features that a redeemed promo code can unlock without the full version.
 */
public enum PromoFeature {
    FEATURE_TAGS,
    FEATURE_API
}
