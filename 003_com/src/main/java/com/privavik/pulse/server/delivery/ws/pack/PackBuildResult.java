/*
 * Records one build of a pack version as an XML-bound model object: ID, version, branding, build
 * time and installer file names. The MetaDataPath annotation names its stored file
 * build-result.xml under artifacts/packs. It is filled from a build through the two-argument
 * constructor, or field by field through doReload and the setters. Its natural order puts the
 * newest build first.
 */
package com.privavik.pulse.server.delivery.ws.pack;

import com.privavik.pulse.common.delivery.installer.pack.BuildPackTool;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "pack-build")
@MetaDataPath(base = "artifacts/packs", name = "build-result.xml", nesting = 1)
public class PackBuildResult extends ImmutableModelObject implements Comparable<PackBuildResult> {
	private String id, version;
	private SoftwarePackVersionBranding branding;
	private long when;
	private PackBuildInstallers installers;

	public PackBuildResult() {
	}

	/**
	 * Fills every field from the pack version and the built files. The no-argument constructor
	 * leaves them empty for XML binding.
	 */
	public PackBuildResult(SoftwarePackVersion packVersion, Set<BuildPackTool.PackFile> installers) {
		extractValuesFromBuild(packVersion, installers);
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlElement(name = "branding")
	public SoftwarePackVersionBranding getBranding() {
		return branding;
	}

	public void setBranding(SoftwarePackVersionBranding branding) {
		this.branding = branding;
	}

	@XmlAttribute(name = "built-at")
	public long getWhen() {
		return when;
	}

	public void setWhen(long when) {
		this.when = when;
	}

	@XmlElement(name = "installers")
	public PackBuildInstallers getInstallers() {
		return installers;
	}

	public void setInstallers(PackBuildInstallers installers) {
		this.installers = installers;
	}

	/**
	 * Maps the OS strings "linux", "macosx" and "win32" to the Linux, Mac and Windows file names,
	 * keeping only the file's name and not its path. Other OS values are ignored, and if two files
	 * share an OS, the one iterated last wins. The built-at time is when this method runs.
	 */
	protected void extractValuesFromBuild(SoftwarePackVersion version, Set<BuildPackTool.PackFile> files) {
		id = version.getId();
		this.version = version.getVersion().toString();
		branding = version.getBranding();
		when = System.currentTimeMillis();
		installers = new PackBuildInstallers();
		for (BuildPackTool.PackFile file : files) {
			if ("linux".equals(file.getOS()))
				installers.setLinuxFile(file.getFile().getName());
			if ("macosx".equals(file.getOS()))
				installers.setMacFile(file.getFile().getName());
			if ("win32".equals(file.getOS()))
				installers.setWindowsFile(file.getFile().getName());
		}
	}

	@Override
	public void doReload(ImmutableModelObject newValues) {
		// Copies references, so branding and installers are shared with newValues rather than
		// duplicated.
		PackBuildResult build = (PackBuildResult) newValues;
		this.id = build.id;
		this.version = build.version;
		this.branding = build.branding;
		this.when = build.when;
		this.installers = build.installers;
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	/**
	 * Sorts by build time in descending order, then by ID, then by version. For example, a build
	 * at when=200 compared with one at when=100 returns -1, so the later build sorts first.
	 */
	@Override
	public int compareTo(PackBuildResult other) {
		if (when < other.when)
			return 1;
		if (when > other.when)
			return -1;
		int idc = this.id.compareTo(other.id);
		if (idc != 0)
			return idc;
		return this.version.compareTo(other.version);
	}
}
