/*
 * Holds the merged description of one installer: configuration and sequence sets, sequence ids,
 * container, version strings, includes and optional sub-models such as profile, runtime settings
 * and external lineup. Instances are filled through setters and combined with mergeWith, where
 * values already held here win and the other side only fills gaps. The exception is sequences,
 * where the incoming one replaces any with the same id. getSequenceByID, getUninstaller and
 * toString read the merged state to answer lookups.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;

public class MInstallerInstance implements IInstallerMeta, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	/**
	 * Sorted by MConfiguration's own ordering; mergeWith relies on compareTo returning 0 to spot
	 * the same configuration.
	 */
	private SortedSet<MConfiguration> configuration;

	private SortedSet<MSequence> sequences;

	private String primarySequence;
	private String undoSequence;
	private String container;
	private List<MInclude> includes;
	
	private String publicVersion;
	private String internalVersion;
	private String bundledJreArch;
	private String incompleteDownloadSequence;
	
	private MInstallerUnattended unattended;
	
	private MRuntimeSettings runtimeSettings;
	private MInstallProfile profile;
	private MOptionalSoftware optionalSoftware;
	private MIUDisplayCategories iuDisplayCategories;
	private MInstallEclipsePlugin eclipsePlugin;
	private MInstallExternalLineup externalLineup;
	private MAvailableProfiles availableProfiles;

	
	public SortedSet<MConfiguration> getConfiguration() {
		return configuration;
	}

	public void setConfiguration(SortedSet<MConfiguration> configuration) {
		this.configuration = configuration;
	}

	public SortedSet<MSequence> getSequences() {
		return sequences;
	}

	public void setSequences(SortedSet<MSequence> sequences) {
		this.sequences = sequences;
	}

	public String getPrimarySequence() {
		return primarySequence;
	}

	public void setPrimarySequence(String primarySequence) {
		this.primarySequence = primarySequence;
	}

	public String getUndoSequence() {
		return undoSequence;
	}

	public void setUndoSequence(String undoSequence) {
		this.undoSequence = undoSequence;
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		this.container = container;
	}
	
	public List<MInclude> getIncludes() {
		return includes;
	}

	public void setIncludes(List<MInclude> includes) {
		this.includes = includes;
	}

	public MOptionalSoftware getOptionalSoftware() {
		return optionalSoftware;
	}

	public void setOptionalSoftware(MOptionalSoftware optionalSoftware) {
		this.optionalSoftware = optionalSoftware;
	}
	
	public MIUDisplayCategories getIuDisplayCategories() {
		return iuDisplayCategories;
	}

	public void setIuDisplayCategories(MIUDisplayCategories iuDisplayCategories) {
		this.iuDisplayCategories = iuDisplayCategories;
	}

	public MAvailableProfiles getAvailableProfiles() {
		return availableProfiles;
	}

	public void setAvailableProfiles(MAvailableProfiles availableProfiles) {
		this.availableProfiles = availableProfiles;
	}

	/**
	 * Merges with this side taking priority. If this side's configuration or sequence set is null,
	 * it takes the other side's set object itself rather than a copy, so later additions change
	 * both. The scalar and sub-model fields are filled only when meta is an MInstallerInstance;
	 * any other IInstallerMeta contributes configurations and sequences alone.
	 */
	public void mergeWith(IInstallerMeta meta) {
		
		if(configuration == null) {
			configuration = meta.getConfiguration();
		} else {
			if(meta.getConfiguration() != null) {

			    // For each incoming configuration, the first existing one that compares equal
			    // absorbs it through its own mergeWith and the label skips the add. Only unmatched
			    // ones are added. Example: existing {A}, incoming {A', B} with A' equal to A
			    // leaves {A merged with A', B}.
			    MAP:
			        for(MConfiguration c: meta.getConfiguration()) {
			            for(MConfiguration existing: configuration) {
                            if(c.compareTo(existing) == 0) {
                                existing.mergeWith(c);
                                continue MAP;
                            }
                        }

                        configuration.add(c);
    					
					}
				}
		}

		if(sequences == null) {
			sequences = meta.getSequences();
		} else {
			if(meta.getSequences() != null) {
				for(MSequence s: meta.getSequences()) {
					// Iterating over a HashSet copy lets remove change the sorted set without
					// breaking the loop over it. Any sequence with the same id is dropped before
					// the incoming one is added, so the incoming sequence replaces it. Ids must be
					// non-null.
					for(MSequence existing: new HashSet<MSequence>(sequences)) {
						if(s.getId().equals(existing.getId())) {
							sequences.remove(existing);
						}
					}
					sequences.add(s);
				}
			}
		}
		
		if(meta instanceof MInstallerInstance) {
			MInstallerInstance i = (MInstallerInstance)meta;
			
			// From here each field is taken from the other instance only while this one's is still
			// null, so values set here are never overwritten.
			if(unattended == null) unattended = i.getUnattended();
			if(runtimeSettings == null) runtimeSettings = i.getRuntimeSettings();
			if(profile == null) profile = i.getProfile();
			
			// Even when both sides have a profile, this profile's missing JRE settings are filled
			// from the other profile one by one.
			if(profile != null && i.getProfile() != null && profile.getJreFromInstaller() == null) profile.setJreFromInstaller(i.getProfile().getJreFromInstaller());
			if(profile != null && i.getProfile() != null && profile.getJreFromBlueprint() == null) profile.setJreFromBlueprint(i.getProfile().getJreFromBlueprint());
			
			if(primarySequence == null) primarySequence = i.primarySequence;
			if(undoSequence == null) undoSequence = i.undoSequence;
			if(incompleteDownloadSequence == null) incompleteDownloadSequence = i.incompleteDownloadSequence;
			if(container == null) container = i.container;
			if(publicVersion == null) publicVersion = i.publicVersion;
			if(internalVersion == null) internalVersion = i.internalVersion;
			if(bundledJreArch == null) bundledJreArch = i.bundledJreArch;
			
			// Includes are the one list that is concatenated: the other side's entries are
			// appended after this side's, and duplicates are kept.
			if(includes == null) {
				includes = i.includes;
			} else {
				if(i.includes != null) includes.addAll(i.includes);
			}
			if(optionalSoftware == null) optionalSoftware = i.getOptionalSoftware();
			if(iuDisplayCategories == null) iuDisplayCategories = i.getIuDisplayCategories();
			if(eclipsePlugin == null) eclipsePlugin = i.getEclipsePlugin();
			if(externalLineup == null) externalLineup = i.getExternalLineup();
			if(availableProfiles == null) availableProfiles = i.getAvailableProfiles();
		}
	}
	
	/**
	 * Returns the first sequence in sorted order whose id equals sequenceID. Returns null when no
	 * sequence set is present or nothing matches. Each stored sequence must have a non-null id.
	 */
	public MSequence getSequenceByID(String sequenceID) {
		if(sequences == null) return null;
		
		MSequence sequence = null;
		for(MSequence s: sequences) {
			if(s.getId().equals(sequenceID)) {
				sequence = s;
				break;
			}
		}
		
		return sequence;
	}
	
	public MRuntimeSettings getRuntimeSettings() {
		return runtimeSettings;
	}

	public void setRuntimeSettings(MRuntimeSettings runtimeSettings) {
		this.runtimeSettings = runtimeSettings;
	}
	
	public MInstallProfile getProfile() {
		return profile;
	}

	public void setProfile(MInstallProfile profile) {
		this.profile = profile;
	}

	public String getPublicVersion() {
		return publicVersion;
	}

	public void setPublicVersion(String publicVersion) {
		this.publicVersion = publicVersion;
	}
	
	public String getInternalVersion() {
		return internalVersion;
	}

	public void setInternalVersion(String internalVersion) {
		this.internalVersion = internalVersion;
	}
	
	public String getBundledJreArch() {
		return bundledJreArch;
	}

	public void setBundledJreArch(String bundledJreArch) {
		this.bundledJreArch = bundledJreArch;
	}

	public String getIncompleteDownloadSequence() {
		return incompleteDownloadSequence;
	}

	public void setIncompleteDownloadSequence(String incompleteDownloadSequence) {
		this.incompleteDownloadSequence = incompleteDownloadSequence;
	}

	public void setUnattended(MInstallerUnattended unattended) {
		this.unattended = unattended;
	}

	public MInstallerUnattended getUnattended() {
		return unattended;
	}
	
	@Override
	public String toString() {
		// Falls back to Object's default text unless the profile has a blueprint. A catalog
		// blueprint is checked first and wins over an installer blueprint, giving
		// "[{blueprintid:ID}, {installertype:CatalogBlueprint}]" or "[{guid:GUID},
		// {installertype:InstallerBlueprint}]".
		String name = super.toString();
		
		if (getProfile() != null && getProfile().getBlueprint() != null
				&& getProfile().getBlueprint().hasBlueprintFromCatalog()) {

			name = new StringBuilder("[{blueprintid:").append(
					getProfile().getBlueprint().getBlueprintFromCatalog()
							.getId()).append("}, {installertype:CatalogBlueprint}]").toString();
		} else if (getProfile() != null
				&& getProfile().getBlueprint() != null
				&& getProfile().getBlueprint().hasBlueprintFromInstaller()) {
			name = new StringBuilder("[{guid:").append(
					getProfile().getBlueprint().getBlueprintFromInstaller()
							.getGuid()).append("}, {installertype:InstallerBlueprint}]").toString();
		}
		
		return name;
	}

	public void setEclipsePlugin(MInstallEclipsePlugin eclipse) {
		eclipsePlugin = eclipse;
	}

	public MInstallEclipsePlugin getEclipsePlugin() {
		return eclipsePlugin;
	}
	
	public void setExternalLineup(MInstallExternalLineup lineup) {
		this.externalLineup = lineup;
	}

	public MInstallExternalLineup getExternalLineup() {
		return externalLineup;
	}
	
	/**
	 * An external lineup takes precedence: when one is set, its uninstaller is returned even if
	 * null, and the profile is not consulted.
	 */
	public MUninstaller getUninstaller() {
		if(externalLineup != null) return externalLineup.getUninstaller();
		if(profile != null) return profile.getUninstaller();

		return null;
	}
	
	public boolean hasUninstaller() {
		if(getUninstaller() != null) return true;

		return false;
	}
}
