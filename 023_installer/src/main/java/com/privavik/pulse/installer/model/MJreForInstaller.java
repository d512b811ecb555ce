/*
 * Describes the JRE an installer brings or needs: a bundled JRE architecture and path, and a
 * minimum system JRE version, all as raw strings. The typed getters turn those strings into enum
 * values and return null for anything they don't recognise. The is...Set methods test only for
 * non-null.
 */
package com.privavik.pulse.installer.model;

public class MJreForInstaller {

	private String bundledJreArch;
	private String bundledJrePath;
	private String minimumSystemJreVersion;
	
	public String getBundledJreArch() {
		return bundledJreArch;
	}
	
	public void setBundledJreArch(String bundledJreArch) {
		this.bundledJreArch = bundledJreArch;
	}

	public String getBundledJrePath() {
		return bundledJrePath;
	}
	
	public void setBundledJrePath(String bundledJrePath) {
		this.bundledJrePath = bundledJrePath;
	}
	
    public boolean isBundledJreArchSet() {
		if(bundledJreArch != null) return true;
		
		return false;
	}

	/**
	 * Matching is exact and case-sensitive: only "x86" and "x86_64" map to a value. So "X86"
	 * yields null even though isBundledJreArchSet reports true.
	 */
	public MJreArch getJreArch() {
		if("x86".equals(bundledJreArch)) return MJreArch.X86;
		if("x86_64".equals(bundledJreArch)) return MJreArch.X86_64;
		
		return null;
	}

    public String getMinimumSystemJreVersion() {
		return minimumSystemJreVersion;
	}

    public boolean isMinimumSystemJreVersionSet() {
		if(minimumSystemJreVersion != null) return true;
		
		return false;
	}

	public void setMinimumSystemJreVersion(String minimumSystemJreVersion) {
		this.minimumSystemJreVersion = minimumSystemJreVersion;
	}
	
	/**
	 * Returns the MSystemJreVersion whose XML name equals the stored string exactly. It returns
	 * null when the value is unset or matches none, so callers need not handle a parse failure.
	 */
	public MSystemJreVersion getMinimumSystemJreVersionSafe() {
		if(minimumSystemJreVersion == null) return null;
		
		for(MSystemJreVersion systemVersion: MSystemJreVersion.values()) {
			if(systemVersion.getXmlName().equals(minimumSystemJreVersion))
				return systemVersion;
		}
		
		return null;
	}
}
