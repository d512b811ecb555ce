/*
 * Turns one installer-instance DOM element into an MInstallerInstance, filling its scalar fields
 * first and then each nested section. Nested parts are handed off: unattended settings go to
 * MTargetDeserializer, sequences to MSequenceDeserializer, optional software to
 * MOptionalSoftwareDeserializer, configurations to MConfigurationDeserializer, and profile, plugin
 * and external lineup to MInstallerDefinitionDeserializer. Display categories, available profiles
 * and runtime settings are built by the private helpers here. An absent optional section either
 * leaves its setter uncalled or passes null to it, and no state is shared between calls.
 */
package com.privavik.pulse.installer.model.parser.internal;

import com.privavik.pulse.installer.model.MAvailableProfiles;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MContentControl;
import com.privavik.pulse.installer.model.MDisplayCategory;
import com.privavik.pulse.installer.model.MEclipseVersion;
import com.privavik.pulse.installer.model.MIUDisplayCategories;
import com.privavik.pulse.installer.model.MInclude;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MLocator;
import com.privavik.pulse.installer.model.MPulseProfile;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MURL;
import com.privavik.pulse.installer.model.MValued;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class MInstallerInstanceDeserializer extends BaseDeserializer {

	public static MInstallerInstance deserialize(Element e) {
		MInstallerInstance mii = new MInstallerInstance();
		mii.setPrimarySequence(string(e, "sequence"));
		mii.setUndoSequence(string(e, "undo-sequence"));
		mii.setIncompleteDownloadSequence(string(e, "incomplete-download-sequence"));
		mii.setContainer(string(e, "container"));
		mii.setPublicVersion(string(e, "public-version"));
		mii.setInternalVersion(string(e, "internal-version"));
		mii.setBundledJreArch(string(e, "jre-arch"));

		// unattended returns null for a null element, and that null reaches setUnattended
		// unchanged rather than an empty object.
		mii.setUnattended(MTargetDeserializer.unattended((tag(e, "unattended"))));

		// Includes keep document order and duplicates; each one holds only its src value.
		List<MInclude> includes = new ArrayList<MInclude>();
		for (Element inc: tags(e, "include")) {
			MInclude include = new MInclude();
			include.setSrc(string(inc, "src"));
			includes.add(include);
		}
		mii.setIncludes(includes);

		// The TreeSet orders sequences by MSequence's own comparison, so two sequences that
		// compare equal collapse to one entry. The same name, sequence, is also read above as the
		// primary sequence id.
		SortedSet<MSequence> sequences = new TreeSet<MSequence>();
		for (Element seq: tags(e, "sequence")) {
			sequences.add(MSequenceDeserializer.deserialize(seq));
		}
		mii.setSequences(sequences);

		mii.setOptionalSoftware(MOptionalSoftwareDeserializer.deserialize(tag(e, "optional-software")));
		mii.setIuDisplayCategories(iuDisplayCategories(tag(e, "iu-display-categories")));

		mii.setAvailableProfiles(availableProfiles(tag(e, "available-profiles")));

		// The configuration setter runs only when at least one configuration was parsed. An
		// instance with none keeps whatever value MInstallerInstance starts with, instead of
		// receiving an empty set.
		SortedSet<MConfiguration> configurations = new TreeSet<MConfiguration>();
		for(Element config: tags(e, "configuration")) {
			if (config != null) {
				configurations.add(MConfigurationDeserializer.deserialize(config));
			}
		}
		if (!configurations.isEmpty()) {
			mii.setConfiguration(configurations);
		}

		// Runtime settings are attached before their children are read. Each child element is
		// optional, and a missing child leaves its field untouched.
		Element rsTag = tag(e, "runtime-settings");
		if (rsTag != null) {
			MRuntimeSettings rs = new MRuntimeSettings();
			mii.setRuntimeSettings(rs);

			Element id = tag(rsTag, "install-directory");
			if (id != null) {
				rs.setInstallDirectory(new MValued(string(id, "name")));
			}

			id = tag(rsTag, "locator");
			if (id != null) {
				rs.setLocator(new MLocator(string(id, "name")));
				// from-server is applied only when it is non-blank. Boolean.valueOf gives true
				// only for "true" in any letter case, so "yes" or "1" becomes false, while an
				// absent or whitespace-only value leaves the locator's default.
				String fromServer = string(id, "from-server");
				if (fromServer != null && !"".equals(fromServer.trim()))
					rs.getLocator().setServerBased(Boolean.valueOf(fromServer));
			}

			id = tag(rsTag, "shortcut-group");
			if (id != null) {
				rs.setShortcutGroup(new MValued(string(id, "name")));
			}

			id = tag(rsTag, "uninstall-shortcut-group");
			if (id != null) {
				rs.setUninstallShortcutGroup(new MValued(string(id, "name")));
			}

			id = tag(rsTag, "pulse-server");
			if (id != null) {
				rs.setPulseServer(new MURL(string(id, "url")));
			}

			id = tag(rsTag, "pulse-server-fallback");
			if (id != null) {
				rs.setPulseServerFallback(new MURL(string(id, "url")));
			}

			id = tag(rsTag, "content-control");
			if (id != null) {
				MContentControl mcc = new MContentControl();
				rs.setContentControl(mcc);

				mcc.setControlType(string(id, "control-type"));
				mcc.setExpiration(longAtt(id, "expiration"));
				mcc.setTrialText(string(id, "trial-text"));
			}
		}

		// pe is reused for the three optional definition sections, and each section is converted
		// only when its element is present.
		Element pe = tag(e, "profile");
		if (pe != null) {
			mii.setProfile(MInstallerDefinitionDeserializer.profile(pe));
		}

		pe = tag(e, "eclipse-plugin");
		if (pe != null) {
			mii.setEclipsePlugin(MInstallerDefinitionDeserializer.plugin(pe));
		}

		pe = tag(e, "external-lineup");
		if (pe != null) {
			mii.setExternalLineup(MInstallerDefinitionDeserializer.externalLineup(pe));
		}

		return mii;
	}

	/**
	 * Returns null when the section is absent. Otherwise it returns a HashSet of categories, so
	 * document order is lost and entries equal under MDisplayCategory's equals and hashCode
	 * collapse to one.
	 */
	private static MIUDisplayCategories iuDisplayCategories(Element e) {
		if (e == null) {
			return null;
		}
		MIUDisplayCategories mDC = new MIUDisplayCategories();
		Set<MDisplayCategory> setDCs = new HashSet<MDisplayCategory>();
		Collection<Element> displayCategoryTags = tags(e, "display-category");
		for (Element dC: displayCategoryTags) {
			setDCs.add(displayCategory(dC));
		}
		mDC.setDisplayCategories(setDCs);
		return mDC;
	}

	private static MDisplayCategory displayCategory(Element e) {
		MDisplayCategory mDC = new MDisplayCategory();
		mDC.setId(string(e, "id"));
		mDC.setPattern(string(e, "pattern"));
		mDC.setTitle(string(e, "title"));
		mDC.setImage(string(e, "image"));
		mDC.setVisibilityThreshold(string(e, "visibility-threshold"));
		mDC.setPatternWeight(intAtt(e, "pattern-weight"));
		mDC.setDisplayWeight(intAtt(e, "display-weight"));
		return mDC;
	}

	/**
	 * Mirrors iuDisplayCategories: it returns null for a missing section, and otherwise a HashSet
	 * of Eclipse versions, each carrying its own HashSet of pulse profiles.
	 */
	private static MAvailableProfiles availableProfiles(Element e) {
		if (e == null) {
			return null;
		}
		MAvailableProfiles mAP = new MAvailableProfiles();
		Set<MEclipseVersion> setEVs = new HashSet<MEclipseVersion>();
		Collection<Element> eV = tags(e, "eclipse-version");
		for(Element ev : eV) {
			setEVs.add(eclipseVersion(ev));
		}
		mAP.setEclipseVersions(setEVs);
		return mAP;
	}

	private static MEclipseVersion eclipseVersion(Element e) {
		if (e == null) {
			return null;
		}
		MEclipseVersion mEV = new MEclipseVersion();
		mEV.setId(string(e, "id"));
		Set<MPulseProfile> setPPs = new HashSet<MPulseProfile>();
		Collection<Element> pulseProfiles = tags(e, "pulse-profile");
		for (Element pP: pulseProfiles) {
			setPPs.add(pulseProfile(pP));
		}
		mEV.setPulseProfiles(setPPs);
		return mEV;
	}

	private static MPulseProfile pulseProfile(Element e) {
		MPulseProfile mPP = new MPulseProfile();
		mPP.setId(string(e, "id"));
		mPP.setImage(string(e, "image"));
		mPP.setTitle(string(e, "title"));
		mPP.setDescription(string(e, "description"));
		return mPP;
	}
}
