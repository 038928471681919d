package com.ls.iris.apps.recorder.utils;

import com.ls.iris.apps.recorder.promo.PromoFeature;

import java.util.List;

/**
 * Receives, on the main thread, the outcome of AppSettings.activate.
 */
public interface LicenseCheckListener {

    void onLicenseError(String licenseKey, LicenseError error);

    void onPromoFeaturesLoaded(String licenseKey, List<PromoFeature> promoFeatures);
}
