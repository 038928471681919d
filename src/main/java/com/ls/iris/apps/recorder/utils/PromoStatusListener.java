package com.ls.iris.apps.recorder.utils;

import com.ls.iris.apps.recorder.promo.PromoFeature;

import java.util.List;

/**
 * Receives, on the main thread, the outcome of AppSettings.checkPromoCode: the features the
 * server reports (empty when none are unlocked), or onCheckComplete when the server could not
 * be asked.
 */
public interface PromoStatusListener {

    void onCheckComplete();

    void onFeaturesLocked(List<PromoFeature> features);
}
