/*
 * Receives the single string a ChoiceDialog reports when the user chooses.
 */
package com.ls.iris.common.util;

public interface ChoiceListener {
    void onChoiceSelected(String choice);
}
