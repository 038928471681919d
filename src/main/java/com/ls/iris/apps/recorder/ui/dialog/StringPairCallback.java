/*
 * Callback that receives two strings, a tag and a result, through one method.
 */
package com.ls.iris.apps.recorder.ui.dialog;

public interface StringPairCallback {

    void onResult(String tag, String result);

}
