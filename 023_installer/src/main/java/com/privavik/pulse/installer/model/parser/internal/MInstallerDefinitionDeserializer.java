/*
 * Turns the DOM element of an installer definition into an MInstallerDefinition model by walking
 * its child elements from the top down. deserialize is the entry point. It reads includes,
 * settings, parameters and display data itself, and hands targets, sequences, optional software
 * and configuration to their own deserializers. It passes install-definition to install, which
 * branches into the profile, explorer, eclipse-plugin and external-lineup readers. Every method is
 * static and keeps no state between calls, and most helpers return null for an absent element
 * while building TreeSet or HashSet collections for repeated children.
 */
package com.privavik.pulse.installer.model.parser.internal;

import com.privavik.pulse.installer.model.MAddonCapabilities;
import com.privavik.pulse.installer.model.MArchitecturePreference;
import com.privavik.pulse.installer.model.MArtifacts;
import com.privavik.pulse.installer.model.MAvailableProfiles;
import com.privavik.pulse.installer.model.MBlueprintFromCatalog;
import com.privavik.pulse.installer.model.MBlueprintFromInstaller;
import com.privavik.pulse.installer.model.MBuildSettings;
import com.privavik.pulse.installer.model.MBundleSigning;
import com.privavik.pulse.installer.model.MDisplayCategory;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse.installer.model.MEclipseVersion;
import com.privavik.pulse.installer.model.MFlag;
import com.privavik.pulse.installer.model.MFootprint;
import com.privavik.pulse.installer.model.MFootprintContents;
import com.privavik.pulse.installer.model.MFootprintContentsChmod;
import com.privavik.pulse.installer.model.MHostedAt;
import com.privavik.pulse.installer.model.MIUDisplayCategories;
import com.privavik.pulse.installer.model.MIcon;
import com.privavik.pulse.installer.model.MInclude;
import com.privavik.pulse.installer.model.MIncludeOptionalSoftware;
import com.privavik.pulse.installer.model.MInstallBlueprint;
import com.privavik.pulse.installer.model.MInstallDefinition;
import com.privavik.pulse.installer.model.MInstallEclipsePlugin;
import com.privavik.pulse.installer.model.MInstallExplorer;
import com.privavik.pulse.installer.model.MInstallExternalLineup;
import com.privavik.pulse.installer.model.MInstallProfile;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MJreFromBlueprint;
import com.privavik.pulse.installer.model.MJreFromInstaller;
import com.privavik.pulse.installer.model.MLineup;
import com.privavik.pulse.installer.model.MLinuxSupportedPlatform;
import com.privavik.pulse.installer.model.MMacSupportedPlatform;
import com.privavik.pulse.installer.model.MParam;
import com.privavik.pulse.installer.model.MParameters;
import com.privavik.pulse.installer.model.MPluginFromInstaller;
import com.privavik.pulse.installer.model.MPrimaryShortcut;
import com.privavik.pulse.installer.model.MProfileSettings;
import com.privavik.pulse.installer.model.MPulseProfile;
import com.privavik.pulse.installer.model.MRequirement;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse.installer.model.MShortcut;
import com.privavik.pulse.installer.model.MSoftware;
import com.privavik.pulse.installer.model.MSupportedPlatforms;
import com.privavik.pulse.installer.model.MURL;
import com.privavik.pulse.installer.model.MUninstaller;
import com.privavik.pulse.installer.model.MUninstallerUnattended;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.model.MWindowsSupportedPlatform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class MInstallerDefinitionDeserializer extends BaseDeserializer {

	/**
	 * Reads each top-level group in turn. Single-valued groups (build-settings, runtime-settings,
	 * parameters, configuration, install-definition) are set inside loops, so if such an element
	 * repeats, the last one read replaces the earlier ones. The include list and the target,
	 * sequence and optional-software sets are always set, and are empty when no matching child
	 * exists.
	 */
	public static MInstallerDefinition deserialize(Element el) {
		MInstallerDefinition mDoc = new MInstallerDefinition();
		/*
		 * A new list is always created and all include blocks are extracted to
		 * MInclude objects.
		 */
		List<MInclude> mIncludes = new ArrayList<MInclude>();
		for (Element inc : tags(el, "include")) {
			MInclude mInclude = new MInclude();
			// Only the src attribute of each include is kept; the included content is not read
			// here.
			mInclude.setSrc(string(inc, "src"));

			mIncludes.add(mInclude);
		}
		mDoc.setIncludes(mIncludes);

		for (Element bs : tags(el, "build-settings")) {

			MBuildSettings mBS = new MBuildSettings();

			mBS.setCacheDir(getValuedPath(tag(bs, "cache-directory")));
			mBS.setResourceRoot(getValuedPath(tag(bs, "resource-root")));
			mBS.setBundleSigning(getMSigning(tag(bs, "signing")));

			mDoc.setBuildSettings(mBS);
		}

		for (Element rsEl : tags(el, "runtime-settings")) {
			MRuntimeSettings mRS = new MRuntimeSettings();

			for (Element loc : tags(rsEl, "locator")) {
				mRS.setLocator(locator(rsEl, "locator", string(loc, "name"),
						string(loc, "from-server")));
			}

			// Directory and shortcut-group values go through getValued, and both server URLs go
			// through getMURL, which yields null when its element is absent.
			mRS.setInstallDirectory(getValued(tag(rsEl, "install-directory")));
			mRS.setLocator(getLocator(tag(rsEl, "locator")));
			mRS.setShortcutGroup(getValued(tag(rsEl, "shortcut-group")));
			mRS.setPulseServer(getMURL(tag(rsEl, "pulse-server")));
			mRS.setPulseServerFallback(getMURL(tag(rsEl, "pulse-server-fallback")));
			mRS.setUninstallShortcutGroup(getValued(tag(rsEl, "uninstall-shortcut-group")));

			mDoc.setRuntimeSettings(mRS);
		}

		/*
		 * If parameters element is defined we create new set and all corresponding
		 * parameters block are extracted to MParam objects. If parameters is omitted
		 * we keep initial data.
		 */
		for (Element parameterEl : tags(el, "parameters")) {
			// A fresh MParameters is built per parameters element, and the null check guarantees a
			// set exists before param children are added. A parameters element with no param
			// children therefore gives an empty set rather than null.
			MParameters mParameters = new MParameters();

			if (mParameters.getParams() == null) {
				mParameters.setParams(new TreeSet<MParam>());
			}

			for (Element paramEl : tags(parameterEl, "param")) {
				MParam mParam = new MParam();

				mParam.setId(string(paramEl, "name"));
				// The id comes from the name attribute, while the value is the element's text
				// contents.
				mParam.setValue(contents(paramEl));

				// Being a TreeSet, a param that compares equal to one already added is kept only
				// once.
				mParameters.getParams().add(mParam);
			}

			mDoc.setParameters(mParameters);
		}

		// These raw TreeSets order and de-duplicate by the natural ordering of whatever the
		// delegate deserializers return, so a repeated entry that compares equal to an earlier one
		// is dropped.
		TreeSet mTSet = new TreeSet<>();
		for (Element tar : tags(el, "installer-target")) {
			mTSet.add(MTargetDeserializer.deserialize(tar));
		}
		mDoc.setTargets(mTSet);

		TreeSet mTSequence = new TreeSet<>();
		for (Element tar : tags(el, "sequence")) {
			mTSequence.add(MSequenceDeserializer.deserialize(tar));
		}
		mDoc.setSequences(mTSequence);

		TreeSet mOSSet = new TreeSet<>();
		for (Element tar : tags(el, "optional-software")) {
			mOSSet.add(MOptionalSoftwareDeserializer.deserialize(tar));
		}
		mDoc.setOptionalSoftware(mOSSet);

		// Both helpers return null when their element is absent, so these fields are null rather
		// than empty objects in that case.
		MIUDisplayCategories mIDC = iuDisplayCategories(tag(el, "iu-display-categories"));
		mDoc.setIuDisplayCategories(mIDC);

		MAvailableProfiles mProfiles = availableProfiles(tag(el, "available-profiles"));
		mDoc.setAvailableProfiles(mProfiles);

		for (Element configuration : tags(el, "configuration")) {
			// A new set is made per configuration element, so with two configuration elements only
			// the second survives, as a one-element set. With none, the field is never set.
			SortedSet mConfigurations = new TreeSet<>();
			if (configuration != null) {
				mConfigurations.add(MConfigurationDeserializer.deserialize(configuration));
			}
			mDoc.setConfiguration(mConfigurations);
		}

		for (Element installDef : tags(el, "install-definition")) {
			mDoc.setInstallDefinition(install(installDef));
		}

		return mDoc;
	}

	/**
	 * Copies the alias, keystore, password and jar-signer attributes of the signing element into a
	 * new MBundleSigning.
	 */
	private static MBundleSigning getMSigning(Element el) {
		MBundleSigning mSign = new MBundleSigning();

		mSign.setAlias(string(el, "alias"));
		mSign.setKeystore(string(el, "keystore"));
		mSign.setPassword(string(el, "password"));
		mSign.setJarSignPath(string(el, "jar-signer"));

		return mSign;
	}

	/**
	 * Each of the four install kinds is read only when its child element is present, otherwise it
	 * stays null. The checks are independent, so several kinds can be set at once.
	 */
	private static MInstallDefinition install(Element installDef) {
		MInstallDefinition mID = new MInstallDefinition();

		Element profileElement = tag(installDef, "profile");
		if (profileElement != null) {
			mID.setProfile(profile(profileElement));
		}

		Element explorerEl = tag(installDef, "explorer");
		if (explorerEl != null) {
			mID.setExplorer(explorer(explorerEl));
		}

		Element eclipsePlugin = tag(installDef, "eclipse-plugin");
		if (eclipsePlugin != null) {
			mID.setEclipsePlugin(plugin(eclipsePlugin));
		}

		Element externalLineup = tag(installDef, "external-lineup");
		if (externalLineup != null) {
			mID.setExternalLineup(externalLineup(externalLineup));
		}

		return mID;
	}

	/**
	 * Every part goes through a helper that returns null when its element is absent. For example,
	 * a profile holding only a blueprint gets null settings, uninstaller, JRE and platform fields.
	 */
	public static MInstallProfile profile(Element el) {
		MInstallProfile mProfile = new MInstallProfile();

		mProfile.setBlueprint(getMBlueprint(tag(el, "blueprint")));
		mProfile.setProfileSettings(getMProfileSettings(tag(el, "profile-settings")));
		mProfile.setUninstaller(getMUninstaller(tag(el, "uninstaller")));
		mProfile.setJreFromInstaller(getMJreFromInstaller(tag(el, "jre-from-installer")));
		mProfile.setJreFromBlueprint(getMJreFromBlueprint(tag(el, "jre-from-blueprint")));
		mProfile.setSupportedPlatforms(getSupportedPlatforms(tag(el, "supported-platforms")));
		return mProfile;
	}

	public static MInstallEclipsePlugin plugin(Element el) {
		MInstallEclipsePlugin mPlugin = new MInstallEclipsePlugin();
		// The target set is created up front, so a plugin with no eclipse-target children still
		// has an empty, non-null set.
		mPlugin.setEclipseTargets(new TreeSet<MEclipseTarget>());

		for (Element prof : tags(el, "eclipse-target")) {
			mPlugin.getEclipseTargets().add(getEclipseTarget(prof));
		}

		mPlugin.setSupportedPlatforms(getSupportedPlatforms(tag(el, "supported-platforms")));

		return mPlugin;
	}

	private static MEclipseTarget getEclipseTarget(Element el) {
		MEclipseTarget mET = new MEclipseTarget();
		mET.setVersion(string(el, "version"));

		// An MPluginFromInstaller is attached to every target even when it lists no software. Its
		// software stays null when no software child is found.
		MPluginFromInstaller mPFI = new MPluginFromInstaller();
		mPFI.setSoftware(getSoftware(tag(el, "plugin-from-installer")));
		mET.setPluginFromInstaller(mPFI);

		return mET;
	}

	/**
	 * Returns null for an absent element. An empty jre-from-blueprint element still yields an
	 * object, with no architecture preference.
	 */
	private static MJreFromBlueprint getMJreFromBlueprint(Element el) {
		if (el == null)
			return null;

		MJreFromBlueprint mJFB = new MJreFromBlueprint();

		Element jre = tag(el, "architecture-preference");
		if (jre != null) {
			MArchitecturePreference mAP = new MArchitecturePreference();
			mAP.setMode(string(jre, "mode"));

			mJFB.setArchitecturePreference(mAP);
		}

		return mJFB;
	}

	private static MJreFromInstaller getMJreFromInstaller(Element el) {
		if (el == null)
			return null;

		MJreFromInstaller mJFI = new MJreFromInstaller();
		mJFI.setUsage(string(el, "usage"));

		return mJFI;
	}

	/**
	 * Each OS set is created lazily on its first matching child, so an OS with no entries stays
	 * null instead of empty. For example, two linux children and no mac or windows children give a
	 * two-item Linux set and null Mac and Windows sets.
	 */
	private static MSupportedPlatforms getSupportedPlatforms(Element el) {
		if (el == null) {
			return null;
		}

		MSupportedPlatforms mSP = new MSupportedPlatforms();

		// Mac platforms
		for (Element e : tags(el, "mac")) {
			if (mSP.getMacPlatforms() == null) {
				mSP.setMacPlatforms(new TreeSet<MMacSupportedPlatform>());
			}

			MMacSupportedPlatform mMac = new MMacSupportedPlatform();
			mMac.setArch(string(e, "arch"));
			// Only Mac entries carry a ws attribute; Linux and Windows read just arch and
			// override-executable.
			mMac.setWs(string(e, "ws"));
			mMac.setOverrideExecutable(string(e, "override-executable"));

			mSP.getMacPlatforms().add(mMac);
		}

		// Linux platforms
		for (Element e : tags(el, "linux")) {
			if (mSP.getLinuxPlatforms() == null) {
				mSP.setLinuxPlatforms(new TreeSet<MLinuxSupportedPlatform>());
			}

			MLinuxSupportedPlatform mLinux = new MLinuxSupportedPlatform();
			mLinux.setArch(string(e, "arch"));
			mLinux.setOverrideExecutable(string(e, "override-executable"));

			mSP.getLinuxPlatforms().add(mLinux);
		}

		// Windows platform
		for (Element e : tags(el, "windows")) {
			if (mSP.getWindowsPlatforms() == null) {
				mSP.setWindowsPlatforms(new TreeSet<MWindowsSupportedPlatform>());
			}

			MWindowsSupportedPlatform mWindows = new MWindowsSupportedPlatform();
			mWindows.setArch(string(e, "arch"));
			mWindows.setOverrideExecutable(string(e, "override-executable"));

			mSP.getWindowsPlatforms().add(mWindows);
		}

		return mSP;
	}

	private static MUninstaller getMUninstaller(Element el) {
		if (el == null) {
			return null;
		}

		MUninstaller mUninstall = new MUninstaller();

		// Only one shortcut is stored: each shortcut child replaces the previous one, so with
		// three shortcuts the last is kept.
		for (Element shortcut : tags(el, "shortcut")) {
			MShortcut mShortcut = new MShortcut();
			mShortcut.setName(string(shortcut, "name"));
			mShortcut.setDescription(string(shortcut, "description"));
			mShortcut.setArguments(getShortcutArguments(shortcut));
			mShortcut.setIcons(getMIcons(shortcut));

			mUninstall.setShortcut(mShortcut);
		}

		mUninstall.setName(string(el, "name"));
		mUninstall.setSequence(string(el, "sequence"));

		Element unattended = tag(el, "unattended");
		if (unattended != null) {
			MUninstallerUnattended mUA = new MUninstallerUnattended();
			// The unattended element's sequence attribute becomes the primary sequence, separate
			// from the uninstaller's own sequence read above.
			mUA.setPrimarySequence(string(unattended, "sequence"));

			mUninstall.setUnattended(mUA);
		}

		return mUninstall;
	}

	/**
	 * Only the workspace-directory child is read, through getValued.
	 */
	private static MProfileSettings getMProfileSettings(Element el) {
		if (el == null) {
			return null;
		}

		MProfileSettings mPS = new MProfileSettings();
		mPS.setWorkspace(getValued(tag(el, "workspace-directory")));

		return mPS;
	}

	/**
	 * Either or both blueprint sources may be set, and each stays null when its child is missing.
	 */
	private static MInstallBlueprint getMBlueprint(Element el) {
		if (el == null)
			return null;

		MInstallBlueprint mBP = new MInstallBlueprint();
		mBP.setBlueprintFromCatalog(getMBlueprintFromCatalog(tag(el, "blueprint-from-catalog")));
		mBP.setBlueprintFromInstaller(getBlueprintFromInstaller(tag(el, "blueprint-from-installer")));

		return mBP;
	}

	/**
	 * Returns null, not an empty set, when el has no software children, because the set is only
	 * created on the first match. Requirements, update sites, icons, shortcuts and arguments below
	 * use the same lazy pattern.
	 */
	private static SortedSet<MSoftware> getSoftware(Element el) {
		SortedSet<MSoftware> mSet = null;
		for (Element soft : tags(el, "software")) {
			if (mSet == null) {
				mSet = new TreeSet<MSoftware>();
			}

			MSoftware mS = getMSoftware(soft);
			mSet.add(mS);
		}

		return mSet;
	}

	private static MSoftware getMSoftware(Element el) {

		MSoftware mS = new MSoftware();
		mS.setInclusion(string(el, "inclusion"));
		mS.setRequirements(getRequirements(el));
		mS.setUpdateSites(setUpdateSites(el));

		return mS;
	}

	/**
	 * Unlike getUpdateSites, this reads both the directory and the url of each updatesite.
	 */
	private static SortedSet<MUpdateSite> setUpdateSites(Element el) {
		SortedSet<MUpdateSite> mSet = null;
		for (Element up : tags(el, "updatesite")) {
			if (mSet == null) {
				mSet = new TreeSet<MUpdateSite>();
			}

			MUpdateSite sites = new MUpdateSite();
			sites.setDirectory(string(up, "directory"));
			sites.setUrl(string(up, "url"));
			mSet.add(sites);
		}
		return mSet;
	}

	/**
	 * Name, namespace and range are copied as raw strings; the range is not parsed here.
	 */
	private static SortedSet<MRequirement> getRequirements(Element el) {
		SortedSet<MRequirement> mSet = null;
		for (Element req : tags(el, "requirement")) {
			if (mSet == null) {
				mSet = new TreeSet<MRequirement>();
			}

			MRequirement r = new MRequirement();
			r.setName(string(req, "name"));
			r.setNamespace(string(req, "namespace"));
			r.setRange(string(req, "range"));
			mSet.add(r);

		}

		return mSet;
	}

	/**
	 * Returns null when no shortcut-primary element exists. Unlike an MShortcut, a primary
	 * shortcut reads no name.
	 */
	private static MPrimaryShortcut getPrimaryShortcut(Element el) {
		if (el == null) {
			return null;
		}

		MPrimaryShortcut mPS = new MPrimaryShortcut();
		mPS.setDescription(string(el, "description"));
		mPS.setArguments(getShortcutArguments(el));
		mPS.setIcons(getMIcons(el));

		return mPS;
	}

	private static SortedSet<MShortcut> getShortcuts(Element el) {
		SortedSet<MShortcut> mSet = null;
		for (Element shortcut : tags(el, "shortcut")) {
			if (mSet == null) {
				mSet = new TreeSet<MShortcut>();
			}

			MShortcut mS = new MShortcut();
			mS.setName(string(shortcut, "name"));
			mS.setDescription(string(shortcut, "description"));
			mS.setArguments(getShortcutArguments(shortcut));
			mS.setIcons(getMIcons(shortcut));
			mSet.add(mS);
		}

		return mSet;
	}

	private static SortedSet<MIcon> getMIcons(Element el) {
		SortedSet<MIcon> mSet = null;
		for (Element icon : tags(el, "icon")) {
			if (mSet == null) {
				mSet = new TreeSet<MIcon>();
			}

			MIcon mI = new MIcon();
			mI.setOs(string(icon, "os"));
			mI.setSrc(string(icon, "src"));
			mSet.add(mI);
		}

		return mSet;
	}

	/**
	 * A List keeps document order and duplicates, with each arguments element's text becoming one
	 * entry. For example, two arguments elements both holding "-a" give a two-item list.
	 */
	private static List<String> getShortcutArguments(Element shortcut) {
		List<String> mList = null;
		for (Element arg : tags(shortcut, "arguments")) {
			if (mList == null) {
				mList = new ArrayList<String>();
			}

			mList.add(contents(arg));
		}

		return mList;
	}

	private static MBlueprintFromInstaller getBlueprintFromInstaller(Element el) {
		if (el == null)
			return null;

		MBlueprintFromInstaller mBI = new MBlueprintFromInstaller();
		mBI.setGuid(string(el, "guid"));
		mBI.setBlueprintID(string(el, "blueprint"));
		mBI.setTitle(string(el, "title"));

		// The lineup element is non-null here, so getAddonCapabilities and getArtifacts always
		// return objects for it.
		Element lineup = tag(el, "lineup");
		if (lineup != null) {
			MLineup mL = new MLineup();
			mL.setArtifacts(getArtifacts(lineup));
			mL.setProductFile(getValuedPath(tag(lineup, "product-file")));
			mL.setAddonCapabilities(getAddonCapabilities(lineup));

			mBI.setLineup(mL);
		}

		Element footprint = tag(el, "footprint");
		if (footprint != null) {
			MFootprint mF = new MFootprint();
			// unpacked-size is parsed with Long.valueOf, so "2048" gives 2048L. A value it cannot
			// parse throws NumberFormatException, which ends the whole deserialize call.
			mF.setUnpackedSize(Long.valueOf(string(footprint, "unpacked-size")));

			mF.setContents(new TreeSet<MFootprintContents>());

			for (Element contents : tags(footprint, "contents")) {
				MFootprintContents mFC = new MFootprintContents();
				mFC.setId(string(contents, "id"));
				mFC.setSrc(string(contents, "src"));
				mFC.setPath(string(contents, "path"));
				mFC.setFilter(string(contents, "filter"));

				// The chmod set is attached to mFC before mFC is added to the contents set, and
				// the chmod children below are then added into that same set object.
				mFC.setChmods(new TreeSet<MFootprintContentsChmod>());
				mF.getContents().add(mFC);

				for (Element ch : tags(contents, "chmod")) {
					MFootprintContentsChmod mChmod = new MFootprintContentsChmod();
					mChmod.setPath(string(ch, "path"));
					mChmod.setMode(string(ch, "mode"));
					mFC.getChmods().add(mChmod);
				}
			}
			mBI.setFootprint(mF);
		}

		Element hostedAt = tag(el, "hosted-at");
		if (hostedAt != null) {
			MHostedAt mH = new MHostedAt();
			// getUpdateSites reads only the url of each entry, and returns an empty set when
			// hosted-at has no updatesite children.
			mH.setUpdateSites(getUpdateSites(hostedAt));

			mBI.setHostedAt(mH);
		}

		// Shortcuts and software are looked up as children of blueprint-from-installer itself, not
		// of lineup or footprint.
		mBI.setPrimaryShortcut(getPrimaryShortcut(tag(el, "shortcut-primary")));
		mBI.setShortcuts(getShortcuts(el));

		mBI.setSoftware(getSoftware(el));

		return mBI;
	}

	/**
	 * Each capability is a presence flag. A found element gives a new MFlag, an absent one leaves
	 * the field unset, and no attributes of those elements are read.
	 */
	private static MAddonCapabilities getAddonCapabilities(Element el) {
		if (el == null)
			return null;

		MAddonCapabilities mAC = new MAddonCapabilities();

		Element inProductUpdateServices = tag(el, "in-product-update-services");
		if (inProductUpdateServices != null) {
			mAC.setInProductUpdateServices(new MFlag());
		}

		Element inProductCommunicationsHTTPClient = tag(el, "in-product-communications-httpclient");
		if (inProductCommunicationsHTTPClient != null) {
			mAC.setInProductCommunicationsHttpClient(new MFlag());
		}

		Element inProductCommunicationsOakland = tag(el, "in-product-communications-oakland");
		if (inProductCommunicationsOakland != null) {
			mAC.setInProductCommunicationsOakland(new MFlag());
		}

		Element inProductSoftwareAndWorkspace = tag(el, "in-product-software-and-workspace-center");
		if (inProductSoftwareAndWorkspace != null) {
			mAC.setInProductSoftwareAndWorkspaceCenter(new MFlag());
		}

		return mAC;
	}

	private static SortedSet<MUpdateSite> getUpdateSites(Element el) {
		if (el == null) {
			return null;
		}

		SortedSet<MUpdateSite> mSet = new TreeSet<MUpdateSite>();
		for (Element updateSite : tags(el, "updatesite")) {
			MUpdateSite mUS = new MUpdateSite();
			mUS.setUrl(string(updateSite, "url"));

			mSet.add(mUS);
		}

		return mSet;
	}

	/**
	 * Never null for a non-null element; with no artifacts children the set is empty.
	 */
	private static SortedSet<MArtifacts> getArtifacts(Element el) {
		if (el == null)
			return null;

		SortedSet<MArtifacts> mArtifacts = new TreeSet<MArtifacts>();

		for (Element art : tags(el, "artifacts")) {
			MArtifacts mA = new MArtifacts();
			mA.setSrc(string(art, "src"));
			mArtifacts.add(mA);
		}

		return mArtifacts;
	}

	/**
	 * Software and shortcuts come from children of blueprint-from-catalog, through the same
	 * helpers the installer variant uses.
	 */
	private static MBlueprintFromCatalog getMBlueprintFromCatalog(Element el) {
		if (el == null)
			return null;

		MBlueprintFromCatalog mBC = new MBlueprintFromCatalog();
		mBC.setId(string(el, "id"));
		mBC.setIncludeOptionalSoftware(getMIncludeOptionalSoftware(tag(el, "include-optional-software")));
		mBC.setSoftware(getSoftware(el));
		mBC.setPrimaryShortcut(getPrimaryShortcut(tag(el, "shortcut-primary")));

		mBC.setShortcuts(getShortcuts(el));

		return mBC;
	}

	private static MIncludeOptionalSoftware getMIncludeOptionalSoftware(Element el) {
		if (el == null) {
			return null;
		}

		MIncludeOptionalSoftware mIOS = new MIncludeOptionalSoftware();
		mIOS.setId(string(el, "id"));

		return mIOS;
	}

	/**
	 * This method has no null guard because install calls it only after finding an explorer
	 * element.
	 */
	private static MInstallExplorer explorer(Element el) {
		MInstallExplorer mE = new MInstallExplorer();

		mE.setBundleArtifacts(flag(el, "bundle-artifacts"));
		mE.setIncludeDefinition(flag(el, "include-definition"));
		mE.setIncludeResolution(flag(el, "include-resolution"));
		mE.setIncludeUninstaller(flag(el, "include-uninstaller"));

		return mE;
	}

	private static MURL getMURL(Element el) {
		if (el == null) {
			return null;
		}

		MURL mURL = new MURL();
		mURL.setUrl(string(el, "url"));

		return mURL;
	}

	/**
	 * Deserializes the iu-display-categories element.
	 */
	private static MIUDisplayCategories iuDisplayCategories(Element el) {
		if (el == null) {
			return null;
		}

		MIUDisplayCategories mDC = new MIUDisplayCategories();
		// A HashSet, unlike the TreeSets elsewhere, judges duplicates by equals and hashCode, and
		// its iteration order does not follow document order.
		Set<MDisplayCategory> mSet = new HashSet<MDisplayCategory>();

		for (Element categories : tags(el, "display-category")) {
			mSet.add(displayCategory(categories));
		}

		mDC.setDisplayCategories(mSet);

		return mDC;
	}

	/**
	 * Deserializes a display-category element.
	 */
	private static MDisplayCategory displayCategory(Element el) {
		MDisplayCategory mDCategory = new MDisplayCategory();
		mDCategory.setId(string(el, "id"));
		mDCategory.setPattern(string(el, "pattern"));
		mDCategory.setTitle(string(el, "title"));
		mDCategory.setImage(string(el, "image"));
		mDCategory.setVisibilityThreshold(string(el, "visibility-threshold"));
		// The two weights go through intAtt, while visibility-threshold is stored as a string.
		mDCategory.setPatternWeight(intAtt(el, "pattern-weight"));
		mDCategory.setDisplayWeight(intAtt(el, "display-weight"));
		return mDCategory;
	}

	/**
	 * Deserializes the available-profiles element.
	 */
	private static MAvailableProfiles availableProfiles(Element el) {
		if (el == null) {
			return null;
		}

		MAvailableProfiles mAvailableProfiles = new MAvailableProfiles();
		// As with display categories, this is a HashSet, so duplicate versions collapse by equals
		// and order is not kept.
		Set<MEclipseVersion> mSet = new HashSet<MEclipseVersion>();

		for (Element mDCategory : tags(el, "eclipse-version")) {
			mSet.add(eclipseVersion(mDCategory));
		}

		mAvailableProfiles.setEclipseVersions(mSet);

		return mAvailableProfiles;
	}

	/**
	 * Deserializes an eclipse-version element.
	 */
	private static MEclipseVersion eclipseVersion(Element el) {
		if (el == null) {
			return null;
		}

		MEclipseVersion mEVersion = new MEclipseVersion();
		mEVersion.setId(string(el, "id"));
		Set<MPulseProfile> mSet = new HashSet<MPulseProfile>();

		for (Element profiles : tags(el, "pulse-profile")) {
			mSet.add(pulseProfile(profiles));
		}

		mEVersion.setPulseProfiles(mSet);

		return mEVersion;
	}

	/**
	 * Deserializes a pulse-profile element.
	 */
	private static MPulseProfile pulseProfile(Element el) {
		MPulseProfile mPProfile = new MPulseProfile();

		mPProfile.setId(string(el, "id"));
		mPProfile.setImage(string(el, "image"));
		mPProfile.setTitle(string(el, "title"));
		mPProfile.setDescription(string(el, "description"));

		return mPProfile;
	}

	/**
	 * Only the uninstaller is read. When that child is missing, getMUninstaller returns null and
	 * the MInstallExternalLineup stays empty.
	 */
	public static MInstallExternalLineup externalLineup(Element el) {
		MInstallExternalLineup mExternalLineup = new MInstallExternalLineup();

		mExternalLineup.setUninstaller(getMUninstaller(tag(el, "uninstaller")));

		return mExternalLineup;
	}

}
