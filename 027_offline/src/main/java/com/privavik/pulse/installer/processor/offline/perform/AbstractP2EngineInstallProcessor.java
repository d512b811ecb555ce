/*
 * Runs a p2 engine provisioning pass for an installer profile and then records the result on disk.
 * runWithErrorHandling builds a plan from the profile context and the subclass's operands, with a
 * RunOncePerPhaseOperand appended. It performs the plan with a phase set and turns error, warning
 * and cancel outcomes into an exception, a logged warning or an early return. On success it checks
 * that the profile is registered, clears the crash file, writes an install properties file, marks
 * the blueprint applied, may post-process config.ini, and rewrites the launcher ini. Subclasses
 * supply the blueprint and operands and may override the phase set, config.ini, marking and
 * completion hooks. Cancel blocking is a flag whose changes are forwarded to an optional delegate
 * callback.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.PropertyConsumer;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MInstallProfile;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IBlockedCallback;
import com.privavik.pulse.installer.processor.ICancelBlockingProcessor;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.MisconfiguredInstallerKeys;
import com.privavik.pulse.installer.processor.offline.common.CommonRegistryKeys;
import com.privavik.pulse.installer.processor.offline.common.CommonShortcutKeys;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.eclipseaccess.RunOncePerPhaseOperand;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientEnvironmentServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.common.util.SafeFileUtil;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.util.ManifestElement;

/**
 * Driver for the p2 install.
 */
@ContextConsumer({IProfileP2Context.class, IInstallerInstanceContext.class,
		IConfigurationContext.class, IInstallerDataSourceContext.class,
		IUndoInstallContext.class, IShortcutsInformationContext.class,
		IInstallerCrashContext.class, ICommonDirectoriesContext.class,
		IInstallerWarningContext.class })
@ConfigurationConsumer({ AbstractP2EngineInstallKeys.class,
		MisconfiguredInstallerKeys.class, CommonShortcutKeys.class,
		CommonRegistryKeys.class })
@PropertyConsumer({
		"com.privavik.pulse.client.force.profile.record.creation",
		"com.privavik.pulse.client.profile.record.creation.tries",
		"com.privavik.pulse.client.fail.if.no.profile.record.created" })
