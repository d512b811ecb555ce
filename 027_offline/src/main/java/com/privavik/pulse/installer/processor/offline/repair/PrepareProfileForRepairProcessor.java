/*
 * Reads the actionable blueprint's p2 profile and fills the repair, target environment, optional
 * software and install directory contexts from it, so that later steps can reinstall into the same
 * profile. runWithErrorHandling first stores the blueprint and profile in the repair context. It
 * then tries to read the old credentials from the profile's config.ini; if that fails, it only
 * turns off preserving the user and blueprint ID and does not stop the run. Next it derives the
 * target environment from the profile's environments property and the running platform's locale,
 * collects the bundled software named by the blueprint's personal and shared requirements, and
 * splits the install folder into a profile directory and a bundled-JRE flag. describeError
 * supplies the configured error description.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IBundledSoftwareContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.IRepairProfileContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

/**
 * Prepares the profile targeted at repair for installation. Sets the necessary
 * context variables.
 */
@ContextConsumer({ IActionableBlueprintContext.class, IBundledSoftwareContext.class, IConfigurationContext.class })
@ContextProvider({ ISelectedOptionalSoftwareContext.class, IProfileInstallDirectoriesContext.class, IProfileTargetEnvironmentContext.class, IRepairProfileContext.class })
@ConfigurationConsumer(PrepareProfileForRepairKeys.class)
public class PrepareProfileForRepairProcessor extends ProcessorWithFatalErrorHandling {

