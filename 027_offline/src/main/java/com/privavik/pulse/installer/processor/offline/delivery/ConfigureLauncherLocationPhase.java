/*
 * Supplies a p2 engine phase that, for each operand, points the launcher data of the manipulator
 * found in the action parameters at the launcher's .ini file. The phase gives every operand the
 * same single action and adds its Eclipse touchpoint to each operand's parameters. The action
 * works out the file once and then keeps it. A profile property naming the file wins. Otherwise
 * the launcher name comes from a setLauncherName call in any installable unit's configure
 * instruction, defaulting to eclipse. That name becomes a per-OS executable path, and the .ini
 * beside it in the install folder is used. Undo applies the same setting but never reports
 * failure.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.EclipseTouchpoint;
import org.eclipse.equinox.internal.provisional.frameworkadmin.LauncherData;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.query.MatchQuery;

public class ConfigureLauncherLocationPhase extends Phase {

	/**
	 * Handed to actions under the "touchpoint" key. The same instance serves every operand of this
	 * phase.
	 */
	private EclipseTouchpoint touchpoint = new EclipseTouchpoint();
	/**
	 * A single action shared by all operands, so once a lookup succeeds the file it caches is
	 * reused for the rest of this phase instance.
	 */
	private ProvisioningAction action = new ConfigureLauncherLocation();

	public ConfigureLauncherLocationPhase(int weight) {
		super("configlocation", weight);
	}

	/**
	 * Each operand gets the same list holding the one shared action.
	 */
	protected List<ProvisioningAction> getActions(Operand operand) {
		return Collections.singletonList(action);
	}

	protected IStatus initializeOperand(IProfile profile, Operand operand, Map<String, Object> parameters,
			IProgressMonitor monitor) {
		parameters.put("touchpoint", touchpoint);
		return Status.OK_STATUS;
	}

	/**
	 * Figure out the launcher configuration file.
	 */
	private File getLauncherConfigurationFile(IProfile profile) throws CoreException {
		// An explicit profile property naming the file takes precedence, and the installable unit
		// query is then skipped.
		String value = profile.getProperty("org.eclipse.equinox.p2.launcherConfiguration");
		if (value != null)
			return new File(value);

		// Non-relative name for the running OS. On Windows it ends in .exe; on macOS it is a path
		// inside the .app bundle, e.g. Eclipse.app/Contents/MacOS/eclipse.
		String launcherName = getExecutableFilename(profile, Platform.getOS(), false, new NullProgressMonitor());
		// Drops the .exe so the .ini shares the executable's base name, e.g. foo.exe gives
		// foo.ini, while on Linux foo also gives foo.ini.
		if (launcherName.endsWith(".exe"))
			launcherName = launcherName.substring(0, launcherName.length() - 4);
		String result = profile.getProperty("org.eclipse.equinox.p2.installFolder");
		// Resolved against the install folder, e.g. on macOS this gives
		// installFolder/Eclipse.app/Contents/MacOS/eclipse.ini.
		return new File(result, launcherName + ".ini");
	}

	/**
	 * Get the filename of the executable. Uses the launcher name declared in the
	 * touchpoint data if there is one, else "eclipse". Throws for an unknown OS.
	 */
	private String getExecutableFilename(IProfile profile, String os, boolean relative, IProgressMonitor monitor)
			throws CoreException {
		// One-element array so the anonymous query below can record what it finds. The first
		// non-empty name seen is kept.
		final String[] foundName = new String[1];
		// The query visits every installable unit in the profile and reads only the configure
		// instruction of each touchpoint data entry.
		profile.query(new MatchQuery<IInstallableUnit>() {
			public boolean isMatch(IInstallableUnit candidate) {
				for (final ITouchpointData datum : candidate.getTouchpointData()) {
					final Map<String, ITouchpointInstruction> instructions = datum.getInstructions();
					final ITouchpointInstruction instruction = instructions.get("configure");
					if (instruction != null) {
						final String body = instruction.getBody();
						if (body != null && body.trim().length() != 0) {
							String name = readLauncherName(body);
							if (name != null && name.length() != 0) {
								if (foundName[0] == null) {
									foundName[0] = name;
								} else if (!foundName[0].equals(name)) {
									// A later, different name is only logged; the first one found
									// stays in use.
									Logger.getLogger(getClass().getName())
											.warning("Multiple IUs declared the launcher name.  Using " + foundName[0]
													+ " but another option is " + name);
								}
							}
						}
					}
				}
				// Never matches: the query runs only for its effect on foundName, not for its
				// result.
				return false;
			}
		}, monitor);

		String launcherName = foundName[0];
		if (launcherName == null) {
			launcherName = "eclipse";
		}
		// Windows appends .exe unless the declared name already ends with it; Linux returns the
		// bare name.
		if (Platform.OS_WIN32.equals(os)) {
			return launcherName.endsWith(".exe") ? launcherName : (launcherName + ".exe");
		}
		if (Platform.OS_LINUX.equals(os))
			return launcherName;
		if (Platform.OS_MACOSX.equals(os)) {
			// The MacOS folder is taken as a sibling of the install folder, e.g. install folder
			// X.app/Contents/Eclipse gives X.app/Contents/MacOS.
			final File cwd = new File(new File(profile.getProperty("org.eclipse.equinox.p2.installFolder")).getParentFile(),
					"MacOS");
			if (relative && new File(cwd, launcherName).isFile())
				return "../MacOS/" + launcherName;
			// The default name maps to the capitalised Eclipse.app bundle; any other name n
			// becomes n.app/Contents/MacOS/n.
			if ("eclipse".equals(launcherName))
				return "Eclipse.app/Contents/MacOS/eclipse";
			return launcherName + ".app/Contents/MacOS/" + launcherName;
		}
		// Any OS other than win32, linux or macosx ends the lookup with an error status.
		throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec",
				"Unrecognized OS for launching software: " + os));
	}

	/**
	 * Returns the value of the name argument of the first setLauncherName call in an instruction
	 * body, or null when the call is absent or has no name argument.
	 */
	String readLauncherName(String body) {
		int setLauncherName = body.indexOf("setLauncherName");
		if (setLauncherName >= 0) {
			int open = body.indexOf('(', setLauncherName + 1);
			// Text between the parentheses after the call name, e.g. setLauncherName(name:foo)
			// gives name:foo.
			String allStuff = body.substring(open + 1, body.indexOf(')', open + 1));
			StringTokenizer tokens = new StringTokenizer(allStuff, ",");
			while (tokens.hasMoreTokens()) {
				// Each comma-separated argument must be exactly key:value. An argument with no
				// colon or with extra colons is skipped, and both sides are trimmed.
				String[] singleArgument = tokens.nextToken().split(":");
				if (singleArgument.length == 2) {
					if ("name".equals(singleArgument[0].trim())) {
						return singleArgument[1].trim();
					}
				}
			}
		}
		return null;
	}

	private class ConfigureLauncherLocation extends ProvisioningAction {

		/**
		 * Null until a lookup succeeds; after that it is reused by every later execute and undo on
		 * this action.
		 */
		private File launcherConfigFile = null;

		public IStatus execute(Map<String, Object> parameters) {
			// Locking on the class object makes the lookup run one thread at a time, across all
			// instances.
			synchronized (ConfigureLauncherLocation.class) {
				if (launcherConfigFile == null)
					try {
						// On any failure the field stays null, so the next call tries again.
						// Meanwhile this call leaves the launcher data untouched and reports an
						// error.
						launcherConfigFile = getLauncherConfigurationFile(
								(IProfile) parameters.get("profile"));
					} catch (Throwable t) {
						// A CoreException, such as the unrecognised-OS error, passes its own
						// status through. Any other throwable is wrapped in an error status.
						if (t instanceof CoreException)
							return ((CoreException) t).getStatus();
						return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec",
								"Unable to determine the launcher configuration file.", t);
					}
			}
			// Reached only once the file is known. The parameters must carry a manipulator, whose
			// launcher data is changed in place.
			Manipulator manipulator = (Manipulator) parameters.get("manipulator");
			LauncherData data = manipulator.getLauncherData();
			data.setLauncherConfigLocation(launcherConfigFile);
			return Status.OK_STATUS;
		}

		public IStatus undo(Map<String, Object> parameters) {
			synchronized (ConfigureLauncherLocation.class) {
				// Same lookup as execute, but a failure is ignored. Undo then reports OK without
				// touching the launcher data.
				if (launcherConfigFile == null)
					try {
						launcherConfigFile = getLauncherConfigurationFile(
								(IProfile) parameters.get("profile"));
					} catch (Throwable t) {
					}
			}
			if (launcherConfigFile != null) {
				Manipulator manipulator = (Manipulator) parameters.get("manipulator");
				LauncherData data = manipulator.getLauncherData();
				if (launcherConfigFile != null)
					data.setLauncherConfigLocation(launcherConfigFile);
			}
			return Status.OK_STATUS;
		}
	}

}
