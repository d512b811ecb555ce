package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesResponse;
import com.privavik.pulse.common.delivery.ws.api.APIPackagesFilter;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.common.DirectoryStructureServices;
import com.privavik.pulse.server.delivery.ws.delegation.AdvancedTeamDelegationHelper;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Implements the service that locates packages that are matched by the supplied
 * criteria.
 */
public class APIFindPackagesService
    extends
    AuthenticatedAdminWebService<APIFindPackagesRequest, APIFindPackagesResponse>
{
    private static final long      serialVersionUID = -8397577356773574787L;

    /**
     * The data directory is resolved once, when the service is constructed, as an absolute path.
     */
    private final IPath            dataRoot         = new Path(ModelTransaction
                                                        .getDataDirectory()
                                                        .getAbsolutePath());

    /**
     * Constructor.
     */
    public APIFindPackagesService()
    {
        super(APIFindPackagesRequest.class);
    }

    @Override
    protected ClientAuthorization getAuthorization(
	    APIFindPackagesRequest request, AuthenticationKey key)
    {
	// Only keys authorized for API usage may call this service.
	return key.isAuthorized(
		AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request);
    }

    @Override
    protected APIFindPackagesResponse invokeAuthenticated(
	    APIFindPackagesRequest request) throws Exception
    {
        APIFindPackagesResponse response = new APIFindPackagesResponse();

        try
        {
            SortedSet<APIFindPackagesResponse.MatchingPackage> packages = findPackages(request
                    .getPackagesFilter());

            // A null result and an empty set both mean one or more filters ruled everything out.
            // The response then carries no package set.
            if (packages == null || packages.isEmpty())
            {
                // no packages matched
                response.setStatus(new Status(IStatus.WARNING,
                        Activator.PLUGIN_ID, "No packages matched filter"));
            } else
            {
                response.setStatus(Status.OK_STATUS);
                response.setPackages(packages);
            }
        } catch (Exception e)
        {
            // Any failure is turned into a warning status on a normal response, so the client
            // always gets a reply rather than an error.
            response.setStatus(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                    "Unexpected error occurred finding packages: " + e.toString(), e));
        }

        return response;
    }

    @SuppressWarnings("unchecked")
    private SortedSet<APIFindPackagesResponse.MatchingPackage> findPackages(
            APIPackagesFilter packagesFilter) throws Exception
    {
        Set<String> groups = extractDeliveryGroups(packagesFilter
                .getDeliveryGroups());
        // A null set means the filter gave no groups and puts no limit on the search. An empty set
        // means groups were named but none exist, so nothing can match and the caller reports a
        // warning.
        if (groups != null && groups.isEmpty())
        {
            // no groups match, so no packages will match
            return null;
        }

        Set<String> packs = extractPacks(packagesFilter.getPacks());
        if (packs != null && packs.isEmpty())
        {
            // no packs match, so no packages will match
            return null;
        }

        Set<String> libraries = extractLibraries(packagesFilter.getLibraries());
        if (libraries != null && libraries.isEmpty())
        {
            // no libraries match, so no packages will match
            return null;
        }

        Set<String> ids = packagesFilter.getPackages();
        if (ids != null && ids.isEmpty())
        {
            // Unlike groups, packs and libraries, an empty package list counts as no restriction
            // rather than as matching nothing.
            ids = null;
        }

        // The TreeSet returns results in the matching package's natural order. Entries that
        // compare equal collapse into one.
        SortedSet<APIFindPackagesResponse.MatchingPackage> matchedPackages = new TreeSet<APIFindPackagesResponse.MatchingPackage>();
        for (DeliveryPackage pack : ModelCache.getInstance().getPackages()
                .values())
        {
            // apply built-in filter
            boolean primaryPackMatches = packs == null
                    || packs.contains(AdvancedTeamDelegationHelper
                            .getPrimaryPack(pack).getId());

            boolean packageIdMatches = ids == null || ids.contains(pack.getId());
            if (!packageIdMatches)
            {
                // A package can be named by its branding title as well as its ID.
                packageIdMatches = ids == null
                        || ids.contains(pack.getBranding().getTitle());
            }

            if (primaryPackMatches && packageIdMatches)
            {
                // delivery group matches
                if (groups != null)
                {
                    Set<String> packageGroups = new TreeSet<String>();

                    if (pack.getGroupsForInclusionMode() != null)
                    {
                        for (IDValue v : pack.getGroupsForInclusionMode())
                        {
                            // Only group IDs are collected, to match the ID-only set built by
                            // extractDeliveryGroups.
                            packageGroups.add(v.getId());
                        }
                    }

                    // In exclude mode the package is dropped only when its group set contains
                    // every requested group; sharing just some of them keeps it. In other modes
                    // one shared group is enough, and a package with no groups never matches.
                    if (pack.getGroupsInclusionMode() == GroupsInclusionMode.EXCLUDE_ITEMS_IN_SET)
                    {
                        if (packageGroups.containsAll(groups))
                        {
                            // package groups are a super set of those to exclude
                            continue;
                        }
                    } else
                    {
                        boolean inSet = false;
                        for (String id : packageGroups)
                        {
                            if (groups.contains(id))
                            {
                                inSet = true;
                                break;
                            }
                        }

                        if (!inSet)
                        {
                            // package groups are not subset or intersecting with
                            // those to require
                            continue;
                        }
                    }
                }

                if (libraries != null)
                {
                    boolean found = false;
                    if (pack.getIncludedIUs() != null)
                    {
                        for (DeliveryPackageIncludeExposedIU iu : pack
                                .getIncludedIUs())
                        {
                            // Only includes that come from a library count, and their reference is
                            // compared against resolved library IDs. One hit is enough.
                            if (iu.getFrom() == DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY
                                    && libraries.contains(iu.getReference()))
                            {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found)
                    {
                        continue;
                    }
                }

                // The version is read from disk for every package that passes the earlier filters,
                // so it is checked last.
                Version packageVersion = versionOf(pack);
                if (packageVersion == null)
                {
                    // no version, no match
                    continue;
                }

                // version match
                switch (packagesFilter.getState())
                {
                // The state selects the test: ANY takes every versioned package, while BUILDABLE
                // and LIVE need major version 1 or higher. For example, 0.5.0 is never buildable
                // or live.
                case ANY:
                    matchedPackages.add(prepare(pack));
                    break;

                // Buildable also requires the version to differ from the promoted one. A package
                // that has never been promoted counts as buildable.
                case BUILDABLE:
                    // only when version >= 1
                    if (packageVersion.getMajor() >= 1)
                    {
                        if (isBuildable(pack, packageVersion))
                        {
                            matchedPackages.add(prepare(pack));
                        }
                    }
                    break;

                case LIVE:
                    // only when version >= 1 and promoted
                    if (packageVersion.getMajor() >= 1)
                    {
                        AvailableInstallersDescription promotedPackage = ModelCache
                                .getInstance().getPromotedPackageByID(
                                        pack.getId());
                        if (promotedPackage != null)
                        {
                            matchedPackages.add(prepare(pack));
                        }
                    }
                    break;

                // Promotable looks only at the minor number, so 0.1.0 qualifies but 2.0.0 does
                // not.
                case PROMOTABLE:
                    // only when minor version >= 1
                    if (packageVersion.getMinor() >= 1)
                    {
                        matchedPackages.add(prepare(pack));
                    }
                    break;
                }
            }
        }

        return matchedPackages;
    }

    /**
     * Extracts the version of the supplied package from the meta VC system.
     *
     * Side Effects:
     * <ul>
     * <li>None</li>
     * </ul>
     *
     * @param pack
     *            the pack to extract the version for. Must not be
     *            <code>null</code>.
     * @return the version or <code>null</code> if the version could not be
     *         extracted.
     */
    private Version versionOf(DeliveryPackage pack)
    {
        // The cast assumes every package's content provider is versioned. It sits outside the try,
        // so a mismatch propagates and becomes the caller's warning status.
        IVersionedRoot root = pack
                .getContentProvider().getRoot();
        IPath rootPath = dataRoot.append(root.getPathInMetaVC());

        // Only the newest child directory under the package's meta path is read, and vc.meta is
        // expected inside it.
        File rootDirectory = DirectoryStructureServices
                .getLastestChildDirectory(rootPath.toFile());
        File metaFile = new File(rootDirectory, "vc.meta");

        try
        {
            Commit commit = DeliveryMarshaller.getInstance()
                    .unmarshalFromFile(Commit.class, metaFile, false);
            // The stored commit version gets ".0" appended before parsing, so "1.2" becomes 1.2.0.
            // A value that will not parse is caught below and yields null, which drops the
            // package.
            return new Version(commit.getVersion() + ".0");
        } catch (Exception e)
        {
            // error loading package version
            return null;
        }
    }

    /**
     * Indicates whether the supplied package version differs from its
     * promoted version.
     *
     * Side Effects:
     * <ul>
     * <li>None</li>
     * </ul>
     *
     * @param pack
     *            the package to test. May not be <code>null</code>.
     * @param packageVersion
     *            the already-parsed package version.
     * @return <code>true</code> if the package is simultaneously buildable,
     *         <code>false</code> otherwise.
     */
    private boolean isBuildable(DeliveryPackage pack, Version packageVersion)
    {
        AvailableInstallersDescription promotedPackage = ModelCache
                .getInstance().getPromotedPackageByID(pack.getId());
        if (promotedPackage != null)
        {
            // The promoted version gets the same ".0" suffix so both sides compare alike. This
            // parse is not caught here, so a malformed promoted version ends the whole search, and
            // the caller reports it as a warning.
            if (packageVersion.equals(new Version(promotedPackage.getVersion()
                    + ".0")))
            {
                // version matches promoted packages
                return false;
            }
        }

        // simultaneously-buildable
        return true;
    }

    /**
     * Prepares the delivery package for being sent to a client.
     *
     * @param pack
     *            the pack to prepare.
     * @return the prepared package.
     */
    private APIFindPackagesResponse.MatchingPackage prepare(DeliveryPackage pack)
    {
        APIFindPackagesResponse.MatchingPackage mPack = new APIFindPackagesResponse.MatchingPackage();
        mPack.setGuid(pack.getId());
        mPack.setTitle(pack.getBranding().getTitle());

        return mPack;
    }

    /**
     * Extracts delivery groups matching the supplied IDs or names.
     *
     * Side Effects:
     * <ul>
     * <li>None</li>
     * </ul>
     *
     * @param groups
     *            the names or IDs of the groups to extract. If either
     *            <code>null</code> or empty, this method always returns
     *            <code>null</code>.
     * @return the matching group IDs or <code>null</code> if the argument was
     *         <code>null</code> or empty.
     */
    private Set<String> extractDeliveryGroups(SortedSet<String> groups)
    {
        if (groups == null || groups.isEmpty())
        {
            // no prescription
            return null;
        }

        Set<DeliveryGroup> availableGroups = new HashSet<DeliveryGroup>(ModelCache
                .getInstance().getGroups().values());
        Set<String> matchingIds = new HashSet<String>();

        for (DeliveryGroup group : availableGroups)
        {
            // A requested entry may be either a group ID or a group name, and the result always
            // holds IDs. Names or IDs that match nothing are left out silently.
            if (groups.contains(group.getId()) || groups.contains(group.getName()))
            {
                matchingIds.add(group.getId());
            }
        }

        return matchingIds;
    }

    /**
     * Extracts packs matching the supplied IDs or names.
     *
     * Side Effects:
     * <ul>
     * <li>None</li>
     * </ul>
     *
     * @param packs
     *            the names or IDs of the packs to extract. If either
     *            <code>null</code> or empty, this method always returns
     *            <code>null</code>.
     * @return the matching pack IDs or <code>null</code> if the argument was
     *         <code>null</code> or empty.
     */
    private Set<String> extractPacks(SortedSet<String> packs)
    {
        if (packs == null || packs.isEmpty())
        {
            // no prescription
            return null;
        }

        Set<SoftwarePack> availablePacks = new HashSet<SoftwarePack>(ModelCache
                .getInstance().getPacks().values());
        Set<String> matchingIds = new HashSet<String>();

        for (SoftwarePack pack : availablePacks)
        {
            // Packs are matched by ID or branding title, and only IDs are kept.
            if (packs.contains(pack.getId())
                    || packs.contains(pack.getBranding().getTitle()))
            {
                matchingIds.add(pack.getId());
            }
        }

        return matchingIds;
    }

    /**
     * Extracts libraries matching the supplied IDs or names.
     *
     * Side Effects:
     * <ul>
     * <li>None</li>
     * </ul>
     *
     * @param libraries
     *            the names or IDs of the libraries to extract. If either
     *            <code>null</code> or empty, this method always returns
     *            <code>null</code>.
     * @return the matching library IDs or <code>null</code> if the argument was
     *         <code>null</code> or empty.
     * @throws Exception if an error occurs loading the libraries.
     */
    private Set<String> extractLibraries(SortedSet<String> libraries)
        throws Exception
    {
        if (libraries == null || libraries.isEmpty())
        {
            // no prescription
            return null;
        }

        Set<ThirdPartyLibrary> availableLibraries = new HashSet<ThirdPartyLibrary>();
        ModelTransaction trans = ModelService.getInstance().beginTransaction();
        try
        {
            availableLibraries
                    .addAll(trans.getAllComposites(ThirdPartyLibrary.class));
        } finally
        {
            // The transaction is unlocked in finally, so the lock is released even when loading
            // the libraries throws.
            trans.unlock();
        }

        Set<String> matchingIds = new HashSet<String>();

        for (ThirdPartyLibrary library : availableLibraries)
        {
            // Libraries are matched by ID or title, and only IDs are kept.
            if (libraries.contains(library.getId())
                    || libraries.contains(library.getTitle()))
            {
                matchingIds.add(library.getId());
            }
        }

        return matchingIds;
    }
}
