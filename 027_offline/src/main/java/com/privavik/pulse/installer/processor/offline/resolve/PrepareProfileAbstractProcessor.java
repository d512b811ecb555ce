/*
 * Plans a p2 installation against a throwaway profile and records the resulting operands for later
 * steps. runWithErrorHandling first registers a temporary profile. It then asks subclasses for the
 * blueprint, user, catalog and bundled units, and turns the blueprint into installable units
 * through P2Bridge. It plans adding the root unit and passes the plan to validatePlanStatus and
 * then to setContextOperands. setContextOperands adds version, display-name and root-marking
 * properties to the operands the subclass prepared, and saveOperands stores them. The provisioning
 * context and blueprint are kept in the shared IProfileP2Context, and the crash context reads them
 * there together with that context's profile; createProfile, getUniqueProfileName and the branding
 * helpers are there for subclasses that build the real target profile.
 */
package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileCopyOperandsContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse.installer.model.IInstallerConstants;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitPropertyOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.PropertyOperand;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;

/**
 * Prepares the profile to be installed. 
 * 
 * The basic pieces of work are as follows:
 * 
 * * Create a temporary profile to plan against.
 * 
 * * Build the profile requirements on IUs. We leverage functionality available
 * in [P2Bridge]. This step translates a Pulse blueprint into P2 installable
 * units.
 * 
 * * Plan the operations required for the profile to be in the expected
 * state, validate the plan and save the resulting operands.
 * 
 */
@SuppressWarnings("restriction")
@ContextConsumer({ IInstallerInstanceContext.class, IBaseDirectoryContext.class, ICommonDirectoriesContext.class,
        IProfileTargetEnvironmentContext.class, IUserContext.class, IInstallerCrashContext.class })
