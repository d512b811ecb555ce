/*
 * Declares a typed context that holds a sorted set of system JRE descriptions. Besides the plain
 * getter it offers an overload that takes a JREArchitecture.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.installer.context.ITypedContext;

import java.util.SortedSet;

public interface IAvailableSystemJREsContext extends ITypedContext {
    public SortedSet<JREDescription> getAvailableSystemJREs(JREDescription.JREArchitecture architecture);
    public SortedSet<JREDescription> getAvailableSystemJREs();
    public void setAvailableSystemJREs(SortedSet<JREDescription> jres);
}
