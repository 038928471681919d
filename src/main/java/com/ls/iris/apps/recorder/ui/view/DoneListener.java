package com.ls.iris.apps.recorder.ui.view;

/** Called when the user confirms the text typed into a NewItemView. */
public interface DoneListener {
    void onDone(NewItemView view, String text);
}
