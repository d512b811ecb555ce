/*
 * Decides whether the installer must download a JRE and, if so, fetches one from a configured URI
 * and hands it to the data-source context to set up inside the profile's installation folder.
 * runWithErrorHandling skips the download when the configuration does not ask for one. It also
 * skips it when the delivery package's based-on version matches Eclipse Java and either the OS is
 * macOS or a JRE for the target architecture is already available. Otherwise it picks a URI by OS
 * and architecture, streams it to a file beside the installer directory or to a temp file, and
 * passes any non-empty result on. Failures that reach describeError are reported with a configured
 * description.
 */
package com.privavik.pulse.installer.processor.online.download;

import com.privavik.pulse.client.common.shortcut.JREDescription.JREArchitecture;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IAvailableSystemJREsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IProfileInstallOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext.Architecture;
import com.privavik.pulse.installer.context.base.ISourceProfileInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.perform.IInstallerJREOptionsKey;
import com.privavik.pulse.installer.tools.JREVersionMatchHelper;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

@ContextConsumer({ IProfileInstallOperandsContext.class, IConfigurationContext.class,
	IAvailableSystemJREsContext.class, IInstallerDataSourceContext.class,
	IProfileTargetEnvironmentContext.class, IProfileP2Context.class,
	ISourceProfileInstallableUnitsContext.class, IDeliveryPackageMetaContext.class })
@ContextProvider( IProfileTargetEnvironmentContext.class )
@ConfigurationConsumer({ IInstallerJREOptionsKey.class, DownloadArtifactsKeys.class })
public class DownloadJREProcessor extends ProcessorWithFatalErrorHandling {
	
