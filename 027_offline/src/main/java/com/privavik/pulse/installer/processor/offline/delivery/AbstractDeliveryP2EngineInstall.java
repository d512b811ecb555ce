/*
 * Runs a delivery package install as one processor step: the subclass's operands, plus one
 * recording the package GUID on the profile, go through the agent's p2 engine, then the refreshed
 * profile drives the metadata file, config.ini, the uninstaller, the shortcuts and the registry
 * entry. A cancel or cancelled status from the engine ends the step early with nothing written,
 * while an error status aborts it. Uninstaller and shortcut failures only add warnings. The
 * cancel-blocking state is kept here and passed on to a delegate callback, and it is set only once
 * the whole install has succeeded.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.client.common.shortcut.IUndoShortcutsDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IBlockedCallback;
import com.privavik.pulse.installer.processor.ICancelBlockingProcessor;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.common.CommonRegistryKeys;
import com.privavik.pulse.installer.processor.offline.common.CommonShortcutKeys;
import com.privavik.pulse.installer.processor.offline.perform.AbstractP2EngineInstallKeys;
import com.privavik.pulse.installer.processor.offline.perform.InstallerPhaseSet;
import com.privavik.pulse.installer.processor.offline.perform.JREConfiguration;
import com.privavik.pulse.installer.processor.offline.perform.UndoShortcutCreationRunnable;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.eclipseaccess.RunOncePerPhaseOperand;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.PropertyOperand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Installs a delivery package into its own installation: the operands run through the p2 engine
 * of the installation's agent, then the installation records what it is (the package metadata
 * under configuration/com.privavik.pulse.client.delivery.package.runtime/current, its p2 profile
 * and package in configuration/config.ini), gets its uninstaller and shortcuts, and is registered
 * with the delivery center registry under the package's GUID.
 */
@ContextConsumer({ IProfileP2Context.class, IInstallerInstanceContext.class, IConfigurationContext.class,
		IInstallerDataSourceContext.class, IUndoInstallContext.class, IShortcutsInformationContext.class,
		IInstallerCrashContext.class, ICommonDirectoriesContext.class, IInstallerWarningContext.class,
		IDeliveryPackageMetaContext.class, IDeliveryPackageP2AgentContext.class,
		IDeliveryPackageVersionArchitectureContext.class, IDeliveryPackageInstallationFolderContext.class })