    // Only the credential step is guarded. Exceptions from the three setup calls propagate out of
    // this method, for example a profile with no environments property. The method always returns
    // a next result.
    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor aProgressMonitor) throws Exception {
        // retrieve blueprint, which holds profile to repair
        IActionableBlueprintContext abContext = getContextProvider().getContext(
                IActionableBlueprintContext.class);
        ClientBlueprint blueprint = abContext.getActionableBlueprint();
        IProfile profile = blueprint.getProfile();

        // The blueprint and profile are stored before the credential attempt, so they are in the
        // repair context even when config.ini cannot be read.
        IRepairProfileContext repairCtx = getContextProvider().getContext(IRepairProfileContext.class);
        repairCtx.setBlueprint(blueprint);
        repairCtx.setProfile(profile);
        
        // A missing or unreadable config.ini, or a missing install folder property, ends up in the
        // catch. A readable file without the credentials key still succeeds: the credentials are
        // set to null and preservation stays on.
        try { 
            // collect old credentials from profile
            repairCtx.setCredentials(extractCredentialsFromConfigIni(profile));
            repairCtx.setPreserveUserAndBlueprintID(true);
            InstallLog.install().log(Level.WARNING, "Successfully read configuration ini for profile under repair");
        }
        catch (Exception e) {
            // we cannot extract from configuration ini so user and blueprint ID are not
            // preserved and a new blueprint ID will be created
            repairCtx.setPreserveUserAndBlueprintID(false);
            InstallLog.install().log(Level.WARNING, "Unable to read configuration ini, will revert to a new blueprint with associated new blueprint ID", e);
        }
        
        // install within profile properties of the profile under repair
        setupTargetEnvironment(profile);

        // add optional software used by the blueprint under repair
        setupSelectedOptionalSoftware(blueprint);

        // install directories should also be extracted and stored in respective context
        setupProfileInstallDirectories(profile);

        return SequenceResult.createNext();
    }

    // Resolves configuration/config.ini under the profile's install folder, so the install folder
    // /opt/pulse gives /opt/pulse/configuration/config.ini. Returns the credentials value, or null
    // if the key is absent. A null install folder makes the File constructor throw
    // NullPointerException, which the caller catches.
    private String extractCredentialsFromConfigIni(IProfile profile) throws Exception {
        File configIni = new File(new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)), "configuration/config.ini");
        Properties iniProperties = new SortedProperties();
        InputStream iniIn = new BufferedInputStream(new FileInputStream(configIni));
        try {
            iniProperties.load(iniIn);
        }
        finally {
            // Runs in finally, so the stream is closed even when load throws.
            iniIn.close();
        }
        return iniProperties.getProperty("com.privavik.pulse.client.credentials");
    }

    // The cache and install folder properties must both be present. A null value fails in the File
    // constructor or in endsWith.
    private void setupProfileInstallDirectories(IProfile profile) {
        IProfileInstallDirectoriesContext installDirsCtx = getContextProvider().getContext(
                IProfileInstallDirectoriesContext.class);
        
        installDirsCtx.setCacheDirectory(new File(profile.getProperty(IProfile.PROP_CACHE)));

        String profileDir = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
        boolean useBundledJRE = false;
        // Traced example: "/Applications/Pulse.app/Contents/Profile" becomes "/Applications/Pulse"
        // with useBundledJRE true. Any path without this suffix is kept unchanged with false.
        if (profileDir.endsWith(".app/Contents/Profile")) { //$NON-NLS-1$
            profileDir = profileDir.substring(0, profileDir.length()
                    - ".app/Contents/Profile".length()); //$NON-NLS-1$
            useBundledJRE = true;
        }

        installDirsCtx.setProfileDirectory(new File(profileDir), useBundledJRE,
                false);
    }

    // The TreeSet keeps the IDs sorted and merges duplicates that appear in both the personal and
    // the shared scope. The stored set is never null, though it may be empty.
    private void setupSelectedOptionalSoftware(ClientBlueprint blueprint) {
        IBundledSoftwareContext bundledSwCtx = getContextProvider().getContext(
                IBundledSoftwareContext.class);

        ISelectedOptionalSoftwareContext softwareCtx = getContextProvider().getContext(
                ISelectedOptionalSoftwareContext.class);

        SortedSet<String> softwareIDs = new TreeSet<String>();

        extractOptionalSoftwareUsedInBlueprint(blueprint, bundledSwCtx, softwareIDs, ClientBlueprintRequirementScope.PERSONAL);
        extractOptionalSoftwareUsedInBlueprint(blueprint, bundledSwCtx, softwareIDs, ClientBlueprintRequirementScope.SHARED);
        
        softwareCtx.setSoftwareIDs(softwareIDs);
    }


    // Only software requirements count, and other requirement types are skipped. Each one is
    // looked up by its catalog software ID in the bundled software, and entries not bundled with
    // the installer are dropped. The set receives the catalog entry's software ID, not the
    // requirement's lookup key.
    protected void extractOptionalSoftwareUsedInBlueprint(ClientBlueprint blueprint, IBundledSoftwareContext bundledSwCtx, Set<String> softwareIDs,
            ClientBlueprintRequirementScope blueprintScope) {
        SortedSet<ClientBlueprintRequirement> requirements = blueprint.getRequirementsByScope(blueprintScope);
        for (ClientBlueprintRequirement requirement : requirements) {
            if (requirement instanceof ClientBlueprintRequiredSoftware) {
                ClientCatalogSoftware catalogSoftware = bundledSwCtx.getSoftware(((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID());
                if (catalogSoftware != null) {
                    softwareIDs.add(catalogSoftware.getSoftwareID());
                }
            }
        }

    }

    // Architecture, OS and windowing system come from the profile being repaired, but language and
    // country come from the platform the installer runs on.
    protected void setupTargetEnvironment(IProfile profile) {
        IProfileTargetEnvironmentContext targetEnvCtx = getContextProvider().getContext(
                IProfileTargetEnvironmentContext.class);

        String environments = profile.getProperty(IProfile.PROP_ENVIRONMENTS);

        Map<String, String> targetEnvMap = new HashMap<String, String>();

        // Every comma-separated entry must contain '=', because indexOf returns -1 otherwise and
        // substring(0, -1) throws. Example: "osgi.os=linux,osgi.ws=gtk" gives {osgi.os=linux,
        // osgi.ws=gtk}. Only the first '=' splits an entry, and a repeated key keeps its last
        // value.
        for (String nv : environments.split(",")) { //$NON-NLS-1$
            int eq = nv.indexOf('=');
            targetEnvMap.put(nv.substring(0, eq), nv.substring(eq + 1));
        }

        targetEnvCtx.setArchitecture(IProfileTargetEnvironmentContext.Architecture.fromOSGiString(targetEnvMap
                .get("osgi.arch"))); //$NON-NLS-1$
        targetEnvCtx
                .setOperatingSystem(IProfileTargetEnvironmentContext.OperatingSystem
                        .fromOSGiString(targetEnvMap.get("osgi.os"))); //$NON-NLS-1$
        targetEnvCtx.setWindowingSystem(IProfileTargetEnvironmentContext.WindowingSystem
                .fromOSGiString(targetEnvMap.get("osgi.ws"))); //$NON-NLS-1$

        EnvironmentInfo environmentInfo = P2Provider.service(EnvironmentInfo.class);
        String nl = environmentInfo.getNL();
        // Splits at the first underscore: "en_US" gives language "en" and country "US", and
        // "pt_BR_x" gives "pt" and "BR_x". "de" gives language "de" and a null country.
        int lc = nl.indexOf('_');
        String languageCode = nl;
        String countryCode = null;
        if (lc > -1) {
            languageCode = nl.substring(0, lc);
            countryCode = nl.substring(lc + 1);
        }
        targetEnvCtx.setLanguageCode(languageCode);
        targetEnvCtx.setCountryCode(countryCode);
    }

    // Fills the error context with the configured ERROR_DESCRIPTION text and returns true.
    @Override
    protected boolean describeError(IStatus aStatus, IUnexpectedErrorContext aErrorContext) {
        IConfigurationContext configCtx = getContextProvider().getContext(IConfigurationContext.class);
        aErrorContext.setSimpleErrorDescription(configCtx.get(PrepareProfileForRepairKeys.ERROR_DESCRIPTION));
        return true;
    }

}