public abstract class AbstractP2EngineInstallProcessor extends
		ProcessorWithFatalErrorHandling implements ICancelBlockingProcessor,
		IBlockedCallback {

	// Current cancel-block state. updateBlockCancel changes it and reports only real transitions
	// to the delegate.
	private boolean blockedCancel = false;
	// Optional delegate for cancel-block changes; it stays null until setBlockedCallback is
	// called, and forwarding is skipped while it is null.
	private IBlockedCallback callbackDelegate;

	@Override
	public int getTotalWork() {
		// The work estimate starts from the configured processor weight, or 50 when the key is
		// absent. It adds 200 when a JRE is copied and 50 when an uninstaller is present. Example:
		// no configured weight, JRE copied and an uninstaller gives 50 + 200 + 50 = 300.
		Integer allocatedWork = getContextProvider().getContext(
				IConfigurationContext.class).get(
				AbstractP2EngineInstallKeys.PROCESSOR_WEIGHT);

		int work = allocatedWork != null ? allocatedWork.intValue() : 50;
		IInstallerInstanceContext instanceContext = getContextProvider()
				.getContext(IInstallerInstanceContext.class);
		if (installsJRE())
			work += 200;

		if (instanceContext.getInstallerInstance().hasUninstaller())
			work += 50;

		return work;
	}

	protected boolean installsJRE() {
		IInstallerDataSourceContext dsc = getContextProvider().getContext(
				IInstallerDataSourceContext.class);

		IInstallerInstanceContext instanceContext = getContextProvider()
				.getContext(IInstallerInstanceContext.class);
		MInstallerInstance instance = instanceContext.getInstallerInstance();

		// Without a profile there is no JRE setting to check, so no JRE copy is counted.
		if (instance.getProfile() == null)
			return false;

		return dsc.needsToCopyJRE(instance.getProfile().getJreFromInstaller());
	}

	// Steps run in a fixed order: provisioning, status checks, the profile registry check, then
	// the bookkeeping writes. Any step that throws leaves the later steps undone. Every
	// non-throwing path, including cancellation, returns createNext.
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		final SubMonitor subMonitor = SubMonitor.convert(monitor,
				"Copying bundled artifacts", 10);

		IMetadataRepositoryManager metaRepo = P2Provider
				.service(IMetadataRepositoryManager.class);
		metaRepo.getKnownRepositories(IMetadataRepositoryManager.REPOSITORIES_LOCAL);

		IArtifactRepositoryManager artifactRepos = P2Provider
				.service(IArtifactRepositoryManager.class);
		artifactRepos
				.getKnownRepositories(IArtifactRepositoryManager.REPOSITORIES_LOCAL);

		IEngine engine = P2Provider.service(IEngine.class);

		IProfileP2Context profileContext = getProfileContext();

		IClientBlueprintMeta blueprintMeta = getBlueprintMeta();

		// The base URI comes from the server URL property; a malformed value makes
		// URIUtil.fromString throw, and that exception propagates out of this method.
		URI baseURI = URIUtil.fromString(PulseClientProperties
				.getProperty("com.privavik.pulse.common.server.url"));
		P2Bridge p2bridge = new P2Bridge(new DefaultLocalEnvironment(baseURI));

		InstallerPhaseSet phaseset = createPhaseSet(p2bridge);

		Operand[] operands = getOperands();
		// The operands are copied into an ArrayList because Arrays.asList is fixed-size and cannot
		// grow. Example: three subclass operands become a four-operand plan, with
		// RunOncePerPhaseOperand last.
		List<Operand> l = new ArrayList<Operand>(Arrays.asList(operands));
		l.add(new RunOncePerPhaseOperand());
		operands = l.toArray(new Operand[l.size()]);
		IProvisioningPlan plan = new ProvisioningPlan(
				getProfile(profileContext), operands,
				profileContext.getProvisioningContext());

		IStatus status;
		try {
			// All 10 ticks of the sub-monitor go to the engine run. A cancellation thrown from
			// inside it skips every post-install step, just like a CANCEL status.
			status = engine.perform(plan, phaseset, subMonitor.newChild(10));
		} catch (OperationCanceledException e) {
			return SequenceResult.createNext();
		}

		// An ERROR severity aborts the install by throwing the engine status unchanged as a
		// CoreException.
		if (status.matches(IStatus.ERROR)) {
			throw new CoreException(status);
		}
		// For warnings, the full status tree is logged. A shortened status with the same severity,
		// plugin and exception is then added to the warning context, and the install continues.
		if (status.matches(IStatus.WARNING)) {
			InstallLog.install().log(
					Level.WARNING,
					"Warnings occurred during installation:\n"
							+ dumpStatus(status));
			status = new Status(status.getSeverity(), status.getPlugin(),
					"Warnings occurred during installation; see log for more details",
					status.getException());
			IInstallerWarningContext warningContext = getContextProvider()
					.getContext(IInstallerWarningContext.class);
			warningContext.addWarning(status);
		} else if (status.matches(IStatus.CANCEL)) {
			return SequenceResult.createNext();
		}

		IProfileRegistry profileReg = P2Provider
				.service(IProfileRegistry.class);
		// A completed perform is not trusted on its own: the profile must also be present in the
		// registry, or the install is treated as failed.
		if (!profileReg.containsProfile(getProfile(profileContext)
				.getProfileId())) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.processor.offline",
					"Unable to find profile after installation as likely canceled or failed towards end of installation; aborting."));
		}

		IInstallerCrashContext crashContext = getContextProvider().getContext(
				IInstallerCrashContext.class);
		// The crash file is removed only once provisioning has been confirmed by the registry
		// check.
		crashContext.cleanupCrashFile();

		ClientBlueprint bp = getClientBlueprint(blueprintMeta);
		bp.logToAudit("OneInstall-based installer applied changes from {0}",
				getClass().getSimpleName());

		writeInstallFile(bp);

		String typeDescription = null;
		IInstallerInstanceContext instContext = getContextProvider()
				.getContext(IInstallerInstanceContext.class);
		MInstallerInstance inst = instContext.getInstallerInstance();
		MInstallProfile profileSettings = inst.getProfile();
		// typeDescription stays null unless the installer has an uninstaller, in which case it is
		// "oneinstall".
		if (inst.hasUninstaller())
			typeDescription = "oneinstall";

		// plan.getProfile returns the profile handed to the ProvisioningPlan constructor, and its
		// install folder is used below.
		IProfile profile = plan.getProfile();
		markBlueprintApplied(bp, blueprintMeta, getProfile(profileContext),
				typeDescription);

		// Because && binds tighter than ||, config.ini is post-processed in three cases. The first
		// is when there are no profile settings but an external lineup exists. The second is when
		// profile settings exist with a catalog blueprint, an installer lineup or an
		// extends-from-catalog. The third is when configuration/config.ini already exists in the
		// install folder. Non-null profile settings are assumed to have a non-null blueprint.
		if ((profileSettings == null
				&& instContext.getInstallerInstance().getExternalLineup() != null
				|| profileSettings != null
				&& (profileSettings.getBlueprint().hasBlueprintFromCatalog()
				|| profileSettings.getBlueprint().getBlueprintFromInstaller()
						.getLineup() != null || profileSettings.getBlueprint()
				.getBlueprintFromInstaller().getExtendsFromCatalog() != null))
				|| new File(
						profile.getProperty(IProfile.PROP_INSTALL_FOLDER),
						"configuration/config.ini")
						.exists()) {
			updateProfileConfigIni(p2bridge, bp, profile);
		}
		// The launcher ini is updated on every successful path, and only then does the completion
		// hook run.
		updateLauncherIniSettings(profile);
		operationCompleted(bp);

		return SequenceResult.createNext();
	}

	/**
	 * Allows for a subclass to customize the phaseset used for the install.
	 * The default uses {@link InstallerPhaseSet#createPhaseSet}.
	 * 
	 * @param p2 the bridge handed to the phaseset
	 * 
	 * @return must NOT return <code>null</code>
	 */
	protected InstallerPhaseSet createPhaseSet(P2Bridge p2) {
		return InstallerPhaseSet.createPhaseSet(getContextProvider(), p2, this,
				true);
	}

	// Writes the profile's install record to <profileId>.properties under the client configuration
	// directory. Existing keys are merged in first, so a reinstall overwrites the keys written
	// here and keeps any others.
	private void writeInstallFile(ClientBlueprint bp) {

		IProfile profile = getContextProvider().getContext(
				IProfileP2Context.class).getProfile();

		File installFile = new File(PulseClientPaths.getInstance()
				.getConfigurationDirectory(),
				"com.privavik.pulse2.client.common.provisioning/installs");
		// The result of mkdirs is ignored here; the parent-directory check below throws if the
		// directory still cannot be created.
		if (!installFile.exists())
			installFile.mkdirs();

		// create an install properties file in the state area
		File installPropertiesFile = new File(installFile,
				profile.getProfileId() + ".properties");
		if (!installPropertiesFile.getParentFile().exists()
				&& !installPropertiesFile.getParentFile().mkdirs()) {
			throw new IllegalStateException(MessageFormat.format(
					"Unable to create directory [{0}]",
					installPropertiesFile.getParentFile().getAbsolutePath()));
		}
		Properties installProperties = new SortedProperties();
		// A read failure is only logged by readProperties, so the write still proceeds with
		// whatever was loaded.
		if (installPropertiesFile.exists()) {
			// read existing info in case we are re-installing a profile since we
			// will be appending here
			readProperties(installProperties, installPropertiesFile);
		}

		// save the user DB ID
		installProperties.put("user.db", Integer.toString(bp.getUserID()));
		String userID = ClientEnvironmentServices.getLoggedInUser();
		// user.id is written only when a logged-in user is known; otherwise any value loaded from
		// an earlier file is kept.
		if (userID != null) {
			installProperties.put("user.id", userID);
		}

		// save the profile
		installProperties.put("profile.id", profile.getProfileId());

		// save the realm DB ID
		installProperties.put("realm.db", Integer.toString(bp.getRealmID()));

		// save the blueprint DB ID
		installProperties.put("blueprint.db", bp.getPrimaryID());

		ClientBlueprintBranding branding = bp.getBranding();
		// The catalog-defined blueprint and realm IDs are optional. When either is null, no new
		// value is written and a value from an earlier file remains.
		if (branding.getCatalogDefinedID() != null) {
			installProperties.put("blueprint.id",
					branding.getCatalogDefinedID());
		}
		if (branding.getCatalogDefinedRealmID() != null) {
			installProperties.put("realm.id",
					branding.getCatalogDefinedRealmID());
		}

		// save the install date
		installProperties.put("install.date",
				String.valueOf(System.currentTimeMillis()));

		// save the executable to launch
		String exename = P2LauncherServices.getDefault().getExecutableFilename(
				profile, new NullProgressMonitor());
		// exec holds the absolute path of the launcher executable resolved inside the profile's
		// install folder.
		installProperties.put("exec",
				new File(new File(profile
						.getProperty(IProfile.PROP_INSTALL_FOLDER)), exename)
						.getAbsolutePath());

		// Service names are joined with "|", so {a, b} becomes "a|b" in HashSet iteration order.
		// With no services the key is not written, and a previously stored value remains.
		StringBuffer sb = new StringBuffer();
		for (String value : readInstalledServices(profile)) {
			if (sb.length() > 0)
				sb.append("|");
			sb.append(value);
		}
		if (sb.length() > 0) {
			installProperties.put("service", sb.toString());
		}

		// write out to the properties file
		writeProperties(installProperties, installPropertiesFile,
				"Installed profile metadata for " + profile.getProfileId());
	}

	// Collects Pulse-Remote-Service values from every installable unit in the profile that uses
	// the OSGi touchpoint. For each one, the "manifest" instruction body is parsed as a bundle
	// manifest. Units without touchpoint data, a manifest, or the header are skipped.
	private Set<String> readInstalledServices(IProfile profile) {
		Set<String> result = new HashSet<String>();
		for (IInstallableUnit unit : profile.query(QueryUtil.createIUAnyQuery(),
				new NullProgressMonitor()).toSet()) {
			if (!"org.eclipse.equinox.p2.osgi".equals(unit.getTouchpointType()
					.getId())) {
				continue;
			}
			Collection<ITouchpointData> availableTouchPointData = unit
					.getTouchpointData();
			if (availableTouchPointData == null) {
				continue;
			}
			for (ITouchpointData data : availableTouchPointData) {
				ITouchpointInstruction manifest = data.getInstructions().get(
						"manifest");
				if (manifest == null) {
					continue;
				}
				String body = manifest.getBody();
				if (body == null) {
					continue;
				}

				ManifestElement[] elements = null;
				try {
					Map<String, String> map = new HashMap<String, String>();
					// getBytes uses the platform default charset to turn the manifest text back
					// into a stream for the parser.
					ManifestElement.parseBundleManifest(
							new ByteArrayInputStream(body.getBytes()), map);
					String header = map.get("Pulse-Remote-Service");
					if (header == null) {
						continue;
					}
					elements = ManifestElement.parseHeader(
							"Pulse-Remote-Service", header);
				} catch (Exception e) {
					// A malformed manifest only skips that touchpoint data entry; the scan carries
					// on with the rest.
					InstallLog.install().log(
							Level.WARNING,
							"Could not parse MANIFEST for " + unit.getId(), e);
					continue;
				}
				if (elements == null) {
					continue;
				}

				// Each clause contributes all of its value components. Example: the header "a;b,
				// c" adds a, b and c to the set, and duplicates across units collapse.
				for (ManifestElement element : elements) {
					for (String value : element.getValueComponents()) {
						result.add(value);
					}
				}
			}
		}
		return result;
	}

	// The stream is closed in finally even if store fails. Any IOException becomes an unchecked
	// RuntimeException that aborts the install.
	private void writeProperties(Properties properties, File file,
			String comment) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			try {
				properties.store(bos, comment);
			} finally {
				bos.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(MessageFormat.format(
					"Could not persist install properties to [{0}]",
					file.getAbsolutePath()), e);
		}
	}

	// Unlike writeProperties, failures here are only logged as a warning, without the exception.
	// The caller then continues with partially or wholly empty properties.
	private void readProperties(Properties properties, File file) {
		try {
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(file));
			try {
				properties.load(bis);
			} finally {
				bis.close();
			}
		} catch (IOException e) {
			InstallLog.install().log(
					Level.WARNING,
					MessageFormat.format(
							"Could not read properties from [{0}]",
							file.getAbsolutePath()));
		}
	}

	// Default hook: lets the bridge post-process the profile for this blueprint. Subclasses can
	// override it to change or skip that step.
	protected void updateProfileConfigIni(P2Bridge bridge, ClientBlueprint bp,
			IProfile profile) throws CoreException {
		bridge.postProcessProfileAfterChanges(bp, profile);
	}

	/**
	 * Describes the exception issue, if possible.
	 * 
	 * @param status
	 *            the status with the exception
	 * @param context
	 *            the context to update if able to describe the exception in a
	 *            more readable format
	 * 
	 * @return <code>true</code> if able to describe the exception in a more
	 *         readable format, <code>false</code> otherwise
	 */
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext context) {
		final Throwable exception = status.getException();
		// MalformedURLException is checked before IOException because it is a subclass of it; the
		// order keeps the more specific invalid-URL description.
		if (exception instanceof MalformedURLException) {
			final IConfigurationContext c = getContextProvider().getContext(
					IConfigurationContext.class);
			context.setSimpleErrorDescription(c
					.get(MisconfiguredInstallerKeys.ERROR_INVALID_URL));
			return true;
		}

		if (exception instanceof IOException) {
			final IConfigurationContext c = getContextProvider().getContext(
					IConfigurationContext.class);
			context.setSimpleErrorDescription(c
					.get(AbstractP2EngineInstallKeys.ERROR_DESCRIPTION_IO));
			return true;
		}

		// For a CoreException only its direct cause is examined; an IOException nested deeper is
		// not recognised and false is returned.
		if (exception instanceof CoreException) {
			final CoreException cException = (CoreException) exception;
			final Throwable cause = cException.getCause();
			if (cause instanceof IOException) {
				final IConfigurationContext c = getContextProvider()
						.getContext(IConfigurationContext.class);
				context.setSimpleErrorDescription(c
						.get(AbstractP2EngineInstallKeys.ERROR_DESCRIPTION_IO));
				return true;
			}
		}

		return false;
	}

	protected void markBlueprintApplied(ClientBlueprint bp,
			IClientBlueprintMeta meta, IProfile profile, String typeDescription)
			throws IOException {
		// The default marks the blueprint applied with the final flag set to true; subclasses may
		// override this to change how it is recorded.
		bp.markApplied(meta, profile, typeDescription, true);
	}

	// Rewrites the launcher ini into a sibling ".new" file, then replaces the original with it. It
	// points -configuration and the line after -install at the profile's install folder, and adds
	// platform-specific VM arguments. A missing ini leaves everything unchanged.
	private void updateLauncherIniSettings(IProfile profile)
			throws CoreException {
		File launcherIni = P2LauncherServices.getDefault()
				.getLauncherConfigurationFile(profile);
		if (!launcherIni.exists())
			return;

		File newini = new File(launcherIni.getAbsolutePath() + ".new");
		try {
			boolean foundConfig = false;

			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(launcherIni));
			// Peeks at the first five bytes for an encoding marker, then resets so the reader sees
			// the whole file. An empty file reads -1, which Math.max turns into 0, giving an empty
			// string and no marker.
			bis.mark(100);
			byte[] buffer = new byte[5];
			int bufferLength = Math.max(bis.read(buffer), 0);
			bis.reset();
			String encoding = null;
			// A "#ansi" marker selects ISO-8859-1 and "#utf8" selects UTF-8. Without either, the
			// reader falls back to the platform default charset.
			if ("#ansi".equals(new String(buffer, 0, bufferLength, "ISO-8859-1"))) {
				encoding = "ISO-8859-1";
			} else if ("#utf8".equals(new String(buffer, 0, bufferLength, "UTF-8"))) {
				encoding = "UTF-8";
			}
			BufferedReader reader;
			if (encoding == null) {
				reader = new BufferedReader(new InputStreamReader(bis));
			} else {
				reader = new BufferedReader(new InputStreamReader(bis, encoding));
			}
			try {

				String configDir = new File(profile
						.getProperty(IProfile.PROP_INSTALL_FOLDER),
						"configuration").getAbsolutePath();
				PrintWriter pw;
				// On win32 with the i18n property set, or unset since it defaults to true, the new
				// file is written as UTF-8 with a #utf8 marker. Every other case writes ISO-8859-1
				// with an #ansi marker.
				if ("win32".equals(Platform.getOS())
						&& DelegatingPropertyService
								.getInstance()
								.getBooleanProperty(
										"com.privavik.pulse.common.enable.i18n.eclipse.exe.support",
										true)) {
					pw = new PrintWriter(newini, "UTF-8");
					pw.println("#utf8 (do not remove)");
				} else {
					pw = new PrintWriter(newini, "ISO-8859-1");
					pw.println("#ansi (do not remove)");
				}
				try {
					boolean addSmallTextOption = "macosx"
							.equals(Platform.getOS());
					boolean foundVMArgs = false;
					boolean foundInstallArg = false;
					String expectedInstall = new File(
							profile.getProperty(IProfile.PROP_INSTALL_FOLDER))
							.getAbsolutePath();
					String line;
					// Each line is trimmed and blank lines are dropped, so the rewritten file has
					// no empty lines.
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.length() == 0)
							continue;

						// The line after -install is replaced with the install folder. Example:
						// "-install" followed by "/old" becomes "-install" followed by the
						// profile's install path.
						if (foundInstallArg) {
							pw.println(expectedInstall);
							foundInstallArg = false;
							continue;
						}

						// The following line, the old configuration path, is consumed and replaced
						// with configDir. Example: "-configuration", "/old/conf" becomes
						// "-configuration", "<install>/configuration".
						if (line.equals("-configuration")) {
							reader.readLine();
							pw.println(line);
							pw.println(configDir);
							foundConfig = true;
							continue;
						} else if (!foundConfig && line.equals("-vmargs")) {
							pw.println("-configuration");
							pw.println(configDir);
							foundConfig = true;
						}

						if (line.equals("-install")) {
							foundInstallArg = true;
						}

						if (line.equals("-vmargs")) {
							foundVMArgs = true;
						}

						// On macOS the small-fonts option is appended only if the file does not
						// already contain it.
						if (line.equals("-Dorg.eclipse.swt.internal.carbon.smallFonts")) {
							addSmallTextOption = false;
						}
						pw.println(line);
					}
					// A file with neither -configuration nor -vmargs gets -configuration appended
					// at the end.
					if (!foundConfig) {
						pw.println("-configuration");
						pw.println(configDir);
						foundConfig = true;
					}
					if (addSmallTextOption) {
						if (!foundVMArgs) {
							pw.println("-vmargs");
							foundVMArgs = true;
						}
						pw.println("-Dorg.eclipse.swt.internal.carbon.smallFonts");
					}
					// When the user-home override system property is set, -Duser.home is appended
					// in the VM arguments section, adding -vmargs first if the file had none.
					if (System
							.getProperty("com.privavik.override.user.home") != null) {
						if (!foundVMArgs) {
							pw.println("-vmargs");
							foundVMArgs = true;
						}
						pw.println("-Duser.home="
								+ System.getProperty("com.privavik.override.user.home"));
					}
				} finally {
					pw.close();
				}
				// PrintWriter swallows IOExceptions, so checkError is the only way to detect a
				// failed write before the original is replaced.
				if (pw.checkError()) {
					throw new IOException(MessageFormat.format(
							"Could not write [{0}]", newini.getAbsolutePath()));
				}
			} finally {
				reader.close();
			}

			// The original is deleted before the rename. Any IOException from reading or writing
			// is reported as a CoreException with the original as its cause.
			launcherIni.delete();
			SafeFileUtil.safeRename(newini, launcherIni);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					AbstractP2EngineInstallProcessor.class.getName(),
					"Could not update launcher ini to correctly point to the configuration directory",
					e));
		}
	}

	protected void operationCompleted(ClientBlueprint bp) {
	}

	private String dumpStatus(IStatus s) {
		final StringWriter sw = new StringWriter();
		appendStatus(s, new PrintWriter(sw));
		return sw.toString();
	}

	// Walks the status tree depth-first, printing each parent before its children. An OK
	// multi-status prints nothing itself, but its children are still visited.
	private void appendStatus(IStatus s, PrintWriter pw) {
		if (s.isMultiStatus()) {
			printStatus(s, pw);
			// append any children after the parent
			IStatus[] children = s.getChildren();
			if (children == null)
				return;
			for (IStatus child : children)
				appendStatus(child, pw);
		} else {
			printStatus(s, pw);
		}
	}

	private void printStatus(IStatus s, PrintWriter pw) {
		// OK statuses are left out, so the dump lists only the entries that carry a problem, each
		// followed by its stack trace if it has one.
		if (s.isOK())
			return;
		pw.println(s);
		Throwable t = s.getException();
		if (t != null)
			t.printStackTrace(pw);
	}

	/**
	 * Gets the client blueprint.
	 * 
	 * @param blueprint the blueprint meta of the profile
	 * 
	 * @return the client blueprint to use during the install
	 */
	protected abstract ClientBlueprint getClientBlueprint(
			IClientBlueprintMeta blueprint);

	/**
	 * Gets the operands necessary for provisioning artifacts to this install.
	 * 
	 * @return must return value - possibly an empty array
	 */
	protected abstract Operand[] getOperands();

	private IProfileP2Context getProfileContext() {
		return getContextProvider().getContext(IProfileP2Context.class);
	}

	private IProfile getProfile(IProfileP2Context context) {
		return context.getProfile();
	}

	private IClientBlueprintMeta getBlueprintMeta() {
		return getContextProvider().getContext(IProfileP2Context.class)
				.getBlueprintForProfile();
	}

	// Only a real change of state is stored and forwarded; calling it twice with the same value
	// notifies the delegate once.
	public void updateBlockCancel(boolean block) {
		if (block != blockedCancel) {
			blockedCancel = block;
			if (callbackDelegate != null) {
				callbackDelegate.updateBlockCancel(block);
			}
		}
	}

	public boolean isCancelBlocked() {
		return blockedCancel;
	}

	// Replaces any earlier delegate; passing null stops forwarding, while the flag itself keeps
	// being tracked.
	public void setBlockedCallback(IBlockedCallback callback) {
		this.callbackDelegate = callback;
	}

}
