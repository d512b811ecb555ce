/*
 * Declares a typed context for a blueprint title whose setter also takes a boolean, read back
 * through wasSetByUser.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IBlueprintTitleContext extends ITypedContext {
    public String getBlueprintTitle();
    public void setBlueprintTitle(String title, boolean set);
    public boolean wasSetByUser();
}
