/*
 * Refreshes a popular pack of JetBrains plugins and can then build an update site from it. doBuild
 * first unmarshals the input pack versions and the popular pack. It then gets a
 * JetbrainsPopularSoftwareGraphTool in one of two ways: by resolving plugin metadata and
 * downloading the plugins, or by reading earlier results from disk. That graph feeds the pack
 * update worker and, if asked, the update site builder. Last, the requirements of the pack's
 * exposed software are written to a gzipped site-ius.xml.gz in the target directory. Each stage
 * gets a 20-tick child monitor, and a stage that fails stops all later stages.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.Requirement;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitID;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitSoftware;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularPackBuildUpdateSiteWorker;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularPackDownloadToolWorker;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularPackReadFromDiskWorker;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularPackUpdatePackWorker;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularPluginMetadataToolWorker;
import com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal.JetbrainsPopularSoftwareGraphTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class JetbrainsPopularPackTool {
	public static final String JETBRAINS_BUILD_VERSION_PARAM = "intellij.build.version";
	public static final String JETBRAINS_PRODUCT_CODE_PARAM = "intellij.product.code";

	private Set<File> packFiles;
	private File workDirectory;
	private boolean priority;
	private File popularPackFile;
	private boolean download;
	private File targetDirectory;
	private File updateSiteDir;
	/**
	 * -1 means unset; only a value above zero is passed to the metadata worker, otherwise the
	 * worker's two-argument constructor is used.
	 */
	private int prioritySize = -1;
	/**
	 * Set directly by the second constructor; with the first constructor it stays null until
	 * doBuild loads it from popularPackFile.
	 */
	private SoftwarePackVersion popularPack;

	/**
	 * Leaves updateSiteDir null, so a build without download places the update site in an
	 * "updatesite" folder beside the popular pack file.
	 */
	public JetbrainsPopularPackTool(File targetDirectory, File popularPackFile, Set<File> packFiles,
			File workDirectory, boolean priority, boolean download) {
		this.targetDirectory = targetDirectory;
		this.popularPackFile = popularPackFile;
		this.packFiles = packFiles;
		this.workDirectory = workDirectory;
		this.priority = priority;
		this.download = download;
	}

	/**
	 * Takes an already loaded popular pack and an explicit update site directory; popularPackFile
	 * stays null with this constructor.
	 */
	public JetbrainsPopularPackTool(File targetDirectory, File updateSiteDir, SoftwarePackVersion popularPack,
			Set<File> packFiles, File workDirectory, boolean priority, boolean download) {
		this.targetDirectory = targetDirectory;
		this.popularPack = popularPack;
		this.packFiles = packFiles;
		this.workDirectory = workDirectory;
		this.priority = priority;
		this.download = download;
		this.updateSiteDir = updateSiteDir;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IStatus doBuild(IProgressMonitor monitor, boolean buildUpdateSite) {
		IStatus status = Status.OK_STATUS;
		// Tick budget: unmarshalling (20), reading from disk (20) and updating the pack (20) make
		// 60. Downloading replaces the disk stage with a metadata stage (20) and a download stage
		// (20), making 80. The update site adds 20, so download plus update site totals 100.
		int work = 60;
		if (download) {
			work = 80;
		}
		if (buildUpdateSite) {
			work += 20;
		}

		SubMonitor subMonitor = SubMonitor.convert(monitor, work);
		subMonitor.beginTask("Processing Jetbrains popular pack software", work);
		try {
			SubMonitor currentMonitor = subMonitor.newChild(20, SubMonitor.SUPPRESS_NONE);
			currentMonitor.beginTask("Unmarshalling packs", packFiles.size() + 1);
			// The TreeSet keeps packs in their natural order and drops any pack that compares
			// equal to one already added.
			SortedSet<SoftwarePackVersion> packVersions = new TreeSet<SoftwarePackVersion>();
			for (File file : packFiles) {
				packVersions.add(DeliveryMarshaller.getInstance()
						.unmarshalFromFile(SoftwarePackVersion.class, file, false));
				currentMonitor.worked(1);
			}

			// Only happens with the first constructor, where the pack must be read from
			// popularPackFile; the extra tick reserved for it is consumed either way.
			if (popularPack == null)
				popularPack = DeliveryMarshaller.getInstance()
						.unmarshalFromFile(SoftwarePackVersion.class, popularPackFile, false);

			currentMonitor.worked(1);

			JetbrainsPopularSoftwareGraphTool tool;
			if (download) {
				JetbrainsPopularPluginMetadataToolWorker popularPackBuilder;

				if (prioritySize > 0) {
					popularPackBuilder = new JetbrainsPopularPluginMetadataToolWorker(packVersions, priority,
							prioritySize);
				} else {
					popularPackBuilder = new JetbrainsPopularPluginMetadataToolWorker(packVersions, priority);
				}

				status = popularPackBuilder.doWork(subMonitor.newChild(20, SubMonitor.SUPPRESS_NONE));
				// Throwing jumps to the catch block, which keeps this stage's error status instead
				// of replacing it and skips every later stage.
				if (status.matches(IStatus.ERROR)) {
					throw new IllegalStateException();
				}
				tool = popularPackBuilder.getGraphTool();

				status = new JetbrainsPopularPackDownloadToolWorker(workDirectory, tool)
						.doWork(subMonitor.newChild(20, SubMonitor.SUPPRESS_NONE));
				if (status.matches(IStatus.ERROR)) {
					throw new IllegalStateException();
				}
			} else {
				// Defaults the update site to a sibling "updatesite" directory; the field keeps
				// this value, so the update site step below also uses it.
				if (updateSiteDir == null) {
					updateSiteDir = new File(popularPackFile.getParentFile(), "updatesite");
				}

				JetbrainsPopularPackReadFromDiskWorker readFromDisk = new JetbrainsPopularPackReadFromDiskWorker(
						packVersions, popularPack, updateSiteDir, workDirectory);
				status = readFromDisk.doWork(subMonitor.newChild(20, SubMonitor.SUPPRESS_NONE));
				if (status.matches(IStatus.ERROR)) {
					throw new IllegalStateException();
				}
				tool = readFromDisk.getGraphTool();
			}

			JetbrainsPopularPackUpdatePackWorker updateAction = new JetbrainsPopularPackUpdatePackWorker(popularPack,
					popularPackFile, tool);
			status = updateAction.doWork(subMonitor.newChild(20, SubMonitor.SUPPRESS_NONE));
			if (status.matches(IStatus.ERROR)) {
				throw new IllegalStateException();
			}

			if (buildUpdateSite) {
				JetbrainsPopularPackBuildUpdateSiteWorker buildUpdateSiteAction;
				// Null here only on the download path with the first constructor, so the worker is
				// given popularPackFile instead of a directory.
				if (updateSiteDir == null) {
					buildUpdateSiteAction = new JetbrainsPopularPackBuildUpdateSiteWorker(popularPackFile,
							popularPack, workDirectory, tool);
				} else {
					buildUpdateSiteAction = new JetbrainsPopularPackBuildUpdateSiteWorker(updateSiteDir, workDirectory,
							popularPack, tool);
				}
				// The update site status is not tested for errors; it becomes the result unless a
				// later step throws while it is still OK.
				status = buildUpdateSiteAction.doBuild(subMonitor.newChild(20, SubMonitor.SUPPRESS_NONE));
			}

			// Each installable root of each exposed software becomes one InstallableUnitSoftware
			// carrying the software id. A root without requirements still adds an entry, with an
			// empty IU set.
			if (popularPack != null) {
				if (popularPack.getExposedSoftware() != null
						&& popularPack.getExposedSoftware().getSoftware() != null) {
					InstallableUnitIDs iid = new InstallableUnitIDs();
					iid.setAllSoftware(new TreeSet<InstallableUnitSoftware>());
					// The double cast through the raw SortedSet lets the loop use the element type
					// directly, which is why unchecked and rawtypes warnings are suppressed.
					for (ExposedSoftware exposedSoftware : (SortedSet<ExposedSoftware>) (SortedSet) popularPack
							.getExposedSoftware().getSoftware()) {
						SortedSet<InstallableRoot> roots = exposedSoftware.getInstallableRoots();
						if (roots == null)
							continue;

						for (InstallableRoot root : roots) {
							InstallableUnitSoftware successSoftware = new InstallableUnitSoftware();
							successSoftware.setId(exposedSoftware.getSoftwareId());
							successSoftware.setIUs(new TreeSet<InstallableUnitID>());
							iid.getAllSoftware().add(successSoftware);
							if (root.getRequirements() == null)
								continue;

							for (Requirement requirement : (SortedSet<Requirement>) (SortedSet) root
									.getRequirements()) {

								InstallableUnitID requirementId = new InstallableUnitID();
								requirementId.setId(requirement.getName());
								// The upper end of the requirement's version range becomes the IU
								// version, and every requirement entry is marked as a group.
								requirementId.setVersion(requirement.getVersionRange().getRight());
								requirementId.setGroup(true);

								successSoftware.getIUs().add(requirementId);
							}
						}
					}

					// The stream is wrapped as file, gzip, then UTF-8 writer; closing the writer
					// in finally closes the whole chain, which also finishes the gzip data.
					Writer writer = new OutputStreamWriter(
							new GZIPOutputStream(new FileOutputStream(new File(targetDirectory, "site-ius.xml.gz"))),
							"UTF-8");
					try {
						DeliveryMarshaller.getInstance().marshalToUTF8Writer(iid, writer);
					} finally {
						writer.close();
					}
				}
			}
		} catch (Exception e) {
			// Only an OK status is replaced, so an error status returned by a stage survives. The
			// generic message covers exceptions thrown by unmarshalling or file writing.
			if (status.isOK()) {
				status = new Status(IStatus.ERROR, "com.privavik.secure.jetbrains.plugin.inspector",
						"Error while running jetbrains popular pack tool", e);
			}
		} finally {
			// Called on the caller's monitor whatever the outcome, including after an exception.
			monitor.done();
		}
		return status;
	}

	public int getPrioritySize() {
		return prioritySize;
	}

	public void setPrioritySize(int prioritySize) {
		this.prioritySize = prioritySize;
	}
}
