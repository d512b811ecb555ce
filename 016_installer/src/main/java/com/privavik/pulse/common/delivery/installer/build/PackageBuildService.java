/*
 * Builds native installers for one resolved delivery package and writes the bundled package
 * metadata those installers carry. initialize merges bundle resources, the pack file, the package
 * file, optional-software presets and policy customizations into the definition field, and it has
 * to run before build or mergeWithSecondarySoftwarePackVersion. build registers this object with
 * SettingsGenerator only while BuildInstaller runs. During that run its ISettingsContentProvider
 * methods (contributeContent, contributeProperties and the bundle IU and URI queries) supply the
 * extra settings content. accessPolicy is filled during initialize, refreshed by
 * createBundledDeliveryPackage, and read by shortcut mapping and contributeProperties.
 */
package com.privavik.pulse.common.delivery.installer.build;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.installer.IBuildContributor;
import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsVersion;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolutionVersion;
import com.privavik.pulse.common.delivery.installer.resolve.RepositoryURI;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.FeatureCapability;
import com.privavik.pulse.common.delivery.model.IContentProvider;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IURequirements;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationCustomJar;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationDisplayInterval;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationScope;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageOnDemand;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePortalBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSources;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponentCategory;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponents;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyAllowFromSites;
import com.privavik.pulse.installer.model.IKeyedValueProvider;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MFootprint;
import com.privavik.pulse.installer.model.MFootprintContents;
import com.privavik.pulse.installer.model.MIcon;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MInstallBlueprint;
import com.privavik.pulse.installer.model.MInstallDefinition;
import com.privavik.pulse.installer.model.MInstallProfile;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerExtensions;
import com.privavik.pulse.installer.model.MInstallerInclude;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MParam;
import com.privavik.pulse.installer.model.MParameters;
import com.privavik.pulse.installer.model.MPlatforms;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.model.MPrimaryShortcut;
import com.privavik.pulse.installer.model.MRequirement;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse.installer.model.MShortcut;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse.installer.model.MURL;
import com.privavik.pulse.installer.model.MUninstaller;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryAuthenticationLevel;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageAddRemove;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageComponentBranding;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageComponentCategory;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageComponentCategoryBranding;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotification;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationCustomJar;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationDisplayInterval;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationFrequency;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationScope;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationSeverity;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageSecurity;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageShortcut;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageSnapshot;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionTarget;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageWorkspaceTask;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryUpdateCheckFrequency;
import com.privavik.pulse.installer.model.delivery.BundledGroupInclusionMode;
import com.privavik.pulse.installer.model.delivery.BundledImageSize;
import com.privavik.pulse.installer.model.delivery.BundledSizedImage;
import com.privavik.pulse.installer.model.delivery.PublicRepository;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.installer.BuildInstaller;
import com.privavik.pulse.tools.installer.actions.ISettingsContentProvider;
import com.privavik.pulse.tools.installer.actions.SettingsGenerator;
import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse.tools.installer.model.BuildResult;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.properties.BooleanProperty;
import com.privavik.pulse2.client.properties.IntegerProperty;
import com.privavik.pulse2.client.properties.Property;
import com.privavik.pulse2.client.properties.StringProperty;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;
import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.bind.MarshalException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.maynstall.client.core.IMaynstallRequest;
import org.eclipse.maynstall.client.core.IMaynstallRequestWithURI;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.exolab.castor.xml.XMLException;
import org.exolab.castor.xml.location.FileLocation;
import org.imgscalr.Scalr;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PackageBuildService implements ISettingsContentProvider {

    /**
     * MessageFormat pattern for pack branding images; writePackImage fills {0} with the pixel
     * width, so a 48 pixel image is written as branding/branding48.png inside the package folder.
     */
    private static final String PACK_IMAGE_PATTERN = "branding/branding{0}.png";
   
    /**
     * Source of every package fact used here: the delivery package, its requirement versions, the
     * per-version and per-architecture resolutions, and the dependency provider that looks up
     * policies and pack versions.
     */
    protected PackageResolution resolution;    
    /**
     * Receives statuses, status text, build results and the activity-complete event. It also
     * provides the build context's destination directory and the delivery package whose primary
     * pack selects build contributors.
     */
    private final PackageBuild build;
    /**
     * Null until initialize succeeds, and still null when the pack file fails to parse, because
     * generateDefinition then returns null. mapShortcuts returns early in that case, and
     * resolveParameter reads its parameters.
     */
    private MInstallerDefinition definition;
    /**
     * When set, contributeContent copies this directory into the package folder instead of
     * generating metadata with createBundledDeliveryPackage.
     */
    private File prebuiltBundledPackageDirectory;
    /**
     * Assigned by getPackDefinition to the parent folder of the file it parses and passed to
     * BuildInstaller as the definition base. Each call replaces it, so the last parsed pack file
     * decides the value.
     */
    private File definitionBase;
    /**
     * Cached by createBundledDeliveryPackage and read later by contributeProperties.
     */
    private AccessPolicy accessPolicy;
    /**
     * Starts from the dev-mode default; setPackagingStrategy may replace it any time before build,
     * which passes it to BuildInstaller unchanged.
     */
    private PackagingStrategy packagingStrategy = PackagingStrategy.fromDevMode();
    /**
     * Supplies every remote address this class writes: the installer source URI, the package
     * update URI and mappings, the registration URI and the health-check URI.
     */
    private IMirrorURIProvider mirrorProvider;
   
    /**
     * Stores its collaborators and does no work; initialize must follow before build.
     */
    public PackageBuildService(PackageBuild build, PackageResolution resolution, IMirrorURIProvider mirrorProvider) {
        this.build = build;        
        this.resolution = resolution;
        this.mirrorProvider = mirrorProvider;
    }
   
    public void setPackagingStrategy(PackagingStrategy packagingStrategy) {
        this.packagingStrategy = packagingStrategy;
    }
   
    public PackagingStrategy getPackagingStrategy() {
        return packagingStrategy;
    }
   
    /**
     * Produces the merged definition with a single monitor tick. Any exception is turned into an
     * ERROR status on the build rather than thrown, so callers must check the build's statuses.
     * The supplied monitor is always marked done.
     */
    public void initialize(final File packFile, final File packageFile, final IProgressMonitor monitor) {
        final SubMonitor subMonitor = SubMonitor.convert(monitor, 1);
        try {
            // The installer source URI is taken from the mirror provider only when the system
            // property is unset, so a value given on the command line or set by an earlier build
            // in the same JVM is kept.
            if (System.getProperty("com.privavik.oneinstall.installers.src.uri") == null) {
                System.setProperty("com.privavik.oneinstall.installers.src.uri",
                        mirrorProvider.getSiteInstallerUri());
            }
            definition = generateDefinition(packFile, packageFile, subMonitor.newChild(1));           
        } catch (Exception e) {
            build.addStatus(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer",
                "An error occurred during the build", e));
            return;
        } finally {
            monitor.done();
        }
    }
   
    /**
     * Runs BuildInstaller for the given targets into the build context's destination directory,
     * giving it 95 of 100 monitor ticks. Outcomes are recorded on the build rather than returned.
     * Cancellation is the only failure rethrown. Every other exception becomes an ERROR status,
     * and the activity-complete event fires in every case.
     */
    public void build(final Collection<String> targets, final IProgressMonitor monitor) {
        final SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
        try {            
            // The authorization checks and the extra content provider are set through static
            // methods on shared classes, so the lock on SettingsGenerator.class keeps two
            // concurrent builds from replacing each other's provider midway.
            synchronized (SettingsGenerator.class) {
                BuildInstaller.setInstallerAuthorizationChecks(new DeliveryInstallerAuthorizationChecks());
                SettingsGenerator.setExtraContentProvider(this);
                try {
                    // Cancellation is checked before the expensive installer build starts and
                    // again before each target result is recorded. The message names the package
                    // title taken from its branding.
                    if (monitor.isCanceled()) {
                        throw new OperationCanceledException(
                                "Building stopped as another promotion occurred for "
                                        + build.getDeliveryPackage().getBranding().getTitle());
                    }
                    final InstallerBuildResult result = BuildInstaller.buildInstallerInProcess(definition,
                        definitionBase, targets, build.getBuildContext().getDestinationDirectory(), false,
                        null, packagingStrategy, subMonitor.newChild(95));
                    // The human-readable result report, with info entries turned off, becomes the
                    // build's status text and is also logged at warning level.
                    final StringWriter writer = new StringWriter();
                    result.setReportInfos(false);
                    result.displayResult(new PrintWriter(writer, true));
                    build.setStatusText(writer.toString());
                    DeliveryLog.installer().warning(writer.toString());
                    // Overall and verification problems are attached as they are. A missing verify
                    // result counts as no verification problem.
                    if (!result.getBaseResults().isOK()) {
                        build.addStatus(result.getBaseResults());
                    }
                    if (result.getVerifyResult() != null && !result.getVerifyResult().isOK()) {
                        build.addStatus(result.getVerifyResult().getResult());
                    }
                    for (BuildResult buildResult: result.getBuildResults()) {                       
                        if (monitor.isCanceled()) {
                            throw new OperationCanceledException(
                                    "Building stopped as another promotion occurred for "
                                            + build.getDeliveryPackage().getBranding().getTitle());
                        }
                        // One MultiStatus per target. IStatus.OK here is the status code, not the
                        // severity. Eclipse's MultiStatus takes its severity from its children, so
                        // a failed target with its error child reads as ERROR, while a successful
                        // one has no children and stays OK.
                        final List<IStatus> children = new ArrayList<IStatus>();
                        final String message;
                        if (buildResult.getResult().matches(IStatus.ERROR)) {
                            message = "Failure building " + buildResult.getTargetOS()
                                    + " with target " + buildResult.getTargetName();
                            children.add(buildResult.getResult());
                        } else {
                            message = "Successfully built " + buildResult.getTargetOS()
                                    + " with target " + buildResult.getTargetName();
                        }                       
                        final IStatus[] childStatuses = children.toArray(new IStatus[children.size()]);
                        build.addStatus(new MultiStatus("com.privavik.pulse.common.delivery.installer", IStatus.OK, childStatuses,
                            message, null));
                        build.addBuildResult(buildResult);
                    }
                } finally {
                    // Cleared in finally so a failed or cancelled run never leaves this service
                    // registered for a later build.
                    SettingsGenerator.setExtraContentProvider(null);
                }
            }
        } catch (OperationCanceledException e) {
            throw e;
        } catch (Exception e) {
            build.addStatus(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer",
                "An error occurred during the build", e));
        } finally {
            monitor.done();
            build.fireActivityComplete();
        }
    }

    /**
     * Merges the installer definition in four monitor steps. It returns null with nothing merged
     * past the bundle resources when the pack file fails to parse, because getPackDefinition has
     * already recorded the error status for that case.
     */
    @SuppressWarnings("restriction")
    private MInstallerDefinition generateDefinition(File packFile, File packageFile,
            SubMonitor monitor) throws Exception {
        monitor.beginTask("", 4);
        MInstallerDefinition definition = new MInstallerDefinition();
        try {
            // The installer's defaults and the delivery sequences and texts are merged first, then
            // the pack definition, the package definition, optional software presets and the
            // build updates.
            mergeDeliverySequenceFile(definition, "com.privavik.pulse.installer.meta", "meta/sequences.xml");
            mergeDeliverySequenceFile(definition, "com.privavik.pulse.installer.meta", "meta/configuration.xml");
            mergeDeliverySequenceFile(definition, "com.privavik.pulse.common.delivery.installer", "resources/sequences.xml");
            mergeDeliverySequenceFile(definition, "com.privavik.pulse.common.delivery.installer", "resources/sequences-unattended.xml");
            mergeDeliverySequenceFile(definition, "com.privavik.pulse.common.delivery.installer", "resources/configuration.xml");
            final MInstallerDefinition packDefinition = getPackDefinition(packFile);
            if (packDefinition == null) {
                return null;
            }
            definition.mergeWith(packDefinition);
            monitor.worked(1);
            definition.mergeWith(getPackageDefinition(packageFile));
            monitor.worked(1);
            // Presets from the optional software configuration are merged only when the package
            // lets users choose components and also allows component presets; otherwise that
            // extension file is never read.
            if (resolution.getDeliveryPackage().hasUsersCanChooseComponents()
                    && resolution.getDeliveryPackage().hasAllowComponentPresets()) {
                definition.mergeWith(getOptionalSoftwareConfiguration());
            }
            monitor.worked(1);
            updateForBuild(definition);
            monitor.worked(1);
        } finally {
            monitor.done();
        }
        return definition;
    }

    /**
     * Reads the admin-console installer extension from the first resolution version's content
     * provider and keeps only its optional software entries. Every configuration is cut down to
     * the text keys the presets reference, and all other definition sections are nulled before it
     * is merged.
     */
    private MInstallerDefinition getOptionalSoftwareConfiguration() throws Exception {
        MInstallerDefinition optionalSoftwareConfigurationExtensionModel = new MInstallerDefinition();
        File ocServerDefinition = resolution.getResolutions().first().getVersion().getContentProvider().getFileFor("extensions/admin-console/installer.xml");
        optionalSoftwareConfigurationExtensionModel.mergeWith(ValidatedModelMarshaller.getInstance().unmarshalDefinition(ocServerDefinition));
        SortedSet<MOptionalSoftware> optionalSoftwareConfiguration = optionalSoftwareConfigurationExtensionModel.getOptionalSoftware();
        // Collects preset title, description and icon keys that start with "%". When none do, the
        // configurations below are left untouched rather than emptied.
        SortedSet<String> configurationKeys = new TreeSet<String>();
        
        if (optionalSoftwareConfiguration != null) {
            Iterator<MOptionalSoftware> iter = optionalSoftwareConfiguration.iterator();
            while (iter.hasNext()) {
                MOptionalSoftware element = iter.next();
                for (MPreset preset : element.getPresets()) {
                    addConfigurationKeyIfRequired(preset.getTitle(), configurationKeys);
                    addConfigurationKeyIfRequired(preset.getDescription(), configurationKeys);
                    addConfigurationKeyIfRequired(preset.getIcon(), configurationKeys);
                }
            }
        }
        if (! configurationKeys.isEmpty()) {
            SortedSet<MConfiguration> configuration = optionalSoftwareConfigurationExtensionModel.getConfiguration();
            if (configuration != null) {
                for (MConfiguration cur: configuration) {
                    cur.retainKeys(configurationKeys);
                }
            }
        }
        
        // These sections are nulled so that merging this model into the main definition
        // contributes only optional software and the trimmed configuration texts.
        optionalSoftwareConfigurationExtensionModel.setAvailableProfiles(null);
        optionalSoftwareConfigurationExtensionModel.setBuildSettings(null);
        optionalSoftwareConfigurationExtensionModel.setIncludes(null);
        optionalSoftwareConfigurationExtensionModel.setInstallDefinition(null);
        optionalSoftwareConfigurationExtensionModel.setIuDisplayCategories(null);
        optionalSoftwareConfigurationExtensionModel.setParameters(null);
        optionalSoftwareConfigurationExtensionModel.setRuntimeSettings(null);
        optionalSoftwareConfigurationExtensionModel.setSequences(null);
        optionalSoftwareConfigurationExtensionModel.setTargets(null);
        return optionalSoftwareConfigurationExtensionModel;
    }

    /**
     * Adds a "%"-prefixed reference without its marker. For example, "%preset.web.title" adds
     * "preset.web.title", while null or plain literal text such as "Web" adds nothing.
     */
    private void addConfigurationKeyIfRequired(String key, SortedSet<String> configurationKeys) {
        if (key == null) {
            return;
        }
        if (! key.startsWith("%")) {
            return;
        }
        configurationKeys.add(key.substring(1));
    }

    /**
     * Reads one include file from an installed bundle and merges it into the definition. A null
     * include is skipped. A missing bundle or entry raises an exception that reaches initialize,
     * which records it as an error status.
     */
    @SuppressWarnings("restriction")
    private void mergeDeliverySequenceFile(MInstallerDefinition definition, String bundle, String name)
            throws Exception {
        final InputStream seqDefinition = Platform.getBundle(bundle).getEntry(name).openStream();
        final MInstallerInclude definitionInclude;
        // The stream is closed in finally whether or not unmarshalling succeeds. The merge happens
        // only after the close.
        try {
            definitionInclude = ValidatedModelMarshaller.getInstance().unmarshalInclude(
                new InputStreamReader(seqDefinition));
        } finally {
            seqDefinition.close();
        }
        if (definitionInclude != null) {
            definition.mergeWith(definitionInclude);
        }
    }

    /**
     * Applies build-time fixes to the merged definition: export footprint placeholders,
     * customization requirements and update sites, app-name rewriting for non-ASCII titles, and
     * the delivery server URLs. It assumes the install definition, its profile and the installer
     * blueprint footprint are all present.
     */
    @SuppressWarnings("restriction")
    private void updateForBuild(MInstallerDefinition definition)
            throws Exception {
        final MFootprint footprint = definition.getInstallDefinition().getProfile().getBlueprint()
                .getBlueprintFromInstaller().getFootprint();
        final File exportDir = build.getBuildContext().getDestinationDirectory();
        // Creates an "empty" directory holding one zero-length file under the destination
        // directory. Footprint contents whose source is "%export" are pointed at it, so they name
        // an existing directory.
        File placeholderDir = new File(exportDir, "empty");
        placeholderDir.mkdirs();
        File placeholderFile = new File(placeholderDir, "placeholder");
        try {
            placeholderFile.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException("Could not create placeholder file", e);
        }
        for (MFootprintContents contents: footprint.getContents()) {
            if ("%export".equals(contents.getSrc())) {
                contents.setSrc(placeholderDir.getAbsolutePath());
            }
        }
        // A package title containing any character with code 160 or above makes each platform's
        // app name use product.shortname instead of product.name.
        boolean replaceAppName = false;
        if (containsSpecialChars(resolution.getDeliveryPackage().getBranding().getTitle())) {
            replaceAppName = true;
        }
        // Filled once by mergeInCustomizations and then added to every target, so each target gets
        // the same customization bundles and sites.
        final Set<MRequirement> requires = new HashSet<MRequirement>();
        final Set<MUpdateSite> updateSites = new HashSet<MUpdateSite>();
        mergeInCustomizations(definition, updateSites, requires);
        for (MInstallerTarget target : definition.getTargets()) {
            final MInstallerExtensions extensions;
            // Targets may arrive without extensions, requirements or update site sets; each is
            // created empty first so the additions below always have a collection to go into.
            if (target.getInstallerBuild().getExtensions() == null) {
                extensions = new MInstallerExtensions();
                target.getInstallerBuild().setExtensions(extensions);
            } else {
                extensions = target.getInstallerBuild().getExtensions();
            }           
            if (extensions.getRequirements() == null) {
                extensions.setRequirements(new TreeSet<MRequirement>());
            }
            // Every target requires com.privavik.pulse.common.system at any version, plus the
            // bundles and update sites collected from customizations.
            final MRequirement griffinRequire = new MRequirement();
            griffinRequire.setNamespace("org.eclipse.equinox.p2.iu");
            griffinRequire.setName("com.privavik.pulse.common.system");
            griffinRequire.setRange("0.0.0");
            extensions.getRequirements().add(griffinRequire);
            extensions.getRequirements().addAll(requires);
            if (extensions.getUpdatesites() == null) {
                extensions.setUpdatesites(new TreeSet<MUpdateSite>());
            }
            extensions.getUpdatesites().addAll(updateSites);
            // Only app names that mention product.name change. For example, a title with "é" (code
            // 233) turns "product.name" into "product.shortname" in the Linux, Mac and Windows app
            // names, wherever each is present.
            if (replaceAppName) {
                MPlatforms plat = target.getNativeInstaller().getPlatforms();
                if (plat != null) {
                    if (plat.getLinux() != null && plat.getLinux().getAppName() != null) {
                        plat.getLinux().setAppName(plat.getLinux().getAppName().replace("product.name",
                            "product.shortname"));
                    }
                    if (plat.getMac() != null && plat.getMac().getAppName() != null) {
                        plat.getMac().setAppName(plat.getMac().getAppName().replace("product.name",
                            "product.shortname"));
                    }
                    if (plat.getWindows() != null && plat.getWindows().getAppName() != null) {
                        plat.getWindows().setAppName(plat.getWindows().getAppName().replace(
                            "product.name", "product.shortname"));
                    }
                }
            }
        }
        // The primary and fallback delivery server are both set to the same URL from the
        // dependency provider.
        if (definition.getRuntimeSettings() == null) {
            definition.setRuntimeSettings(new MRuntimeSettings());
        }
        definition.getRuntimeSettings().setPulseServer(getServerURL());       
        definition.getRuntimeSettings().setPulseServerFallback(getServerURL());
    }
   
    /**
     * Wraps the dependency provider's equivalent server URL in the model's URL type; each call
     * builds a new object.
     */
    private MURL getServerURL() {
        MURL url = new MURL();
        url.setUrl(resolution.getPackageDependencyProvider().getEquivalentServerURL());
        return url;
    }

    /**
     * Writes every IU resolved for this version as content.xml inside contents/<pack version>.jar
     * under the destination and returns that relative path. For example, version 2.1.0 yields
     * "contents/2.1.0.jar". The repository is used only as a serialization host: its save() is
     * overridden to do nothing, so nothing is written to its file:/ location.
     */
    @SuppressWarnings("restriction")
    private String createContentJarFor(File destDir, PackageResolutionVersion versionResolution) throws Exception {
        LocalMetadataRepository metadataRepository = new LocalMetadataRepository(P2Provider.getAgent(),
            new URI("file:/"), "noName", new HashMap()) {
            @Override
            protected void save() {               
            }           
        };
        String relativePath = "contents/" + versionResolution.getVersion().getVersion() + ".jar";
        File jarFile = new File(destDir, relativePath);
        jarFile.getParentFile().mkdirs();
        ZipOutputStream strm = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(jarFile)));
        strm.putNextEntry(new ZipEntry("content.xml"));
        try {
            SettingsGenerator.SettingsMetadataRepositoryIO metaIo = new SettingsGenerator.SettingsMetadataRepositoryIO(P2Provider.getAgent());
            SortedSet<IInstallableUnit> resolvedIUs = versionResolution.getAllResolvedIUs();
            metaIo.write(resolvedIUs.toArray(new IInstallableUnit[resolvedIUs.size()]), metadataRepository, strm);     
        } finally {
            strm.closeEntry();
            strm.close();
        }
        return relativePath;
    }
   
    /**
     * Returns a component only for packages whose primary pack id is "eclipse-standard" and that
     * have a secondary "eclipse-discovery" reference. The component is the one named by that
     * reference's first component requirement, taken from the pack version the dependency provider
     * returns. In every other case it returns null.
     */
    private SoftwarePackVersionComponent getComponent(DeliveryPackage deliveryPackage) {
       
        if (resolution.getDeliveryPackage().getPrimaryPackReference().getId().equals("eclipse-standard")) {
           
            DeliveryPackageReferencedPack discoRef = null;
            for (final DeliveryPackageReferencedPack referencedPack : resolution.getDeliveryPackage().getSecondaryPacks()) {
                if ("eclipse-discovery".equals(referencedPack.getId())) {
                    discoRef = referencedPack;
                    break;
                }               
            }
            if (discoRef != null) {
                // The lookup range is exact on the last listed version: versions {1.0.0, 1.2.0}
                // give [1.2.0, 1.2.0]. With no versions, or when that last version parses to the
                // empty version, the resolver's empty range is passed instead.
                VersionRange disco = VersionRange.emptyRange;
                final SortedSet<IDValue> versions = discoRef.getVersions().getVersions();
                if (versions != null && !versions.isEmpty()) {
                    Version v = new Version(versions.last().getId());
                    if (!v.equals(Version.emptyVersion)) {
                        disco = new VersionRange(v, true, v, true);
                    }
                }
                final SoftwarePackVersion softPackVersion = resolution.getPackageDependencyProvider().getPackVersion(discoRef.getId(), disco);
                if (discoRef != null) {
                    final SoftwarePackVersionComponent component = softPackVersion.getComponentByID(discoRef.getRequirements().getComponents().first().getId());
                    if (component != null) {
                        return component;
                    }
                }
            }
        }
        return null;        
    }
   
    /**
     * Assembles the bundled package model, copies every image, workspace file and custom jar it
     * references under packageDestDir, writes metadata.xml there, and returns the relative paths
     * of all files that belong in the package. Its side effects include replacing the cached
     * accessPolicy, which contributeProperties reads later.
     */
    public Set<String> createBundledDeliveryPackage(File packageDestDir) throws Exception {
        final Set<String> files = new HashSet<String>();
        final BundledDeliveryPackage bdp = new BundledDeliveryPackage();
        bdp.setGUID(resolution.getDeliveryPackage().getId());
        // For packages that isJetBrainsPackage matches, the product name comes from the first
        // secondary pack's first required component, looked up at the exact last listed version
        // through its product.name parameter.
        if (JetBrainsPackVersionUtil.isJetBrainsPackage(resolution.getDeliveryPackage())) {
            DeliveryPackageReferencedPack referencedPack = resolution.getDeliveryPackage().getSecondaryPacks().iterator().next();
            String componentID = referencedPack.getRequirements().getComponents().iterator().next().getId();
            Version packVersion = Version.parseVersion(referencedPack.getVersions().getVersions().last().getId());
            SoftwarePackVersion softPackVersion = resolution.getPackageDependencyProvider().getPackVersion(referencedPack.getId(), new VersionRange(packVersion, true, packVersion, true));
            SoftwarePackVersionComponent component = softPackVersion.getComponentByID(componentID);
            bdp.setProductName(component.getParameter("product.name"));
        }
        bdp.setShortTitle(resolution.getDeliveryPackage().getBranding().getActiveShortTitle());
        bdp.setTitle(resolution.getDeliveryPackage().getBranding().getTitle());
        bdp.setPrimaryPackID(resolution.getDeliveryPackage().getPrimaryPack().getId());
        DeliveryPackageOnDemand onDemand = resolution.getDeliveryPackage().getOnDemand();
        if (onDemand != null) {
            bdp.setAllowDrag(onDemand.hasDragToInstall());
        }
        // Refetches the access policy by the id on the package's policies. This replaces any value
        // cached during initialize, and a null result leaves both portal visibility flags unset.
        accessPolicy = resolution.getPackageDependencyProvider().getAccessPolicy(resolution.getDeliveryPackage().getPolicies().getAccessPolicy().getId());
        if (accessPolicy != null) {
            bdp.setShowOnGroup(! accessPolicy.hasHideFromGroupPortalPages());
            bdp.setShowOnHomePage(accessPolicy.hasListOnPortalHomePage());           
        }
        String basedOn = "";
        IURequirements requires = null;
        final SoftwarePackVersionComponent component = getComponent(resolution.getDeliveryPackage());
        if (component != null) {
            basedOn = component.getBranding().getTitle();
            requires = component.getRequirements();
        }
        SoftwarePackVersion packVersion = null;
        // Metric entities of type PACK_VERSION carry "<primary pack id>::<version>". For example,
        // "eclipse-standard::4.5.0" selects the primary pack version equal to 4.5.0. When no
        // entity matches, the latest primary pack version is used.
        final String uniqueID = resolution.getDeliveryPackage().getPrimaryPackReference().getId() + "::";
        for (final BundledDeliveryPackageMetricEntity metricEntity :resolution.getRequirements().iterator().next().getMetricEntities()) {
            if (metricEntity.getType().equals("PACK_VERSION") && metricEntity.getId().startsWith(uniqueID)) {
                String version = metricEntity.getId().substring(uniqueID.length());
                for (final SoftwarePackVersion tempPackVersion : resolution.getDeliveryPackage().getPrimaryPackReference().getVersions()) {
                    if (tempPackVersion.getVersion().equals(new Version(version))) {
                        packVersion = tempPackVersion;
                    }
                }
            }
        }
        if (packVersion == null) {
            packVersion = resolution.getDeliveryPackage().getPrimaryPackReference().getLatestVersion();       
        }
       
        // Without a discovery component, basedOn is the pack title with its last word replaced by
        // the branding version when that version extends it. For example, "Eclipse 4.5" with
        // branding version "4.5.2" splits at index 8, the suffix "4.5" matches, and the result is
        // "Eclipse 4.5.2". Requirements also come from this pack version.
        if (basedOn.length() == 0) {
            basedOn = packVersion.getBranding().getTitle();
            int version = basedOn.lastIndexOf(' ') + 1;
            final String branding = packVersion.getBranding().getVersion();
           
            if (branding.startsWith(basedOn.substring(version))) {
                basedOn = basedOn.substring(0, version) + branding;
            }
            requires = packVersion.getRequirements();
        }
               
        bdp.setBasedOn(basedOn);
        bdp.setBasedOnVersion(determineBasedOnVersion(requires));
        if (packVersion != null) {
            bdp.setBasedOnVersionQualifier(packVersion.getBranding().getQualifier());
        }
        bdp.setDescription(resolution.getDeliveryPackage().getBranding().getDescription());
        bdp.setVersions(new TreeSet<BundledDeliveryPackageVersion>());
        // Package branding images are copied under branding/. A null image set falls back to
        // generated pack images, and an empty set yields an empty result.
        bdp.setImages(createBundledImages(resolution.getDeliveryPackage().getBranding().getImages(), packageDestDir, "branding/", files, resolution.getDeliveryPackage().getContentProvider()));
        final DeliveryPackagePortalBranding portalBranding = resolution.getDeliveryPackage().getPortalBranding();
        // The portal image keeps its file name under branding/, and that relative path is both
        // listed and stored on the package.
        if (portalBranding != null && portalBranding.getPortalImage() != null) {
            File input = resolution.getDeliveryPackage().getContentProvider().getFileFor(portalBranding.getPortalImage());
            File destFile = new File(packageDestDir, "branding/" + input.getName());
            String entryName = "branding/" + input.getName();
            files.add(entryName);
            PlatformServices.getInstance().copyFile(input, destFile, new NullProgressMonitor());
            bdp.setPortalImage(entryName);
        }
       
        // Environmental policy tasks are processed first and package tasks afterwards, so policy
        // tasks come first in the bundled list. Files for each are read from the content provider
        // of their own source.
        IDValue environmentalPolicyReference = resolution.getDeliveryPackage().getPolicies().getEnvironmentalPolicy();
        if (environmentalPolicyReference != null) {
            final EnvironmentalPolicy environmentalPolicy = resolution.getPackageDependencyProvider().getEnvironmentalPolicy(environmentalPolicyReference.getId());
            if (environmentalPolicy != null) {
                final DeliveryPackageWorkspaceTasks workspaceTasks = environmentalPolicy.getWorkspaceTasks();
                if (workspaceTasks != null && workspaceTasks.getTasks() != null && !workspaceTasks.getTasks().isEmpty()) {                   
                    bdp.setTasks(new ArrayList<BundledDeliveryPackageWorkspaceTask>());
                    for (final DeliveryPackageWorkspaceTask task : workspaceTasks.getTasks()) {
                        processTask(task, packageDestDir, files, bdp, environmentalPolicy);
                    }   
                }
            }
        }
       
        final DeliveryPackageWorkspaceTasks workspaceTasks = resolution.getDeliveryPackage().getWorkspaceTasks();
        if (workspaceTasks != null && workspaceTasks.getTasks() != null && !workspaceTasks.getTasks().isEmpty()) {
            if (bdp.getTasks() == null) {
                bdp.setTasks(new ArrayList<BundledDeliveryPackageWorkspaceTask>());
            }
            for (final DeliveryPackageWorkspaceTask task : workspaceTasks.getTasks()) {
                processTask(task, packageDestDir, files, bdp, null);
            }   
        }
       
       
        setDeliveryGroupsForInclusionMode(bdp);       
        mapShortcuts(bdp, accessPolicy, packageDestDir, files);
       
        mapResolutions(packageDestDir, files, bdp);
        // The security object is always attached, but it is filled only when the security policy
        // resolves. A missing policy leaves every security setting at its default.
        final SecurityPolicy securityPolicy = resolution.getPackageDependencyProvider().getSecurityPolicy(resolution.getDeliveryPackage().getPolicies().getSecurityPolicy().getId());
        final BundledDeliveryPackageSecurity security = new BundledDeliveryPackageSecurity();
        bdp.setSecurity(security);
        bdp.setPromotedOn(System.currentTimeMillis());
       
        if (securityPolicy != null) {
            // End-user changes are disabled when the policy has no end-user setting or chooses
            // none. Otherwise they are enabled, and the allowed site ids are listed only when
            // specific sites are given.
            if (securityPolicy.getEndUserFromSite() == null || securityPolicy.getEndUserFromSite().hasNone()) {
                security.setEndUserChangesEnabled(false);
            } else {
                security.setEndUserChangesEnabled(true);
                if (securityPolicy.getEndUserFromSite().hasAllowFromSites()) {
                    final SecurityPolicyAllowFromSites fromSites = securityPolicy.getEndUserFromSite().getAllowFromSites();
                    List<String> list = new ArrayList<String>();
                    for (final IDValue value : fromSites.getSites()) {
                        list.add(value.getId());
                    }
                    security.setEndUserChangesFrom(list);
                }
            }
           
            if (securityPolicy.getOnExpiration().hasAllowUse()) {
                security.setAllowUseOnExpiration(true);
            } else {
                security.setAllowUseOnExpiration(false);
            }
           
            // The update delay is 0 for immediate updates or when no update setting exists, and -1
            // when the user may apply updates as desired. Otherwise it is the parsed delayed
            // value: "7" gives 7, while a non-numeric value throws and aborts the whole package
            // creation.
            if (securityPolicy.getOnUpdate() != null && ! securityPolicy.getOnUpdate().hasImmediate()) {
                if (securityPolicy.getOnUpdate().hasAsDesired()) {
                    security.setUpdateApplicationDelay(-1);
                } else {
                    security.setUpdateApplicationDelay(Integer.parseInt(securityPolicy.getOnUpdate().getAllowDelayed().getWithin()));
                }
            } else {
                security.setUpdateApplicationDelay(0);
            }
           
            if (securityPolicy.hasEndUserFromDropins()) {
                security.setEndUserDropins(true);
            } else {
                security.setEndUserDropins(false);
            }
           
            // The bundled flag is the inverse of the policy's: a policy that allows the advanced
            // updates dialog sets hide to false.
            if (securityPolicy.hasAdvancedUpdatesDialog()) {
                security.setHideAdvancedUpdatesDialog(false);
            } else {
                security.setHideAdvancedUpdatesDialog(true);
            }
           
            // A missing frequency defaults to daily. The switch maps only hourly, daily and
            // weekly, so any other value leaves the frequency unset.
            if (securityPolicy.getUpdateFrequency() == null) {
                security.setFrequency(BundledDeliveryUpdateCheckFrequency.DAILY);
            } else {
                switch (securityPolicy.getUpdateFrequency()) {
                    case HOURLY: security.setFrequency(BundledDeliveryUpdateCheckFrequency.HOURLY);
                        break;
                    case DAILY: security.setFrequency(BundledDeliveryUpdateCheckFrequency.DAILY);
                        break;
                    case WEEKLY: security.setFrequency(BundledDeliveryUpdateCheckFrequency.WEEKLY);
                        break;
                }
            }
           
            security.setForceUptoDate(securityPolicy.hasForceUpToDate());
            security.setForceRestart(securityPolicy.hasForceRestart());
            security.setPackageAdminEnabled(false);
        }   
       
        final DeliveryPackageMarketplace marketplace = resolution.getDeliveryPackage().getMarketplace();
        if (marketplace != null && !marketplace.hasDisabled()) {
            bdp.setMarketplaceGUID(marketplace.getMarketplaceId());
        }
       
        // Promotions without a snapshot are skipped. The remaining snapshots land in a sorted set,
        // so their order is the bundled snapshot type's ordering, not the promotion order.
        final SortedSet<PackagePromotion> packagePromotions = resolution.getPackageDependencyProvider().getPackagePromotions(resolution.getDeliveryPackage());
        if (packagePromotions != null && ! packagePromotions.isEmpty()) {
            final TreeSet<BundledDeliveryPackageSnapshot> snapshots = new TreeSet<BundledDeliveryPackageSnapshot>();
            bdp.setSnapshots(snapshots);
            for (final PackagePromotion packagePromotion : packagePromotions) {
                if (packagePromotion.getSnapshot() == null) {
                    continue;
                }
               
                final BundledDeliveryPackageSnapshot snapshot = new BundledDeliveryPackageSnapshot();               
                snapshot.setDescription(packagePromotion.getSnapshot().getDescription());
                snapshot.setVersion(packagePromotion.getSnapshot().getVersion());
                snapshot.setLabel(packagePromotion.getSnapshot().getLabel());
                snapshot.setWhen(packagePromotion.getSnapshot().getWhen());
                snapshots.add(snapshot);
            }
        }
       
        final Set<DeliveryPackageNotification> notificationSet = resolution.getDeliveryPackage().getNotifications();
        if (notificationSet != null && ! notificationSet.isEmpty()) {
            final TreeSet<BundledDeliveryPackageNotification> notifications = new TreeSet<BundledDeliveryPackageNotification>();           
            bdp.setNotifications(notifications);
            for (final DeliveryPackageNotification notification : notificationSet) {
                final BundledDeliveryPackageNotification bundledNotification = new BundledDeliveryPackageNotification();
                bundledNotification.setId(notification.getId());               
                bundledNotification.setValidUntil(notification.getValidUntil());
                bundledNotification.setShowAfter(notification.getShowAfter());
                bundledNotification.setMessage(notification.getMessage());
                // Severity is matched by upper-cased enum name, and an unmatched name throws from
                // valueOf. Scope is WORKSPACE only for workspace notifications; every other scope,
                // including null, becomes INSTALL.
                bundledNotification.setSeverity(BundledDeliveryPackageNotificationSeverity.valueOf(notification.getSeverity().name().toUpperCase()));
                bundledNotification.setLink(notification.getLink());
                bundledNotification.setTitle(notification.getTitle());
                bundledNotification.setScope(DeliveryPackageNotificationScope.WORKSPACE.equals(notification.getScope()) ? BundledDeliveryPackageNotificationScope.WORKSPACE :BundledDeliveryPackageNotificationScope.INSTALL);
                bundledNotification.setTags(notification.getTags());
                bundledNotification.setDelayedDisplay(notification.isDelayedDisplay());
                final SizedImage image = notification.getImage();
                // A notification image is copied to the same relative path inside the package and
                // always labelled 48x48, whatever its real size. Its checksum comes from the
                // source model rather than being recomputed.
                if (image != null) {
                    BundledSizedImage sizedImage = null;                                       
                    sizedImage = new BundledSizedImage();
                    File input = resolution.getDeliveryPackage().getContentProvider().getFileFor(image.getPath());
                    File destFile = new File(packageDestDir, image.getPath());       
                    PlatformServices.getInstance().copyFile(input, destFile, new NullProgressMonitor());
                    files.add(image.getPath());
                    sizedImage.setSize(BundledImageSize.SIZE_48x48);
                    sizedImage.setPath(image.getPath());
                    sizedImage.setChecksum(image.getChecksum());
                    bundledNotification.setImage(sizedImage);
                }
                final DeliveryPackageNotificationCustomJar customJar = notification.getCustomJar();
                if (customJar != null) {
                    final String customJarPath = customJar.getPath();
                    File input = resolution.getDeliveryPackage().getContentProvider().getFileFor(customJarPath);
                    File destFile = new File(packageDestDir, customJarPath);
                    PlatformServices.getInstance().copyFile(input, destFile, new NullProgressMonitor());
                    files.add(customJarPath);
                   
                    final BundledDeliveryPackageNotificationCustomJar bundledCustomJar = new BundledDeliveryPackageNotificationCustomJar();
                    bundledCustomJar.setChecksum(customJar.getChecksum());
                    bundledCustomJar.setPath(customJarPath);
                    bundledNotification.setCustomJar(bundledCustomJar);                   
                }
                final DeliveryPackageNotificationDisplayInterval displayInterval = notification.getDisplayInterval();
                // A display interval is bundled only when present and not disabled. Its frequency
                // switch handles weekly and daily only, so other frequencies are left unset.
                if (displayInterval != null && !displayInterval.hasDisabled()) {
                    final BundledDeliveryPackageNotificationDisplayInterval bundledDisplayInterval = new BundledDeliveryPackageNotificationDisplayInterval();
                    bundledDisplayInterval.setLimitDisplays(displayInterval.isLimitDisplays());
                    bundledDisplayInterval.setNumberOfDisplays(displayInterval.getNumberOfDisplays());
                    switch (displayInterval.getFrequency()) {
                        case WEEKLY: bundledDisplayInterval.setFrequency(BundledDeliveryPackageNotificationFrequency.WEEKLY);
                            break;
                        case DAILY: bundledDisplayInterval.setFrequency(BundledDeliveryPackageNotificationFrequency.DAILY);
                            break;
                    }
                    bundledNotification.setDisplayInterval(bundledDisplayInterval);
                }
               
                notifications.add(bundledNotification);
            }
        }
        // The package version is the destination's parent folder name, forced to end in ".0". For
        // example, "3.0" stays "3.0", while "3.2" keeps only its first character and becomes
        // "3.0".
        String packageVersion = packageDestDir.getParentFile().getName();
        if (! packageVersion.endsWith(".0")) {
            packageVersion = packageVersion.substring(0, 1) + ".0";
        }
        bdp.setPackageVersion(packageVersion);
        // Authentication defaults to PUBLIC and is replaced by the bundled level whose name
        // matches the package's level case-insensitively; with no match the default stays.
        bdp.setAuthenticationLevel(BundledDeliveryAuthenticationLevel.PUBLIC);
        if (resolution.getDeliveryPackage().getAuthenticationLevel() != null) {
            DeliveryAuthenticationLevel authenticationLevel = resolution.getDeliveryPackage().getAuthenticationLevel();
            for (BundledDeliveryAuthenticationLevel level : BundledDeliveryAuthenticationLevel.values()) {
                if (authenticationLevel.name().toUpperCase().equals(level.name().toUpperCase())) {
                    bdp.setAuthenticationLevel(level);
                    break;
                }
            }
        }
        final String runtimeVersion = resolution.getPackageDependencyProvider().getRuntimeVersion();
        if (runtimeVersion != null) {
            if (runtimeVersion.length() != 0) {
                bdp.setDeliveryRuntimeVersion(runtimeVersion);
            }
        }
       
        if (securityPolicy != null) {
            bdp.setAllowOtherMarketplaces(securityPolicy.hasFromNonSecure());
        }
        bdp.setMarketplaceEnabled(resolution.getDeliveryPackage().getMarketplace() != null && !resolution.getDeliveryPackage().getMarketplace().hasDisabled());
        // Packages whose latest primary pack version is bound with details id "on.demand" always
        // check for p2-style updates.
        if (resolution.getDeliveryPackage().getPrimaryPackReference() != null && resolution.getDeliveryPackage().getPrimaryPackReference().getLatestVersion() != null
                && resolution.getDeliveryPackage().getPrimaryPackReference().getLatestVersion().getBindings() != null
                && "on.demand".equals(resolution.getDeliveryPackage().getPrimaryPackReference().getLatestVersion().getBindings().getDetails().getId())) {
            bdp.setAlwaysCheckP2StyleUpdates(true);
        }
        // The dependency provider gets the completed model last, so anything it adds or changes is
        // included in the serialized metadata.
        resolution.getPackageDependencyProvider().contributeToBundleDeliveryPackage(resolution.getDeliveryPackage(), bdp);
        // Serializes the model under a "package" root element into metadata.xml, indented four
        // spaces per level and without an XML declaration.
        final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        final Document doc = dBuilder.newDocument();    
        final Element rootElement = doc.createElement("package");
        doc.appendChild(rootElement);
        bdp.toXML(rootElement);
        final DOMSource source = new DOMSource(doc);
        final StreamResult result = new StreamResult(new File(packageDestDir, "metadata.xml"));
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(source, result);       
        files.add("metadata.xml");
        // Repository index and content files are listed only if they already exist in the
        // destination. Plugins, features and binary folders are walked only when artifacts.jar is
        // present.
        if (new File(packageDestDir, "p2.index").exists()) {           
            files.add("p2.index");
        }
        if (new File(packageDestDir, "content.jar").exists()) {           
            files.add("content.jar");
        }
        if (new File(packageDestDir, "artifacts.jar").exists()) {           
            files.add("artifacts.jar");
            addNested(packageDestDir, "plugins", files);
            addNested(packageDestDir, "features", files);
            addNested(packageDestDir, "binary", files);
        }  
        return files;
    }

    /**
     * Returns the highest version among the required features, skipping features without one. For
     * example, 1.0.0 and 2.3.0 give 2.3.0. It returns null for null requirements, a null feature
     * set or no versioned feature.
     */
    private Version determineBasedOnVersion(IURequirements requires) {
        if (requires != null && requires.getFeatures() != null) {
            Version highest = null;
            for (final FeatureCapability feature : requires.getFeatures()) {
                if (feature.getVersion() != null && (highest == null || highest.compareTo(feature.getVersion()) < 0)) {
                    highest = feature.getVersion();
                }
            }
            return highest;
        }
        return null;
    }

    /**
     * Adds every regular file under parent/child as a "/"-separated path relative to parent,
     * recursing into subfolders. For example, plugins/a/b.jar is listed as "plugins/a/b.jar". A
     * child that is not a directory adds nothing.
     */
    private void addNested(File parent, String child, Set<String> files) {
        File childDir = new File(parent, child);
        if (! childDir.isDirectory()) {
            return;
        }
        for (File file : childDir.listFiles()) {
            if (file.isDirectory()) {
                addNested(parent, child + "/" + file.getName(), files);
            } else {
                files.add(child + "/" + file.getName());
            }
        }
    }

    /**
     * Copies each sized image to prefix plus its file name and records its checksum and mapped
     * size. When no copied image is 48 pixels wide, it also writes prefix + "branding48.png",
     * resized with Scalr to fit 48 and checksummed from its PNG bytes. A null image set delegates
     * to getPackageImage, which returns null after logging when it fails.
     */
    private SortedSet<BundledSizedImage> createBundledImages(SortedSet<SizedImage> images, File packageDestDir, String prefix, Set<String> files, IContentProvider provider) throws IOException, InterruptedException {
        final SortedSet<BundledSizedImage> bundledImages = new TreeSet<BundledSizedImage>();
        if (images == null) {
            try {
                return getPackageImage(packageDestDir, files);
            } catch (Exception e) {
                DeliveryLog.io().log(Level.WARNING, "Unable to get pack images for package " + resolution.getDeliveryPackage().getBranding().getTitle(), e);
                return null;
            }
        } else if (images != null && !images.isEmpty()) {
            File bestFile = null;
            int maxSize = -1;   
            boolean has48 = false;
            for (SizedImage image : images) {
                BundledSizedImage sizedImage = new BundledSizedImage();
                File input = provider.getFileFor(image.getPath());
                File destFile = new File(packageDestDir, prefix + input.getName());
                String entryName = prefix + input.getName();
                files.add(entryName);
                PlatformServices.getInstance().copyFile(input, destFile, new NullProgressMonitor());
                sizedImage.setChecksum(image.getChecksum());
                sizedImage.setPath(entryName);
                BundledImageSize size = convertToBundledImageSize(image.getSize());               
                sizedImage.setSize(size);
                bundledImages.add(sizedImage);               
                if (size.getX() == 48) {
                    has48 = true;
                }
                if (maxSize == -1 || maxSize < size.getX()) {
                    bestFile = input;                   
                }
            }
            if (! has48 && bestFile != null) { 
                final BufferedImage input = ImageIO.read(bestFile);
                BufferedImage scaledImage = Scalr.resize(input, Scalr.Method.ULTRA_QUALITY, 48);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(scaledImage, "PNG", baos);
                final byte[] bytes = baos.toByteArray();
                final String csum = BinarySignatureService.calculateBinarySignature(bytes);
                final String name48 = prefix + "branding48.png";                   
                final File sourceFile = new File(packageDestDir, name48);
                FileOutputStream fs = new FileOutputStream(sourceFile);
                try {                   
                    fs.write(bytes);
                } finally {
                    fs.close();
                }           
                final BundledSizedImage sizedImage = new BundledSizedImage();
                files.add(name48);
                sizedImage.setChecksum(csum);
                sizedImage.setPath(name48);
                sizedImage.setSize(BundledImageSize.SIZE_48x48);
                bundledImages.add(sizedImage);
            }           
            return bundledImages;
        }
        return bundledImages;
    }   
   
    /**
     * Maps the model's image sizes one-to-one onto the bundled enum. Any constant not listed falls
     * back to 64x64.
     */
    protected BundledImageSize convertToBundledImageSize(ImageSize size) {
        switch (size) {
            case SIZE_16x16: return BundledImageSize.SIZE_16x16;        
            case SIZE_24x24: return BundledImageSize.SIZE_24x24;
            case SIZE_32x32: return BundledImageSize.SIZE_32x32;           
            case SIZE_48x48: return BundledImageSize.SIZE_48x48;
            case SIZE_64x64: return BundledImageSize.SIZE_64x64;
            case SIZE_128x128: return BundledImageSize.SIZE_128x128;           
            case SIZE_256x256: return BundledImageSize.SIZE_256x256;
        }
        return BundledImageSize.SIZE_64x64;
    }

    /**
     * Chooses one branding source and writes it at 16, 32, 48 and 64 pixels. The source is the
     * primary pack's branding when its latest version is bound "on.demand"; otherwise the first
     * secondary pack at its exact last listed version; otherwise the primary pack's branding. It
     * returns null rather than an empty set when no image was written.
     */
    public SortedSet<BundledSizedImage> getPackageImage(File packageDestDir, Set<String> files) throws Exception {
        final SortedSet<BundledSizedImage> images = new TreeSet<BundledSizedImage>();
        SoftwarePackVersionBranding branding = null;
        final ImageSize[] sizes = new ImageSize[] { ImageSize.SIZE_16x16, ImageSize.SIZE_32x32, ImageSize.SIZE_48x48, ImageSize.SIZE_64x64 };
       
        DeliveryPackage dp = resolution.getDeliveryPackage();
        if (dp.getPrimaryPackReference().getLatestVersion().getBindings() != null
                && dp.getPrimaryPackReference().getLatestVersion().getBindings().getDetails().getId().equals("on.demand")) {
            branding = dp.getPrimaryPackReference().getBranding();
        }

        if (branding == null && dp.getSecondaryPacks() != null && !dp.getSecondaryPacks().isEmpty()) {
            final DeliveryPackageReferencedPack ref = dp.getSecondaryPacks().first();
            if (ref.getVersions() != null && !ref.getVersions().getVersions().isEmpty()) {
                String versionID = ref.getVersions().getVersions().last().getId();
                VersionRange range = new VersionRange(new Version(versionID), true, new Version(versionID), true);
                final SoftwarePackVersion latest = resolution.getPackageDependencyProvider().getPackVersion(ref.getId(), range);
                if (latest != null) {
                    branding = latest.getBranding();
                }
            }
        }
       
        if (branding == null) {
            branding = dp.getPrimaryPackReference().getBranding();
        }
       
        final SortedSet<SizedImage> brandingImages = branding.getImages();
        for (final ImageSize size : sizes) {
            final SizedImage sizedImage = getClosestImage(size, brandingImages);
            if (sizedImage != null) {
                images.add(writePackImage(size, packageDestDir, branding, sizedImage, files));
            }
        }
       
        return images.isEmpty() ? null : images;
    }

    /**
     * Walks the set in its own order and returns the first image at least as wide as the request,
     * or the last image when none is. For example, with images 32 then 128 in that order, a
     * request for 48 gives 128 and a request for 256 also gives 128. It returns null for a null or
     * empty set.
     */
    protected SizedImage getClosestImage(ImageSize size,
            SortedSet<SizedImage> brandingImages) {
        if (brandingImages == null || brandingImages.isEmpty()) {
            return null;
        }
        SizedImage candidate = null;
        for (final SizedImage brand : brandingImages) {
            candidate = brand;
            if (brand.getSize().getX() >= size.getX()) {
                break;
            }
        }
        return candidate;
    }   
   
    /**
     * Reads the chosen image and resizes it only when its size differs from the target. It writes
     * a PNG named by PACK_IMAGE_PATTERN, checksums the written file, and lists the file. The
     * source stream is closed quietly in every case.
     */
    protected BundledSizedImage writePackImage(ImageSize size, File packageDestDir,
            SoftwarePackVersionBranding branding, SizedImage sizedImage, Set<String> files) throws IOException {
        InputStream srcStream = null;
        try {
            srcStream = branding.getStream(sizedImage);
            BufferedImage image = ImageIO.read(srcStream);           
            if (sizedImage.getSize() != size) {
                image = Scalr.resize(image, Scalr.Method.ULTRA_QUALITY, size.getX());
            }
            final String imageName = MessageFormat.format(PACK_IMAGE_PATTERN, size.getX());
            final File targetFile = new File(packageDestDir, imageName);
            if (! targetFile.isFile()) {
                targetFile.getParentFile().mkdirs();
            }
            ImageIO.write(image, "PNG", targetFile);
            final String csum = BinarySignatureService.calculateBinarySignature(targetFile);
            files.add(imageName);
            return new BundledSizedImage(convertToBundledImageSize(size), imageName, csum);
        } finally {
            if (srcStream != null) {
                try {
                    srcStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }           
        }
    }

    /**
     * Builds one bundled version per resolution version, with the content jar, architectures,
     * component branding and categories, and metric entities. Each version's version and software
     * come from its first architecture. Metric entities are merged across all of that version's
     * architectures.
     */
    protected void mapResolutions(File packageDestDir, final Set<String> files, final BundledDeliveryPackage bdp) throws Exception {
        for (final PackageResolutionVersion versionResolution : resolution.getResolutions()) {
            final BundledDeliveryPackageVersion bundled = new BundledDeliveryPackageVersion();
            populateURIs(bundled);
            bundled.setVersion(new Version(versionResolution.getArchitectures().iterator().next().getMasterIU().getVersion().toString()));
            bundled.setBrandedVersion(versionResolution.getVersion().getBranding().getVersion());
            bundled.setPackVersion(versionResolution.getVersion().getVersion());
            bundled.setStorageAlias(createContentJarFor(packageDestDir, versionResolution));
            bundled.setSoftware(versionResolution.getArchitectures().iterator().next().getBundledSoftware());
            files.add(bundled.getStorageAlias());
            contributeMappingURIs(bundled);
            bundled.setProductID(versionResolution.getVersion().getProductId());
            final SortedSet<BundledDeliveryPackageMetricEntity> metricEntities = new TreeSet<BundledDeliveryPackageMetricEntity>();
            final SortedSet<BundledDeliveryPackageMetricEntity> optionalMetricEntities = new TreeSet<BundledDeliveryPackageMetricEntity>();
           
            for (final PackageResolution.PackageResolutionVersionArchitecture targetArchitecture : versionResolution.getArchitectures()) {
                // Each architecture target records its os, ws and arch, its master IU id, optional
                // components, JVM inclusion, and the primary pack components unavailable on that
                // platform. An IU bundle list file is written only when there are IUs to bundle.
                final BundledDeliveryPackageVersionTarget target = new BundledDeliveryPackageVersionTarget(bundled);               
                target.setArch(targetArchitecture.getArchitecture().getArch());
                target.setOs(targetArchitecture.getArchitecture().getOS());
                target.setWs(targetArchitecture.getArchitecture().getWS());
                target.setID(targetArchitecture.getMasterIU().getId());                
                target.setOptionalComponents(targetArchitecture.getOptionalComponents());               
                target.setIncludesJVM(targetArchitecture.includesJVM());
                target.setExcludedComponentIds(calculateExcludedComponents(targetArchitecture));
                bundled.getArchitectures().add(target);
                metricEntities.addAll(targetArchitecture.getRequirements().getMetricEntities());
                optionalMetricEntities.addAll(targetArchitecture.getRequirements().getOptionalMetricEntities());
                if (targetArchitecture.getResolvedIUsToBundle() != null && !targetArchitecture.getResolvedIUsToBundle().isEmpty()) {
                    createIUsToBundleFile(targetArchitecture, packageDestDir);
                }
            }
            bundled.setComponentBranding(createComponentBranding(versionResolution, packageDestDir, files));           
            bundled.setComponentCategories(createComponentCategories(resolution.getDeliveryPackage(), versionResolution, packageDestDir, files));
            // An enabled marketplace adds two metric entities to every version: a global one with
            // id "system-wide", and one keyed by the marketplace id.
            if (resolution.getDeliveryPackage().getMarketplace() != null && ! resolution.getDeliveryPackage().getMarketplace().hasDisabled()) {               
                BundledDeliveryPackageMetricEntity e = new BundledDeliveryPackageMetricEntity();
                e.setType(GlobalMetricsEntityType.GLOBAL_MARKETPLACE.name());
                e.setId("system-wide");
                metricEntities.add(e);
                BundledDeliveryPackageMetricEntity e2 = new BundledDeliveryPackageMetricEntity();
                e2.setType(GlobalMetricsEntityType.MARKETPLACE.name());
                e2.setId(resolution.getDeliveryPackage().getMarketplace().getMarketplaceId());
                metricEntities.add(e2);               
            }
           
            bundled.setMetricEntities(metricEntities);           
            bundled.setOptionalMetricEntities(optionalMetricEntities);
            bdp.getVersions().add(bundled);
        }
    }
   
    /**
     * Lists the ids of components in the primary pack's latest version that are not available for
     * this architecture's OS and arch. It returns an empty set when the architecture is null or
     * the pack, its latest version or its components are missing.
     */
    private SortedSet<String> calculateExcludedComponents(PackageResolution.PackageResolutionVersionArchitecture versionArchitecture) {
        final SortedSet<String> result = new TreeSet<String>();
        SortedSet<SoftwarePackVersionComponent> componentArray = null;
       
        final TargetPackageArchitectures targetArchitecture = versionArchitecture.getArchitecture();
        if (targetArchitecture == null) {
            return result;
        }       
       
        if (resolution.getDeliveryPackage() != null && resolution.getDeliveryPackage().getPrimaryPackReference() != null && resolution.getDeliveryPackage().getPrimaryPackReference().getLatestVersion() != null) {
            if (resolution.getDeliveryPackage().getPrimaryPackReference().getLatestVersion().getComponents() != null) {
                componentArray = resolution.getDeliveryPackage().getPrimaryPackReference().getLatestVersion().getComponents().getComponents();
            }
        }
       
        if (componentArray != null) {
            for (final SoftwarePackVersionComponent component : componentArray) {
                if (! MyEclipsePackVersionUtil.isComponentAvailableForTargetPlatform(component, targetArchitecture.getOS(), targetArchitecture.getArch())) {
                    result.add(component.getId());
                }   
            }
            return result;
        }
       
        return result;
    }

    /**
     * The update URI is the mirror's package URI plus "/<package id>/site/". For example, base
     * "<base>" and id "abc" give "<base>/abc/site/". The base passes through MessageFormat, so it
     * must contain no braces or apostrophes.
     */
    public void contributeMappingURIs(BundledDeliveryPackageVersion bundled) {
        final String updateURI = mirrorProvider.getPackageUri();
        bundled.setCheckForUpdatesURI(MessageFormat.format(updateURI + "/{0}/site/", resolution.getDeliveryPackage().getId()));
        bundled.setWebMappings(mirrorProvider.getBundledMappings());
    }

    /**
     * Writes one "id,version" line per IU to bundle the architecture's IUs. The file goes in
     * ../bundle/bundle-<architecture file name>.txt relative to dest, so it sits beside the
     * package folder rather than inside it. That is also why the caller does not add it to the
     * package file list.
     */
    private String createIUsToBundleFile(
            PackageResolution.PackageResolutionVersionArchitecture architecture, File dest)
            throws FileNotFoundException {
        final String relative = "../bundle/bundle-" + architecture.getArchitecture().toFileNameString() + ".txt";
        final File target = new File(dest, relative);
        target.getParentFile().mkdirs();
        final PrintStream strm = new PrintStream(target);
        try {
            for (final IInstallableUnit iu : architecture.getResolvedIUsToBundle()) {               
                strm.println(iu.getId() + "," + iu.getVersion().toString());
            }
        } finally {
            strm.close();
        }
        return relative;
    }

    /**
     * Returns categories keyed by id, each with its branding and member component ids. Component
     * ids the pack version cannot resolve are dropped. For unified packs, components not licensed
     * for this package are dropped too. A category whose filtered list is empty keeps null
     * components.
     */
    private SortedMap<String, BundledDeliveryPackageComponentCategory> createComponentCategories(DeliveryPackage deliveryPackage, PackageResolutionVersion versionResolution, File packageDestDir, final Set<String> files) throws IOException, InterruptedException {
        final SoftwarePackVersion softPackVersion = versionResolution.getVersion();
        final SortedSet<SoftwarePackVersionComponentCategory> categories = softPackVersion.getComponentCategories();
        final SortedMap<String, BundledDeliveryPackageComponentCategory> result = new TreeMap<String, BundledDeliveryPackageComponentCategory>();
        if (categories == null) {
            return result;
        }

        for (SoftwarePackVersionComponentCategory category : categories) {
            BundledDeliveryPackageComponentCategory bundledCategory = new BundledDeliveryPackageComponentCategory();           
            result.put(category.getId(), bundledCategory);
            bundledCategory.setId(category.getId());
            bundledCategory.setBranding(createComponentCategoryBranding(versionResolution, category, packageDestDir, files));           
            if (category.getComponents() != null) {
                final SortedSet<String> componentIDs = new TreeSet<String>();
                for (final IDValue componentID : category.getComponents()) {
                    final SoftwarePackVersionComponent component = softPackVersion.getComponentByID(componentID.getId());
                    if (component == null) {
                        continue;
                    }
                    if (MyEclipsePackVersionUtil.isUnified(softPackVersion)) {
                        if (MyEclipsePackVersionUtil.isComponentLicensedFor(component, deliveryPackage)) {
                            componentIDs.add(componentID.getId());
                        }
                    } else {
                        componentIDs.add(componentID.getId());
                    }
                }
                if (! componentIDs.isEmpty()) {
                    bundledCategory.setComponents(componentIDs);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the category has no branding. Images are copied under images/ from the
     * content provider of the first architecture's requirement version.
     */
    private BundledDeliveryPackageComponentCategoryBranding createComponentCategoryBranding(PackageResolutionVersion versionResolution, SoftwarePackVersionComponentCategory category, File packageDestDir,
            Set<String> files) throws IOException, InterruptedException {
        final BundledDeliveryPackageComponentCategoryBranding branding = new BundledDeliveryPackageComponentCategoryBranding();
        final SoftwarePackVersionBranding sourceBranding = category.getBranding();
        if (sourceBranding == null) {
            return null;
        }
        final SoftwarePackVersion softPackVersion = versionResolution.getArchitectures().first().getRequirements().getVersion();
        branding.setDescription(sourceBranding.getDescription());
        branding.setImages(createBundledImages(sourceBranding.getImages(), packageDestDir, "images/", files, softPackVersion.getContentProvider()));
        branding.setTitle(sourceBranding.getTitle());
        return branding;
    }

    /**
     * Maps each component id to its branding, with images copied under images/ and parameters
     * copied into a sorted map. It returns null when the pack version has no components, leaving
     * the bundled version without component branding.
     */
    private Map<String, BundledDeliveryPackageComponentBranding> createComponentBranding(
            PackageResolutionVersion versionResolution,
            File packageDestDir, Set<String> files) throws Exception {
        final SoftwarePackVersion softPackVersion = versionResolution.getArchitectures().first().getRequirements().getVersion();
        final SoftwarePackVersionComponents components = softPackVersion.getComponents();
        if (components == null || components.getComponents() == null || components.getComponents().isEmpty()) {
            return null;
        }
        final SortedMap<String, BundledDeliveryPackageComponentBranding> result = new TreeMap<String, BundledDeliveryPackageComponentBranding>();
        for (final SoftwarePackVersionComponent component : components.getComponents()) {
            final BundledDeliveryPackageComponentBranding bundled = new BundledDeliveryPackageComponentBranding();
            bundled.setId(component.getId());
            final SoftwarePackVersionBranding branding = component.getBranding();
            bundled.setDescription(branding.getDescription());
            bundled.setImages(createBundledImages(branding.getImages(), packageDestDir, "images/", files, softPackVersion.getContentProvider()));
            bundled.setTitle(branding.getTitle());
            bundled.setParameters(component.getParameters() == null ? null : new TreeMap<String, String>(component.getParameters()));
            result.put(component.getId(), bundled);
        }
        return result;
    }
   
    /**
     * Fills the shortcut and add/remove entries and writes their icons under images/. Shortcut
     * icons come from the first source that converts without error: package branding images, then
     * a pack chosen by the primary pack id, then the installer configuration's default icons. A
     * failed conversion deletes the icon files it made and logs a warning.
     */
    protected void mapShortcuts(BundledDeliveryPackage bdp, final AccessPolicy accessPolicy, File packageDestDir, final Set<String> files) throws IOException {
        if (definition == null) {
            return;
        }
        final MConfiguration global = getGlobal(definition.getConfiguration());
        final DeliveryPackage deliveryPackage = resolution.getDeliveryPackage();
        final MInstallProfile profile = definition.getInstallDefinition().getProfile();
        final MPrimaryShortcut primaryShortcut = getPrimaryShortcut(profile);
        final BundledDeliveryPackageShortcut shortcuts = new BundledDeliveryPackageShortcut();       
        shortcuts.setShortcutTitle(deliveryPackage.getBranding().getTitle());
        shortcuts.setShortcutDescription(getKeyValue(global, primaryShortcut.getDescription()));
        final SortedSet<MIcon> iconKeys = getIconKeys(profile);       
        final File packImagesDir = new File(packageDestDir, "images");
        boolean defaultIcons = true;
        DeliveryPackageBranding deliveryPackageBranding = resolution.getDeliveryPackage().getBranding();
        final List<File> shortcutFiles = new ArrayList<File>();
        if (deliveryPackageBranding.getImages() != null && !deliveryPackageBranding.getImages().isEmpty()) {
            try {
                populateIcons(shortcuts, deliveryPackage.getContentProvider(), packImagesDir, shortcutFiles, deliveryPackageBranding.getImages(), files);
                defaultIcons = false;
            } catch (Exception e) {
                for (final File newFile : shortcutFiles) {
                    newFile.delete();
                }
                DeliveryLog.io().log(Level.WARNING, "Unable to generate custom shortcut icons", e);               
            }
        }
        if (defaultIcons) {
            defaultIcons = true;
            // For "eclipse-standard" the discovery pack's branding is used, and for "jetbrains"
            // the last secondary pack at its exact last listed version is used. Any other primary
            // pack uses its own branding. A null primary pack version goes straight to the default
            // icons.
            SoftwarePackVersion primarySoftPackVersion = ExposedSoftwareVersionHelper.primaryPack(deliveryPackage, resolution.getPackageDependencyProvider());
            if (primarySoftPackVersion != null) {               
                if ("eclipse-standard".equals(primarySoftPackVersion.getId())) {
                    SoftwarePackVersion discoverVersion = ExposedSoftwareVersionHelper.determineBestVersionOf("eclipse-discovery", deliveryPackage, resolution.getPackageDependencyProvider());
                    if (discoverVersion != null) {                      
                                try {
                                    populateIcons(shortcuts, discoverVersion.getContentProvider(), packImagesDir, shortcutFiles, discoverVersion.getBranding().getImages(), files);
                                    defaultIcons = false;
                                } catch (Exception e) {
                                    for (final File newFile : shortcutFiles) {
                                        newFile.delete();
                                    }
                                    DeliveryLog.io().log(Level.WARNING, "Unable to generate custom shortcut icons", e);
                                }
                            }
                } else if ("jetbrains".equals(primarySoftPackVersion.getId())) {
                    DeliveryPackageReferencedPack referencedSoftwarePack = deliveryPackage.getSecondaryPacks().last();
                    if (referencedSoftwarePack.getVersions() != null && !referencedSoftwarePack.getVersions().getVersions().isEmpty()) {
                        String versionID = referencedSoftwarePack.getVersions().getVersions().last().getId();
                        VersionRange range = new VersionRange(new Version(versionID), true, new Version(versionID), true);
                        final SoftwarePackVersion latest = resolution.getPackageDependencyProvider().getPackVersion(referencedSoftwarePack.getId(), range);
                        if (latest != null) {
                            final SoftwarePackVersionBranding branding = latest.getBranding();
                            if (branding != null) {
                                try {
                                    populateIcons(shortcuts, latest.getContentProvider(), packImagesDir, shortcutFiles, branding.getImages(), files);
                                    defaultIcons = false;
                                } catch (Exception e) {
                                    for (final File newFile : shortcutFiles) {
                                        newFile.delete();
                                    }
                                    DeliveryLog.io().log(Level.WARNING, "Unable to generate custom shortcut icons", e);
                                }
                            }
                        }
                    }                    
                } else {
                    try {
                        populateIcons(shortcuts, primarySoftPackVersion.getContentProvider(), packImagesDir, shortcutFiles, primarySoftPackVersion.getBranding().getImages(), files);
                        defaultIcons = false;
                    } catch (Exception e) {
                        for (final File newFile : shortcutFiles) {
                            newFile.delete();
                        }
                        DeliveryLog.io().log(Level.WARNING, "Unable to generate custom shortcut icons", e);
                    }
                }
            }
           
            if (defaultIcons) {                   
                for (final MIcon icon : iconKeys) {
                    // Icon sources are configuration keys whose first character is dropped before
                    // lookup. For example, "%shortcut.icon" is looked up as "shortcut.icon". The
                    // image stream from the global configuration is written under images/ using
                    // that image's src as the file name.
                    final InputStream iconStream = getStream(global, icon.getSrc().substring(1));
                    final String imageSrcValue = getImageSrcValue(global, icon.getSrc().substring(1));
                    if ("macosx".equals(icon.getOs())) {
                        shortcuts.setMacIcns("images/" + imageSrcValue);
                        files.add(shortcuts.getMacIcns());
                    } else if ("linux".equals(icon.getOs())) {
                        shortcuts.setLinuxXpm("images/" + imageSrcValue);
                        files.add(shortcuts.getLinuxXpm());
                    } else if ("windows".equals(icon.getOs())) {
                        shortcuts.setWindowsIco("images/" + imageSrcValue);
                        files.add(shortcuts.getWindowsIco());
                    }
                    writeTo(iconStream, new File(packImagesDir, imageSrcValue));
                }
            }
        }   
       
        // The shortcut group is the policy's shortcut path if set, otherwise its company name,
        // otherwise a fixed default group name.
        if (accessPolicy != null && accessPolicy.getShortcutPath() != null) {
            shortcuts.setShortcutGroup(accessPolicy.getShortcutPath());
        } else if (accessPolicy != null && accessPolicy.getCompanyName() != null) {
            shortcuts.setShortcutGroup(accessPolicy.getCompanyName());
        } else {
            shortcuts.setShortcutGroup("Secure Delivery Center");
        }
       
        bdp.setShortcuts(shortcuts);                   

        // Add/remove entries always take their title, description and icons from the uninstaller's
        // shortcut in the global configuration. Each icon is written under images/, and its path
        // is listed whatever its OS.
        final MUninstaller unins = profile.getUninstaller();
        final String preShortcutKey = unins.getShortcut().getName();       
        final String displayUninsName = getKeyValue(global, preShortcutKey);       
        final MShortcut shortCut = unins.getShortcut();
        final BundledDeliveryPackageAddRemove addRemove = new BundledDeliveryPackageAddRemove();
        addRemove.setAddRemoveDescription(getKeyValue(global, shortCut.getDescription()));
        addRemove.setAddRemoveTitle(displayUninsName);        
        for (final MIcon icon : shortCut.getIcons()) {
            final InputStream iconStream = getStream(global, icon.getSrc().substring(1));
            final String imageSrcValue = getImageSrcValue(global, icon.getSrc().substring(1));
            if ("macosx".equals(icon.getOs())) {
                addRemove.setAddRemoveIcnsMac("images/" + imageSrcValue);
            } else if ("linux".equals(icon.getOs())) {
                addRemove.setAddRemoveXpmLinux("images/" + imageSrcValue);
            } else if ("windows".equals(icon.getOs())) {
                addRemove.setAddRemoveIcoWindows("images/" + imageSrcValue);
            }
            files.add("images/" + imageSrcValue);
            writeTo(iconStream, new File(packImagesDir, imageSrcValue));
        }

        bdp.setAddRemove(addRemove);
    }

    /**
     * Builds Mac ICNS and Windows ICO icons from every readable image, and a Linux PNG from the
     * last readable image in the set's order. The Linux PNG is written to a temporary file and
     * then copied into the images folder. Every created file goes to shortCutFiles so the caller
     * can delete them if a later step throws.
     */
    private void populateIcons(final BundledDeliveryPackageShortcut shortcuts, IContentProvider contentProvider, final File packImagesDir, final List<File> shortCutFiles,
            Set<SizedImage> images, Set<String> files) throws IOException, Exception {
        List<ImageSizeData> imageSizes = getImageData(contentProvider, images);
        File tempFile = ImageUtil.createICNS(packImagesDir, imageSizes);
        shortcuts.setMacIcns("images/" + tempFile.getName());
        files.add(shortcuts.getMacIcns());
        shortCutFiles.add(tempFile);
        tempFile = ImageUtil.createICO(packImagesDir, imageSizes);
        shortcuts.setWindowsIco("images/" + tempFile.getName());
        files.add(shortcuts.getWindowsIco());
        shortCutFiles.add(tempFile);
        if (! imageSizes.isEmpty()) {  
            ImageSizeData data = imageSizes.get(imageSizes.size() - 1);
            tempFile = File.createTempFile("linux", ".png");
            ImageIO.write(data.getSourceImage(), "PNG", tempFile);
            tempFile = ImageUtil.copyIconFile(packImagesDir, tempFile, ".png");
            shortcuts.setLinuxPng("images/" + tempFile.getName());
            files.add(shortcuts.getLinuxPng());
            shortCutFiles.add(tempFile);
        }
    }

    /**
     * Loads each image from the content provider. An image that throws IOException is logged and
     * skipped, so the result can be shorter than the input or empty.
     */
    private List<ImageSizeData> getImageData(IContentProvider contentProvider,
            Set<SizedImage> images) {
        final List<ImageSizeData> dataSet = new ArrayList<ImageSizeData>();
        for (SizedImage image : images) {
            try {
                final BufferedImage bufferedImage = ImageIO.read(contentProvider.getFileFor(image.getPath()));
                dataSet.add(new ImageSizeData(bufferedImage, image));
            } catch (IOException e) {
                DeliveryLog.io().log(Level.WARNING, "Can not read imae package shortcut installer", e);
            }
        }
        return dataSet;
    }

    /**
     * Copies the group ids in sorted order. The mode is include-only when the package says so; any
     * other value, including null, is stored as exclude.
     */
    private void setDeliveryGroupsForInclusionMode(BundledDeliveryPackage bdp) {
        final SortedSet<IDValue> groupsForInclusionMode = resolution.getDeliveryPackage().getGroupsForInclusionMode();
        final SortedSet<String> array = new TreeSet<String>();
        if (groupsForInclusionMode != null) {
            for (final IDValue value : groupsForInclusionMode) {
                array.add(value.getId());
            }
        }
        bdp.setGroupsForInclusionMode(array);
        if (resolution.getDeliveryPackage().getGroupsInclusionMode() == GroupsInclusionMode.INCLUDE_ITEMS_IN_SET) {
            bdp.setInclusionMode(BundledGroupInclusionMode.INCLUDE_ITEMS_IN_SET);
        } else {
            bdp.setInclusionMode(BundledGroupInclusionMode.EXCLUDE_ITEMS_IN_SET);
        }       
    }

    /**
     * Copies one workspace task file into the package and adds a bundled task with the source
     * file's checksum. Files with no OS go to workspace/ for package tasks or workspace/env/ for
     * policy tasks. OS-specific files go to workspace/env/<os>/, so "linux" with prefs.epf becomes
     * workspace/env/linux/prefs.epf. A missing file is logged and skipped.
     */
    private void processTask(final DeliveryPackageWorkspaceTask task, final File packageDestDir, final Set<String> files, final BundledDeliveryPackage bdp, final EnvironmentalPolicy policy) throws IOException, InterruptedException {
        final BundledDeliveryPackageWorkspaceTask bundledWorkspaceTask = new BundledDeliveryPackageWorkspaceTask();
        if (task.getOs() != null && task.getOs().length() > 0) {
            bundledWorkspaceTask.setOs(task.getOs());
        }
        File input = null;
        if (policy != null) {
            input = policy.getContentProvider().getFileFor(task.getPath());
        } else {
            input = resolution.getDeliveryPackage().getContentProvider().getFileFor(task.getPath());
        }
        if (input != null && input.exists()) {
            String name = null;
            if (task.getOs() == null) {
                final String prefix = policy == null ? "workspace/" : "workspace/env/";
                name = prefix + input.getName();
            } else {
                name = "workspace/env/" + task.getOs() + "/" + input.getName();
            }
            files.add(name);                               
            File destFile = new File(packageDestDir, name);
            PlatformServices.getInstance().copyFile(input, destFile, new NullProgressMonitor());
            bundledWorkspaceTask.setChecksum(BinarySignatureService.calculateBinarySignature(input));
            bundledWorkspaceTask.setFilename(input.getName());
            bundledWorkspaceTask.setStorageAlias(name);
            // An unlisted task type returns without adding the task, although its file has already
            // been copied and listed.
            switch (task.getType()) {
                case PROJECT_SET:bundledWorkspaceTask.setTaskType(BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.PROJECT_SET);
                    break;
                case PREFERENCES:bundledWorkspaceTask.setTaskType(BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.PREFERENCES);
                    break;
                case ARBITRARY_FILE:bundledWorkspaceTask.setTaskType(BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.ARBITRARY_FILE);
                    break;
                case CLASS:bundledWorkspaceTask.setTaskType(BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.CLASS);
                    break;
                case GIT_PROJECTS:bundledWorkspaceTask.setTaskType(BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.GIT_PROJECTS);
                    break;
                case TARGET_PLATFORM:bundledWorkspaceTask.setTaskType(BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.TARGET_PLATFORM);
                    break;
                case UNKNOWN:bundledWorkspaceTask.setTaskType(BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.UNKNOWN);
                    break;
                default:
                    return;
            }                   
            bdp.getTasks().add(bundledWorkspaceTask);
        } else {
            DeliveryLog.io().log(Level.WARNING, "Unable to find " + task.getPath() + ". Workspace Task ignored in package " + bdp.getGUID());
        }
    }   
   
    /**
     * Instantiates the "class" of every buildContributor extension whose packID attribute equals
     * the given id, in registry order. Creation failures propagate to contributeContent.
     */
    private List<IBuildContributor> getBuildContributorsFor(String packID) throws Exception {
        final List<IBuildContributor> contributors = new ArrayList<IBuildContributor>();
        final IConfigurationElement[] elements =Platform.getExtensionRegistry().getConfigurationElementsFor("com.privavik.pulse.common.delivery.installer.buildContributor");
        for (IConfigurationElement element : elements) {
            if (packID.equals(element.getAttribute("packID"))) {
                contributors.add((IBuildContributor) element.createExecutableExtension("class"));
            }
        }
        return contributors;
    }
   
    private MPrimaryShortcut getPrimaryShortcut(MInstallProfile profile) {
        return profile.getBlueprint().getBlueprintFromInstaller().getPrimaryShortcut();
    }
   
    private SortedSet<MIcon> getIconKeys(MInstallProfile profile) {
        return profile.getBlueprint().getBlueprintFromInstaller().getPrimaryShortcut().getIcons();
    }
   
    /**
     * The first character of key, the "%" marker, is dropped before the lookup. The first global
     * text with that key is returned with its ${...} parameters resolved; null means no text has
     * the key.
     */
    private String getKeyValue(MConfiguration global, String key) {
        key = key.substring(1);
        for (Iterator<MText> it = global.getTexts().iterator(); it.hasNext();) {
            MText text = it.next();
            if (key.equals(text.getKey())) {
                return resolveParameters(text.getValue());
            }
        }
        return null;
    }
   
    /**
     * Replaces each ${name} with resolveParameter's result and keeps the text in between. For
     * example, with product.name set to "Studio", "Install ${product.name} now" becomes "Install
     * Studio now". A value without ${ is returned unchanged.
     */
    private String resolveParameters(String value) {
        StringBuffer result = null;
        Pattern pattern;
        Matcher matcher;
        int pos = 0;
        pattern = Pattern.compile("(\\$\\{)([^\\}]*)(\\})");
        matcher = pattern.matcher(value);
        if (matcher.find()) {
            result = new StringBuffer();
            do {                
                if (matcher.start() > pos) {
                    result.append(value.substring(pos, matcher.start()));
                }
                result.append(resolveParameter(matcher.group(2)));                
                pos = matcher.end();            
            } while(matcher.find());
                       
            if (pos < value.length()) {
                result.append(value.substring(pos));
            }
                       
            value = result.toString();                            
        }                
        return value;
    }
   
    /**
     * The first parameter whose id matches wins. When parameters exist but none match, the result
     * is "<name>"; when the definition has no parameters at all, the bare name is returned.
     */
    private String resolveParameter(String key) {
        if (key == null) {
            return null;
        }       
        MParameters parameters = definition.getParameters();
        if (parameters != null && parameters.getParams() != null && !parameters.getParams().isEmpty()) {           
            Iterator<MParam> it = parameters.getParams().iterator();
            while (it.hasNext()) {
                MParam param = it.next();
                if (param.getId().equals(key)) {
                    return param.getValue();
                }
            }
        } else {
            return key;
        }
        StringBuilder result = new StringBuilder("<");
        result.append(key);
        result.append(">");      
        return result.toString();
    }

    private void populateDynamicInstallerConfigurationKeys(MInstallerDefinition definition, DeliveryPackage dp) throws DeliverySerializationException, IOException {
        checkAccessPolicyFromPackage(dp, dp.getContentProvider());
        final MConfiguration global = definition.getGlobalConfiguration();
       
        if (accessPolicy != null) {
            if (accessPolicy.getInstallerBackgroundImageStream() != null) {       
                final ByteArrayOutputStream strm = new ByteArrayOutputStream();
                StreamServices.copy(accessPolicy.getInstallerBackgroundImageStream(), strm);
                addImageDirectContents(global, "shell.background", strm.toByteArray());
            }
           
            if (accessPolicy.getInstallerWelcomeMessage() != null && accessPolicy.getInstallerWelcomeTitle() != null) {
                if (!"".equals(accessPolicy.getInstallerWelcomeTitle().trim())) {
                    addTextDirectContent(global, "welcome.title", accessPolicy.getInstallerWelcomeTitle());
                }
                if (!"".equals(accessPolicy.getInstallerWelcomeMessage().trim())) {
                    addTextDirectContent(global, "welcome.message", accessPolicy.getInstallerWelcomeMessage());
                }
            }
           
            if (accessPolicy.getInstallerLicenseText() != null && ! "".equals(accessPolicy.getInstallerLicenseText().trim())) {
                addTextDirectContent(global, "license.value", accessPolicy.getInstallerLicenseText());
            }
            if (accessPolicy.getInstallerCopyrightText() != null && ! "".equals(accessPolicy.getInstallerCopyrightText().trim())) {
                addTextDirectContent(global, "copyright", accessPolicy.getInstallerCopyrightText());
            }           
        }
    }
   
    /**
     * The image's key and src are the same. Its provider returns a fresh stream over the bytes on
     * every call, so the image can be read any number of times.
     */
    private void addImageDirectContents(MConfiguration global, String key, byte[] contents) {
        final MImage image = new MImage();
        image.setKey(key);
        image.setSrc(key);
        image.init(new DirectKeyValueProvider(contents));
        global.getValues().add(image);
    }   
   
    private void addTextDirectContent(MConfiguration global, String key, String value) {       
        final MText text = new MText();
        text.setKey(key);
        text.setValue(value);
        global.getValues().add(text);
    }

    /**
     * Creates missing parent folders and copies the stream in 6144-byte chunks, replacing the
     * file's contents. Both streams are closed in finally, so the caller must not reuse
     * inputStream.
     */
    private void writeTo(InputStream inputStream, File destFile) throws IOException {
        if (! destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        if (! destFile.exists()) {
            destFile.createNewFile();
        }
        final FileOutputStream fs = new FileOutputStream(destFile);
        try {           
            byte[] bytes = new byte[6 * 1024];
            int read = 0;
            while ((read = inputStream.read(bytes)) > 0) {
                fs.write(bytes, 0, read);
            }
        } finally {
            inputStream.close();
            fs.close();
        }       
    }

    /**
     * Opens the source of the first global image whose key matches through that image's own
     * provider, or returns null when no image has the key.
     */
    private InputStream getStream(MConfiguration global, String key) throws IOException {
        for (Iterator<MImage> it = global.getImages().iterator(); it.hasNext();) {
            MImage image = it.next();
            if (image.getKey().equals(key)) {
                String src = image.getSrc();
                return image.getProvider().getResourceInputStream(src);
            }
        }       
        return null;
    }

    private String getImageSrcValue(MConfiguration global, String key) {
        for (Iterator<MImage> it = global.getImages().iterator(); it.hasNext();) {
            MImage image = it.next();
            if (image.getKey().equals(key)) {
                return image.getSrc();
            }
        }       
        return null;
    }

    /**
     * Returns the first configuration marked global. A definition without one is invalid, so an
     * IllegalStateException is thrown instead of returning null.
     */
    private MConfiguration getGlobal(SortedSet<MConfiguration> configuration) {   
        for (Iterator<MConfiguration> it = configuration.iterator(); it.hasNext();) {
            MConfiguration config = it.next();
            if (config.getApplicability().isGlobal()) {
                return config;
            }
       }
       throw new IllegalStateException("No global configuration found; invalid configuration");   
    }
   
    /**
     * Gathers the online-install and upgrade URIs of artifact repositories, and the public
     * repositories, across all requirement versions. Sets remove duplicates, so the resulting
     * arrays have no defined order.
     */
    private void populateURIs(BundledDeliveryPackageVersion version) {
        final Set<URI> uris = new HashSet<URI>();
        final Set<PublicRepository> publicRepos = new HashSet<PublicRepository>();
        for (final PackageRequirementsVersion target : resolution.getRequirements()) {
            if (target.getURIs() != null) {
                for (final RepositoryURI targetUri : target.getURIs()) {
                    if (targetUri.isArtifact()) {
                        uris.add(targetUri.getUriForOnlineInstallsAndUpgrades());
                    }
                }
            }           
            publicRepos.addAll(target.getPublicRepos());
        }
        version.setArtifactRepositories(uris.toArray(new URI[uris.size()]));
        version.setPublicRepositories(publicRepos.toArray(new PublicRepository[publicRepos.size()]));
    }

    /**
     * Merges the package's own installer file, if it exists, with generated parameters and
     * policy-driven texts. The parameters are product and short name, company name, branding
     * parameters, internal.version, public.version and filename.version. public.version and
     * filename.version are skipped from the branding parameters because they are always computed
     * below.
     */
    private MInstallerDefinition getPackageDefinition(File packageFile) throws Exception {    
        final MInstallerDefinition target = new MInstallerDefinition();
        final DeliveryPackage sourcePackage = resolution.getDeliveryPackage();
       
        if (packageFile != null && packageFile.exists()) {
            target.mergeWith(ValidatedModelMarshaller.getInstance().unmarshalDefinition(packageFile));
        }
       
        final MInstallerDefinition generatedDefinition = new MInstallerDefinition();
        final MParameters params = new MParameters();
        params.setParams(new TreeSet<MParam>());
        generatedDefinition.setParameters(params);
        addParam(params, "product.name", sourcePackage.getBranding().getTitle());
        addParam(params, "product.shortname", sourcePackage.getBranding().getActiveShortTitle());
       
        // Fills the cached access policy if needed. A company name that is null or blank falls
        // back to the same fixed default used as the shortcut group.
        checkAccessPolicyFromPackage(sourcePackage, sourcePackage.getContentProvider());
        if (accessPolicy != null && accessPolicy.getCompanyName() != null && !"".equals(accessPolicy.getCompanyName().trim())) {
            addParam(params, "company.name", accessPolicy.getCompanyName());
        } else {
            addParam(params, "company.name", "Secure Delivery Center");
        }
       
        populateDynamicInstallerConfigurationKeys(target, resolution.getDeliveryPackage());
       
        for (Map.Entry<String, String> p : sourcePackage.getBranding().getParameters().entrySet()) {
            if (! p.getKey().equals("public.version") && ! p.getKey().equals("filename.version")) {
                addParam(params, p.getKey(), p.getValue());
            }
        }
        // internal.version, where the branding gives none, is the version of the package's lineup
        // at this promotion (its master IU, as the bundled package's version holds it).
        addParam(params, "internal.version", resolution.getResolutions().last().getArchitectures().iterator().next()
                .getMasterIU().getVersion().toString());
       
        String productVersion = "";
       
        // When the branding asks for a calculated version, the public version comes from the
        // secondary product pack, the discovery pack, or the primary pack's last listed version.
        // Otherwise it is the package branding's own version.
        if (sourcePackage.getBranding().hasCalculateVersion()) {
            if (JetBrainsPackVersionUtil.isJetBrainsPackage(resolution.getDeliveryPackage())) {
                DeliveryPackageReferencedPack jetBrainsRef = resolution.getDeliveryPackage().getSecondaryPacks().last();
                SoftwarePackVersion version = resolution.getPackageDependencyProvider().getPackVersion(jetBrainsRef.getId(), new VersionRange(Version.parseVersion(jetBrainsRef.getVersions().getVersions().last().getId()), true, Version.parseVersion(jetBrainsRef.getVersions().getVersions().last().getId()), true));
                if (version != null) {
                    productVersion = version.getBranding().getVersion();
                }
            } else if (resolution.getDeliveryPackage().getPrimaryPackReference().getId().equals("eclipse-standard")) {
                // Uses the last version listed on the last secondary pack as an exact range such
                // as "[1.2.0,1.2.0]" to look up the discovery pack. A lookup that returns null
                // leaves the version empty.
                final String discoID = sourcePackage.getSecondaryPacks().last().getVersions().getVersions().last().getId();
                final VersionRange discoRange = new VersionRange("[" + discoID + "," + discoID + "]");
                final SoftwarePackVersion discoPackage = resolution.getPackageDependencyProvider().getPackVersion("eclipse-discovery", discoRange);
                if (discoPackage != null) {
                    productVersion = discoPackage.getBranding().getVersion();
                }
            } else {               
                // The last listed primary version id is compared with each pack version's string
                // form; with no listed ids, the last known pack version's branding version is
                // used.
                final SortedSet<IDValue> versionRanges = sourcePackage.getPrimaryPack().getVersions().getVersions();
                if (versionRanges != null && !versionRanges.isEmpty()) {
                    String brandedVersionRange = versionRanges.last().getId();
                    for (final SoftwarePackVersion softVersion : sourcePackage.getPrimaryPackReference().getVersions()) {
                        if (softVersion.getVersion().toString().equals(brandedVersionRange)) {
                            productVersion = softVersion.getBranding().getVersion();
                            break;
                        }
                    }
                } else {
                    productVersion = sourcePackage.getPrimaryPackReference().getVersions().last().getBranding().getVersion();
                }               
            }
        } else {
            productVersion = sourcePackage.getBranding().getVersion();       
        }
       
        addParam(params, "public.version", productVersion);
        // The filename version is the public version made path-friendly. For example, "Release 2
        // (Build:7)" becomes "release-2-build7".
        addParam(params, "filename.version", simplify(productVersion));
       
        target.mergeWith(generatedDefinition);
       
        return target;
    }
   
   
    /**
     * Customizations come only from the first requirement version's sources. Access policy,
     * environmental policy, marketplace and security policy are merged in that order, and any of
     * them may be absent. With no requirement versions or sources, nothing is merged and an info
     * message is logged.
     */
    private void mergeInCustomizations(MInstallerDefinition target,
            Set<MUpdateSite> sites, Set<MRequirement> requires) {
        if (resolution.getRequirements().isEmpty()) {
            DeliveryLog.io().log(Level.INFO, "No installer customizations will be checked for {0} as no requirement versions are available", resolution.getDeliveryPackage().getId());
            return;
        }
        PackageSources sources = resolution.getRequirements().iterator().next().getSources();
        if (sources == null) {
            DeliveryLog.io().log(Level.INFO, "No installer customizations will be checked for {0} as source versions are not available", resolution.getDeliveryPackage().getId());
            return;
        }

        mergeIfNeeded(target, sites, requires, resolution.getPackageDependencyProvider().getAccessPolicy(sources.getAccessPolicy()));
        mergeIfNeeded(target, sites, requires, resolution.getPackageDependencyProvider().getEnvironmentalPolicy(sources.getEnvironmentalPolicy()));
        mergeIfNeeded(target, sites, requires, resolution.getPackageDependencyProvider().getMarketplace(sources.getMarketplace()));
        mergeIfNeeded(target, sites, requires, resolution.getPackageDependencyProvider().getSecurityPolicy(sources.getSecurityPolicy()));
       
    }

    /**
     * Merges installer.xml from the object's meta "installer" folder. When an "installer/plugins"
     * folder also exists, that installer folder is loaded as a p2 repository: each IU providing an
     * osgi.bundle capability becomes an any-version requirement, and the folder is added as an
     * update site. Failures are logged; an unreadable installer.xml skips the repository step.
     */
    private void mergeIfNeeded(MInstallerDefinition target,
            Set<MUpdateSite> sites, Set<MRequirement> requires,
            VersionedModelObject versionedModelObject) {
        if (versionedModelObject == null) {
            return;
        }
        final URI baseInstallerDefinitionURI = versionedModelObject.getContentProvider().getURIToContentsInMetaVC("installer");
        if (baseInstallerDefinitionURI == null) {           
            return;
        }
        URI installerDefinitionURI = URIUtil.append(baseInstallerDefinitionURI, "installer.xml");
        try {
            MInstallerDefinition level = ValidatedModelMarshaller.getInstance().unmarshalDefinition(installerDefinitionURI);
            target.mergeWith(level);
        } catch (Exception e) {
            DeliveryLog.io().log(Level.WARNING, "Unable to load installer definition located at " + baseInstallerDefinitionURI, e);
            return;
        }
        if (versionedModelObject.getContentProvider().getURIToContentsInMetaVC("installer/plugins") != null) {
            try {
                final IArtifactRepositoryManager artifactManager = P2Provider.service(IArtifactRepositoryManager.class);
                artifactManager.loadRepository(baseInstallerDefinitionURI, new NullProgressMonitor());
                final IMetadataRepositoryManager metadataManager = P2Provider.service(IMetadataRepositoryManager.class);
                final IMetadataRepository repo = metadataManager.loadRepository(baseInstallerDefinitionURI, new NullProgressMonitor());
                final Set<IInstallableUnit> installableUnits = repo.query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet();               
                for (final IInstallableUnit iu : installableUnits) {
                    boolean isBundle = false;
                    for (final IProvidedCapability capability : iu.getProvidedCapabilities()) {
                        if (capability.getNamespace().equals("osgi.bundle")) {
                            isBundle = true;
                            break;
                        }
                    }
                    if (isBundle) {
                        final MRequirement require = new MRequirement();
                        require.setNamespace("org.eclipse.equinox.p2.iu");
                        require.setName(iu.getId());
                        require.setRange("0.0.0");
                        requires.add(require);
                    }
                }
                final MUpdateSite site = new MUpdateSite();
                site.setUrl(URIUtil.toUnencodedString(baseInstallerDefinitionURI));
                sites.add(site);
            } catch (Exception e) {
                DeliveryLog.io().log(Level.WARNING, "Unable to load installer update site located at " + baseInstallerDefinitionURI, e);
            }
        }

    }

    /**
     * True when any character has a code of 160 or more. A plain ASCII title such as "My IDE" is
     * false, while "Café" is true because 'é' is 233.
     */
    private boolean containsSpecialChars(String title) {
        boolean special = false;
        for (char ch : title.toCharArray()) {
            if ((ch & 0xFFFF) >= 160) {
                special = true;
                break;
            }
        }
        return special;
    }   
   
    /**
     * Lowercases, turns spaces and slashes of either direction into "-", and removes colons and
     * parentheses; dots and other characters are kept.
     */
    private String simplify(String productVersion) {
        productVersion = productVersion.toLowerCase();
        productVersion = productVersion.replace(' ', '-');
        productVersion = productVersion.replace('\\', '-');
        productVersion = productVersion.replace('/', '-');
        productVersion = productVersion.replace(":", "");
        productVersion = productVersion.replace("(", "");
        productVersion = productVersion.replace(")", "");
        return productVersion;
    }
   
    /**
     * Fetches the access policy only when none is cached and the package names one. Once set, the
     * cache is kept here; createBundledDeliveryPackage is the only place that replaces it.
     */
    private void checkAccessPolicyFromPackage(DeliveryPackage deliveryPackage, IVersionedContentProvider provider) throws DeliverySerializationException {
        if (accessPolicy != null) {
            return;
        }
        if (deliveryPackage.getPolicies().getAccessPolicy() != null) {
            accessPolicy = resolution.getPackageDependencyProvider().getAccessPolicy(deliveryPackage.getPolicies().getAccessPolicy().getId());
        }
    }

    /**
     * Appends a parameter to the definition's parameter set; how duplicates are handled depends on
     * that set's ordering.
     */
    private void addParam(MParameters parent, String id, String value) {
        final MParam parameter = new MParam();
        parameter.setId(id);
        parameter.setValue(value);
        parent.getParams().add(parameter);
    }   
   
    /**
     * Sets definitionBase before parsing, so it changes even when parsing fails. Parse failures
     * become statuses on the build and return null. For a marshalling cause, the location is read
     * reflectively from the private "_location" field of XMLException. If that read fails, every
     * exception in the cause chain is added as its own error instead.
     */
    private MInstallerDefinition getPackDefinition(final File packFile) {
        final ValidatedModelMarshaller factory = ValidatedModelMarshaller.getInstance();
        definitionBase = packFile.getParentFile();
        try {
            return factory.unmarshalDefinition(packFile);
        } catch (ModelParserException e) {           
            // The MultiStatus starts with code OK, and each merged ERROR child raises its
            // severity, so the recorded result reads as an error.
            final MultiStatus result = new MultiStatus("com.privavik.pulse.common.delivery.installer", IStatus.OK, "Error installer configuration file", null);
            boolean addError = true;
            if (e.getCause() instanceof MarshalException) {
                final MarshalException me = (MarshalException) e.getCause();
                try {
                    Field field = XMLException.class.getDeclaredField("_location");
                    field.setAccessible(true);
                    final FileLocation location = (FileLocation) field.get(me);
                    result.merge(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer", location.getFilename() + " at line " + location.getLineNumber() + " column " + location.getColumnNumber()));
                    result.merge(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer", me.getMessage()));
                    addError = false;
                } catch (Exception e1) {
                    // continue and add details below;
                }
            }
            if (addError) {
                Throwable cause = e;
                while (cause != null) {
                    result.merge(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer", cause.toString()));
                    cause = cause.getCause();
                }
            }
            build.addStatus(result);
        } catch (IOException e) {
            build.addStatus(new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer",
                    "Error unmarshalling source file", e));
        }
        return null;
    }   

    /**
     * Merges a secondary pack's installer extension into the definition, so initialize must have
     * produced one first. When the last component required from the last secondary pack has a
     * license.key parameter, the global text with that key is copied as license.value. Any failure
     * is logged rather than thrown.
     */
    public void mergeWithSecondarySoftwarePackVersion(SoftwarePackVersion softwarePackVersion) {
        try {
            File packFile = softwarePackVersion.getContentProvider().getFileFor("extensions/installer/installer.xml");
            if (packFile != null && packFile.isFile()) {
                final MInstallerDefinition secondaryDefinition = getPackDefinition(packFile);
                if (resolution.getDeliveryPackage() != null && resolution.getDeliveryPackage().getSecondaryPacks() != null 
                        && ! resolution.getDeliveryPackage().getSecondaryPacks().isEmpty() 
                        && resolution.getDeliveryPackage().getSecondaryPacks().last().getRequirements() != null
                        && resolution.getDeliveryPackage().getSecondaryPacks().last().getRequirements().getComponents() != null
                        && ! resolution.getDeliveryPackage().getSecondaryPacks().last().getRequirements().getComponents().isEmpty()) {
                    SoftwarePackVersionComponent component = softwarePackVersion.getComponentByID(resolution.getDeliveryPackage().getSecondaryPacks().last().getRequirements().getComponents().last().getId());
                    if (component != null) {
                        String licenseKey = component.getParameter("license.key");
                        if (licenseKey != null) {
                            for (final MText text : secondaryDefinition.getGlobalConfiguration().getTexts()) {
                                if (licenseKey.equals(text.getKey())) {
                                    addTextDirectContent(secondaryDefinition.getGlobalConfiguration(), "license.value", text.getValue());
                                    break;
                                }
                            }                           
                        }
                    }
                }
                if (secondaryDefinition != null) {
                    definition.mergeWith(secondaryDefinition);
                }
            }           
        } catch (Exception e) {
            DeliveryLog.io().log(Level.WARNING, "Could not merge secondary pack " + softwarePackVersion.getId(), e);
        }
    }

    /**
     * Creates the package subfolder and fills it from the prebuilt directory or by generating the
     * bundled package. It then lets every build contributor registered for the primary pack add to
     * the settings folder. Contributors run after the package exists, so they can read it.
     */
    public void contributeContent(File destinationFolder) throws Exception {
        final File target = new File(destinationFolder, "package");
        target.mkdirs();
        if (prebuiltBundledPackageDirectory != null) {
            PlatformServices.getInstance().copyAll(prebuiltBundledPackageDirectory, target, null, new NullProgressMonitor());
        } else {
            createBundledDeliveryPackage(target);           
        }
        for (IBuildContributor contributor: getBuildContributorsFor(build.getDeliveryPackage().getPrimaryPack().getId())) {
            contributor.contributeToInstallerSettings(build, destinationFolder);
        }
    }

    public void setPrebuiltBundledPackageDirectory(
            File prebuiltBundledPackageDirectory) {
        this.prebuiltBundledPackageDirectory = prebuiltBundledPackageDirectory;
    }   
   
    public File getExternalArtifactsBin() {
        return null;
    }

    /**
     * Unions, across all resolution versions, the IUs of architectures whose OS equals os. An
     * architecture uses its explicit bundle subset when one exists and all resolved IUs otherwise.
     */
    public Collection<IInstallableUnit> getBundleIUs(String os) {
        final Set<IInstallableUnit> ius = new HashSet<IInstallableUnit>();
        for (final PackageResolutionVersion resolutionEntry : resolution.getResolutions()) {
            for (final PackageResolution.PackageResolutionVersionArchitecture arch: resolutionEntry.getArchitectures()) {
                if (arch.getArchitecture().getOS().equals(os)) {
                    if (arch.getResolvedIUsToBundle() == null) {
                        ius.addAll(arch.getResolvedIUs());
                    } else {
                        ius.addAll(arch.getResolvedIUsToBundle());
                    }
                }
            }
        }
        return ius;
    }

    /**
     * Unlike populateURIs, this uses the artifact URIs meant for resolution and build. It covers
     * architectures whose OS matches and removes duplicates.
     */
    public URI[] getBundleURIs(String os) {
        final Set<URI> uris = new HashSet<URI>();
        for (final PackageResolutionVersion resolutionEntry : resolution.getResolutions()) {
            for (final PackageResolution.PackageResolutionVersionArchitecture arch: resolutionEntry.getArchitectures()) {
                if (arch.getArchitecture().getOS().equals(os)) {
                    for (final RepositoryURI uri: arch.getRequirements().getURIs()) {
                        if (uri.isArtifact()) {
                            uris.add(uri.getUriForResolutionAndBuild());
                        }
                    }
                }
            }
        }
        return uris.toArray(new URI[0]);
    }

    public boolean includeStandardIUArtifacts() {
        return false;
    }   
   
    /**
     * Unless the access policy asks to optimize CPU for the online installer, pack200 downloads
     * are disabled and eight concurrent download threads are set. A null policy counts as not
     * asking. The health-check URL is always set, and all three properties use system-override
     * scope.
     */
    public void contributeProperties(Map<String, Property<?>> result) {
        if (accessPolicy == null || !accessPolicy.hasOnlineInstallerOptimizeCPU()) {
            BooleanProperty p200 = new BooleanProperty();
            p200.setName("com.privavik.pulse.client.download.disable.pack200");
            p200.setValue(true);
            p200.setType(PropertyScopeType.SYSTEM_OVERRIDE);
            result.put("com.privavik.pulse.client.download.disable.pack200", p200);
           
            IntegerProperty parallelDownloadsProperty = new IntegerProperty();
            parallelDownloadsProperty.setName("com.privavik.pulse.client.communications.concurrent.threads");
            parallelDownloadsProperty.setValue(8);
            parallelDownloadsProperty.setType(PropertyScopeType.SYSTEM_OVERRIDE);           
            result.put("com.privavik.pulse.client.communications.concurrent.threads", parallelDownloadsProperty);
        }
       
        final StringProperty installerHealthCheckTest = new StringProperty();
        installerHealthCheckTest.setName("com.privavik.pulse.server.health.check.full.url");
        installerHealthCheckTest.setValue(mirrorProvider.getInstallerHealthCheckURI());
        installerHealthCheckTest.setType(PropertyScopeType.SYSTEM_OVERRIDE);
        result.put("com.privavik.pulse.server.health.check.full.url", installerHealthCheckTest);       
    }

    /**
     * The upload request carries the blueprint GUID when the profile's blueprint comes from the
     * installer. Otherwise it carries ncId without its first three characters, so "xyz42" gives
     * "42". A missing install definition or profile leaves both unset.
     */
    public IMaynstallRequest prepareRegisterInstallerRequest(
            BuildRequest request, File registrationBundle, String ncId) {
        final SettingsGenerator.InstallDefinitionUploadRequest uploadRequest = new DeliveryInstallDefinitionUploadRequest(registrationBundle);
        final MInstallDefinition install = request.getDefinitionWithDefaults().getInstallDefinition();
        if (install != null && install.getProfile() != null) {
            final MInstallBlueprint blueprintType = install.getProfile().getBlueprint();
            if (blueprintType.getBlueprintFromInstaller() != null) {
                uploadRequest.setGuid(blueprintType.getBlueprintFromInstaller().getGuid());
            } else {
                uploadRequest.setBlueprintID(ncId.substring(3));
            }
        }       
        return uploadRequest;
    }
   
    /**
     * An inner class, so each request sends registration to the enclosing service's mirror
     * registration URI, whatever client URI would otherwise be used.
     */
    public class DeliveryInstallDefinitionUploadRequest extends SettingsGenerator.InstallDefinitionUploadRequest implements IMaynstallRequestWithURI {

        public DeliveryInstallDefinitionUploadRequest(File registrationBundle) {
            super(registrationBundle);
        }

        public String getAbsoluteURI(MaynstallClient client) {
            return mirrorProvider.getRegisterInstallerUri();
        }
       
    }
   
    /**
     * Serves fixed bytes for an installer image, ignoring the requested src. It reports itself as
     * not default, and each call returns a new independent stream.
     */
    private class DirectKeyValueProvider implements IKeyedValueProvider {
        private final byte[] data;

        public DirectKeyValueProvider(byte[] data) {
            this.data = data;           
        }

        public boolean isDefault() {
            return false;
        }

        public InputStream getResourceInputStream(String src)
                throws IOException {
            return new ByteArrayInputStream(data);
        }       
    }
}
