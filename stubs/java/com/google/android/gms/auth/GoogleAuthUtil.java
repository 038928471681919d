// Stand-in for Google Play services: OAuth tokens for the device's Google accounts. A token is
// handed out for an account the device has ("stand-in." and the account name in URL-safe
// Base64, which the Drive stand-in reads back); any other account is refused.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (hasAccount(context, accountName)) {
            return "stand-in." + Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }

    /**
     * Whether the device has the Google account; GoogleApiClient connects only for such an account.
     */
    public static boolean hasAccount(Context context, String accountName) {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tokens are derived from the account, so there is nothing cached to drop.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
