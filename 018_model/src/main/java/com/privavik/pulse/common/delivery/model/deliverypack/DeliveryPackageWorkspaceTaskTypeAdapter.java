/*
 * Converts task types to and from XML strings by constant name, using null and the empty string
 * for absent values.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DeliveryPackageWorkspaceTaskTypeAdapter extends
	XmlAdapter<String, DeliveryPackageWorkspaceTaskType> {

	/**
	 * Upper-cases with the root locale before lookup, so "git_projects" yields GIT_PROJECTS; blank
	 * or unknown names give null.
	 */
	@Override
	public DeliveryPackageWorkspaceTaskType unmarshal(String v) throws Exception {
		
		if (v == null || v.trim().length() == 0)
			return null;
		try {
			return DeliveryPackageWorkspaceTaskType.valueOf(v.toUpperCase(Locale.ROOT));
		} catch (Exception ignored) {
		}
		// unrecognized type names map to null
		return null;
		
	}

	/**
	 * Writes the lower-case constant name, e.g. GIT_PROJECTS becomes "git_projects", which
	 * unmarshal reads back.
	 */
	@Override
	public String marshal(DeliveryPackageWorkspaceTaskType v) throws Exception {
		
		if (v == null)
			return ""; //$NON-NLS-1$
		return v.name().toLowerCase();
		
	}
	
}
