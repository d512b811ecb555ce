/*
 * Collects the optional parts of an installer build (capabilities, extensions, inclusion and
 * branding), each as a nullable reference with a getter, a setter and a has-check that is true
 * exactly when the field is non-null. The has-checks do not look inside the objects, so an
 * inclusion whose four flags are all null still counts as present.
 */
package com.privavik.pulse.installer.model;

public class MInstallerBuild {

	private MCapabilities capabilities;
	private MInstallerExtensions extensions;
	private MInclusion inclusion;
	private MInstallerBranding branding;

	public MCapabilities getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(MCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public boolean hasCapabilities() {
		return capabilities != null ? true : false;
	}

	public MInstallerExtensions getExtensions() {
		return extensions;
	}

	public void setExtensions(MInstallerExtensions extensions) {
		this.extensions = extensions;
	}

	public boolean hasExtensions() {
		return extensions != null ? true : false;
	}

	public MInclusion getInclusion() {
		return inclusion;
	}

	public void setInclusion(MInclusion inclusion) {
		this.inclusion = inclusion;
	}
	
	public boolean hasInclusion() {
		return (inclusion != null ? true : false);
	}

	public MInstallerBranding getBranding() {
		return branding;
	}

	public void setBranding(MInstallerBranding branding) {
		this.branding = branding;
	}

	public boolean hasBranding() {
		return (branding != null ? true : false);
	}

}
