package com.privavik.pulse.tools.installer;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MParam;
import com.privavik.pulse.installer.model.MPlatforms;
import com.privavik.pulse.tools.installer.InstallerAuthorizationChecks.Stage;
import com.privavik.pulse.tools.installer.actions.ISettingsContentProvider;
import com.privavik.pulse.tools.installer.actions.SettingsGenerator;
import com.privavik.pulse.tools.installer.model.BaseResult;
import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse.tools.installer.model.BuildResult;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;
import com.privavik.pulse.tools.installer.model.VerifyResult;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Builds installers from an installer definition, in the calling process: for each requested
 * target, its settings (SettingsGenerator) and, by the packaging strategy, the installer archive
 * that carries them.
 */
public class BuildInstaller {

	private static InstallerAuthorizationChecks installerAuthorizationChecks;

	/**
	 * Shared by every build in this process; callers set it and build under a lock on
	 * SettingsGenerator.class. No build proceeds while none is set.
	 */
	public static void setInstallerAuthorizationChecks(InstallerAuthorizationChecks checks) {
		installerAuthorizationChecks = checks;
	}

	/**
	 * Builds each of targets (target names of the definition) into outputDirectory. Relative
	 * resources are read from baseDirectory. A non-null settingsArchive receives the settings of
	 * the single requested target as a zip. verify checks what was written afterwards. Failures
	 * are reported in the result, per target where they concern one.
	 */
	public static InstallerBuildResult buildInstallerInProcess(MInstallerDefinition definition, File baseDirectory,
			Collection<String> targets, File outputDirectory, boolean verify, File settingsArchive,
			PackagingStrategy strategy, IProgressMonitor monitor) {
		InstallerBuildResult result = new InstallerBuildResult();
		BaseResult base = result.getBaseResults();
		SubMonitor progress = SubMonitor.convert(monitor, "Building installers", 1 + 10 * targets.size());
		InstallerAuthorizationChecks checks = installerAuthorizationChecks;
		if (checks == null) {
			base.add(error("No installer authorization checks are set; the build cannot proceed", null));
			return result;
		}
		if (definition == null) {
			base.add(error("No installer definition to build", null));
			return result;
		}
		definition = authorize(checks, definition, base, Stage.BEFORE_BUILD);
		if (definition == null) {
			return result;
		}
		if (settingsArchive != null && targets.size() != 1) {
			base.add(error("A settings archive holds the settings of one target; " + targets.size() + " were requested", null));
			return result;
		}
		outputDirectory.mkdirs();
		progress.worked(1);

		for (String targetName : targets) {
			if (progress.isCanceled()) {
				throw new OperationCanceledException();
			}
			MInstallerTarget target = definition.getTargetByName(targetName);
			String os = target != null ? getTargetOS(target) : null;
			BuildResult buildResult = new BuildResult(targetName, os);
			result.getBuildResults().add(buildResult);
			if (target == null) {
				buildResult.add(error("The definition has no target " + targetName, null));
			} else if (os == null) {
				buildResult.add(error("Target " + targetName + " names no single platform to build for", null));
			} else {
				try {
					buildTarget(checks, definition, baseDirectory, target, os, outputDirectory, settingsArchive,
							strategy, base, buildResult, progress.newChild(10));
				} catch (OperationCanceledException e) {
					throw e;
				} catch (Exception e) {
					buildResult.add(error("Failed building " + targetName + " for " + os, e));
				}
			}
			progress.setWorkRemaining(10 * (targets.size() - result.getBuildResults().size()));
		}
		if (verify) {
			result.setVerifyResult(verify(result));
		}
		return result;
	}

