/*
 * Declares a typed context that holds the available platforms as a SortedSet, so callers that
 * iterate it see them in the set's ordering.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.AbstractSupportedPlatform;

import java.util.SortedSet;

public interface IAvailableArchitecturesContext extends ITypedContext {
    public SortedSet<AbstractSupportedPlatform> getAvailablePlatforms();
    public void setAvailablePlatforms(SortedSet<AbstractSupportedPlatform> platforms);
}
