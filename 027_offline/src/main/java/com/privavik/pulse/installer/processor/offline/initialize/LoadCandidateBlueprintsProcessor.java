/*
 * Finds which installed blueprints match the bundled blueprint and sorts each one as up to date or
 * upgradable. run reads the bundled primary ID, collects candidates through the overridable
 * getCandidateBlueprints and stores them in the candidates context. It then compares each
 * candidate's recorded internal version with this installer's internal version, within the
 * configured applicability range. When a candidate carries no internal version at all, a legacy
 * check compares its installed root units with the bundled units instead. The installed-blueprints
 * context must be filled before run is called.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IBundledInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.ICandidateBlueprintsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstalledBlueprintsContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Lists available blueprints
 */
@ContextConsumer({IBundledBlueprintMetaContext.class, IInstallerInstanceContext.class,
        IConfigurationContext.class, IInstalledBlueprintsContext.class })
@ContextOptionalConsumer({ IBundledInstallableUnitsContext.class })
@ContextProvider({ ICandidateBlueprintsContext.class })
@ConfigurationConsumer({CheckAvailableKeys.class, AvailableInstallKeys.class})
public class LoadCandidateBlueprintsProcessor extends Processor {

    @Override
    public SequenceResult run(IProgressMonitor monitor) {
        // Five ticks are reserved at the start; after the two fixed steps, the remaining work is
        // reset to one tick per candidate.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "check available install options",
            5);

