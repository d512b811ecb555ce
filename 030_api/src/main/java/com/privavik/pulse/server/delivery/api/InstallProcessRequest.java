package com.privavik.pulse.server.delivery.api;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Request to install a new Eclipse-based process, such as an IDE.
 */
public class InstallProcessRequest {

	/**
	 * All fields start null. Setters keep the caller's collections without copying, so later
	 * changes by the caller show through.
	 */
	private String processName;
	private Set<String> rootIUs;
	private Set<URI> updatesiteURIs;
	private File installDirectory;
	private Map<String, String> extraConfigIniProperties;
	private List<String> extraCommandLineArguments;
	private List<String> extraVMArguments;
	private String alternateArchitecture;
	private JavaVMDescriptor alternateJVM;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public Set<String> getRootIUs() {
		return rootIUs;
	}

	public void setRootIUs(Set<String> rootIUs) {
		this.rootIUs = rootIUs;
	}

	public Set<URI> getUpdateSiteURIs() {
		return updatesiteURIs;
	}

	public void setUpdateSiteURIs(Set<URI> updateSiteURIs) {
		this.updatesiteURIs = updateSiteURIs;
	}

	public File getInstallDirectory() {
		return installDirectory;
	}
	
	public void setInstallDirectory(File installDirectory) {
		this.installDirectory = installDirectory;
	}

	public Map<String, String> getExtraConfigIniProperties() {
		return extraConfigIniProperties;
	}

	public void setExtraConfigIniProperties(
			Map<String, String> extraConfigIniProperties) {
		this.extraConfigIniProperties = extraConfigIniProperties;
	}

	public List<String> getExtraCommandLineArguments() {
		return extraCommandLineArguments;
	}

	public void setExtraCommandLineArguments(
			List<String> extraCommandLineArguments) {
		this.extraCommandLineArguments = extraCommandLineArguments;
	}

	public List<String> getExtraVMArguments() {
		return extraVMArguments;
	}

	public void setExtraVMArguments(List<String> extraVMArguments) {
		this.extraVMArguments = extraVMArguments;
	}

	/**
	 * Checks for all the criteria being met so that the request can be used as
	 * an input to a process installation.
	 * 
	 * @return OK status when request is valid, MultiStatus describing what is
	 *         not complete otherwise.
	 */
	public IStatus validate() {
		// Collects every failure rather than stopping at the first. Extra arguments, config
		// properties, architecture and JVM are optional and never checked.
		List<IStatus> st = new ArrayList<IStatus>();
		addErrorIf(rootIUs == null || rootIUs.isEmpty(), st, "At least one Root IU must be set");
		addErrorIf(processName == null || processName.trim().length() == 0,
				st, "Process Name must be set");
		addErrorIf(updatesiteURIs == null || updatesiteURIs.isEmpty(), st,"At least one Update Site URI must be provided");
		// The directory must not exist yet, so installing into an existing directory always fails
		// validation.
		addErrorIf(installDirectory == null || installDirectory.exists(), st,
				"Installation directory must be provided and not exist yet");
		if (st.isEmpty())
			return Status.OK_STATUS;
		// All collected errors are grouped under plugin code 100.
		return new MultiStatus("com.privavik.pulse.server.delivery.api", 100,
				st.toArray(new IStatus[st.size()]),
				"InstallProcessRequest is not complete", null);
	}

	private void addErrorIf(boolean cond, List<IStatus> st, String msg) {
		if (cond)
			st.add(new Status(IStatus.ERROR,
					"com.privavik.pulse.server.delivery.api", msg));
	}

	/**
	 * @return one of Platform.ARCH_X86, Platform.ARCH_X86_64,
	 *         Platform.ARCH_PPC for alternate architecture than the server. null for
	 *         the same architecture as the server.
	 */
	public String getAlternateArchitecture() {
		return alternateArchitecture;
	}

	/**
	 * @param architecture
	 *            set to one of Platform.ARCH_X86, Platform.ARCH_X86_64,
	 *            Platform.ARCH_PPC
	 */
	public void setAlternateArchitecture(String architecture) {
		// Null is rejected too, so once set, the architecture cannot be reset to the server's own
		// through this setter.
		if (!Platform.ARCH_X86.equals(architecture)
				&& !Platform.ARCH_X86_64.equals(architecture)
				&& !Platform.ARCH_PPC.equals(architecture))
			throw new IllegalArgumentException(
					"architecture must be one of Platform.ARCH_X86, Platform.ARCH_X86_64, or Platform.ARCH_PPC.");
		this.alternateArchitecture = architecture;
	}

	/**
	 * @return descriptor of the JVM to use to run the child process, null for
	 *         the same JVM used by the server
	 */
	public JavaVMDescriptor getAlternateJVM() {
		return alternateJVM;
	}

	/**
	 * Null means the child runs on the server's JVM.
	 */
	public void setAlternateJVM(JavaVMDescriptor alternateJVM) {
		this.alternateJVM = alternateJVM;
	}

}
