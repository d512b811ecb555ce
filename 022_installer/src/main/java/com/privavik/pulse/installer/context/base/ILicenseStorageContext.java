/*
 * Stores licenses in two sets, accepted and unaccepted, and each setter replaces its set whole;
 * the annotation marks the context as always available.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.license.License;

import java.util.Set;

@ContextMeta(alwaysAvailable=true)
public interface ILicenseStorageContext extends ITypedContext {

	public Set<License> getAcceptedLicenses();
	public void setAcceptedLicenses(Set<License> acceptedLicenses);

	public Set<License> getUnacceptedLicenses();
	public void setUnacceptedLicenses(Set<License> unacceptedLicenses);
}
