/*
 * Names the service class that SoundProcessingService's intent builders target, so they resolve it
 * through this field.
 */
package com.ls.iris.apps.recorder;

import com.ls.iris.apps.recorder.audio.SoundProcessingService;

public final class ServiceClasses {
    public static final Class<? extends SoundProcessingService> soundProcessingServiceClass = SoundProcessingService.class;
}
