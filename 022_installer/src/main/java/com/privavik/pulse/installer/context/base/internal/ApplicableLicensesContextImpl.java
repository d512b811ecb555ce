package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IApplicableLicensesContext;
import com.privavik.pulse.installer.license.License;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the licences that apply to what is installed in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class ApplicableLicensesContextImpl extends TypedContext implements IApplicableLicensesContext {

	private static final String LICENSES = "licenses";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@SuppressWarnings("unchecked")
	public Set<License> getApplicableLicenses() {
		return (Set<License>) data.getData(LICENSES);
	}

	public void setApplicableLicenses(Set<License> value) {
		data.setData(LICENSES, value);
	}
}
