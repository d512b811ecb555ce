/*
 * Enumerates five kinds of importable content, each paired with a prefix string and an XML file
 * name, both fixed per constant and exposed read-only.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage;

public enum APIImportType {
	PACKAGES("packages", "package.xml"), 
	LIBRARIES("third-party", "thirdpartysoftware.xml"), 
	ACCESS_POLICIES("access-policies", "access-policy.xml"), 
	SECURITY_POLICIES("security-policies", "security-policy.xml"),
	ENVIRONMENTAL_POLICIES("environmental-policies", "environmental-policy.xml"); 

	/**
	 * Set once in the constructor for each constant and never changed afterwards.
	 */
	private final String prefix;
	private final String fileName;

	private APIImportType(String prefix, String fileName) {
		this.prefix = prefix;
		this.fileName = fileName;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public String getFileName() {
		return fileName;
	}

}
