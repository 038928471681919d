package com.ls.iris.apps.recorder.sync;

import android.content.Context;

import com.ls.iris.apps.recorder.utils.AppSettings;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push to the other installations of an account that listen on a channel. Its id is its
 * serialized form, which the String constructor reads back.
 */
final class NotificationRequest {

    private final String accountName;
    private final String channel;
    private final JSONObject data;

    NotificationRequest(String accountName, String channel, JSONObject data) {
        this.accountName = accountName;
        this.channel = channel;
        this.data = data;
    }

    NotificationRequest(String serialized) {
        try {
            final JSONObject request = new JSONObject(serialized);
            accountName = request.getString("account");
            channel = request.getString("channel");
            data = request.getJSONObject("data");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a serialized notification request: " + serialized, e);
        }
    }

    String getId() {
        try {
            return new JSONObject().put("account", accountName).put("channel", channel).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Addressed to the account's installations on the channel, except this one.
     */
    ParsePush build(Context context) {
        final ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
        query.whereEqualTo("channels", channel);
        query.whereEqualTo("sync_account", accountName);
        query.whereNotEqualTo("app_uuid", AppSettings.getAppUuid(context));
        final ParsePush push = new ParsePush();
        push.setQuery(query);
        push.setData(data);
        return push;
    }
}
