/*
 * Extends package resolution with a local "site" folder under the target directory. Before
 * resolving, it gives every requirement version a repository entry that pairs an online-install
 * URI with that folder's URI. Then it lets the base class resolve. After a full, successful
 * resolution it creates compressed p2 metadata and artifact repositories in the folder, writes
 * p2.index, and lets build contributors fill the repositories. Contributors come from the
 * extension registry, filtered by the primary pack id. In prepareResolution each contributor may
 * add units, which become new graph nodes. Failures are added to the resolution's errors instead
 * of being thrown.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.IBuildContributor;
import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirementChange;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class IDEPackageResolutionService extends PackageResolutionService {

    /**
     * Root directory; the local site is its "site" subfolder.
     */
    private File targetDirectory;
    private List<IBuildContributor> buildContributors;
    private IMirrorURIProvider mirrorProvider;

    public IDEPackageResolutionService(PackageResolution resolution, File targetDirectory, IMirrorURIProvider mirrorProvider) {
        super(resolution);
        this.targetDirectory = targetDirectory;
        this.mirrorProvider = mirrorProvider;
        // Contributors are looked up once here, so extensions registered later are not seen by
        // this instance.
        this.buildContributors = getBuildContributorsFor(resolution.getDeliveryPackage().getPrimaryPack().getId());
    }

    @Override
    public void resolveRequirements(IProgressMonitor monitor) {

        URI siteUri = ((new File(this.targetDirectory, "site")))  //$NON-NLS-1$
                .toURI();

        try {
            URI localOnlineInstallUri;
            // With the admin bundle installed, the local site itself serves as the online-install
            // URI; otherwise the URI is built from the mirror provider.
            if (Platform.getBundle("com.privavik.pulse.tools.delivery.admin") != null) { //$NON-NLS-1$

                localOnlineInstallUri = siteUri;
            } else {
                String mirrorUriBase = this.mirrorProvider.getPackageUri();

                // MessageFormat fills {0} with the package id, so base "B", id "pkg" and VC
                // version "3" give "B/pkg_v3/site/".
                String mirrorUrl2 = mirrorUriBase + "/{0}_v" + this.resolution.getDeliveryPackage().getContentProvider().getVCVersion() + "/site/"; //$NON-NLS-1$ //$NON-NLS-2$
                String localUrl = MessageFormat.format(mirrorUrl2, this.resolution.getDeliveryPackage().getId());

                localOnlineInstallUri = URIUtil.fromString(localUrl);
            }

            // inject build specific mirrors into requirements
            for (PackageRequirementsVersion requirementVersion : this.resolution.getRequirements()) {

                // contribute the local mirror
                boolean localMirrorFound = false;
                RepositoryURI[] uris = requirementVersion.getURIs();
                // A requirement that already lists this online URI is left alone, so repeated runs
                // add no duplicates.
                for (RepositoryURI uri : uris) {
                    if (uri.getUriForOnlineInstallsAndUpgrades().equals(localOnlineInstallUri)) {
                        localMirrorFound = true;
                    }
                }

                if (!localMirrorFound) {
                    // The new entry pairs the online URI with the local site URI in
                    // metadata-and-artifact mode.
                    requirementVersion.addURI(new RepositoryURI(localOnlineInstallUri, siteUri, RepositoryURI.RepositoryMode.METADATA_AND_ARTIFACT));
                }
            }
        } catch (Exception e) {
            this.resolution.getErrors().add(
                    new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer", "Unable to save off sites for the metadata and artifact repositories for [" //$NON-NLS-1$
                            + this.resolution.getDeliveryPackage().getBranding().getTitle() + "]", e)); //$NON-NLS-1$ //$NON-NLS-2$
            // Any failure while preparing URIs records an error and skips resolution entirely.
            return;
        }

        // *******************************************************************
        // resolve the actual immediate requirements
        // *******************************************************************
        super.resolveRequirements(monitor);

        // write the online site after a full successful resolution
        if (!isStopOnFirst() && this.resolution.isSuccess()) {
            try {
                // The artifact repository is compressed, and pack files are not published as
                // siblings.
                Map<String, String> artifactRepoProps = new HashMap<String, String>();
                artifactRepoProps.put(IRepository.PROP_COMPRESSED, "true"); //$NON-NLS-1$
                artifactRepoProps.put("publishPackFilesAsSiblings", "false"); //$NON-NLS-1$//$NON-NLS-2$

                IArtifactRepositoryManager arMgr = P2Provider.service(IArtifactRepositoryManager.class);
                // Both repositories are created at the same site URI, so their files sit side by
                // side in one folder.
                IArtifactRepository artifactRepository = arMgr.createRepository(
                        siteUri,
                        "Site for " + this.resolution.getDeliveryPackage().getBranding().getTitle(), "org.eclipse.equinox.p2.artifact.repository.simpleRepository", artifactRepoProps); //$NON-NLS-1$ //$NON-NLS-2$

                // metadata repository
                Map<String, String> metadataRepoProps = new HashMap<String, String>();
                metadataRepoProps.put(IRepository.PROP_COMPRESSED, "true"); //$NON-NLS-1$

                IMetadataRepositoryManager mrMgr = P2Provider.service(IMetadataRepositoryManager.class);
                IMetadataRepository metadataRepository = mrMgr.createRepository(
                        siteUri,
                        "Site for " + this.resolution.getDeliveryPackage().getBranding().getTitle(), "org.eclipse.equinox.p2.metadata.repository.simpleRepository", metadataRepoProps); //$NON-NLS-1$ //$NON-NLS-2$

                // p2.index tells p2 which repository factories to try
                File p2indexFile = new File(this.targetDirectory, "site/p2.index"); //$NON-NLS-1$
                SortedProperties p2index = new SortedProperties();
                // Each factory order names the XML form first, with content.xml for metadata and
                // artifacts.xml for artifacts.
                p2index.setProperty("version", "1"); //$NON-NLS-1$ //$NON-NLS-2$
                p2index.setProperty("metadata.repository.factory.order", "content.xml,!"); //$NON-NLS-1$ //$NON-NLS-2$
                p2index.setProperty("artifact.repository.factory.order", "artifacts.xml,!"); //$NON-NLS-1$ //$NON-NLS-2$
                p2index.save(p2indexFile, null);

                // Contributors run only after both repositories exist. An exception from one skips
                // the rest and is recorded as an error, even though resolution itself succeeded.
                for (IBuildContributor contributor : this.buildContributors) {
                    contributor.contributeToOnlineSite(this.resolution,
                            metadataRepository, artifactRepository);
                }

            } catch (Exception e) {
                this.resolution.getErrors().add(
                        new Status(IStatus.ERROR, "com.privavik.pulse.common.delivery.installer", "Unable to save off sites for the metadata and artifact repositories for [" //$NON-NLS-1$
                                + this.resolution.getDeliveryPackage().getBranding().getTitle() + "]", e)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    @Override
    protected PackageResolution.PackageResolutionVersionArchitecture prepareResolution(String packageId, String packageName, Version packageVersion,
            TargetPackageArchitectures targetPackageArchitectures, PackageRequirementsVersion immediateRequirements,
            Set<IInstallableUnit> immediateRequirementsUIs, Set<IInstallableUnit> allRequirementsUIsA,
            SortedSet<BundledDeliveryPackageVersionSoftware> predefinedRequirements,
            Map<String, IInstallableUnit> fullIuMap, Set<IInstallableUnit> registered,
            List<DependencyGraphNode> immediateRequirementsUIsGraph,
            Map<IInstallableUnit, List<IRequirementChange>> changeMap) throws ProvisionException {

        // Each contributor's additions are found by comparing copies of the set taken before and
        // after its call.
        for (IBuildContributor contributor : buildContributors) {
            // store the state for further checking
            Set<IInstallableUnit> preDelta = new HashSet<IInstallableUnit>(immediateRequirementsUIs);
            contributor.contributeToResolution(this.resolution, allRequirementsUIsA, immediateRequirementsUIs);
            Set<IInstallableUnit> postDelta = new HashSet<IInstallableUnit>(immediateRequirementsUIs);

            // postDelta now holds only newly added units; units a contributor removed are not
            // taken out of the graph.
            postDelta.removeAll(preDelta);

            for (IInstallableUnit iu : postDelta) {
                // New nodes start with no edges; their dependencies are not computed here.
                immediateRequirementsUIsGraph.add(new DependencyGraphNode(iu));
            }
        }

        return super.prepareResolution(packageId, packageName, packageVersion,
                targetPackageArchitectures, immediateRequirements,
                immediateRequirementsUIs, allRequirementsUIsA,
                predefinedRequirements, fullIuMap, registered,
                immediateRequirementsUIsGraph, changeMap);
    }

    private List<IBuildContributor> getBuildContributorsFor(String packId) {
        List<IBuildContributor> contributors = new ArrayList<IBuildContributor>();
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        // Only elements whose packID attribute equals the given pack id are instantiated; an
        // element without the attribute never matches.
        IConfigurationElement[] configurationElementsFor = registry.getConfigurationElementsFor("com.privavik.pulse.common.delivery.installer.buildContributor"); //$NON-NLS-1$
        for (IConfigurationElement element : configurationElementsFor) {
            String packetId = element.getAttribute("packID"); //$NON-NLS-1$

            if (packId.equals(packetId)) {
                try {
                    IBuildContributor instance = (IBuildContributor) element.createExecutableExtension("class"); //$NON-NLS-1$
                    contributors.add(instance);
                } catch (CoreException e) {
                    // A contributor that cannot be created is logged and skipped, so resolution
                    // goes on without it.
                    DeliveryLog.admin().log(Level.SEVERE, "Unable to instantiate build contributor " + element.getAttribute("class"), e); //$NON-NLS-1$
                }
            }
        }

        return contributors;
    }

}
