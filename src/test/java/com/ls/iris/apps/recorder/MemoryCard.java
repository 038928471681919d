package com.ls.iris.apps.recorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * The device's part: a memory card beside the device storage, which Robolectric's own context
 * does not offer. Tests that need it name this shadow in their configuration.
 */
@Implements(className = "android.app.ContextImpl")
public class MemoryCard extends ShadowContextImpl {

    public static final File CARD = new File(System.getProperty("java.io.tmpdir"), "memory-card/Android/data/com.ls.iris.apps.recorder/files");

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        CARD.mkdirs();
        return new File[]{super.getExternalFilesDirs(type)[0], CARD};
    }
}