@ContextProvider({ IProfileCopyOperandsContext.class, IProfileP2Context.class })
public abstract class PrepareProfileAbstractProcessor extends ProcessorWithFatalErrorHandling
        implements IInstallerConstants {
    // Profile property key under which createProfile stores the user ID as a decimal string.
    public static final String PULSE_USERID_PROPERTY = "pulse.userid";
    // Profile property key under which createProfile stores the blueprint's primary ID.
    public static final String PULSE_BLUEPRINTID_PROPERTY = "pulse.blueprintid";
    // Start of every default profile ID; getDefaultProfileID appends the user ID, a dash and the
    // blueprint primary ID.
    public static final String PROFILE_ID_PREFIX = "com.poweredbypulse.profile-"; //$NON-NLS-1$

    // Undo step that clears every profile held by the p2 profile registry when that registry is
    // the simple implementation; other registry types are left untouched.
    public final class ResetProfileContext implements IUndoRunnable {
        /**
         * Reported work estimate: one unit until run completes, then zero, so an estimate asked
         * for afterwards counts nothing.
         */
        int work = 1;

        public void cleanup(IProgressMonitor monitor) {
        }

        public int getWorkEstimate() {
            return work;
        }

        public IStatus run(IProgressMonitor monitor) {
            IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
            // wipe out all the profiles held by the simple profile registry
            if (profileRegistry instanceof SimpleProfileRegistry) {
                ((SimpleProfileRegistry) profileRegistry).resetProfiles();
            }
            work = 0;
            return Status.OK_STATUS;
        }
    }

    @Override
    public int getTotalWork() {
        // Fixed share of the overall progress this processor claims; the run itself divides its
        // own monitor into 11 ticks.
        return 50;
    }

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {

        // The 11 ticks split as 5 for resolving blueprint units, 5 for planning and 1 for
        // preparing operands.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 11);

        // Created before the try block, so once it exists the finally block removes it on success,
        // on early return and on exception alike.
        IProfile tempProfileInstance = createTemporaryProfile();
        try {
            int userID = getUserID();

            ProvisioningContext provisioningContext = new ProvisioningContext(P2Provider.getAgent());
            IProfileP2Context p2Context = getContextProvider().getContext(IProfileP2Context.class);
            // Stored in the shared p2 context that this processor provides, so consumers of that
            // context see the same provisioning context object.
            p2Context.setProvisioningContext(provisioningContext);

            IModifiableClientBlueprintMeta targetBlueprint = getBlueprintToApply();
            // Must be set before initializeCrashContext, which reads the blueprint's primary ID
            // back from the p2 context.
            p2Context.setBlueprintForProfile(targetBlueprint);

            P2Bridge p2Bridge = new P2Bridge(new DefaultLocalEnvironment(getServerURI()));
            LauncherUser launcherUser = new LauncherUser(userID, null, new HashSet<Integer>(), true);
            ClientCatalog catalog = getClientCatalogFromContext();
            // Translates the blueprint into p2 installable units for the given user, reporting
            // into 5 of the 11 ticks.
            IInstallableUnit[] ius = p2Bridge.getIUs(launcherUser, targetBlueprint, subMonitor.newChild(5), false,
                    provisioningContext, null, catalog);

            // add the extra installable units bundled with the installer
            provisioningContext.setExtraInstallableUnits(getBundledIUs());
            // Called after the bundled units are set; it replaces both repository lists of the
            // context.
            addRepositoriesToContext(provisioningContext, targetBlueprint, catalog);

            // extract the root IU from the query result
            IInstallableUnit root = null;
            // Only a unit flagged as p2 root becomes the target of the change request, and if more
            // than one is flagged the last one wins; every other unit joins the context's extra
            // units that the planner may draw on.
            for (IInstallableUnit unit : ius) {
                if ("true".equals(unit.getProperty("org.eclipse.equinox.p2.type.root"))) //$NON-NLS-1$ //$NON-NLS-2$
                    root = unit;
                else
                    provisioningContext.getExtraInstallableUnits().add(unit);
            }

            // The change request is made against the temporary profile, so planning does not alter
            // any real profile.
            IProfileChangeRequest profileChangeRequest = P2Accessor.IProfileChangeRequest_new(tempProfileInstance);
            profileChangeRequest.add(root);

            IPlanner planner = P2Provider.service(IPlanner.class);
            // Plans adding the root unit using the extra units and artifact repositories gathered
            // above.
            IProvisioningPlan provisioningPlan = planner.getProvisioningPlan(profileChangeRequest, provisioningContext,
                    subMonitor.newChild(5));

            // A non-null result ends the run with that result and skips operand saving and the
            // crash context update; the finally block still removes the temporary profile.
            SequenceResult validationFailed = validatePlanStatus(provisioningPlan, provisioningContext,
                    profileChangeRequest);
            if (validationFailed != null)
                return validationFailed;

            // Operands are saved before the crash context is filled, so an exception while saving
            // leaves the crash context unchanged.
            setContextOperands(subMonitor.newChild(1), p2Bridge, provisioningPlan, root);
            IInstallerCrashContext installerCrashContext = getContextProvider().getContext(IInstallerCrashContext.class);            
            initializeCrashContext(p2Context, installerCrashContext);            
        } finally {
            // Runs on every exit from the try block, so names such as temp-0 are freed again and
            // temporary profiles do not pile up in the registry.
            P2Provider.service(IProfileRegistry.class).removeProfile(tempProfileInstance.getProfileId());
            subMonitor.done();
        }
        // Reached only when planning and validation went through; tells the sequence to move on.
        return SequenceResult.createNext();
    }

    // Subclass hook. A plan status of error severity is thrown as a CoreException carrying that
    // status, while warning, info and OK statuses return null, which lets the run continue.
    protected SequenceResult validatePlanStatus(IProvisioningPlan provisioningPlan, ProvisioningContext provisioningContext,
            final IProfileChangeRequest profileChangeRequest) throws CoreException {
        IStatus result = provisioningPlan.getStatus();
        // if a problem has occurred, we need to notify adequately
        if (result.matches(IStatus.ERROR)) {
            throw new CoreException(provisioningPlan.getStatus());
        }
        return null;
    }

    /**
     * !!! SIDE EFFECT !!!
     * 
     * The crash context is updated with the install action, blueprint and
     * target profile.
     * 
     * @param p2Context
     * @param crashContext
     * @throws IOException
     */
    protected void initializeCrashContext(IProfileP2Context p2Context, IInstallerCrashContext crashContext) throws IOException {
        // Fills the action only when none was set before, so an action chosen elsewhere takes
        // precedence.
        crashContext.setInstallActionIfNotSet(getInstallActionForCrashRecovery());
        crashContext.setBlueprintID(p2Context.getBlueprintForProfile().getPrimaryID());        
        crashContext.setTargetProfileID(p2Context.getProfile().getProfileId());
        // The location comes from the profile's install-folder property; if that property is
        // missing, the File constructor receives null and throws.
        crashContext.setTargetProfileLocation(new File(p2Context.getProfile().getProperty(IProfile.PROP_INSTALL_FOLDER)));
    }
    
    /**
     * @return action after which IP needs to be marked for crash recovery if the
     *         action was not set externally.
     */
    protected abstract IInstallerCrashContext.InstallAction getInstallActionForCrashRecovery();

    // Clears the metadata repositories, so planning draws units from the context's extra units.
    // Sets the artifact repositories from the blueprint's merged requirements and the catalog.
    protected void addRepositoriesToContext(ProvisioningContext provisioningContext, IClientBlueprintMeta targetBlueprint,
            ClientCatalog catalog) {
        provisioningContext.setMetadataRepositories(new URI[0]);
        provisioningContext.setArtifactRepositories(P2Bridge.getArtifactRepositories(targetBlueprint.getMergedRequirements(false), catalog));
    }

    // Units shipped with the installer; runWithErrorHandling sets this list as the context's extra
    // units before adding the non-root resolved units to the context's extra list.
    protected abstract List<IInstallableUnit> getBundledIUs();

    // User the blueprint units are resolved for; it goes into the launcher user handed to
    // P2Bridge.
    protected abstract int getUserID();
    
    protected abstract ClientCatalog getClientCatalogFromContext() throws Exception;

    protected abstract IModifiableClientBlueprintMeta getBlueprintToApply() throws Exception;

    // Takes the subclass operands first and then appends property operands. Each property operand
    // carries the target profile's current value as its old value, so the saved array describes
    // the change from that profile's present state.
    protected void setContextOperands(IProgressMonitor monitor, P2Bridge p2Bridge, IProvisioningPlan provisioningPlan,
            IInstallableUnit rootIU) throws CoreException, UnmodifiableScopeException, ConflictingRequirementsException {
        List<Operand> operandList = new ArrayList<Operand>(Arrays.asList(prepareOperands(provisioningPlan, p2Bridge, monitor)));

        MInstallerInstance installerInstance = getContextProvider().getContext(IInstallerInstanceContext.class)
                .getInstallerInstance();
        // This is the profile held by the p2 context, not the temporary planning profile, so the
        // old property values are read from it.
        IProfile profile = getContextProvider().getContext(IProfileP2Context.class).getProfile();
        
        // get required installer properties from our properties context        
        IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
        String internalVersion = configuration.get(TextKey.resolve("%internal.version")); //$NON-NLS-1$
        
        // A version operand is added only when the configuration resolves the key, so a missing
        // key leaves that profile property alone.
        if (internalVersion != null)
            operandList.add(new PropertyOperand("com.privavik.pulse.installer.version.internal", //$NON-NLS-1$
                    profile.getProperty("com.privavik.pulse.installer.version.internal"), //$NON-NLS-1$
                    internalVersion));
        String publicVersion = configuration.get(TextKey.resolve("%public.version")); //$NON-NLS-1$
        if (publicVersion != null)
            operandList.add(new PropertyOperand("com.privavik.pulse.installer.version.public", //$NON-NLS-1$
                    profile.getProperty("com.privavik.pulse.installer.version.public"), //$NON-NLS-1$
                    publicVersion));
        
        // use the title of the blueprint being installed as the display name.
        // we only do this for installs which provide an uninstaller.
        if (installerInstance.hasUninstaller()) {
            // Reads the blueprint set in runWithErrorHandling, so the display name matches the
            // title of what is being planned.
            String blueprintTitle = getContextProvider().getContext(IProfileP2Context.class).getBlueprintForProfile()
                    .getBranding().getTitle();
            operandList.add(new PropertyOperand("com.privavik.pulse.installer.add.remove.display.name", //$NON-NLS-1$
                    profile.getProperty("com.privavik.pulse.installer.add.remove.display.name"), //$NON-NLS-1$
                    blueprintTitle));
        }

        // if there is a root IU, mark it as strictly included and as the
        // blueprint root
        if (rootIU != null) {
            // Null old values describe these unit properties as newly set rather than changed.
            operandList.add(new InstallableUnitPropertyOperand(rootIU, "org.eclipse.equinox.p2.internal.inclusion.rules", //$NON-NLS-1$
                    null, "STRICT")); //$NON-NLS-1$
            operandList.add(new InstallableUnitPropertyOperand(rootIU, "org.eclipse.equinox.p2.type.root", null, "true")); //$NON-NLS-1$ //$NON-NLS-2$
            // Marks the root with a key of its own in addition to the standard root flag.
            operandList.add(new InstallableUnitPropertyOperand(rootIU, "com.poweredbypulse.blueprint-root-iu", //$NON-NLS-1$
                        null, "true")); //$NON-NLS-1$
        }

        // The array order is subclass operands, then version properties, then the display name,
        // then the root markers.
        saveOperands(operandList.toArray(new Operand[operandList.size()]));
    }

    // Receives the complete operand list; how it is stored is up to subclasses.
    protected abstract void saveOperands(Operand[] allOperandsToSave);

    /**
     * Prepares the operands that reflect the change in profile.
     * 
     * @param provisioningPlan
     * @param p2Bridge
     * @param monitor
     * @throws CoreException
     * @throws UnmodifiableScopeException
     * @throws ConflictingRequirementsException
     */
    protected abstract Operand[] prepareOperands(IProvisioningPlan provisioningPlan, P2Bridge p2Bridge, IProgressMonitor monitor)
            throws CoreException, UnmodifiableScopeException, ConflictingRequirementsException;

    // Converts the configured server URL to a URI; a URL that is not a valid URI surfaces as
    // URISyntaxException.
    protected URI getServerURI() throws URISyntaxException {
        return getContextProvider().getContext(IInstallerInstanceContext.class)
                .getInstallerInstance().getRuntimeSettings().getPulseServer().toURI();
    }

    // Probes temp-0, temp-1 and so on until the registry has no profile of that name, so with
    // temp-0 and temp-1 present it registers temp-2. The method is synchronized on this processor
    // instance only, so it orders calls made on the same instance.
    public synchronized IProfile createTemporaryProfile() throws ProvisionException {
    	IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);

        int i = 0;
        while (profileRegistry.getProfile("temp-" + i) != null) //$NON-NLS-1$
            i++;

        String profileName = "temp-" + i; //$NON-NLS-1$
        ICommonDirectoriesContext commonDirectories = getContextProvider().getContext(ICommonDirectoriesContext.class);
        File workDir = commonDirectories.getWorkDirectory();
        Map<String, String> properties = new HashMap<String, String>();
        // The install folder of the planning profile sits in the JVM temp directory under the
        // profile name, while the cache goes to the cache subfolder of the work directory.
        properties.put(IProfile.PROP_INSTALL_FOLDER, new File(System.getProperty("java.io.tmpdir"), profileName) //$NON-NLS-1$
                .getAbsolutePath());
        properties.put(IProfile.PROP_DESCRIPTION, "Temporary profile for installation"); //$NON-NLS-1$
        properties.put(IProfile.PROP_CACHE, new File(workDir, "cache") //$NON-NLS-1$
                .getAbsolutePath());
        properties.put(IProfile.PROP_NAME, profileName);
        // Shares environment, language and feature settings with real profiles, so the plan is
        // made for the same target.
        setCommonProperties(properties);
        return profileRegistry.addProfile(profileName, properties);
    }

    // Fills the properties common to temporary and real profiles; callers set install folder,
    // cache and name themselves.
    protected void setCommonProperties(Map<String, String> properties) {
        IProfileTargetEnvironmentContext targetEnvironment = getContextProvider()
                .getContext(IProfileTargetEnvironmentContext.class);
        // The OSGi filter string from the target environment context becomes the profile's
        // environment, which p2 matches against platform-specific units.
        properties.put(IProfile.PROP_ENVIRONMENTS, getTargetEnvironment());
        // no language (an upgrade takes only the installed environment): p2 stores no empty property
        if (targetEnvironment.getTargetLanguage() != null)
            properties.put(IProfile.PROP_NL, targetEnvironment.getTargetLanguage());
        // Asks p2 to install features as well as bundles into the profile.
        properties.put(IProfile.PROP_INSTALL_FEATURES, "true"); //$NON-NLS-1$

        // turn off roaming profiles
        properties.put(IProfile.PROP_ROAMING, "false"); //$NON-NLS-1$
        // mark as a pulse profile
        properties.put("pulse.profile", "true"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Protected so that subclasses can supply an environment filter other than the context's.
    protected String getTargetEnvironment() {
        return getContextProvider().getContext(IProfileTargetEnvironmentContext.class).getOSGiFilter();
    }

    // Builds and registers the real target profile from the blueprint in the p2 context. The
    // blueprint must carry branding, or an IllegalStateException naming its primary ID is thrown.
    protected IProfile createProfile(int userID) throws ProvisionException, UnmodifiableScopeException,
            ConflictingRequirementsException {
        IClientBlueprintMeta blueprintForProfile = getContextProvider().getContext(IProfileP2Context.class)
                .getBlueprintForProfile();
        ClientBlueprintBranding branding = blueprintForProfile.getBranding();
        if (branding == null)
            throw new IllegalStateException(MessageFormat.format(
                    "Unable to find branding for blueprint {0}", blueprintForProfile.getPrimaryID())); //$NON-NLS-1$

        Map<String, String> properties = new HashMap<String, String>();
        // Common properties go in first, so the install folder, cache and name added below are not
        // overwritten by them.
        setCommonProperties(properties);

        IProfileInstallDirectoriesContext installDirectoriesProvider = getContextProvider().getContext(IProfileInstallDirectoriesContext.class);
        
        // On Mac OS X a coexistent profile directory is redirected into the application bundle;
        // elsewhere the directory is used as given.
        properties.put(IProfile.PROP_INSTALL_FOLDER, tailorInstallFolderForOSIfNeeded(installDirectoriesProvider.getProfileDirectory().getAbsolutePath(),
                installDirectoriesProvider.isProfileCoexistent()));
        ICommonDirectoriesContext commonDirectoriesProvider = getContextProvider().getContext(ICommonDirectoriesContext.class);
        // The cache property is added only when a common cache directory exists.
        if (commonDirectoriesProvider.getCommonCacheDirectory() != null) {
            properties.put(IProfile.PROP_CACHE, commonDirectoriesProvider
                    .getCommonCacheDirectory().getAbsolutePath());
        }
        File sharedCache = getContextProvider().getContext(IProfileInstallDirectoriesContext.class).getSharedCache();
        // Falls back to the client's default shared cache directory; the property is left out when
        // both are null.
        if (sharedCache == null) {
            sharedCache = PulseClientPaths.getInstance().getSharedCacheDirectory();
        }
        if (sharedCache != null) {
            properties.put("org.eclipse.equinox.p2.cache.shared", sharedCache.getAbsolutePath());
        }
        properties.put(IProfile.PROP_NAME, branding.getTitle());
        properties.put(IProfile.PROP_DESCRIPTION, branding.getDescription());
        properties.put(PULSE_USERID_PROPERTY, String.valueOf(userID));
        properties.put(PULSE_BLUEPRINTID_PROPERTY, blueprintForProfile.getPrimaryID());
        // Initial and current version start out equal at creation, and the initial install time is
        // recorded in milliseconds since the epoch.
        properties.put("pulse.initialversion", blueprintForProfile.getOmniVersion().toString()); //$NON-NLS-1$
        properties.put("pulse.version", blueprintForProfile.getOmniVersion().toString()); //$NON-NLS-1$
        properties.put("pulse.productname", branding.getInstallDirectoryName()); //$NON-NLS-1$
        properties.put("pulse.initial.install.on", String.valueOf(System.currentTimeMillis())); //$NON-NLS-1$
        IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
        // For user 7 and blueprint ID abc this yields the prefix followed by 7-abc, or a numbered
        // variant if that name is already registered.
        String uniqueProfileName = getUniqueProfileName(userID, blueprintForProfile, profileRegistry);

        return profileRegistry.addProfile(uniqueProfileName, properties);
    }
    
    // on Mac OS X a coexistent profile is placed inside the .app bundle
    public static String tailorInstallFolderForOSIfNeeded(String adviceFolder, boolean coexistentProfileFolder) {
        String installFolder = adviceFolder;
        // Only on Mac OS X with a coexistent profile does the folder change: /Applications/Tool
        // becomes /Applications/Tool.app/Contents/Profile. A path that already ends in that suffix
        // is kept, so applying the method twice gives the same result.
        if (Platform.OS_MACOSX.equals(Platform.getOS())) {
            if (coexistentProfileFolder) {
                if (!installFolder.endsWith(".app/Contents/Profile")) { //$NON-NLS-1$
                    installFolder = installFolder + ".app/Contents/Profile"; //$NON-NLS-1$
                }
            }
        }
        return installFolder;
    }

    // Tries the default ID first, then appends -1, -2 and so on, so if the default and -1 are
    // taken the result ends in -2. Only registry lookups decide this, and the name is not reserved
    // until the profile is added.
    protected String getUniqueProfileName(int userID, IClientBlueprintMeta blueprintForProfile, IProfileRegistry profileRegistry) {
        String defaultID = getDefaultProfileID(userID, blueprintForProfile);
        String profileName = defaultID;
        IProfile existingProfile = profileRegistry.getProfile(profileName);
        int i = 0;
        while (existingProfile != null) {
            i++;
            profileName = defaultID + "-" + i; //$NON-NLS-1$
            existingProfile = profileRegistry.getProfile(profileName);
        };
        return profileName;
    }

    /**
     * Appends a timestamp to primary IDs that start with "rb-" and contain no
     * further dash.
     * 
     * @param deltas
     */
    protected void makePrimaryIDUnique(ClientBlueprintPendingDeltas deltas) {
        // rb-42 has its last dash at index 2 and becomes rb-42- followed by the current time in
        // milliseconds; rb-4-x has its last dash at index 4 and stays unchanged.
        if (deltas.getPrimaryID().startsWith("rb-") && deltas.getPrimaryID().lastIndexOf('-') < 4) { //$NON-NLS-1$
            deltas.setPrimaryID(deltas.getPrimaryID() + "-" + System.currentTimeMillis()); //$NON-NLS-1$
        }
    }

    private String getDefaultProfileID(int userID, IClientBlueprintMeta blueprint) {
        // A user ID of -1 is written as 0, so such a profile is named as if it were for user 0.
        if (userID == -1)
            userID = 0;
        return PROFILE_ID_PREFIX + userID + "-" + blueprint.getPrimaryID(); //$NON-NLS-1$
    }

    // Leaves the blueprint untouched when its effective branding title already equals the given
    // title; otherwise it rewrites the branding in the personal scope.
    protected void applyTitleToPersonalBranding(IModifiableClientBlueprintMeta blueprintForProfile, String blueprintTitle)
            throws UnmodifiableScopeException, ConflictingRequirementsException, InvalidRequirementException {
        // if the title does not match, we need to create a personal branding
        // requirement with the supplied title.
        if (!blueprintForProfile.getBranding().getTitle().equals(blueprintTitle)) {
            ClientBlueprintBranding currentBranding = null;
            // The double cast widens the element type so brandings can be picked out; if there are
            // several, the last one in sorted order is the one replaced.
            SortedSet<ClientBlueprintRequirement> personalRequirements = (SortedSet<ClientBlueprintRequirement>) (SortedSet) blueprintForProfile
                    .getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL);
            for (ClientBlueprintRequirement requirement : personalRequirements)
                if (requirement instanceof ClientBlueprintBranding)
                    currentBranding = (ClientBlueprintBranding) requirement;

            // Cloning keeps the other fields of the current personal branding; with no personal
            // branding present, a new one starts without any values apart from the title and
            // shortcut name set next.
            ClientBlueprintBranding newBranding = currentBranding != null ? (ClientBlueprintBranding) currentBranding
                    .clone() : new ClientBlueprintBranding();
            newBranding.setTitle(blueprintTitle);
            newBranding.setShortcutName(blueprintTitle);

            // The old branding is removed before the replacement is added, so the new one takes
            // its place in the personal scope.
            if (currentBranding != null) {
                blueprintForProfile.removeRequirement(ClientBlueprintRequirementScope.PERSONAL, currentBranding);
            }
            blueprintForProfile.addRequirement(ClientBlueprintRequirementScope.PERSONAL, newBranding);
        }
    }
}