	private static void buildTarget(InstallerAuthorizationChecks checks, MInstallerDefinition definition,
			File baseDirectory, MInstallerTarget target, String os, File outputDirectory, File settingsArchive,
			PackagingStrategy strategy, BaseResult base, BuildResult buildResult, SubMonitor monitor) throws Exception {
		monitor.beginTask("Building " + target.getName() + " for " + os, 10);
		definition = authorize(checks, definition, base, Stage.BEFORE_SETTINGS);
		if (definition == null) {
			buildResult.add(error("The authorization checks stopped the build of " + target.getName(), null));
			return;
		}
		BuildRequest request = new BuildRequest(definition, baseDirectory, target, os);
		String name = getOutputName(target, os);
		File work = new File(outputDirectory, "." + name);
		deleteAll(work);
		try {
			File settings = new File(work, name + "/settings");
			SettingsGenerator generator = new SettingsGenerator(request);
			generator.generate(settings);
			File artifactBin = new File(outputDirectory, "." + name + "-artifacts.zip");
			boolean bundled = generator.writeBundledContent(settings, artifactBin, monitor.newChild(0));
			monitor.worked(5);
			if (settingsArchive != null) {
				SettingsGenerator.zip(settings, settingsArchive);
				buildResult.getOutputs().add(settingsArchive);
			}
			if (checks.ensureBuildCanProceed(definition, base, Stage.BEFORE_PACKAGING, null) == null
					|| base.matches(IStatus.ERROR)) {
				buildResult.add(error("The authorization checks stopped the packaging of " + target.getName(), null));
				return;
			}
			File bin = bundled ? artifactBin : getArtifactBin(definition, artifactBin);
			if (strategy.createsArchive() || !"linux".equals(os)) {
				File archive = new File(outputDirectory, name + ("win32".equals(os) ? ".zip" : ".tgz"));
				// the archive runs as it is (a development build's only output): its artifact bin
				// lies beside the settings, where pulse.artifact.bin.path names it
				File archivedBin = new File(work, name + "/artifacts.bin");
				if (bin != null) {
					Files.copy(bin.toPath(), archivedBin.toPath());
				}
				if ("win32".equals(os)) {
					SettingsGenerator.zip(work, archive);
				} else {
					writeTarGz(work, archive);
				}
				archivedBin.delete();
				buildResult.getOutputs().add(archive);
			}
			if (strategy.createsInstaller()) {
				if ("linux".equals(os)) {
					File installer = new File(outputDirectory, name + ".run");
					writeSelfExtracting(work, name, bin, installer);
					buildResult.getOutputs().add(installer);
				} else {
					// the signing step turns the archive into the native installer
					buildResult.add(new Status(IStatus.INFO, BaseResult.PLUGIN_ID,
							"The " + os + " installer is made from " + name + " when it is signed"));
				}
			}
			monitor.worked(5);
		} finally {
			deleteAll(work);
			deleteAll(new File(outputDirectory, "." + name + "-artifacts.zip"));
		}
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}

	private static MInstallerDefinition authorize(InstallerAuthorizationChecks checks, MInstallerDefinition definition,
			BaseResult base, Stage stage) {
		MInstallerDefinition checked = checks.ensureBuildCanProceed(definition, base, stage, null);
		if (checked == null || base.matches(IStatus.ERROR)) {
			if (!base.matches(IStatus.ERROR)) {
				base.add(error("The installer authorization checks stopped the build at " + stage, null));
			}
			return null;
		}
		return checked;
	}

	/**
	 * The operating system a target builds for: the one platform its native installer names, or,
	 * where it names several or none, the one its name stands for ("windows", "mac", "linux").
	 */
	static String getTargetOS(MInstallerTarget target) {
		TreeSet<String> named = new TreeSet<String>();
		MPlatforms platforms = target.hasNativeInstaller() ? target.getNativeInstaller().getPlatforms() : null;
		if (platforms != null) {
			if (platforms.hasWindows())
				named.add("win32");
			if (platforms.hasMac())
				named.add("macosx");
			if (platforms.hasLinux())
				named.add("linux");
		}
		String byName = null;
		if ("windows".equals(target.getName()) || "win32".equals(target.getName()))
			byName = "win32";
		else if ("mac".equals(target.getName()) || "macosx".equals(target.getName()))
			byName = "macosx";
		else if ("linux".equals(target.getName()))
			byName = "linux";
		if (named.size() == 1)
			return named.first();
		if (named.isEmpty() || (byName != null && named.contains(byName)))
			return byName;
		return null;
	}

	/**
	 * The native installer's name (else the target's) with the platform: "sdc-admin-linux".
	 */
	private static String getOutputName(MInstallerTarget target, String os) {
		String name = target.hasNativeInstaller() && target.getNativeInstaller().getName() != null
				? target.getNativeInstaller().getName() : target.getName();
		return name + "-" + ("win32".equals(os) ? "windows" : os);
	}

	private static void writeTarGz(File directory, File archive) throws IOException {
		OutputStream out = new FileOutputStream(archive);
		try {
			writeTarGz(directory, out);
		} finally {
			out.close();
		}
	}