        try {
            String primaryID = getContextProvider().getContext(IBundledBlueprintMetaContext.class).getBlueprintMeta()
                .getPrimaryID();

            Set<ClientBlueprint> candidates = getCandidateBlueprints(primaryID);
            subMonitor.worked(1);

            ICandidateBlueprintsContext candidatesContext = getContextProvider().getContext(
                ICandidateBlueprintsContext.class);
            // The candidates are published even when the set is empty, but in that case this run
            // never sets the up-to-date or upgradable sets.
            candidatesContext.setCandidateBlueprints(candidates);
            subMonitor.worked(1);

            if (!candidates.isEmpty()) {
                IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
                // The installer's own internal version comes from a text key and is parsed as an
                // OSGi version; a malformed value throws IllegalArgumentException.
                Version internalVersion = Version.parseVersion(config.get(TextKey
                    .resolve("%internal.version")));
                String rangeString = config.get(CheckAvailableKeys.UPDATES_APPLICABILITY_RANGE);
                VersionRange range = new VersionRange(rangeString);

                subMonitor.setWorkRemaining(candidates.size());
                Set<ClientBlueprint> upToDateBlueprints = new HashSet<ClientBlueprint>();
                Set<ClientBlueprint> upgradableBlueprints = new HashSet<ClientBlueprint>();
                // Each candidate lands in exactly one of the two sets, so together they always
                // make up the full candidate set.
                for (ClientBlueprint candidate : candidates) {
                    boolean upgradable = isUpgradable(candidate, internalVersion, range);
                    if (upgradable) {
                        upgradableBlueprints.add(candidate);
                    } else {
                        upToDateBlueprints.add(candidate);
                    }
                    subMonitor.worked(1);
                }

                candidatesContext.setUpToDateBlueprints(upToDateBlueprints);
                candidatesContext.setUpgradableBlueprints(upgradableBlueprints);
            }

            return SequenceResult.createNext();
        } finally {
            // Calling done in finally completes the monitor even when a context lookup or a
            // version parse throws.
            subMonitor.done();
        }

    }

    // By default every installed blueprint that contains the primary ID is a candidate. A null
    // installed set gives an empty result, never null, which run relies on when it calls isEmpty.
    protected Set<ClientBlueprint> getCandidateBlueprints(String primaryID) {
        Set<ClientBlueprint> candidates = new HashSet<ClientBlueprint>();

        Set<ClientBlueprint> installedBlueprints = getContextProvider().getContext(IInstalledBlueprintsContext.class)
            .getInstalledBlueprints();
        if (installedBlueprints != null) {
            for (ClientBlueprint clientBlueprint : installedBlueprints) {
                if (clientBlueprint.containsID(primaryID)) {
                    candidates.add(clientBlueprint);
                }
            }
        }

        return candidates;
    }

    // Returns true only when the installed internal version is strictly lower than the installer's
    // and lies inside the range. With installer version 2.3.0 and range [2.0,3.0), an installed
    // 2.1.0 is upgradable, an installed 2.3.0 compares as 0 and is not, and an installed 1.5.0
    // falls outside the range. A blueprint without a profile counts as up to date.
    private boolean isUpgradable(ClientBlueprint installedBlueprint, Version internalVersion, VersionRange range) {
        IProfile p = installedBlueprint.getProfile();
        if (p == null) {
            return false;
        }
        // The version is looked up in order: first the profile property, then the same property on
        // the meta unit, and only then the legacy check.
        String installedInternalVersionString = p.getProperty("com.privavik.pulse.installer.version.internal");
        if (installedInternalVersionString == null) {
            // no version property on the profile - try the meta unit
            IInstallableUnit metaIU = findOneMetaIU(p);
            if (metaIU != null) {
                installedInternalVersionString = metaIU.getProperty("com.privavik.pulse.installer.version.internal");
            }

            // no internal version at all - fall back to the legacy offline check
            if (installedInternalVersionString == null) {
                return offlineLegacyContainsUpdates(installedBlueprint);
            }
        }

        Version installedInternalVersion = Version.parseVersion(installedInternalVersionString);
        if (internalVersion.compareTo(installedInternalVersion) > 0
            && range.isIncluded(installedInternalVersion)) {
            return true;
        } else {
            return false;
        }
    }

    private IInstallableUnit findOneMetaIU(IProfile p) {
        // Returns the first unit whose ID has the meta prefix. The order of the set is not
        // defined, so when several units match, any one of them may be returned.
        IQueryResult<IInstallableUnit> matches = p.query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
        for (IInstallableUnit iu : matches.toSet()) {
            if (iu.getId().startsWith("pulse.onemeta.")) {
                return iu;
            }
        }
        return null;
    }

    /*
     * Legacy check for updates
     */
    private boolean offlineLegacyContainsUpdates(ClientBlueprint installedBlueprint) {
        // Reports an update when a configured root unit installed in this blueprint's profile has
        // a bundled unit with the same ID and a higher version. The root IDs are split on commas
        // only, with no trimming, so entries must be written without surrounding spaces.
        String itemsConfig = getContextProvider().getContext(IConfigurationContext.class).get(
            AvailableInstallKeys.ROOT_IU);
        if (itemsConfig == null || itemsConfig.trim().length() == 0) {
            // no items configured
            return false;
        }
        List<String> rootIUList = Arrays.asList(itemsConfig.split(","));

        Set<IInstallableUnit> blueprintRootIUs = new HashSet<IInstallableUnit>();

        IProfile p = installedBlueprint.getProfile();
        // A blueprint that is not installed, or has no profile, contributes no root units, so the
        // loops below find no update.
        if (installedBlueprint.isInstalled() && p != null) {
            IQueryResult<IInstallableUnit> matches = p.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor());
            for (IInstallableUnit iu : matches.toSet()) {
                if (rootIUList.contains(iu.getId())) {
                    blueprintRootIUs.add(iu);
                }
            }

        }

        // check if updates are available
        @SuppressWarnings("unchecked")
        List<IInstallableUnit> examinedIUs = getContextProvider().getContext(IBundledInstallableUnitsContext.class).getInstallableUnits();
        // The bundled units context is only an optional input here, so its list may be null; in
        // that case no update is reported.
        if(examinedIUs != null) {
            boolean updateAvailable = false;
            for (IInstallableUnit examinedIU : examinedIUs) {
                for (IInstallableUnit installedIU : blueprintRootIUs) {
                    // Suppose installed root unit a is at 1.0.0 and bundled a is at 1.1.0: the
                    // comparison is below zero, so an update is found. An equal or newer installed
                    // version does not count.
                    int comparison = installedIU.getVersion().compareTo(examinedIU.getVersion());
                    if (installedIU.getId().equals(examinedIU.getId()) && comparison < 0) {
                        updateAvailable = true;
                        break;
                    }
                }
                // The inner break only leaves the loop over installed units, so the flag is
                // checked here to stop the outer loop as well.
                if (updateAvailable) {
                    break;
                }
            }
            return updateAvailable;
        }

        return false;
    }

}
