/*
 * Declares a typed context slot for one MSupportedPlatforms value, with a getter and a setter over
 * that value.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.MSupportedPlatforms;

public interface IAlternateSupportedPlatformsContext extends ITypedContext {
    public MSupportedPlatforms getSupportedPlatforms();
    public void setSupportedPlatforms(MSupportedPlatforms platforms);
}
