/*
 * Determines the operating system, windowing system, architecture and locale that the installer
 * targets, and writes them into the profile target environment context. runWithErrorHandling reads
 * the running OS from the EnvironmentInfo service and calls one setup method per OS, passing it a
 * list of supported platforms. Each setup method throws IllegalArgumentException when that list
 * has no entry for the OS. On Mac with several entries, initializeMacLogic probes the machine
 * through external commands and fills the three flag fields that isSupported reads. A bundled JRE
 * architecture, when set, replaces the chosen platform's architecture.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IAlternateSupportedPlatformsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MLinuxSupportedPlatform;
import com.privavik.pulse.installer.model.MMacSupportedPlatform;
import com.privavik.pulse.installer.model.MSupportedPlatforms;
import com.privavik.pulse.installer.model.MWindowsSupportedPlatform;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

@ContextConsumer( { IInstallerInstanceContext.class, IConfigurationContext.class })
@ContextOptionalConsumer(IAlternateSupportedPlatformsContext.class)
@ContextProvider(IProfileTargetEnvironmentContext.class)
@ConfigurationConsumer(InitializeTargetEnvironmentKeys.class)
public class InitializeTargetEnvironmentProcessor extends
		ProcessorWithFatalErrorHandling {

	// Set by initializeMacLogic and read by isSupported. It is true on PowerPC or when sw_vers
	// reports a version starting with 10.3. or 10.4., and while true, Cocoa entries are rejected.
	private boolean filterCocoa;
	// True when /usr/bin/arch prints a line starting with ppc; entries with a ppc arch are
	// accepted only while this is set.
	private boolean isPPC;
	// True when the JVM reports x86_64 or the sysctl line ends with ": 1"; x86_64 entries are
	// rejected without it.
	private boolean is64BitCapable;

	@Override
	public int getTotalWork() {
		return 1;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor progressMonitor)
			throws Exception {
		MInstallerInstance installerInstance = getContextProvider().getContext(
				IInstallerInstanceContext.class).getInstallerInstance();
		// an external lineup names its platforms; an installer's profile, its own
		IAlternateSupportedPlatformsContext alternatePlatforms = getContextProvider().getContext(IAlternateSupportedPlatformsContext.class);
		// The alternate list is used only when both the context and its list are non-null; a
		// context holding a null list falls back to the profile's list.
		MSupportedPlatforms platform = alternatePlatforms != null && alternatePlatforms.getSupportedPlatforms() != null
				? alternatePlatforms.getSupportedPlatforms() : installerInstance.getProfile().getSupportedPlatforms();
		IProfileTargetEnvironmentContext targetEnvironmentContext = getContextProvider().getContext(
				IProfileTargetEnvironmentContext.class);

		EnvironmentInfo environmentInfo = P2Provider.service(EnvironmentInfo.class);

		String osName = environmentInfo.getOS();

		// An OS string other than these three sets no windowing system, operating system or
		// architecture, but the locale below is still recorded.
		if ("win32".equals(osName)) {
			setupWindowsEnvironment(platform, targetEnvironmentContext,
					environmentInfo, installerInstance);
		} else if ("macosx".equals(osName)) {
			setupMacEnvironment(platform, targetEnvironmentContext,
					environmentInfo, installerInstance);
		} else if ("linux".equals(osName)) {
			setupLinuxEnvironment(platform, targetEnvironmentContext,
					environmentInfo, installerInstance);
		}

		String nl = environmentInfo.getNL();
		// Splits at the first underscore only: "en_US" gives language "en" and country "US", "de"
		// gives "de" and a null country, and "zh_TW_x" gives country "TW_x".
		int separator = nl.indexOf('_');
		String language = nl;
		String country = null;
		if (separator > -1) {
			language = nl.substring(0, separator);
			country = nl.substring(separator + 1);
		}
		targetEnvironmentContext.setLanguageCode(language);
		targetEnvironmentContext.setCountryCode(country);

		return SequenceResult.createNext();
	}

	private void setupWindowsEnvironment(MSupportedPlatforms platform, IProfileTargetEnvironmentContext targetEnvironmentContext, EnvironmentInfo environmentInfo, MInstallerInstance installerInstance) {
		SortedSet<MWindowsSupportedPlatform> windowsPlatforms = platform.getWindowsPlatforms();
		if(windowsPlatforms == null || windowsPlatforms.isEmpty()) {
			throw new IllegalArgumentException("This installer does not support windows");
		}
		MWindowsSupportedPlatform winPlatform = null;
		// With several entries, the first is the fallback, and each later entry whose arch equals
		// the OS arch replaces it, so the last match wins. For example, entries x86 then x86_64
		// yield x86_64 on an x86_64 OS and x86 on any other.
		if(windowsPlatforms.size() > 1) {
			for(MWindowsSupportedPlatform preferredPlatform : windowsPlatforms) {
				if(winPlatform == null) {
					winPlatform = preferredPlatform;
				} else {
					if(environmentInfo.getOSArch().equals(preferredPlatform.getArch())) {						
						winPlatform = preferredPlatform;
					}
				}
			}
		} else {
			winPlatform = windowsPlatforms.first();
		}
		
		targetEnvironmentContext.setWindowingSystem(IProfileTargetEnvironmentContext.WindowingSystem.WINDOWS);
		targetEnvironmentContext.setOperatingSystem(IProfileTargetEnvironmentContext.OperatingSystem.WINDOWS);
		// The arch string is upper-cased and must name an Architecture constant, because
		// Enum.valueOf throws IllegalArgumentException for any other name.
		targetEnvironmentContext.setArchitecture(IProfileTargetEnvironmentContext.Architecture.valueOf(getTargetEnvironmentArch(installerInstance, winPlatform.getArch()).toUpperCase()));
	}
	
	private void setupMacEnvironment(MSupportedPlatforms platform, IProfileTargetEnvironmentContext targetEnvironmentContext, EnvironmentInfo environmentInfo, MInstallerInstance installerInstance) {
		SortedSet<MMacSupportedPlatform> macPlatforms = platform.getMacPlatforms();
		if(macPlatforms == null || macPlatforms.isEmpty()) {
			throw new IllegalArgumentException("This installer does not support mac osx");
		}
		MMacSupportedPlatform macSupportedPlatform = null;
		// A single Mac entry is taken as is: no probe commands run and isSupported is not
		// consulted.
		if(macPlatforms.size() == 1) {
			macSupportedPlatform = macPlatforms.first();
		} else {
			
			// Copying into a TreeSet re-sorts by the prioritizer. Entries it ranks equal collapse
			// to the first one added, for example two non-Cocoa entries whose archs are neither
			// x86 nor x86_64.
			SortedSet<MMacSupportedPlatform> sortedPlatforms = new TreeSet<MMacSupportedPlatform>(new MacSupportedPlatformPrioritizer());

			sortedPlatforms.addAll(macPlatforms);
			
			initializeMacLogic();

			// take the first platform in prioritized order that this machine can run
			for(MMacSupportedPlatform preferred : sortedPlatforms) {
				if(isSupported(preferred)) {
					macSupportedPlatform = preferred;
					break;
				}
			}
			// Reached when every entry fails isSupported, for example when only Cocoa entries
			// exist and sw_vers reports 10.4.x.
			if(macSupportedPlatform == null) {
				throw new IllegalArgumentException("This installer does not support this version of mac osx");
			}
		}
		// Unlike Windows and Linux, the windowing system comes from the chosen entry's ws string,
		// upper-cased to a WindowingSystem constant name.
		targetEnvironmentContext.setWindowingSystem(IProfileTargetEnvironmentContext.WindowingSystem.valueOf(macSupportedPlatform.getWs().toUpperCase()));
		targetEnvironmentContext.setOperatingSystem(IProfileTargetEnvironmentContext.OperatingSystem.MAC);
		targetEnvironmentContext.setArchitecture(IProfileTargetEnvironmentContext.Architecture.valueOf(getTargetEnvironmentArch(installerInstance, macSupportedPlatform.getArch()).toUpperCase()));
	}
	
	private void initializeMacLogic() {
		String productVersion = runAndGetOutput(
				"/usr/bin/sw_vers", "-productVersion");

			String sysctl64 = runAndGetOutput(
				"/usr/sbin/sysctl", "hw.optional.x86_64");

			String arch = runAndGetOutput("/usr/bin/arch");

			// without sysctl output, assume 64-bit support on anything but PowerPC
			if(sysctl64.length() == 0) {
				if(arch.startsWith("ppc")) {
					sysctl64 = "hw.optional.x86_64: 0";
				} else {
					sysctl64 = "hw.optional.x86_64: 1";
				}
			}

			isPPC = arch.startsWith("ppc");

			// Matching is by string prefix, not by number: "10.4.11" sets the flag, while "10.5.8"
			// does not.
			filterCocoa = isPPC|| productVersion.startsWith("10.3.") || productVersion.startsWith("10.4.");
			// For example, sysctl printing "hw.optional.x86_64: 1" marks the machine as 64-bit
			// capable even when the JVM reports another arch.
			is64BitCapable = "x86_64".equals(Platform.getOSArch()) || sysctl64.trim().endsWith(": 1");
	}
	
	// Rejects an entry on the first rule it breaks and accepts it otherwise. An x86 entry, or one
	// with a null arch, is rejected only when it is Cocoa while filterCocoa is set.
	private boolean isSupported(MMacSupportedPlatform platform) {
		if("cocoa".equals(platform.getWs()) && filterCocoa) {
			return false;
		}
		
		if("x86_64".equals(platform.getArch()) && !is64BitCapable) {
			return false;
		}
		
		if(platform.getArch() != null && platform.getArch().startsWith("ppc") && !isPPC) {
			return false;
		}
		
		return true;
	}
	
	// Merges stderr into stdout and reads every line to drain the child's output, but keeps only
	// the first. It then waits for exit, and the process is destroyed on every path; because of
	// the merge, an error message can become the value.
	private String runAndGetOutput(String ... command) {
		String value = null;
		Process p = null;
		try {
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(command);
			pb.redirectErrorStream(true);

			p = pb.start();
			BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String line;

			try {
				while ((line = brCleanUp.readLine()) != null) {
					if (value == null) {
						value = line;
					}
				}
			} finally {
				brCleanUp.close();
			}
			p.waitFor();
		} catch (Exception e) {
			Logger.getLogger(ClientBlueprint.class.getName()).log(
					Level.WARNING,
					"Unable to execute program at " + command[0], e);
			return "";
		} finally {
			if (p != null) {
				p.destroy();
			}
		}

		return value == null ? "" : value;
	}
	
	/**
	 * Orders non-Cocoa platforms before Cocoa ones, then by architecture
	 * with x86_64 last and x86 after the remaining architectures.
	 */
	private final class MacSupportedPlatformPrioritizer implements
			Comparator<MMacSupportedPlatform> {

		@Override
		public int compare(MMacSupportedPlatform o1, MMacSupportedPlatform o2) {
			
			// The windowing system decides first and the architecture only breaks ties, so a
			// non-Cocoa x86_64 entry still sorts before any Cocoa entry.
			int result = compareWs(o1, o2);
			if(result != 0)
			{
				return result;
			}
			
			return compareArch(o1, o2);
		}

		private int compareArch(MMacSupportedPlatform o1,
				MMacSupportedPlatform o2) {
			
			if("x86_64".equals(o1.getArch()))
			{
				if(!"x86_64".equals(o2.getArch()))
				{
					return 1;
				}
			} else if("x86_64".equals(o2.getArch())) {
				return -1;
			} else if ("x86".equals(o1.getArch()))
			{
				if(!"x86".equals(o2.getArch()))
				{
					return 1;
				}
			} else if("x86".equals(o2.getArch())) {
				return -1;
			}
			
			return 0;
		}

		private int compareWs(MMacSupportedPlatform o1,
				MMacSupportedPlatform o2) {
			// Only the value "cocoa" counts; every other ws, including null, ranks as non-Cocoa
			// and equal to the rest.
			if("cocoa".equals(o1.getWs()))
			{
				if(!"cocoa".equals(o2.getWs()))
				{
					return 1;
				}
			} else if("cocoa".equals(o2.getWs()))
			{
				return -1;
			}
			
			return 0;
		}

	}
	
	private void setupLinuxEnvironment(MSupportedPlatforms platform, IProfileTargetEnvironmentContext targetEnvironmentContext, EnvironmentInfo environmentInfo, MInstallerInstance installerInstance) {
		SortedSet<MLinuxSupportedPlatform> linuxPlatforms = platform.getLinuxPlatforms();
		if(linuxPlatforms == null || linuxPlatforms.isEmpty()) {
			throw new IllegalArgumentException("This installer does not support linux");
		}
		MLinuxSupportedPlatform linuxSupportedPlatform = null;
		// The choice works as on Windows: the first entry is the fallback, and the last later
		// entry matching the OS arch replaces it.
		if(linuxPlatforms.size() > 1) {
			for(MLinuxSupportedPlatform preferredPlatform : linuxPlatforms) {
				if(linuxSupportedPlatform == null) {
					linuxSupportedPlatform = preferredPlatform;
				} else {
					if(environmentInfo.getOSArch().equals(preferredPlatform.getArch())) {						
						linuxSupportedPlatform = preferredPlatform;
					}
				}
			}
		} else {
			linuxSupportedPlatform = linuxPlatforms.first();
		}		
		targetEnvironmentContext.setWindowingSystem(IProfileTargetEnvironmentContext.WindowingSystem.GTK);
		targetEnvironmentContext.setOperatingSystem(IProfileTargetEnvironmentContext.OperatingSystem.LINUX);
		targetEnvironmentContext.setArchitecture(IProfileTargetEnvironmentContext.Architecture.valueOf(getTargetEnvironmentArch(installerInstance, linuxSupportedPlatform.getArch()).toUpperCase()));
	}
	
	// A non-null bundled JRE arch wins: a platform arch of x86_64 with a bundled x86 JRE yields
	// x86.
	private String getTargetEnvironmentArch(MInstallerInstance installerInstance, String defaultArch) {		
		String targetArch = installerInstance.getBundledJreArch();
		if(targetArch != null) return targetArch;
		return defaultArch;
	}

	// The status is not inspected; every failure gets the same configured text, and true is
	// returned.
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		errorContext
				.setSimpleErrorDescription(getContextProvider().getContext(
						IConfigurationContext.class).get(InitializeTargetEnvironmentKeys.ERROR_DESCRIPTION));
		return true;
	}
}
