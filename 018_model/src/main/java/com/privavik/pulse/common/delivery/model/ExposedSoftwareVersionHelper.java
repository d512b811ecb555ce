/*
 * Computes the sorted set of installable-root versions under which an exposed software item is
 * visible, given candidate pack versions and a delivery package. The five-argument entry point
 * picks a limiting pack version. For the JetBrains family it takes it from the last secondary
 * pack, and otherwise it uses an eclipse-discovery version. The six-argument overload then walks
 * each pack version, resolves the exposed software by id and hands it to processSoftwarePack,
 * either directly or once per secondary pack. That method adds a root's version when an include
 * condition matches the limiting pack and no exclude condition does. With no limiting pack it adds
 * the version unconditionally. The placeholder pack version is static state built once and shared
 * by every later call.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.ExcludeIf;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftwareReference;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.IncludeIf;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.Visibility;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class ExposedSoftwareVersionHelper {
	
	/**
	 * Built on first need by getRestrictedEclipseVersion when the provider has no
	 * eclipse-discovery version, then returned to every later caller.
	 */
	private static SoftwarePackVersion placeholderEclipse = null;
	
	/**
	 * Chooses the limiting pack version before delegating. When
	 * JetBrainsPackVersionUtil.isJetBrainsFamily accepts the primary pack and the last secondary
	 * pack lists versions, this is the latest listed version of that pack. Otherwise it is the
	 * restricted Eclipse version, which is null only for a null package.
	 */
	public static SortedSet<Version> getExposedSoftwareVersions(
			DeliveryPackageIncludeExposedSoftware exposedSoftware,
			IPackageDependencyProvider packageDependencyProvider, 
			SortedSet<SoftwarePackVersion> packVersions,
			DeliveryPackage deliveryPackage) {
		if(deliveryPackage != null && deliveryPackage.getPrimaryPack() != null && deliveryPackage.getPrimaryPack().getVersions() != null) {
			DeliveryPackageReferencedPack referencedPack = deliveryPackage.getPrimaryPack();
			if(referencedPack.getVersions().getVersions() != null && !referencedPack.getVersions().getVersions().isEmpty()) {
				// last() of the sorted listed ids is the latest one, and equal inclusive bounds
				// pin the range to that single version, e.g. "2.1.0" gives [2.1.0, 2.1.0].
				Version id = Version.parseVersion( referencedPack.getVersions().getVersions().last().getId() );
				VersionRange range = new VersionRange(id, true, id, true);
				SoftwarePackVersion firstPack = packageDependencyProvider.getPackVersion(referencedPack.getId(), range);
				if(JetBrainsPackVersionUtil.isJetBrainsFamily(firstPack)
						&& deliveryPackage.getSecondaryPacks() != null && !deliveryPackage.getSecondaryPacks().isEmpty()) {
					DeliveryPackageReferencedPack second = deliveryPackage.getSecondaryPacks().last();
					if(second.getVersions() != null && second.getVersions().getVersions() != null
							&& !second.getVersions().getVersions().isEmpty()) {
						id = Version.parseVersion( second.getVersions().getVersions().last().getId() );
						range = new VersionRange(id, true, id, true);
						SoftwarePackVersion secondPack = packageDependencyProvider.getPackVersion(second.getId(), range);
						// Returning here means the eclipse-discovery lookup below runs only when
						// the JetBrains branch did not apply.
						return getExposedSoftwareVersions(exposedSoftware, packageDependencyProvider, packVersions, deliveryPackage, secondPack);
					}
				}
			}
		}
		
		return getExposedSoftwareVersions(exposedSoftware, packageDependencyProvider, packVersions, deliveryPackage, getRestrictedEclipseVersion(deliveryPackage, packageDependencyProvider));
	}
	
	/**
	 * Versions accumulate in a TreeSet, so duplicates from several pack versions or visibilities
	 * collapse and the result is ascending; pack versions that lack the requested exposed software
	 * are skipped.
	 */
	public static SortedSet<Version> getExposedSoftwareVersions(
	DeliveryPackageIncludeExposedSoftware exposedSoftware,
	IPackageDependencyProvider packageDependencyProvider, 
	SortedSet<SoftwarePackVersion> packVersions,
	DeliveryPackage deliveryPackage, 
	SoftwarePackVersion limitingEclipse) {
		SortedSet<Version> ret = new TreeSet<Version>();
				
		for (SoftwarePackVersion s : packVersions) {
			ExposedSoftwareReference ref = new ExposedSoftwareReference();
			ref.setSoftwareId(exposedSoftware.getId());

			ExposedSoftware es = s.getExposedSoftwareByReference(ref);
			if (es == null)
				continue;
			// A JetBrains package ignores limitingEclipse and is limited by each of its secondary
			// packs instead; with no package at all, every visible root is taken unfiltered.
			if(limitingEclipse == null || JetBrainsPackVersionUtil.isJetBrainsPackage(deliveryPackage)) {
				
				if(deliveryPackage == null) {
					processSoftwarePack(null, ret, es);
				}
				else {
					if(getSecondaryPacks(deliveryPackage, packageDependencyProvider) != null) {
						processSecondaryPacks(packageDependencyProvider, deliveryPackage, ret, es);
					}
					else {
						Logger.getLogger(ExposedSoftwareVersionHelper.class.getName())
								.warning("Can not find versions for software " + exposedSoftware.getId());
					}
				}
			}
			else
				processSoftwarePack(limitingEclipse, ret, es);
		}
		// Added in every case, so the result is never empty; emptyVersion is the lowest OSGi
		// version and sorts first.
		ret.add(Version.emptyVersion);
		return ret;
	}

	/**
	 * Limits by the latest listed version of each secondary pack. A pack with no listed versions
	 * is skipped; packs after it are still processed.
	 */
	private static void processSecondaryPacks(
	IPackageDependencyProvider packageDependencyProvider,
	DeliveryPackage deliveryPackage, SortedSet<Version> ret,
	ExposedSoftware es) {
		for(DeliveryPackageReferencedPack pack : getSecondaryPacks(deliveryPackage, packageDependencyProvider)) {
			// Stays emptyRange when the latest listed id parses to emptyVersion, so the provider
			// is then queried with the empty range rather than pinned to 0.0.0.
			VersionRange limitingEclipseRange = VersionRange.emptyRange;
			SortedSet<IDValue> ids = pack.getVersions().getVersions();
			if(ids == null || ids.isEmpty()) {
				Logger.getLogger(ExposedSoftwareVersionHelper.class.getName())
						.warning("Can not find Versinos for " + es.getName());
				continue;
			}
			Version id = new Version(ids.last().getId());
			if (!id.equals(Version.emptyVersion))
				limitingEclipseRange = new VersionRange(id, true, id,
						true);
			SoftwarePackVersion limitingEclipse = packageDependencyProvider
					.getPackVersion(pack.getId(), limitingEclipseRange);
			processSoftwarePack(limitingEclipse, ret, es);
		}
	}

	/**
	 * A visibility with no include conditions contributes nothing, even without a limit. With no
	 * limiting pack, each include condition adds the versions of roots whose id equals the
	 * visibility's root id, and the TreeSet absorbs the repeats.
	 */
	private static void processSoftwarePack(SoftwarePackVersion limitingEclipse,
			SortedSet<Version> ret, ExposedSoftware es) {
		if (es.getVisibilities() == null)
			return;
		for (Visibility v : es.getVisibilities()) {
			if (v.getIncludeIfs() == null)
				continue;
			for (IncludeIf ii : v.getIncludeIfs()) {

				if (limitingEclipse == null) {
					String rId = v.getRootId();
					for (InstallableRoot r : es.getInstallableRoots()) {
						if(rId.equals(r.getId()))
							ret.add(r.getVersion());
					}
				} 
				else {

					// Set when any exclude condition matches the limiting pack by family or by
					// pack id and version; this skips only the current include condition, and the
					// visibility's other include conditions are still tried.
					boolean cont = false;
					if (ii.getExcludeIfs() != null)
						for (ExcludeIf e : ii.getExcludeIfs()) {
							if (isExcludedByFamily(limitingEclipse.getFamily(), e)
									|| isExcluded(limitingEclipse.getVersion(), limitingEclipse.getId(), e)) {
								cont = true;
								break;
							}
						}

					if (cont)
						continue;

					// Example: a limiting eclipse-discovery 4.5.0 against an include condition for
					// eclipse-discovery with range [4.0.0, 5.0.0) matches, so the root versions
					// are added; a limiting pack with another id never matches.
					if(limitingEclipse.getId().equals(ii.getPackId()) && ii.getVersionRange().isIncluded(limitingEclipse.getVersion())) {
						String rId = v.getRootId();
						for (InstallableRoot r : es.getInstallableRoots()) {
							if(rId.equals(r.getId()))
								ret.add(r.getVersion());
						}
						
					}
				}

			}
		}
	}

	/**
	 * Null on either side means no match; otherwise String.equals makes the comparison exact and
	 * case-sensitive.
	 */
	public static boolean isExcludedByFamily(String family, ExcludeIf e) {
		boolean isMatch;
		if (family == null || e.getFamily() == null) {
			isMatch = false;
		} else {
			isMatch = e.getFamily().equals(family);
		}
		return isMatch;
	}

	public static boolean isExcludedByComponent(String component, ExcludeIf e) {
		boolean isMatch;
		if (component == null || e.getComponent() == null) {
			isMatch = false;
		} else {
			isMatch = e.getComponent().equals(component);
		}
		return isMatch;
	}

	/**
	 * Matches only when the condition names a pack id equal to packId and its range includes
	 * version; a condition without a pack id never matches.
	 */
	public static boolean isExcluded(Version version, String packId, ExcludeIf e) {
		if(e.getPackId() == null)
			return false;
		if(e.getPackId().equals(packId) && e.getVersionRange().isIncluded(version))
			return true;
		return false;
	}
	
	/**
	 * Returns null only for a null container; when no eclipse-discovery version is found, the
	 * shared placeholder with version 1.0.0.notavailable is returned, so any non-null container
	 * yields a limiting pack.
	 */
	public static SoftwarePackVersion getRestrictedEclipseVersion(DeliveryPackage container, IPackageDependencyProvider provider) {
		if(container == null)
			return null;
		SoftwarePackVersion ret = determineBestVersionOf("eclipse-discovery", container, provider);
		if(ret == null) {
			if(placeholderEclipse == null) {
				placeholderEclipse = new SoftwarePackVersion();
				placeholderEclipse.setId("eclipse-discovery");
				placeholderEclipse.setVersion(new Version("1.0.0.notavailable"));
				SoftwarePackVersionBranding b = new SoftwarePackVersionBranding();
				b.setTitle("Eclipse Discovery");
				b.setVersion("1.0.0 Not Available in System");
				placeholderEclipse.setBranding(b);
			}
			ret = (placeholderEclipse);
		} 		
		return ret;
	}
	
	/**
	 * The range starts from the primary pack's requirement on id and is replaced by the span of a
	 * same-id secondary pack's listed versions, e.g. listed 1.2.0 and 1.4.0 give [1.2.0, 1.4.0];
	 * with neither source, null is passed to the provider.
	 */
	public static SoftwarePackVersion determineBestVersionOf(String id, DeliveryPackage con, IPackageDependencyProvider provider) {
		SoftwarePackVersion thisPack = primaryPack(con, provider);
		VersionRange fromPack = null;
		if(thisPack.getRequirements() != null && thisPack.getRequirements().getPacks() != null) {
			for(SoftwarePackDependency dep : thisPack.getRequirements().getPacks()) {
				if(dep.getId().equals(id)) {
					fromPack = dep.getRange();
					break;
				}
			}
		}
		
		SortedSet<DeliveryPackageReferencedPack> secondary = getSecondaryPacks(con, provider); 
		if(secondary != null) {
			for(DeliveryPackageReferencedPack other : secondary) {
				if(other.getId().equals(id) &&
						other.getVersions() != null &&
						other.getVersions().getVersions() != null &&
						!other.getVersions().getVersions().isEmpty()) {
					fromPack = new VersionRange(Version.parseVersion(other.getVersions().getVersions().first().getId()), 
							true, 
							Version.parseVersion(other.getVersions().getVersions().last().getId()), 
							true);
					break;
				}
			}
		}		
		return provider.getPackVersion(id, fromPack);
	}

	/**
	 * For a secondary package, the secondary packs come from its principal package when the
	 * provider finds one; otherwise the package's own set is used, and it may be null.
	 */
	private static SortedSet<DeliveryPackageReferencedPack> getSecondaryPacks(
	DeliveryPackage con, IPackageDependencyProvider provider) {
		SortedSet<DeliveryPackageReferencedPack> secondary = con.getSecondaryPacks();
		if (con.isSecondaryPackage()) {
			DeliveryPackage pkg = provider.getPrincipalPackageFor(con);
			if(pkg != null) {
				secondary = pkg.getSecondaryPacks();
			}
		}
		return secondary;
	}
	
	/**
	 * Uses the principal's pack reference for a secondary package but matches against this
	 * container's first listed primary version, e.g. a listed 3.0.0 selects pack version 3.0.0;
	 * with no match or no listed versions, it falls back to the last pack version in the set's
	 * order.
	 */
	public static SoftwarePackVersion primaryPack(DeliveryPackage con, IPackageDependencyProvider provider) {
		SoftwarePack p = con.getPrimaryPackReference();
		if(con.isSecondaryPackage()) {
			DeliveryPackage pkg = provider.getPrincipalPackageFor(con);
			if(pkg != null)
				p = pkg.getPrimaryPackReference();
		} 
		
		SoftwarePackVersion ret = null;
		
		for(SoftwarePackVersion version : p.getVersions()) {
			DeliveryPackagePackVersions versions = con.getPrimaryPack().getVersions();
			if(versions == null || versions.getVersions() == null || versions.getVersions().isEmpty())
				continue;
			IDValue id =  versions.getVersions().first();
			if(id.getId() != null && Version.parseVersion(id.getId()).equals(version.getVersion())) {
				ret = version;
				break;
			}
		}
		if(ret == null)
			ret = p.getVersions().last();
		return ret;
	}

}
