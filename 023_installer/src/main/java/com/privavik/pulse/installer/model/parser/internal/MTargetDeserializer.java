/*
 * Builds an MInstallerTarget from a target element: the sequence and container ids, the output
 * directory, native and web installers, the installer build, the disconnected flag and the
 * unattended settings. Helper methods build each part, and the caller stores each result with a
 * single setter. Where the loops allow several child elements of one kind, each pass replaces the
 * previous result, so the last element in document order wins. The public unattended helper is
 * also used by MInstallerInstanceDeserializer for its own unattended block.
 */
package com.privavik.pulse.installer.model.parser.internal;

import com.privavik.pulse.installer.model.MBundleArtifacts;
import com.privavik.pulse.installer.model.MBundleArtifactsInclude;
import com.privavik.pulse.installer.model.MCapabilities;
import com.privavik.pulse.installer.model.MInclusion;
import com.privavik.pulse.installer.model.MInstallerBuild;
import com.privavik.pulse.installer.model.MInstallerExtensions;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MInstallerUnattended;
import com.privavik.pulse.installer.model.MJreForInstaller;
import com.privavik.pulse.installer.model.MLinuxPlatform;
import com.privavik.pulse.installer.model.MMacPlatform;
import com.privavik.pulse.installer.model.MNativeInstaller;
import com.privavik.pulse.installer.model.MPathValued;
import com.privavik.pulse.installer.model.MPlatforms;
import com.privavik.pulse.installer.model.MRequirement;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.model.MWebInstaller;
import com.privavik.pulse.installer.model.MWindowsPlatform;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class MTargetDeserializer extends BaseDeserializer {

	public static MInstallerTarget deserialize(Element e) {
		MInstallerTarget mit = new MInstallerTarget();
		mit.setName(string(e, "name"));
		mit.setSequenceID(string(e, "sequence"));
		mit.setUndoSequenceID(string(e, "undo-sequence"));
		mit.setIncompleteDownloadSequenceID(string(e, "incomplete-download-sequence"));
		mit.setContainerID(string(e, "container"));

		// Output is set only when getValuedPath returns non-null, so a missing output-directory
		// leaves the target's existing value.
		MPathValued pathTag = getValuedPath(tag(e, "output-directory"));
		if (pathTag != null) {
			mit.setOutput(pathTag);
		}

		// Each native-installer element replaces the one before it; with two such children only
		// the second is kept.
		for(Element nat : tags(e, "native-installer")) {
			MNativeInstaller nI = nativeInstaller(nat);
			if (nI != null) {
				mit.setNativeInstaller(nI);
			}
		}

		for(Element wat : tags(e, "web-installer")) {
			mit.setWebInstaller(webInstaller(wat));
		}

		for(Element ins : tags(e, "installer-build")) {
			MInstallerBuild iB = installerBuild(ins);
			if (iB != null) {
				mit.setInstallerBuild(iB);
			}
		}

		for(Element disc : tags(e, "disconnected")) {
			mit.setDisconnected(flag(e, "disconnected"));
		}

		mit.setUnattended(unattended(tag(e, "unattended")));

		return mit;
	}

	private static MWebInstaller webInstaller(Element e) {
		MWebInstaller mwi = new MWebInstaller();
		String name = string(e, "name");
		// Only the last platforms element survives, since setPlatforms is called on every pass.
		for(Element plat : tags(e, "platforms")) {
			MPlatforms pf = new MPlatforms();
			pf.setWindows(getWindowsPlatform(plat));
			pf.setMac(getMacPlatform(plat));
			pf.setLinux(getLinuxPlatform(plat));
			mwi.setPlatforms(pf);
		}
		// The name is copied only when present, so an absent name keeps the object's default.
		if (name != null) {
			mwi.setName(name);
		}
		return mwi;
	}

	private static MNativeInstaller nativeInstaller(Element e) {
		MNativeInstaller mi = new MNativeInstaller();
		String name = string(e, "name");

		for (Element plat : tags(e, "platforms")) {
			MPlatforms pf = new MPlatforms();
			pf.setWindows(getWindowsPlatform(plat));
			pf.setMac(getMacPlatform(plat));
			pf.setLinux(getLinuxPlatform(plat));
			mi.setPlatforms(pf);
		}

		// The update-site and include lists are created on first use, so they stay null rather
		// than empty when a bundle-artifacts element has none. As with platforms, the last
		// bundle-artifacts element wins.
		for (Element bndlArts : tags(e, "bundle-artifacts")) {
			MBundleArtifacts md = new MBundleArtifacts();
			for(Element updateS: tags(bndlArts, "updatesite")) {
				MUpdateSite mupS = new MUpdateSite();
				String dir = string(updateS, "directory");
				String muRL = string(updateS, "url");
				if (dir != null) {
					mupS.setDirectory(dir);
				}
				if (muRL != null) {
					mupS.setUrl(muRL);
				}
				if (md.getUpdateSite() == null) {
					md.setUpdateSite(new ArrayList<MUpdateSite>());
				}
				md.getUpdateSite().add(mupS);
			}
			for (Element incBA : tags(bndlArts, "include")) {
				MBundleArtifactsInclude mbai = new MBundleArtifactsInclude();
				String patt = string(incBA, "pattern");
				if (patt != null) {
					mbai.setPattern(patt);
				}
				if (md.getIncludes() == null) {
					md.setIncludes(new ArrayList<MBundleArtifactsInclude>());
				}
				md.getIncludes().add(mbai);
			}
			mi.setBundleArtifacts(md);
		}
		if (name != null) {
			mi.setName(name);
		}
		return mi;
	}

	/**
	 * Returns null when the platforms element has no windows child, and with several the last one
	 * wins. The JRE settings are read by tag on the platforms element e, not on the windows
	 * element. All three platforms therefore read the same tag, though each receives its own
	 * MJreForInstaller instance.
	 */
	private static MWindowsPlatform getWindowsPlatform(Element e) {
		MWindowsPlatform mwp = null;
		for(Element plat : tags(e, "windows")) {
			mwp = new MWindowsPlatform();
			String appName = string(plat, "app-name");
			if (appName != null) {
				mwp.setAppName(appName);
			}
			mwp.setAppName(appName);
			mwp.setJre(getJreForInstaller(tag(e, "jre-for-installer")));
		}
		return mwp;
	}

	/**
	 * Same pattern as the Windows case: null without a linux child, and the JRE comes from the
	 * shared platforms element.
	 */
	private static MLinuxPlatform getLinuxPlatform(Element e) {
		MLinuxPlatform mlp = null;
		for(Element plat : tags(e, "linux")) {
			mlp = new MLinuxPlatform();
			String appName = string(plat, "app-name");
			mlp.setAppName(appName);
			mlp.setJre(getJreForInstaller(tag(e, "jre-for-installer")));
		}
		return mlp;
	}

	/**
	 * Like the other platforms, with the volume name added; null when no mac child exists.
	 */
	private static MMacPlatform getMacPlatform(Element e) {
		MMacPlatform mmp = null;
		for(Element plat : tags(e, "mac")) {
			mmp = new MMacPlatform();
			String appName = string(plat, "app-name");
			String volName = string(plat, "volume-name");
			mmp.setAppName(appName);
			mmp.setVolumeName(volName);
			mmp.setJre(getJreForInstaller(tag(e, "jre-for-installer")));
		}
		return mmp;
	}

	/**
	 * Builds a fresh object on every call, even for the same element, holding the three JRE fields
	 * as read.
	 */
	private static MJreForInstaller getJreForInstaller(Element e) {
		MJreForInstaller mj = new MJreForInstaller();
		mj.setBundledJreArch(string(e, "bundled-jre-arch"));
		mj.setBundledJrePath(string(e, "bundled-jre-path"));
		mj.setMinimumSystemJreVersion(string(e, "minimum-system-jre-version"));
		return mj;
	}

	private static MInstallerBuild installerBuild(Element e) {
		MInstallerBuild mB = new MInstallerBuild();

		// A later capabilities element replaces an earlier one, and each of its three flags is
		// read from that capabilities element.
		for(Element capabilities : tags(e, "capabilities")) {
			MCapabilities caps = new MCapabilities();
			caps.setResolution(flag(capabilities, "resolution"));
			caps.setConnected(flag(capabilities, "connected"));
			caps.setGraphicalInterface(flag(capabilities, "graphical-interface"));
			mB.setCapabilities(caps);
		}

		mB.setInclusion(getMInclusion(tag(e, "inclusion")));
		// getExtensions receives the installer-build element itself and looks for extensions
		// children inside it.
		mB.setExtensions(getExtensions(e));

		return mB;
	}

	/**
	 * Returns null for a null element or when no extensions child exists; with several, only the
	 * last is kept.
	 */
	private static MInstallerExtensions getExtensions(Element e) {
		if (e == null) {
			return null;
		}
		MInstallerExtensions mIE = null;
		for (Element exTags : tags(e, "extensions")) {
			mIE = new MInstallerExtensions();
			mIE.setRequirements(getMRequirement(exTags));
			mIE.setUpdatesites(getUpdatesites(exTags));
		}
		return mIE;
	}

	/**
	 * The set is created only on the first updatesite, so null stands for none. The TreeSet orders
	 * and deduplicates sites by MUpdateSite's comparison. Unlike the bundle-artifacts lists,
	 * directory and url are passed to the setters as read, without a null check.
	 */
	private static SortedSet<MUpdateSite> getUpdatesites(Element e) {
		SortedSet<MUpdateSite> mUS = null;
		for (Element uS : tags(e, "updatesite")) {
			if (mUS == null) {
				mUS = new TreeSet<MUpdateSite>();
			}
			MUpdateSite mUSi = new MUpdateSite();
			mUSi.setDirectory(string(uS, "directory"));
			mUSi.setUrl(string(uS, "url"));
			mUS.add(mUSi);
		}
		return mUS;
	}

	/**
	 * Same lazy pattern: null when there is no requirement child, otherwise a TreeSet of name,
	 * namespace and range entries ordered by MRequirement's comparison.
	 */
	private static SortedSet<MRequirement> getMRequirement(Element e) {
		if (e == null) {
			return null;
		}
		SortedSet<MRequirement> mR = null;
		for (Element req : tags(e, "requirement")) {
			if (mR == null) {
				mR = new TreeSet<MRequirement>();
			}
			MRequirement tmR = new MRequirement();
			tmR.setName(string(req, "name"));
			tmR.setNamespace(string(req, "namespace"));
			tmR.setRange(string(req, "range"));
			mR.add(tmR);
		}
		return mR;
	}

	/**
	 * Returns null when inclusion is absent; otherwise each of the four switches comes from flag
	 * on the inclusion element.
	 */
	private static MInclusion getMInclusion(Element e) {
		if (e == null) {
			return null;
		}
		MInclusion mI = new MInclusion();
		mI.setBlueprintDefinition(flag(e, "blueprint-definition"));
		mI.setProfileResolution(flag(e, "profile-resolution"));
		mI.setCatalog(flag(e, "catalog"));
		mI.setProperties(flag(e, "properties"));
		return mI;
	}

	/**
	 * Public so MInstallerInstanceDeserializer can reuse it. A null element gives null, so callers
	 * store null when there is no unattended block.
	 */
	public static MInstallerUnattended unattended(Element e) {
		if (e == null) {
			return null;
		}

		MInstallerUnattended mu = new MInstallerUnattended();
		mu.setContainer(string(e, "container"));
		mu.setConsole(flag(e, "console"));
		mu.setGraphicalInterface(flag(e, "graphical-interface"));
		mu.setIncompleteDownloadSequence(string(e, "incomplete-download-sequence"));
		mu.setPrimarySequence(string(e, "sequence"));
		mu.setUndoSequence(string(e, "undo-sequence"));

		return mu;
	}
}
