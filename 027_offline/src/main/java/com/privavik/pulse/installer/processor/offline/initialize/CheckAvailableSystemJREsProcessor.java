/*
 * Gathers the JREs found on the system and stores them in the available system JREs context for
 * later steps. The set comes from PlatformServices. The JRE this process runs on is added to it,
 * unless that is the installer's own JRE and no download is set up. If the platform lookup returns
 * null, null is stored unchanged and nothing is added. Failures are reported with the configured
 * error description.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IAvailableSystemJREsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.perform.IInstallerJREOptionsKey;

import java.io.File;
import java.text.MessageFormat;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

@ContextConsumer ({
	IInstallerInstanceContext.class,
	IConfigurationContext.class,
	IInstallerDataSourceContext.class
})
@ContextProvider(IAvailableSystemJREsContext.class)
@ConfigurationConsumer({
	CheckAvailableSystemJREsKeys.class,
	IInstallerJREOptionsKey.class
})
public class CheckAvailableSystemJREsProcessor extends ProcessorWithFatalErrorHandling {
	
	public int getTotalWork() {
		return 4;
	}

	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		InstallLog.install().log(Level.INFO, "Running with JRE "+getCurrentJRE());
		IAvailableSystemJREsContext context = getContextProvider().getContext(IAvailableSystemJREsContext.class);
		
		SortedSet<JREDescription> jres = PlatformServices.getInstance().getAvailableSystemJREs(monitor);
		if (jres!=null) {
			// also offer the running JRE, unless it is the installer's own one and no download is configured
			boolean runningWithInstallerJRE = getContextProvider().getContext(IInstallerDataSourceContext.class).isRunningJREFromInstaller();
			boolean willDownloadJRE = false;
			{
				// willDownloadJRE stays false when the key is absent, so a missing setting counts
				// as no download.
				if (getContextProvider().getContext(IConfigurationContext.class).get(IInstallerJREOptionsKey.INSTALLER_DOWNLOADED_JRE)!=null) {
					// On macOS the flag is ignored, and willDownloadJRE stays false even if the
					// key is true.
					willDownloadJRE = !Platform.OS_MACOSX.equals(Platform.getOS()) && getContextProvider().getContext(IConfigurationContext.class).get(IInstallerJREOptionsKey.INSTALLER_DOWNLOADED_JRE).booleanValue();
				}
			}
			// A running JRE from outside the installer is always offered. The installer's own JRE
			// is offered only when a download will happen. For example, the installer JRE with the
			// key true is added on Windows but not on macOS.
			if (!runningWithInstallerJRE || willDownloadJRE) {
				JREDescription currentJRE = getCurrentJRE();
		        // Null means a property or the architecture could not be read, and the set is then
		        // left as it was. SortedSet.add ignores an entry its ordering treats as equal to
		        // one already present.
		        if (currentJRE!=null)
		        	jres.add(currentJRE);
			}
		}
		context.setAvailableSystemJREs(jres);
		InstallLog.io().log(Level.INFO, "Installed JREs: "+jres);
		return SequenceResult.createNext();
	}

	// Builds a description of the running JRE from java.home, java.version and the mapped OS
	// architecture. It logs a warning and returns null when any of the three is missing.
	private JREDescription getCurrentJRE() {
		String homeDirectory = System.getProperty("java.home");
		String version = System.getProperty("java.version");
		JREDescription.JREArchitecture architecture = getJREArchitecture();
		if (homeDirectory==null || version==null || architecture==null) {
			InstallLog.install().warning( MessageFormat.format( "Could not read properties to determine where this JRE is located [java.home,{0}] [java.version,{1}] [Platform.getOSArch(),{2}]", homeDirectory, version, Platform.getOSArch()) );
			return null;
		} else {
			File home = new File(homeDirectory);
			JREDescription.JREType type = JREDescription.JREType.JRE;
			// A jre subdirectory under the home marks a JDK. For example, /opt/jdk containing
			// /opt/jdk/jre is typed JDK, and a home without one stays JRE.
			if (new File(home, "jre").isDirectory())
				type = JREDescription.JREType.JDK;
			return new JREDescription(home, version, architecture, type);
		}
	}

	// Maps only x86 and x86_64. Any other architecture gives null, which makes getCurrentJRE
	// return null and leaves the running JRE out.
	private JREDescription.JREArchitecture getJREArchitecture() {
		String arch = Platform.getOSArch();
        if (Platform.ARCH_X86.equals(arch)) {
        	return JREDescription.JREArchitecture.X86;
        } else if (Platform.ARCH_X86_64.equals(arch)) {
        	return JREDescription.JREArchitecture.X86_64;
        } else {
        	return null;
        }
	}
	
	protected boolean describeError(IStatus perform, IUnexpectedErrorContext errorContext) {
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		errorContext.setSimpleErrorDescription(configurationContext.get(CheckAvailableSystemJREsKeys.ERROR_DESCRIPTION));
		return true;
	}
	
}
