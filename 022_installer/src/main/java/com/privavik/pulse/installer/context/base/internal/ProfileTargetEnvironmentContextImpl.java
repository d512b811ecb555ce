/*
 * Keeps a profile's target architecture, operating system, windowing system, language and country
 * in the shared context data, and converts the platform values to and from the comma-separated
 * osgi.os, osgi.ws, osgi.arch form. The class declares it consumes the configuration context,
 * which getOSGiFilter reads through the inherited context provider to decide whether a carbon
 * target is reported with the ppc architecture. setTargetEnvironment parses such a string into the
 * three platform values, and getTargetLanguage joins language and country into one code.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Implementation of {@link IProfileTargetEnvironmentContext}.
 */
@ContextConsumer( { IConfigurationContext.class })
@ConfigurationConsumer( ProfileTargetEnvironmentContextKeys.class )
public class ProfileTargetEnvironmentContextImpl extends TypedContext
		implements IProfileTargetEnvironmentContext {
	/** Key for accessing the architecture */
	private final static String ARCH = "arch";
	/** Key for accessing the operating system */
	private final static String OS = "os";
	/** Key for accessing the windowing system */
	private final static String WS = "ws";
	/** Key for accessing the country */
	private final static String COUNTRY = "country";
	/** Key for accessing the language */
	private final static String LANGUAGE = "language";

	/**
	 * @see com.privavik.pulse.installer.context.TypedContext#init(com.privavik.pulse.installer.context.IScopedContextProvider,
	 *      com.privavik.pulse.installer.context.IInstallerContextData)
	 */
	@Override
	public void init(IScopedContextProvider contextProvider,
			IInstallerContextData data) throws TypedContextInitException {
		// Only delegates to the inherited initialization; nothing else is set up here.
		super.init(contextProvider, data);
	}

	// inherit documentation
	public IStatus validate() {
		// Always OK; the platform values are not checked for presence.
		return Status.OK_STATUS;
	}

	// inherit documentation
	public Architecture getArchitecture() {
		return (Architecture) data.getData(ARCH);
	}

	// inherit documentation
	public OperatingSystem getOperatingSystem() {
		return (OperatingSystem) data.getData(OS);
	}

	// inherit documentation
	public WindowingSystem getWindowingSystem() {
		return (WindowingSystem) data.getData(WS);
	}

	// inherit documentation
	public void setArchitecture(Architecture arch) {
		data.setData(ARCH, arch);
	}

	// inherit documentation
	public void setOperatingSystem(OperatingSystem os) {
		data.setData(OS, os);
	}

	// inherit documentation
	public void setWindowingSystem(WindowingSystem ws) {
		data.setData(WS, ws);
	}

	// inherit documentation
	public String getOSGiFilter() {
		// The carbon case is checked first because it may replace the stored architecture; the
		// operating system must be set in both branches, and all three values in the general one,
		// or toOSGiString throws NullPointerException.
		if (this.getWindowingSystem() == WindowingSystem.CARBON) {
			// if the option is set, we need to map carbon to ppc
			IConfigurationContext ctx = (contextProvider
					.getContext(IConfigurationContext.class));
			// If the mapping option is off, control falls through to the general form, so the
			// stored architecture is used.
			if (ctx.get(ProfileTargetEnvironmentContextKeys.MAP_CARBON_TO_PPC_ON_MAC)) {
				// Example: with an operating system whose OSGi string is os1, the result is
				// osgi.os=os1,osgi.ws=carbon,osgi.arch=ppc, whatever architecture is stored.
				return new StringBuilder().append("osgi.os=").append(
						getOperatingSystem().toOSGiString()).append(
						",osgi.ws=carbon,osgi.arch=ppc").toString();
			}
		}

		// Builds the same key=value, comma-separated form that setTargetEnvironment parses.
		return new StringBuilder()
				.append("osgi.os=")
				.append(getOperatingSystem().toOSGiString())
				.append(",osgi.ws=")
				.append(getWindowingSystem().toOSGiString())
				.append(",osgi.arch=")
				.append(getArchitecture().toOSGiString()).toString();
	}

	// inherit documentation
	public String getCountryCode() {
		return (String) data.getData(COUNTRY);
	}

	// inherit documentation
	public String getLanguageCode() {
		return (String) data.getData(LANGUAGE);
	}

	// inherit documentation
	public void setCountryCode(String country) {
		data.setData(COUNTRY, country);
	}

	// inherit documentation
	public void setLanguageCode(String language) {
		data.setData(LANGUAGE, language);
	}

	// inherit documentation
	public String getTargetLanguage() {
		// Without a language the result is null even if a country is set; language de with country
		// AT gives de_AT, and de alone gives de.
		String languageCode = getLanguageCode();
		if (languageCode == null)
			return null;
		String countryCode = getCountryCode();
		if (countryCode == null)
			return languageCode;
		// The left operand is a String, so the char '_' is appended as text, not added as a
		// number.
		return languageCode + '_' + countryCode;
	}

	// inherit documentation
	public void setTargetEnvironment(String targetEnvironment) {
		// Only null is rejected; an empty string passes and splits into a single empty pair.
		if (targetEnvironment == null)
			throw new IllegalArgumentException("An environment must be specified");
		Map<String, String> entries = new HashMap<String, String>();
		for (String keyPair : targetEnvironment.split(",")) {
			// Each pair needs an '='; otherwise indexOf gives -1 and substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			int sep = keyPair.indexOf('=');
			// Splitting at the first '=' lets a value contain '='; a repeated key keeps its last
			// value.
			entries.put(keyPair.substring(0, sep), keyPair.substring(sep + 1));
		}
		// A missing key passes null to fromOSGiString, and the handling of that is left to the
		// enum.
		setArchitecture(Architecture.fromOSGiString(entries.get("osgi.arch")));
		setWindowingSystem(WindowingSystem.fromOSGiString(entries.get("osgi.ws")));
		setOperatingSystem(OperatingSystem.fromOSGiString(entries.get("osgi.os")));
	}
}
