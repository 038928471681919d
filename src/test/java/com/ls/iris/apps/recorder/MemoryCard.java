package com.ls.iris.apps.recorder;

import org.robolectric.RuntimeEnvironment;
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

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        // A new card for each test
        File card = RuntimeEnvironment.getTempDirectory().createIfNotExists("memory-card").toFile();
        return new File[]{super.getExternalFilesDirs(type)[0], card};
    }
}
