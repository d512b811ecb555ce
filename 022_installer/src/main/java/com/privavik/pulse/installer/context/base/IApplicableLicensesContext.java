/*
 * Declares a typed context that holds a set of License objects, exposed through a matching getter
 * and setter.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.license.License;

import java.util.Set;

public interface IApplicableLicensesContext extends ITypedContext {
    public Set<License> getApplicableLicenses();
    public void setApplicableLicenses(Set<License> licenses);
}
