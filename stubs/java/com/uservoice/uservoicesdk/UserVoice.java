// Stand-in for the UserVoice feedback portal SDK, which is not rebuilt here. It only tells
// the user that the portal is not reachable from this build.
package com.uservoice.uservoicesdk;

import android.app.AlertDialog;
import android.content.Context;

public final class UserVoice {

    private UserVoice() {
    }

    public static void launchPostIdea(Context context) {
        show(context, "Post an idea");
    }

    public static void launchContactUs(Context context) {
        show(context, "Contact us");
    }

    private static void show(Context context, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage("The feedback portal is not available in this build.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
