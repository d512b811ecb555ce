/*
 * Installs a set of root installable units into a fresh p2 profile rooted at the request's install
 * directory, then patches the launcher and configuration files of the result. installProcess first
 * drops cached repositories for the install directory and builds a provisioning context over the
 * request's update sites. It then creates a uniquely named profile, has resolve turn root IU ids
 * into a plan, and runs that plan through the engine. Afterwards it calls fixIniPlacementOnMac,
 * updateEclipseIni and updateConfigIni in that order. The Mac step must come first because the
 * launcher ini edit needs exactly one .ini file directly in the install directory.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.server.delivery.api.InstallProcessRequest;
import com.privavik.pulse.server.delivery.api.JavaVMDescriptor;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.director.ProfileChangeRequest;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class DeliveryInstallProcessHandler {

	/**
	 * Runs the whole install under a monitor of 100 units, split 10/30/60 across metadata loading,
	 * resolution and engine execution. A failing step throws CoreException, so none of the later
	 * steps run.
	 */
	@SuppressWarnings("restriction")
	public void installProcess(InstallProcessRequest request,
			IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, "Installing "
				+ request.getProcessName(), 100);
		File installDirectory = request.getInstallDirectory();

		// clear in-memory caches to force a reload of cached metadata
		Set inMemoryLoc = new HashSet();
		// Only the install directory's URI is evicted, so repositories cached from an earlier
		// install into the same folder are reloaded rather than reused; other cached repositories
		// stay.
		inMemoryLoc.add(installDirectory.toURI());
		P2Accessor.AbstractRepositoryManager_clearSpecificInMemoryRepos(
				(AbstractRepositoryManager) P2Provider
						.service(IMetadataRepositoryManager.class),
				inMemoryLoc);
		// The artifact manager keeps its own cache, so it is cleared separately with the same
		// location set.
		P2Accessor.AbstractRepositoryManager_clearSpecificInMemoryRepos(
				(AbstractRepositoryManager) P2Provider
						.service(IArtifactRepositoryManager.class),
				inMemoryLoc);

		IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper
				.getService(Activator.getContext(),
						IProvisioningAgent.SERVICE_NAME);
		IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);
		ProvisioningContext context = new ProvisioningContext(agent);
		// The same update-site URIs serve as both metadata and artifact repositories.
		URI[] uris = request.getUpdateSiteURIs().toArray(
				new URI[request.getUpdateSiteURIs().size()]);
		context.setArtifactRepositories(uris);
		context.setMetadataRepositories(uris);
		// Metadata is loaded from the sites here, and resolve queries this result rather than the
		// repository managers.
		IQueryable<IInstallableUnit> metadata = context.getMetadata(progress
				.newChild(10));

		// build up properties for p2
		Map<String, String> props = new HashMap<String, String>();
		// The install folder doubles as the p2 cache, so downloaded artifacts land inside the
		// installation itself.
		props.put("org.eclipse.equinox.p2.installFolder",
				installDirectory.getAbsolutePath());
		props.put("org.eclipse.equinox.p2.cache",
				installDirectory.getAbsolutePath());
		props.put("org.eclipse.equinox.p2.name", request.getProcessName());

		String os = Platform.getOS();
		String ws = Platform.getWS();
		// Architecture defaults to x86 on every OS, while macosx forces cocoa and x86_64. For
		// example, Linux with gtk yields "osgi.os=linux,osgi.ws=gtk,osgi.arch=x86".
		String arch = "x86";
		if ("macosx".equals(os)) {
			ws = "cocoa";
			arch = "x86_64";
		}
		// check if we need to override the arch
		String overrideArch = request.getAlternateArchitecture();
		// An override is honoured only when it is exactly x86 or x86_64. Any other value,
		// including null, keeps the default, so a Mac request can still be forced to x86.
		if (overrideArch != null
				&& ("x86".equals(overrideArch) || "x86_64"
						.equals(overrideArch))) {
			arch = request.getAlternateArchitecture();
		}

		props.put("org.eclipse.equinox.p2.environments", "osgi.os=" + os + ","
				+ "osgi.ws=" + ws + "," + "osgi.arch=" + arch);
		props.put("org.eclipse.update.install.features", "true");
		props.put("org.eclipse.equinox.p2.roaming", "false");

		// create a new profile and resolve the root IUs against it
		IProvisioningPlan plan;
		IProfile profile;
		IProfileRegistry registry = (IProfileRegistry) agent
				.getService(IProfileRegistry.SERVICE_NAME);
		try {
			// Appending the current time in milliseconds keeps profile ids distinct across
			// repeated installs of the same process name.
			profile = registry.addProfile(request.getProcessName() + " - "
					+ System.currentTimeMillis(), props);
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR,
					Activator.PLUGIN_ID,
					"Unable to creat profile for process "
							+ request.getProcessName(), e));
		}
		plan = resolve(request.getRootIUs(), progress.newChild(30), planner,
				context, metadata, profile);

		// A plan with a non-OK status, such as unsatisfied requirements, is rethrown before the
		// engine writes anything.
		if (!plan.getStatus().isOK()) {
			throw new CoreException(plan.getStatus());
		}

		// make sure the install directory exists
		installDirectory.mkdirs();
		// perform install on new profile
		IEngine engine = (IEngine) agent.getService(IEngine.SERVICE_NAME);
		// The engine runs the plan with the default phase set, and the ini files are touched only
		// after it succeeds.
		IStatus result = engine.perform(plan,
				PhaseSetFactory.createDefaultPhaseSet(), progress.newChild(60));
		if (!result.isOK()) {
			throw new CoreException(result);
		}

		// fix <proc>.ini placement on Mac if needed
		fixIniPlacementOnMac(installDirectory);

		// update <proc>.ini
		updateEclipseIni(installDirectory, request);

		// update config.ini
		updateConfigIni(installDirectory, request);
	}

	/**
	 * Merges the request's extra properties into configuration/config.ini, overwriting keys of the
	 * same name and adding new ones, then writes the file back. A missing file fails early; with
	 * no extra properties the file is still rewritten.
	 */
	private void updateConfigIni(File installDirectory,
			InstallProcessRequest request) throws CoreException {
		File configIni = new File(installDirectory, "configuration/config.ini");
		if (!configIni.exists()) {
			throw new CoreException(new Status(IStatus.ERROR,
					Activator.PLUGIN_ID,
					"Unable to find config.ini for process, "
							+ "were the right root IUs specified?"));
		}
		try {
			SortedProperties props = new SortedProperties();
			props.load(configIni);
			if (request.getExtraConfigIniProperties() != null) {
				for (Map.Entry<String, String> entry : request
						.getExtraConfigIniProperties().entrySet()) {
					props.setProperty(entry.getKey(), entry.getValue());
				}
			}
			props.save(configIni, "Updated when provisioning "
					+ request.getProcessName());
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR,
					Activator.PLUGIN_ID, "Unable to update config.ini for process", e));
		}
	}

	/**
	 * Rewrites the single launcher ini in the install directory. The original is renamed to
	 * <name>.orig, then read back and copied with each line trimmed, while a -vm entry and the
	 * request's extra arguments are spliced in. Zero or several .ini files, or an unlistable
	 * directory, abort the update.
	 */
	private void updateEclipseIni(File installDirectory,
			InstallProcessRequest request) throws CoreException {
		File[] iniFiles = installDirectory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".ini");
			}
		});
		if (iniFiles == null || iniFiles.length != 1) {
			throw new CoreException(new Status(IStatus.ERROR,
					Activator.PLUGIN_ID,
					"Unable to find ini file for executable, "
							+ "were the right root IUs specified?"));
		}
		File origIni = new File(iniFiles[0].getParentFile(), iniFiles[0]
				.getName() + ".orig");
		iniFiles[0].renameTo(origIni);
		try {
			BufferedReader reader = new BufferedReader(new FileReader(origIni));
			try {
				PrintWriter writer = new PrintWriter(
						new FileWriter(iniFiles[0]));
				try {
					String line;
					// jvmSet makes addJVMArg run at most once and is skipped entirely if the file
					// already has -vm. vmArgsFound decides whether extra VM arguments need their
					// own -vmargs line.
					boolean jvmSet = false;
					boolean vmArgsFound = false;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.equals("-vm")) {
							jvmSet = true;
						} else if (line.equals("-vmargs")) {
							// if we have no -vm, we need to add it before
							// -vmargs
							if (!jvmSet) {
								jvmSet = true;
								addJVMArg(writer, request);
							}
							// write in the extra command line arguments, if
							// given
							if (request.getExtraCommandLineArguments() != null) {
								// Command-line arguments go before -vmargs because the Eclipse
								// launcher passes everything after -vmargs to the VM.
								for (String arg : request
										.getExtraCommandLineArguments()) {
									writer.println(arg);
								}
							}
							vmArgsFound = true;
						}
						// The original line is copied after any injected lines, so -vmargs itself
						// follows the inserted -vm pair and arguments.
						writer.println(line);
					}
					// With no -vmargs in the file, everything is appended at the end. Example:
					// "-startup", "plugins/a.jar" plus VM arg "-Xmx1g" becomes those two lines,
					// then -vm and the JVM path, then the extra command-line args, then "-vmargs"
					// and "-Xmx1g".
					if (!jvmSet) {
						addJVMArg(writer, request);
					}
					if (!vmArgsFound) {
						if (request.getExtraCommandLineArguments() != null) {
							for (String arg : request
									.getExtraCommandLineArguments()) {
								writer.println(arg);
							}
						}
					}
					// write in the extra vm arguments, if given
					if (request.getExtraVMArguments() != null
							&& !request.getExtraVMArguments().isEmpty()) {
						// If the file had -vmargs, the lines after it form the VM section, so
						// appending at the end keeps the new arguments inside it.
						if (!vmArgsFound) {
							writer.println("-vmargs");
						}
						for (String arg : request.getExtraVMArguments()) {
							writer.println(arg);
						}
					}
				} finally {
					writer.close();
				}
			} finally {
				reader.close();
			}
			// The .orig file is removed only after both streams close without an exception; on
			// failure it stays beside the partly written ini.
			origIni.delete();
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR,
					Activator.PLUGIN_ID,
					"Unable to update Eclipse's ini file for process", e));
		}
	}

	/**
	 * Without an alternate JVM, the path is a fixed per-OS location under the parent directory of
	 * the file named by the pulse.control.file system property. On an OS other than macosx, linux
	 * or win32 nothing is written. With an alternate, the path is its java home joined with its
	 * executable path.
	 */
	private void addJVMArg(PrintWriter writer, InstallProcessRequest request) {
		JavaVMDescriptor alternate = request.getAlternateJVM();
		File jvm = null;
		if (alternate == null) {
			File controlFile = new File(System.getProperty("pulse.control.file")).getParentFile();
			if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
				jvm = new File(controlFile, "server/jre/jre/lib/server/libjvm.dylib"); //$NON-NLS-1$
			}
			if ("linux".equals(Platform.getOS())) { //$NON-NLS-1$
				jvm = new File(controlFile, "server/jre/jre/lib/i386/client/libjvm.so"); //$NON-NLS-1$
			}
			if ("win32".equals(Platform.getOS())) { //$NON-NLS-1$
				jvm = new File(controlFile, "server/jre/jre/bin/client/jvm.dll"); //$NON-NLS-1$
			}
		} else {
			jvm = new File(alternate.getJavaHome(),
					alternate.getExecutablePath());
		}
		if (jvm != null) {
			writer.println("-vm");
			writer.println(jvm.getAbsolutePath());
		}
	}

	/**
	 * On macOS the launcher ini ships inside the .app bundle. It is copied to the install
	 * directory with every "../../../" removed, so "../../../plugins/x.jar" becomes
	 * "plugins/x.jar", and then the whole bundle is deleted. The bundle is deleted even when no
	 * single ini was found; if the copy fails, the partial copy is removed and the bundle kept.
	 * Nothing happens unless exactly one .app exists.
	 */
	private void fixIniPlacementOnMac(File installDirectory) {
		if ("macosx".equals(Platform.getOS())) {
			// on the mac, the ini file is within the app folder, need to move it out
			File[] appBundleFile = installDirectory.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".app");
				}
			});
			if (appBundleFile.length == 1) {
				// load ini file content
				File[] iniFiles = new File(appBundleFile[0], "Contents/MacOS")
						.listFiles(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								return name.endsWith(".ini");
							}
						});
				if (iniFiles != null && iniFiles.length == 1) {
					try {
						BufferedReader reader = new BufferedReader(
								new FileReader(iniFiles[0]));
						try {
							PrintWriter writer = new PrintWriter(new FileWriter(
									new File(installDirectory, iniFiles[0].getName())));
							try {
								String line;
								while ((line = reader.readLine()) != null) {
									line = line.replace("../../../", "");
									writer.println(line);
								}
								// PrintWriter hides write errors, so they are checked here
								if (writer.checkError()) {
									throw new IOException("Unable to write " + iniFiles[0].getName());
								}
							} finally {
								writer.close();
							}
						} finally {
							reader.close();
						}
					} catch (Exception ee) {
						// keep the bundle so its ini is not lost
						new File(installDirectory, iniFiles[0].getName()).delete();
						return;
					}
				}
				// delete the .app bundle
				PlatformServices.getInstance().deleteAll(
						appBundleFile[0], new NullProgressMonitor());
			}
		}
	}

	/**
	 * Builds one change request that adds, for each root IU id, one matching unit from the loaded
	 * metadata, then asks the planner for a plan. An id with no match throws immediately, so a
	 * plan exists only when every root was found.
	 */
	private IProvisioningPlan resolve(Set<String> rootIUs,
			IProgressMonitor monitor, IPlanner planner,
			ProvisioningContext context,
			IQueryable<IInstallableUnit> metadata, IProfile current)
			throws CoreException {
		IProfileChangeRequest changes = new ProfileChangeRequest(current);
		Iterator<String> it = rootIUs.iterator();
		while (it.hasNext()) {
			String id = it.next();
			Collection<IInstallableUnit> availIUs = metadata.query(
					QueryUtil.createIUQuery(id), monitor).toSet();
			if (availIUs.isEmpty()) {
				throw new CoreException(new Status(IStatus.ERROR,
						Activator.PLUGIN_ID, "Unable to find " + id
								+ " that was requested to be installed"));
			} else {
				TreeSet<IInstallableUnit> sorted = new TreeSet<IInstallableUnit>(
						availIUs);
				// The TreeSet orders the candidates by their natural ordering, and last() takes
				// the greatest, so exactly one unit is added per id.
				changes.add(sorted.last());
			}
		}
		return planner.getProvisioningPlan(changes, context, monitor);
	}
}