	// Any IOException is reported with the I/O error description, and every other failure with the
	// generic one. Both branches return true, so no status goes without a description.
	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext errorContext) {
		if(status.getException() instanceof IOException) {
			errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(DownloadArtifactsKeys.IO_ERROR_DESCRIPTION));
			return true;
		}
		errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(DownloadArtifactsKeys.ERROR_DESCRIPTION));
		return true;
	}

	// Fixed budget of 100 work units for this step; the download receives the monitor directly.
	@Override
	public int getTotalWork() {
		return 100;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		// Only one download happens per run; every path ends in SequenceResult.createNext, so the
		// installer sequence continues whether or not a JRE was fetched.
		IConfigurationContext configProps = getContextProvider().getContext(IConfigurationContext.class);
		// check if match for based on version
		IDeliveryPackageMetaContext deliveryPackageContext = getContextProvider().getContext(IDeliveryPackageMetaContext.class);
		boolean isItJRE = JREVersionMatchHelper
				.isEclipseJavaMatch(deliveryPackageContext
						.getPackage().getBasedOnVersion());

		// An absent option counts as false, so no key means no download.
		boolean jreDownload = configProps.get(IInstallerJREOptionsKey.INSTALLER_DOWNLOADED_JRE)==null?false:configProps.get(IInstallerJREOptionsKey.INSTALLER_DOWNLOADED_JRE);

		if (!jreDownload)
			return SequenceResult.createNext();

		// On macOS a JRE is never downloaded for packages based on an Eclipse Java version,
		// whatever architecture is found.
		if (Platform.getOS().equals(Platform.OS_MACOSX) && isItJRE)
			return SequenceResult.createNext();

	
		// check for match in the environment
		IProfileTargetEnvironmentContext architectureContext = getContextProvider().getContext(IProfileTargetEnvironmentContext.class);
		Architecture architecture = architectureContext.getArchitecture();

		// Both conditions must hold: an available JRE alone does not stop the download when the
		// package is not Eclipse Java based.
		if (isMatchingJREAvailable(architecture) && isItJRE)
			return SequenceResult.createNext();

		// If not, download based on platform-arch
		String jreURI = null;
			
			// Example: on Linux with X86 the 32-bit Linux URI is used, and any other architecture
			// takes the 64-bit one. On Windows x86_64 the final branch picks INSTALLER_URI_JRE64,
			// while macOS has a single URI regardless of architecture.
			if ("linux".equals(Platform.getOS())) {
				jreURI = (Architecture.X86.compareTo(architecture) == 0) ? configProps.get(IInstallerJREOptionsKey.INSTALLER_LINUX_URI_JRE32):configProps.get(IInstallerJREOptionsKey.INSTALLER_LINUX_URI_JRE64);
			
			} else if (Platform.getOS().equals(Platform.OS_MACOSX)){
				jreURI = configProps.get(IInstallerJREOptionsKey.INSTALLER_MACOSX_URI_JRE);
			} else {	
				jreURI = (Architecture.X86.compareTo(architecture) == 0) ? configProps.get(IInstallerJREOptionsKey.INSTALLER_URI_JRE32):configProps.get(IInstallerJREOptionsKey.INSTALLER_URI_JRE64);
			}
		
		File copyFile = null;
	
		IInstallerDataSourceContext installerDataSourceContext = getContextProvider().getContext(IInstallerDataSourceContext.class);
		File parent = installerDataSourceContext.getInstallerDirectory()
				.getParentFile();
		// Only the path part of the URI is kept, so its last segment names the local file. For
		// example, a path ending in jre-x64.zip gives jre-x64.zip here, or prefix jre-x64 and
		// suffix .zip for a temp file.
		org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path(URIUtil.fromString(jreURI).getPath());

		
		// The OS test is a suffix check against the macOS constant, so on macOS the file always
		// goes to a temp file rather than next to the installer.
		if (parent != null && parent.exists()
				&& !Platform.OS_MACOSX.endsWith(Platform.getOS())) {
			
			copyFile = new File(parent.getAbsolutePath(),
					path.lastSegment());
			// If the file already exists this returns false and nothing fails; the stream opened
			// below then overwrites it.
			copyFile.createNewFile();
		} else {
	
			copyFile = File.createTempFile(path.removeFileExtension()
					.lastSegment(), new StringBuilder(".")
					.append(path.getFileExtension()).toString());
		}

		// Progress is reported only during the resumable download; the local copy below runs with
		// a NullProgressMonitor.
		InputStream contentStream = CommunicationsServices.getContentsWithResume(URIUtil.fromString(jreURI), monitor);
		FileOutputStream os = new FileOutputStream(copyFile);
		try {
			StreamServices.copy(contentStream, os, new NullProgressMonitor());
		}
		finally {
			// Exceptions while closing are swallowed, so a download that completed is not turned
			// into a failure by a close error.
			if (os != null)
				try {
					os.close();
					contentStream.close();
				} catch (IOException e) {
				}
		}
		// An empty file is skipped without error. A non-OK status from copyJREforArch is only
		// logged as a warning, and the step still continues.
		if (copyFile.length() > 0) {
			IProfileP2Context iProfileP2Context = getContextProvider().getContext(IProfileP2Context.class);
			File installationDir = getProfileInstallationDir(iProfileP2Context.getProfile(), monitor);
			IStatus status = installerDataSourceContext.copyJREforArch(copyFile, installationDir, monitor);
			if(!status.isOK()) {
				InstallLog.install().log(Level.WARNING, "Errors occurred while configuring jre for specified architecture." );
			}
		}
		return SequenceResult.createNext();
	}

	/**
	 * Search inside JRE installable units and then available system JREs
	 */
	private boolean isMatchingJREAvailable(Architecture architecture) {
		// check architecture context first if jre iu context exists
		ISourceProfileInstallableUnitsContext profileContext = getContextProvider().getContext(ISourceProfileInstallableUnitsContext.class);
		 SortedSet<IInstallableUnit> jreIUs = profileContext.getJREInstallableUnits();
		 if(jreIUs!=null && !jreIUs.isEmpty()){
			for (IInstallableUnit unit : jreIUs) {
				// A JRE unit counts as a match when its filter accepts a context unit built from
				// the current window system, the current OS and the target architecture's OSGi
				// string.
				if(unit.getFilter().isMatch(InstallableUnit.contextIU(Platform.getWS(), Platform.getOS(), architecture.toOSGiString()))){
					return true;
				}
			}
		}
		 
		// check jres from system
		IAvailableSystemJREsContext jreContext = getContextProvider().getContext(IAvailableSystemJREsContext.class);
		// Falls back to system JREs, looked up by the JRE architecture mapped from the target
		// architecture; any non-empty set counts as a match.
		SortedSet<?> availableSystemJREs = jreContext
				.getAvailableSystemJREs(resolveJREArchitecture(architecture));
		if ((availableSystemJREs == null) || (availableSystemJREs.isEmpty()))
			return false;
		
		return true;
	}

	// Reads the p2 install-folder property of the profile and logs it. When the property is
	// missing or empty the method returns null.
	private File getProfileInstallationDir(IProfile profile,
			IProgressMonitor monitor) {
		String installationDir =profile
				.getProperty("org.eclipse.equinox.p2.installFolder");
		InstallLog.io().log(Level.INFO, new StringBuilder("Detected installation folder: ").append(installationDir).toString());
		if (installationDir == null || installationDir.length() == 0)
			return null;

		return new File(installationDir);
	}

	// Only X86 maps to the 32-bit JRE architecture; every other architecture value is treated as
	// X86_64.
	private JREArchitecture resolveJREArchitecture(Architecture architecture) {
		if (Architecture.X86.compareTo(architecture) == 0) {
			return JREArchitecture.X86;
		}
		return JREArchitecture.X86_64;
	}
}