@ConfigurationConsumer({ AbstractP2EngineInstallKeys.class, CommonShortcutKeys.class, CommonRegistryKeys.class })
public abstract class AbstractDeliveryP2EngineInstall extends ProcessorWithFatalErrorHandling
		implements ICancelBlockingProcessor, IBlockedCallback {

	/**
	 * The profile property naming the package installed as the profile.
	 */
	public static final String PACKAGE_GUID_PROPERTY = "com.privavik.pulse.delivery.package.guid";

	/**
	 * Where the installation keeps what the package is, for the installers that later upgrade,
	 * repair or remove it.
	 */
	public static final String RUNTIME_CONFIGURATION = "configuration/com.privavik.pulse.client.delivery.package.runtime/current";

	/**
	 * config.ini locations are relative to its own folder: this is the installation folder.
	 */
	private static final String INSTALL_FOLDER_FROM_CONFIGURATION = "@config.dir/../";

	// True once the install is done; only runWithErrorHandling sets it, through updateBlockCancel.
	private boolean blockedCancel;

	// Set by setBlockedCallback and may stay null, in which case block changes are only kept here.
	private IBlockedCallback callbackDelegate;

	/**
	 * The operands to perform on the profile.
	 */
	protected abstract Operand[] getOperands();

	@Override
	public int getTotalWork() {
		// A configured weight replaces the default: with no PROCESSOR_WEIGHT key this step counts
		// as 50.
		Integer weight = getContextProvider().getContext(IConfigurationContext.class)
				.get(AbstractP2EngineInstallKeys.PROCESSOR_WEIGHT);
		return weight != null ? weight.intValue() : 50;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// The 100 units are split as 80 for the engine, 5 for metadata and config.ini, 10 for the
		// uninstaller and 4 for shortcuts; done() in the finally block closes the remaining unit.
		SubMonitor progress = SubMonitor.convert(monitor, "Installing package", 100);
		try {
			IProvisioningAgent agent = getContextProvider().getContext(IDeliveryPackageP2AgentContext.class).getAgent();
			IProfileP2Context p2Context = getContextProvider().getContext(IProfileP2Context.class);
			IProfile profile = p2Context.getProfile();
			BundledDeliveryPackage deliveryPackage = getContextProvider().getContext(IDeliveryPackageMetaContext.class)
					.getPackage();

			// Copied into an ArrayList because the list Arrays.asList returns has a fixed size and
			// the adds below would fail on it.
			List<Operand> operands = new ArrayList<Operand>(Arrays.asList(getOperands()));
			// The old value is the profile's current GUID, which is null on a first install; the
			// new value is the package's GUID, so the profile names the package it now holds.
			operands.add(new PropertyOperand(PACKAGE_GUID_PROPERTY, profile.getProperty(PACKAGE_GUID_PROPERTY),
					deliveryPackage.getGUID()));
			operands.add(new RunOncePerPhaseOperand());
			// A provisioning context already set in the p2 context wins; otherwise a fresh one is
			// built on the package's agent.
			ProvisioningContext provisioningContext = p2Context.getProvisioningContext() != null
					? p2Context.getProvisioningContext()
					: new ProvisioningContext(agent);
			ProvisioningPlan plan = new ProvisioningPlan(profile, operands.toArray(new Operand[operands.size()]),
					provisioningContext);
			// the uninstaller and the shortcuts are made below, once the engine is done, not in its phases
			getContextProvider().getContext(IShortcutsInformationContext.class).setShortcutUpdatingEnabled(false);
			// The bridge's server URI comes from getServerURI and may be null when the installer
			// instance has no usable server setting.
			InstallerPhaseSet phaseSet = InstallerPhaseSet.createPhaseSet(getContextProvider(),
					new P2Bridge(new DefaultLocalEnvironment(getServerURI())), this, false);

			IStatus status;
			try {
				status = ((IEngine) agent.getService(IEngine.SERVICE_NAME)).perform(plan, phaseSet, progress.newChild(80));
			} catch (OperationCanceledException e) {
				return SequenceResult.createNext();
			}
			// ERROR is checked first, so a status carrying an error never reaches the warning
			// branch; the CoreException leaves through the finally block.
			if (status.matches(IStatus.ERROR))
				throw new CoreException(status);
			if (status.matches(IStatus.CANCEL))
				return SequenceResult.createNext();
			// A warning is recorded and the install goes on.
			if (status.matches(IStatus.WARNING))
				getContextProvider().getContext(IInstallerWarningContext.class).addWarning(status);

			// The profile is fetched again by id so that what follows reads the registry's state
			// after the engine ran, not the object held before the plan.
			profile = ((IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME))
					.getProfile(profile.getProfileId());
			if (profile == null)
				throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
						"Unable to find the package profile after installation; aborting."));
			// Later readers of the p2 context get the refreshed profile.
			p2Context.setProfile(profile);
			getContextProvider().getContext(IInstallerCrashContext.class).cleanupCrashFile();

			// The refreshed profile must carry its install folder property, since every file
			// written below is placed under it.
			File installFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
			// Metadata goes in before config.ini, and both go in before the uninstaller and
			// shortcuts are made.
			writeRuntimeMetadata(installFolder, deliveryPackage);
			updateConfigIni(profile, installFolder);
			progress.worked(5);

			// One date is taken here so the uninstaller shortcut is stamped with the moment the
			// install finished.
			Date installDate = new Date();
			DeliveryPackageProfileShortcuts shortcuts = new DeliveryPackageProfileShortcuts(profile,
					getContextProvider().getContext(IInstallerDataSourceContext.class),
					getContextProvider().getContext(IDeliveryPackageMetaContext.class),
					getContextProvider().getContext(IDeliveryPackageVersionArchitectureContext.class));
			// The same icon folder is handed to both the uninstaller shortcut and the package
			// shortcuts.
			File iconDirectory = new File(installFolder, "configuration/com.privavik.pulse.installer.shortcuts");
			ShortcutDefinition uninstallerShortcut = configureUninstaller(profile, shortcuts, installDate,
					iconDirectory, progress.newChild(10));
			// A null uninstaller shortcut, meaning there is none or it failed, is passed on as is.
			createShortcuts(deliveryPackage, shortcuts, uninstallerShortcut, iconDirectory, progress.newChild(4));

			File registered = getContextProvider().getContext(IDeliveryPackageInstallationFolderContext.class)
					.getFolder();
			// A folder from the installation-folder context takes the place of the profile's
			// folder in the registry; without one, the profile's folder is registered.
			DeliveryCenterRegistry.getInstance().setInstallationPath(deliveryPackage.getGUID(),
					registered != null ? registered : installFolder);
			// Only reached when every step above returned normally, so cancel stays free after an
			// early return or an exception.
			updateBlockCancel(true);
		} finally {
			// Runs on the early cancel returns and on exceptions as well, so the monitor always
			// ends.
			progress.done();
		}
		return SequenceResult.createNext();
	}

	private URI getServerURI() {
		try {
			return getContextProvider().getContext(IInstallerInstanceContext.class).getInstallerInstance()
					.getRuntimeSettings().getPulseServer().toURI();
		} catch (Exception e) {
			// Any failure along the chain, such as a missing setting, gives a null URI rather than
			// failing the install.
			return null;
		}
	}

	/**
	 * The properties the installed product's configuration/config.ini carries for its package,
	 * added to properties: its p2 profile and data area (locations relative to the installation
	 * folder, which prefix leads to), the package GUID and that it is a delivery package.
	 */
	public Properties getProfileConfigProperties(IProfile profile, Properties properties, String prefix) {
		properties.setProperty("eclipse.p2.profile", profile.getProfileId());
		// With the prefix "@config.dir/../" this yields "@config.dir/../p2", which is the p2
		// folder in the installation folder.
		properties.setProperty("eclipse.p2.data.area", prefix + "p2");
		// The profile must already hold the GUID property, because Properties refuses a null
		// value; after the engine run it has been set by the operand added in
		// runWithErrorHandling.
		properties.setProperty(PACKAGE_GUID_PROPERTY, profile.getProperty(PACKAGE_GUID_PROPERTY));
		properties.setProperty("com.privavik.pulse.delivery.profile", "true");
		return properties;
	}

	/**
	 * The configuration file of the profile's launcher.
	 */
	protected File getLauncherConfigurationFile(IProfile profile) throws CoreException {
		return P2LauncherServices.getDefault().getLauncherConfigurationFile(profile);
	}

	private void writeRuntimeMetadata(File installFolder, BundledDeliveryPackage deliveryPackage) throws Exception {
		// For example, an installation at D gets
		// D/configuration/com.privavik.pulse.client.delivery.package.runtime/current/metadata.xml.
		File metadata = new File(new File(installFolder, RUNTIME_CONFIGURATION), "metadata.xml");
		metadata.getParentFile().mkdirs();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// The root element is named "package", and the package's own toXML fills it in.
		Element root = document.createElement("package");
		document.appendChild(root);
		deliveryPackage.toXML(root);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// An existing metadata file is overwritten whole.
		try (OutputStream out = new FileOutputStream(metadata)) {
			transformer.transform(new DOMSource(document), new StreamResult(out));
		}
	}

	private void updateConfigIni(IProfile profile, File installFolder) throws IOException {
		File configIni = new File(installFolder, "configuration/config.ini");
		Properties properties = new SortedProperties();
		// Existing entries are loaded first so only the keys from getProfileConfigProperties are
		// replaced and all other settings are kept.
		if (configIni.isFile())
			try (InputStream in = new FileInputStream(configIni)) {
				properties.load(in);
			}
		getProfileConfigProperties(profile, properties, INSTALL_FOLDER_FROM_CONFIGURATION);
		configIni.getParentFile().mkdirs();
		// The merged set rewrites the whole file.
		try (OutputStream out = new FileOutputStream(configIni)) {
			properties.store(out, null);
		}
	}

	/**
	 * Puts the installer's uninstaller into the installation when the installer has one; its
	 * shortcut, null without one. A failure is a warning: the package is installed all the same.
	 */
	private ShortcutDefinition configureUninstaller(IProfile profile, DeliveryPackageProfileShortcuts shortcuts,
			Date installDate, File iconDirectory, IProgressMonitor monitor) {
		MInstallerInstance instance = getContextProvider().getContext(IInstallerInstanceContext.class)
				.getInstallerInstance();
		// Without an uninstaller there is nothing to configure, and createShortcuts then receives
		// null.
		if (!instance.hasUninstaller())
			return null;
		IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		// Read before the try block so the same message serves both the exception warning and the
		// configurer.
		String warningMessage = configuration.get(CommonRegistryKeys.ADD_REMOVE_CREATION_WARNING);
		try {
			ShortcutDefinition uninstallerShortcut = shortcuts.getUninstallerShortcut(installDate, iconDirectory);
			IStatus status = new DeliveryCenterConfigureUninstaller(instance,
					getContextProvider().getContext(IInstallerDataSourceContext.class),
					getContextProvider().getContext(IUndoInstallContext.class), configuration,
					getContextProvider().getContext(IProfileP2Context.class), new JREConfiguration(),
					getContextProvider().getContext(IInstallerWarningContext.class), uninstallerShortcut, warningMessage,
					null, false).work(monitor, profile);
			// A non-OK result is only a warning; the shortcut is still returned for
			// createShortcuts.
			if (!status.isOK())
				getContextProvider().getContext(IInstallerWarningContext.class).addWarning(status);
			return uninstallerShortcut;
		} catch (Exception e) {
			// Any exception, including one building the shortcut, ends up as a warning and returns
			// no shortcut.
			warn(warningMessage, e);
			return null;
		}
	}

	private void createShortcuts(BundledDeliveryPackage deliveryPackage, DeliveryPackageProfileShortcuts shortcuts,
			ShortcutDefinition uninstallerShortcut, File iconDirectory, IProgressMonitor monitor) {
		try {
			List<ShortcutDefinition> definitions = shortcuts.getShortcutDefinitions(iconDirectory);
			IUndoShortcutsDefinition undo = ShortcutServices.getDefault()
					.getUndoShortcutsDefinition(deliveryPackage.getGUID(), monitor);
			// The undo is registered before the sync, so it is in place even if the sync throws
			// part-way through.
			getContextProvider().getContext(IUndoInstallContext.class)
					.addUndoRunnable(new UndoShortcutCreationRunnable(undo));
			ShortcutServices.getDefault().syncShortcuts(deliveryPackage.getGUID(), definitions, uninstallerShortcut);
		} catch (Exception e) {
			// Any failure here is logged and warned with the configured shortcut message; the
			// install itself stands.
			warn(getContextProvider().getContext(IConfigurationContext.class).get(CommonShortcutKeys.WARNING_MESSAGE), e);
		}
	}

	private void warn(String message, Exception e) {
		// Each warning goes both to the install log and to the warning context, where it keeps the
		// exception.
		InstallLog.install().log(Level.WARNING, message, e);
		getContextProvider().getContext(IInstallerWarningContext.class).addWarning(
				new Status(IStatus.WARNING, "com.privavik.pulse.installer.processor.offline", message, e));
	}

	public void updateBlockCancel(boolean block) {
		// Only a real change is stored and forwarded, so setting the same value twice notifies the
		// delegate once.
		if (block != blockedCancel) {
			blockedCancel = block;
			if (callbackDelegate != null)
				callbackDelegate.updateBlockCancel(block);
		}
	}

	public boolean isCancelBlocked() {
		return blockedCancel;
	}

	public void setBlockedCallback(IBlockedCallback callback) {
		this.callbackDelegate = callback;
	}
}
