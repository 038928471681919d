/*
 * Keeps one shared instance built on the application context, with its own preferences holding the
 * installation UUID and the accepted promo code. The full version is asked of PlayStore on every
 * check. Promo features sit in an in-memory set that only the main-thread callbacks of activate
 * and checkPromoCode replace, and isFeatureUnlocked reads that set under the same lock.
 * getInstance(Context) has to run before the no-argument getInstance.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.vending.billing.PlayStore;
import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.promo.PromoServer;
import com.ls.iris.common.util.NetworkUtils;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * App-wide settings and the full-version and promo gates. A feature is unlocked by the full
 * version, bought in the store, or by a promo code that the licence server has accepted.
 */
public final class AppSettings {

    /**
     * The product id passed to PlayStore.isPurchased.
     */
    public static final String FULL_VERSION_PRODUCT = "full_version";

    private static final String PREFS_NAME = "AppSettings";
    private static final String KEY_APP_UUID = "app_uuid";
    private static final String KEY_PROMO_CODE = "promo_code";

    /**
     * Set by the first getInstance(Context) and kept for the life of the process.
     */
    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Filled only from the licence server's answers.
     */
    private final Set<PromoFeature> unlockedFeatures = EnumSet.noneOf(PromoFeature.class);

    private AppSettings(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            // Holding the application context means the singleton keeps no activity alive.
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    public static AppSettings get(Context context) {
        return getInstance(context);
    }

    /**
     * The instance made by an earlier getInstance(Context), which the application does first.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppSettings used before getInstance(Context)");
        }
        return instance;
    }

    /**
     * Identifies this installation; made once and kept.
     */
    public static synchronized String getAppUuid(Context context) {
        // Static synchronized, sharing the class lock with getInstance, so two first calls cannot
        // create two UUIDs. commit writes synchronously, so the id is stored before the method
        // returns.
        SharedPreferences preferences = getInstance(context).preferences;
        String uuid = preferences.getString(KEY_APP_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_APP_UUID, uuid).commit();
        }
        return uuid;
    }

    public static CharSequence describeError(Context context, LicenseError error) {
        // INVALID_CODE is described as an invalid code, and so is any other value except
        // NETWORK_ERROR.
        return context.getText(error == LicenseError.NETWORK_ERROR ? R.string.Network_error_ : R.string.The_promo_code_is_not_valid);
    }

    /**
     * True once this installation has its app UUID.
     */
    public boolean isConfigured() {
        // getAppUuid creates this key; activate and checkPromoCode both call it.
        return preferences.contains(KEY_APP_UUID);
    }

    public boolean isFullVersion() {
        // Asked anew each time; nothing is cached here.
        return PlayStore.isPurchased(FULL_VERSION_PRODUCT);
    }

    public boolean isAllFeaturesUnlocked() {
        // Promo features do not count here, only the purchase.
        return isFullVersion();
    }

    public boolean isFeatureUnlocked(PromoFeature feature) {
        synchronized (unlockedFeatures) {
            return isFullVersion() || unlockedFeatures.contains(feature);
        }
    }

    /**
     * isUnlocked and isFeatureEnabled are plain aliases of isFeatureUnlocked.
     */
    public boolean isUnlocked(PromoFeature feature) {
        return isFeatureUnlocked(feature);
    }

    public boolean isFeatureEnabled(PromoFeature feature) {
        return isFeatureUnlocked(feature);
    }

    /**
     * The promo code that the server accepted, or null.
     */
    public String getPromoCode() {
        return preferences.getString(KEY_PROMO_CODE, null);
    }

    /**
     * Replaces rather than merges, so a later answer listing fewer features locks the rest again.
     * The set lives only in memory, so after a process start promo features stay locked until a
     * server answer arrives.
     */
    private void setUnlockedFeatures(List<PromoFeature> features) {
        synchronized (unlockedFeatures) {
            unlockedFeatures.clear();
            unlockedFeatures.addAll(features);
        }
    }

    /**
     * Asks the licence server to redeem the code; the listener hears the outcome on the main
     * thread.
     */
    public void activate(final String promoCode, final LicenseCheckListener listener) {
        // Runs on the calling thread and may create and commit the UUID.
        final String appUuid = getAppUuid(context);
        // The result is either a LicenseError or a feature list, so it is typed as Object and
        // onPostExecute tells the two apart with instanceof. The thread pool keeps the task from
        // waiting behind other AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                // Without a connection the server is not contacted, and the outcome is a network
                // error.
                if (!NetworkUtils.isConnected(context)) {
                    return LicenseError.NETWORK_ERROR;
                }
                try {
                    return PromoServer.activate(appUuid, promoCode);
                } catch (IOException e) {
                    return LicenseError.NETWORK_ERROR;
                } catch (PromoServer.RefusedException e) {
                    // An IOException counts as a network error, and a refusal by the server as an
                    // invalid code.
                    return LicenseError.INVALID_CODE;
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object result) {
                if (result instanceof LicenseError) {
                    listener.onLicenseError(promoCode, (LicenseError) result);
                } else {
                    List<PromoFeature> features = (List<PromoFeature>) result;
                    // The code is stored before features are unlocked and the listener is told, so
                    // getPromoCode already returns it inside onPromoFeaturesLoaded. A failed
                    // activation leaves the stored code as it was.
                    preferences.edit().putString(KEY_PROMO_CODE, promoCode).commit();
                    setUnlockedFeatures(features);
                    listener.onPromoFeaturesLoaded(promoCode, features);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the licence server which features this installation's code unlocks; when the server
     * can't be reached the listener hears only onCheckComplete.
     */
    public void checkPromoCode(final PromoStatusListener listener) {
        final String appUuid = getAppUuid(context);
        // Null when no code has been accepted yet; it is passed on as it is.
        final String promoCode = getPromoCode();
        new AsyncTask<Void, Void, List<PromoFeature>>() {

            @Override
            protected List<PromoFeature> doInBackground(Void... params) {
                try {
                    return PromoServer.getFeatures(appUuid, promoCode);
                } catch (IOException e) {
                    // null marks an unreachable server; any non-null list, even an empty one, is
                    // an answer.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<PromoFeature> features) {
                if (features == null) {
                    listener.onCheckComplete();
                } else {
                    // Applied before the listener is told.
                    setUnlockedFeatures(features);
                    listener.onFeaturesLocked(features);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
