package com.privavik.pulse.common.delivery.installer.pack;

import com.privavik.pulse.common.delivery.installer.build.DeliveryInstallerAuthorizationChecks;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MParam;
import com.privavik.pulse.installer.model.MParameters;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.installer.BuildInstaller;
import com.privavik.pulse.tools.installer.IBuildLog;
import com.privavik.pulse.tools.installer.actions.SettingsGenerator;
import com.privavik.pulse.tools.installer.model.BuildResult;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Builds the installers of a pack: the installer definition in the pack's contributions folder
 * (installer.xml) is built for the targets of the pack build, with the assembled pack and the
 * server's installer site handed to it as the parameters pack.id, pack.version, pack.file and
 * installers.site (${pack.file} and so on in the definition).
 */
public class BuildPackTool {

	public static final String DEFINITION_FILE = "installer.xml";

	/**
	 * One installer written by the build and the OS it is for (linux, macosx or win32).
	 */
	public static class PackFile {
		private final File file;
		private final String os;

		public PackFile(File file, String os) {
			this.file = file;
			this.os = os;
		}

		public File getFile() {
			return file;
		}

		public String getOS() {
			return os;
		}
	}

	public Set<PackFile> build(File projectPath, SoftwarePackVersion packDef, File assembledPack, File distDir,
			PackBuildDefinition buildDef, IBuildLog log, String siteURL, IProgressMonitor monitor) throws Exception {
		File definitionFile = new File(projectPath, DEFINITION_FILE);
		if (!definitionFile.isFile())
			throw new FileNotFoundException("The pack contributions do not contain " + definitionFile);
		if (buildDef.getTargets() == null || buildDef.getTargets().isEmpty())
			throw new IllegalArgumentException("No targets are specified in the pack.build.xml");

		MInstallerDefinition definition = ValidatedModelMarshaller.getInstance().unmarshalDefinition(definitionFile);
		if (definition.getParameters() == null)
			definition.setParameters(new MParameters());
		if (definition.getParameters().getParams() == null)
			definition.getParameters().setParams(new TreeSet<MParam>());
		addParam(definition.getParameters(), "pack.id", packDef.getId());
		addParam(definition.getParameters(), "pack.version", packDef.getVersion().toString());
		addParam(definition.getParameters(), "pack.file", assembledPack.getAbsolutePath());
		addParam(definition.getParameters(), "installers.site", siteURL);

		log.message("Building targets {0} of {1}", buildDef.getTargets(), definitionFile);
		// The authorization checks are process-wide; builds set them under this lock, as the
		// delivery package builds do. A pack build is authorized by the server before it starts.
		InstallerBuildResult result;
		synchronized (SettingsGenerator.class) {
			BuildInstaller.setInstallerAuthorizationChecks(new DeliveryInstallerAuthorizationChecks());
			result = BuildInstaller.buildInstallerInProcess(definition, projectPath,
					buildDef.getTargets(), distDir, false, null, PackagingStrategy.fromDevMode(), monitor);
		}
		if (result.getBaseResults().matches(IStatus.ERROR))
			throw new CoreException(result.getBaseResults());

		Set<PackFile> packFiles = new HashSet<PackFile>();
		for (BuildResult buildResult : result.getBuildResults()) {
			if (buildResult.getResult().matches(IStatus.ERROR))
				throw new CoreException(buildResult.getResult());
			for (File output : buildResult.getOutputs()) {
				log.message("Built {0} for {1}", output.getName(), buildResult.getTargetOS());
				packFiles.add(new PackFile(output, buildResult.getTargetOS()));
			}
		}
		return packFiles;
	}

	/**
	 * Replaces a parameter of the same id that the definition holds.
	 */
	private void addParam(MParameters parameters, String id, String value) {
		MParam param = new MParam();
		param.setId(id);
		param.setValue(value);
		parameters.getParams().remove(param);
		parameters.getParams().add(param);
	}
}