	private static void writeTarGz(File directory, OutputStream out) throws IOException {
		TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(out));
		tar.setLongFileMode(TarOutputStream.LONGFILE_POSIX);
		addToTar(tar, directory, "");
		tar.finish();
		tar.close();
	}

	private static void addToTar(TarOutputStream tar, File directory, String prefix) throws IOException {
		File[] files = directory.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			tar.putNextEntry(new TarEntry(file, prefix + file.getName()));
			if (file.isFile()) {
				InputStream in = new FileInputStream(file);
				try {
					StreamServices.copy(in, tar);
				} finally {
					in.close();
				}
			}
			tar.closeEntry();
			if (file.isDirectory()) {
				addToTar(tar, file, prefix + file.getName() + "/");
			}
		}
	}

	/**
	 * A shell script that unpacks the tar.gz at its end into a temporary directory and starts the
	 * installer layout that PULSE_INSTALLER_HOME names on the settings, passing on its arguments.
	 * With an artifact bin it also passes the bin's MD5, as the native launcher does for the
	 * installer's integrity scan, and itself and the offset of a 4-byte length and the
	 * properties that give where the bin (a zip) lies in the file, as the installer's start reads
	 * them; its "propspad=" line gives where those properties start, as the server reads them
	 * from a pack installer.
	 */
	private static void writeSelfExtracting(File directory, String name, File artifactBin, File installer) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		writeTarGz(directory, payload);
		long binLength = artifactBin != null ? artifactBin.length() : 0;
		String script = "#!/bin/sh\n"
				+ "# " + name + "\n"
				+ "propspad=%010d\n"
				+ "payload=$((%20d))\n"
				+ "installer=${PULSE_INSTALLER_HOME:?names no installer layout, such as target/installer}\n"
				+ "work=$(mktemp -d) || exit 1\n"
				+ "tail -c +$((payload + 1)) \"$0\" | tar xzf - -C \"$work\" || exit 1\n"
				+ "\"${JAVA_HOME:+$JAVA_HOME/bin/}java\" -Dpulse.settings.directory=\"$work/" + name + "/settings\" \\\n"
				+ "  -Dpulse.installer.directory=\"$installer\" \\\n"
				+ (artifactBin != null ? "  -Dpulse.integrity.digest.artifacts=" + BinarySignatureService.calculateHexedMD5(artifactBin) + " \\\n" : "")
				+ "  -jar \"$installer/plugins/org.eclipse.equinox.launcher.jar\" -install \"$installer\" "
				+ (artifactBin != null ? "\"$0\" %010d " : "%.0s") + "\"$@\"\n"
				+ "status=$?\n"
				+ "rm -rf \"$work\"\n"
				+ "exit $status\n";
		String properties = artifactBin != null
				? "pulse.artifact.bin.offset=%020d\npulse.artifact.bin.length=%020d\n" : "";
		int propertiesLength = String.format(properties, 0, 0).length();
		long lengthOffset = String.format(script, 0, 0, 0).length();
		long propsOffset = artifactBin != null ? lengthOffset + 4 : lengthOffset;
		long binOffset = propsOffset + propertiesLength;
		DataOutputStream out = new DataOutputStream(new FileOutputStream(installer));
		try {
			out.write(String.format(script, propsOffset, binOffset + binLength, lengthOffset).getBytes(StandardCharsets.US_ASCII));
			if (artifactBin != null) {
				out.writeInt(propertiesLength);
			}
			out.write(String.format(properties, binOffset, binLength).getBytes(StandardCharsets.US_ASCII));
			if (artifactBin != null) {
				InputStream in = new FileInputStream(artifactBin);
				try {
					StreamServices.copy(in, out);
				} finally {
					in.close();
				}
			}
			payload.writeTo(out);
		} finally {
			out.close();
		}
		installer.setExecutable(true);
	}

	/**
	 * The artifacts an installer carries: the extra content provider's, else the file the
	 * definition's "pack.file" parameter names (the assembled pack of a pack build); a folder is
	 * zipped into zip. Null when there are none.
	 */
	private static File getArtifactBin(MInstallerDefinition definition, File zip) throws IOException {
		ISettingsContentProvider provider = SettingsGenerator.getExtraContentProvider();
		File bin = provider != null ? provider.getExternalArtifactsBin() : null;
		if (bin == null && definition.getParameters() != null && definition.getParameters().getParams() != null) {
			for (MParam param : definition.getParameters().getParams()) {
				if ("pack.file".equals(param.getId()) && param.getValue() != null) {
					bin = new File(param.getValue());
				}
			}
		}
		if (bin != null && bin.isDirectory()) {
			SettingsGenerator.zip(bin, zip);
			return zip;
		}
		if (bin != null && !bin.isFile()) {
			throw new IOException("The installer artifacts " + bin + " do not exist");
		}
		return bin;
	}

	/**
	 * Every file a successful target reports must be there, and a settings archive must hold the
	 * installer.xml.
	 */
	private static VerifyResult verify(InstallerBuildResult result) {
		VerifyResult verify = new VerifyResult();
		for (BuildResult buildResult : result.getBuildResults()) {
			if (buildResult.getResult().matches(IStatus.ERROR)) {
				continue;
			}
			for (File output : buildResult.getOutputs()) {
				if (!output.isFile()) {
					verify.add(error(output + " was not written", null));
				} else if (output.getName().endsWith(".zip") && output.getName().indexOf("settings") >= 0) {
					try {
						ZipFile zip = new ZipFile(output);
						try {
							ZipEntry entry = zip.getEntry(SettingsGenerator.INSTALLER_XML);
							if (entry == null) {
								verify.add(error(output + " holds no " + SettingsGenerator.INSTALLER_XML, null));
							}
						} finally {
							zip.close();
						}
					} catch (IOException e) {
						verify.add(error(output + " cannot be read", e));
					}
				}
			}
		}
		return verify;
	}

	private static IStatus error(String message, Throwable e) {
		return new Status(IStatus.ERROR, BaseResult.PLUGIN_ID, message, e);
	}
}
