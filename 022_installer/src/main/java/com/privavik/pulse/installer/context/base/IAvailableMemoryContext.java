/*
 * Declares a typed context that pairs available and required amounts for total and swap memory.
 * All four values are Strings, so any numeric comparison has to parse them first.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IAvailableMemoryContext extends ITypedContext {
    public void setAvailableTotalMemory(String totalMemory);
    public String getAvailableTotalMemory();

    public void setRequiredTotalMemory(String totalMemory);
    public String getRequiredTotalMemory();

    public void setAvailableSwapMemory(String swapMemory);
    public String getAvailableSwapMemory();

    public void setRequiredSwapMemory(String swapMemory);
    public String getRequiredSwapMemory();
}
