package com.privavik.pulse.server.delivery.ws.common;

import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.delegation.AdvancedTeamDelegationHelper;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * This class provides services to determine if a software pack or one of its
 * versions (or a library or one of its versions) is in use.
 *
 */
@SuppressWarnings("restriction")
public class SoftwareUsageServices {
	/**
	 * Returns true if the given version of a software pack is used by any other 
	 * software pack or referenced from any active package or promotion.
	 * 
	 * @param version
	 * @return whether the pack is used
	 */
	public static boolean packVersionIsUsed(final SoftwarePackVersion version) {
		// The checks short-circuit, so only the first reason found is logged as a warning.
		if (packVersionIsRequiredForAnotherSoftwarePackVersion(version)) {
			return true;
		}
		if (packVersionUsedInActivePackages(version)) {
			return true;
		}
		if (packVersionUsedInCurrentPromotions(version)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if another packs require the given version of the software pack.
	 * 
	 * @param softwarePackVersion
	 * @return whether the pack required by another pack
	 */
	public static boolean packVersionIsRequiredForAnotherSoftwarePackVersion(
			final SoftwarePackVersion softwarePackVersion) {
		// Besides the answer, a non-empty result writes an admin warning that lists the requiring
		// versions.
		final SortedSet<SoftwarePackVersion> using = packVersionsRequiring(softwarePackVersion);
		if (using.isEmpty()) {
			return false;
		}
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Pack [");
		buffer.append(softwarePackVersion);
		buffer.append("] is required by other packs and cannot be deleted; ");
		buffer.append(using);
		DeliveryLog.admin().log(Level.WARNING, buffer.toString());
		return true;
	}

	/**
	 * Returns the software pack versions that require the given version of the
	 * software pack.
	 * 
	 * @param softwarePackVersion
	 * @return the requiring pack versions, at most one per pack
	 */
	public static SortedSet<SoftwarePackVersion> packVersionsRequiring(
			final SoftwarePackVersion softwarePackVersion) {
		final SortedSet<SoftwarePackVersion> result = new TreeSet<SoftwarePackVersion>();
		// The labeled continue moves straight to the next pack once one of its versions is
		// recorded, so the result holds at most one requiring version per pack: the first one in
		// that pack's version order.
		find: for (final SoftwarePack pack : getSoftwarePacks()) {
			for (final SoftwarePackVersion p : pack.getVersions()) {
				final SoftwarePackVersionRequirements reqs = p
						.getRequirements();
				if (reqs != null && reqs.getPacks() != null) {
					for (final SoftwarePackDependency dependsOn : reqs
							.getPacks()) {
						final String packID = dependsOn.getId();
						if (!softwarePackVersion.getId().equals(packID)) {
							continue;
						}
						// A null or empty range means the dependency accepts any version of the
						// pack.
						boolean matches = false;
						if (dependsOn.getRange() != null
								&& !dependsOn.getRange().equals(
										VersionRange.emptyRange)) {
							final VersionRange range = dependsOn.getRange();
							// check to see if the version we want to remove
							// meets the range
							if (range != null
									&& range.isIncluded(softwarePackVersion
											.getVersion())) {
								matches = true;
							}
						} else {
							matches = true; // any version of the package meets
											// the requirement
						}
						if (matches) {
							// its a match, but if there is another version of
							// the same pack
							// that also meets the requirements then its ok
							// to continue deleting
							final SortedSet<SoftwarePackVersion> matching = getAllMatching(dependsOn);
							// check if it matches any other version
							if (matching.size() == 1) {
								result.add(p);
								continue find;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Collects every version of the required pack that satisfies the dependency's range, or all of
	 * its versions when the range is null or empty. The pack is looked up by the dependency's id
	 * and must be present.
	 */
	private static SortedSet<SoftwarePackVersion> getAllMatching(
			final SoftwarePackDependency softwarePackVersionRequirement) {
		final SortedSet<SoftwarePackVersion> result = new TreeSet<SoftwarePackVersion>();
		final SoftwarePack pack = getSoftwarePack(softwarePackVersionRequirement
				.getId());
		if (softwarePackVersionRequirement.getRange() != null
				&& !softwarePackVersionRequirement.getRange().equals(
						VersionRange.emptyRange)) {
			for (final SoftwarePackVersion version : pack.getVersions()) {
				final VersionRange range = softwarePackVersionRequirement
						.getRange();
				if (range != null && range.isIncluded(version.getVersion())) {
					result.add(version);
				}
			}
		} else {
			// wants any
			result.addAll(pack.getVersions());
		}
		return result;
	}

	/**
	 * Determines if the given pack version has been included in any of the
	 * promotions
	 * 
	 * @param packVersion
	 * @return whether the version is used in a promotion
	 */
	public static boolean packVersionUsedInCurrentPromotions(
			final SoftwarePackVersion packVersion) {
		final SortedSet<PackagePromotion> using = promotionsUsing(packVersion);
		if (using.isEmpty()) {
			return false;
		}
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Pack [");
		buffer.append(packVersion);
		buffer.append("] is required by promotions and cannot be deleted; ");
		buffer.append(using);
		DeliveryLog.admin().log(Level.WARNING, buffer.toString());
		return true;
	}

	/**
	 * Returns the promotions that use the given software pack version.
	 * 
	 * @param softwarePackVersion the SoftwarePackVersion to find promotions for
	 * @return promotions using the given software pack version
	 */
	public static SortedSet<PackagePromotion> promotionsUsing(SoftwarePackVersion softwarePackVersion) {
		SortedSet<PackagePromotion> result = new TreeSet<PackagePromotion>();
		BundledDeliveryPackageMetricEntity entity = new BundledDeliveryPackageMetricEntity();
		// The probe entity must carry the same "id::version" id and PACK_VERSION type as the
		// entities stored in the bundled package, because contains() matches on them.
		entity.setId(softwarePackVersion.getId() + "::" + softwarePackVersion.getVersion());
		entity.setType(GlobalMetricsEntityType.PACK_VERSION.name());
		for (PackagePromotion promotion : getCurrentPromotions()) {
			BundledDeliveryPackage dp = getPromotionPackage(promotion);
			if (dp == null) {
				continue;
			}
			SortedSet<BundledDeliveryPackageVersion> dpVersions = dp.getVersions();
			if (dpVersions != null) {
				for (BundledDeliveryPackageVersion dpVersion : dpVersions) {
					// One matching package version is enough to record the promotion, so the break
					// skips the rest.
					if (dpVersion.getMetricEntities().contains(entity)) {
						result.add(promotion);
						break;
					}
					URI[] uris = dpVersion.getArtifactRepositories();
					String id = softwarePackVersion.getId() + "/" + softwarePackVersion.getVersion();
					// Both the full delivery path and the shorter "/site/" path are accepted as
					// suffixes of an artifact repository URI.
					if (containsVersion(uris, "/pulse/delivery/pack/site/" + id)
							|| containsVersion(uris, "/site/" + id)) {
						result.add(promotion);
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Determines if the requested version is included by any active packages
	 * 
	 * @param softwarePackVersion
	 * @return whether pack version is used in an active package
	 */
	public static boolean packVersionUsedInActivePackages(
			final SoftwarePackVersion softwarePackVersion) {
		final SortedSet<DeliveryPackage> using = packagesUsing(softwarePackVersion);
		if (using.isEmpty()) {
			return false;
		}
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Pack [");
		buffer.append(softwarePackVersion);
		buffer.append("] is required by packages and cannot be deleted; ");
		buffer.append(using);
		DeliveryLog.admin().log(Level.WARNING, buffer.toString());
		return true;
	}

	/**
	 * Returns the packages using the given software pack version.
	 * 
	 * @param pack the SoftwarePackVersion to find packages using
	 * @return packages using the given software pack version
	 */
	public static SortedSet<DeliveryPackage> packagesUsing(SoftwarePackVersion pack) {
		final SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		// An unpinned reference (no version list, or an empty version) is taken to mean the newest
		// version, so it counts only against the pack's last version. With versions 1.0 and 2.0,
		// an unpinned reference marks 2.0 as used and leaves 1.0 free. The pack must exist and
		// have at least one version, because last() throws on an empty set.
		boolean packIsLastVersion = getSoftwarePack(pack).getVersions().last().getVersion().equals(pack.getVersion());
		for (DeliveryPackage dp : getActivePackages()) {
			if (AdvancedTeamDelegationHelper.getPrimaryPack(dp).getId().equals(pack.getId())) {
				DeliveryPackagePackVersions deliveryPackageVersions = AdvancedTeamDelegationHelper.getPrimaryPack(dp)
						.getVersions();
				if (deliveryPackageVersions == null || deliveryPackageVersions.getVersions() == null
						|| deliveryPackageVersions.getVersions().isEmpty()) {
					if (packIsLastVersion) {
						result.add(dp);
						// The package is already recorded, so its secondary packs and includes are
						// not examined.
						continue;
					}
				} else if (pack.getVersion().toString()
						.equals(deliveryPackageVersions.getVersions().last().getId())) {
					result.add(dp);
					continue;
				}
			}

			SortedSet<DeliveryPackageReferencedPack> secondaryPacks = AdvancedTeamDelegationHelper
					.getSecondaryPacks(dp);
			if (secondaryPacks != null) {
				for (DeliveryPackageReferencedPack deliveryPackagePack : secondaryPacks) {
					if (deliveryPackagePack.getId().equals(pack.getId())) {
						DeliveryPackagePackVersions deliveryPackageVersions = deliveryPackagePack.getVersions();
						if (deliveryPackageVersions == null || deliveryPackageVersions.getVersions() == null
								|| deliveryPackageVersions.getVersions().isEmpty()) {
							if (packIsLastVersion) {
								result.add(dp);
							}
						} else if (pack.getVersion().toString()
								.equals(deliveryPackageVersions.getVersions().last().getId())) {
							result.add(dp);
						}
					}
				}
			}

			SortedSet<DeliveryPackageIncludeExposedIU> includeExposedIUs = dp.getIncludedIUs();
			if (includeExposedIUs != null) {
				for (DeliveryPackageIncludeExposedIU include : includeExposedIUs) {
					// Only includes taken from a pack count here. Includes that come from a
					// library are handled by the library checks.
					if (DeliveryPackageIncludeExposedIU.IncludeFrom.PACK == include.getFrom()
							&& include.getReference().equals(pack.getId())) {
						if (Version.emptyVersion.equals(include.getVersion()) && packIsLastVersion) {
							result.add(dp);
						} else if (include.getVersion().equals(pack.getVersion())) {
							result.add(dp);
						}
					}
				}
			}

			SortedSet<DeliveryPackageIncludeExposedSoftware> includeSoftware = dp.getIncludedSoftware();
			if (includeSoftware != null) {
				for (DeliveryPackageIncludeExposedSoftware software : includeSoftware) {
					if (software.getReference().equals(pack.getId())) {
						if (Version.emptyVersion.equals(software.getVersion()) && packIsLastVersion) {
							result.add(dp);
						} else if (software.getVersion().equals(pack.getVersion())) {
							result.add(dp);
						}
					}
				}
			}

		}
		return result;
	}

	/**
	 * Returns if the given library version is used.
	 * 
	 * Checks active deliver packages, active environmental policies and current
	 * promotions
	 * 
	 * @param thirdparty
	 * @return true if the library version is used
	 */
	public static boolean thirdPartyLibraryVersionIsUsed(
			final ThirdPartyLibraryVersion thirdparty) {
		if (thirdPartyLibraryVersionUsedInActivePackages(thirdparty)) {
			return true;
		}
		if (thirdPartyLibraryVersionUsedInEnvironmentPolicy(thirdparty)) {
			return true;
		}
		if (thirdPartyLibraryVersionUsedInCurrentPromotions(thirdparty)) {
			return true;
		}
		return false;
	}

	/**
	 * Merges the versions in use across packages, policies and promotions into one sorted set, so
	 * a version used in several places appears once. Nothing is logged on this path.
	 */
	public static SortedSet<ThirdPartyLibraryVersion> thirdPartyLibraryVersionsInUse(
			ThirdPartyLibrary library) {
		TreeSet<ThirdPartyLibraryVersion> result = new TreeSet<ThirdPartyLibraryVersion>();
		thirdPartyLibraryVersionsUsedInActivePackages(library, result);
		thirdPartyLibraryVersionsUsedInEnvironmentPolicy(library, result);
		thirdPartyLibraryVersionsUsedInCurrentPromotions(library, result);
		return result;
	}

	private static void thirdPartyLibraryVersionsUsedInEnvironmentPolicy(
			ThirdPartyLibrary library, SortedSet<ThirdPartyLibraryVersion> returnResult) {
		// determine which IUs the library provides
		if (library.getVersions().last().getExposed() == null) {
			return;
		}
		final Set<String> thirdpartyIDs = new HashSet<String>();

		for (ExposedIU iu : library.getVersions().last().getExposed()) {
			thirdpartyIDs.add(iu.getInstallableUnitId());
		}
		ThirdPartyLibraryVersion last = library.getVersions().last();
		for (EnvironmentalPolicy policy : getActiveEnvironmentalPolicies()) {
			if (policy.getExtraSoftware() == null) {
				continue;
			}
			SortedSet<DeliveryPackageIncludeExposedIU> exposedIUs = policy.getExtraSoftware().getIncludedIUs();
			if (exposedIUs != null) {
				for (final DeliveryPackageIncludeExposedIU iu : exposedIUs) {
					if (!iu.getReference().equals(library.getId())) {
						continue;
					}

					// An include counts only when its IU is one that the last library version
					// exposes. An unpinned include is attributed to the last version.
					if (thirdpartyIDs.contains(iu.getId())) {
						if (Version.emptyVersion.equals(iu.getVersion())) {
							returnResult.add(last);
							continue;
						}
						// only the first library version with a matching version is recorded
						for (ThirdPartyLibraryVersion version : library.getVersions()) {
							if (version.getVersion()
									.equals(iu.getVersion())) {
								returnResult.add(version);
								break;
							}
						}
					}
				}
			}
		}
		
	}
	
	
	
	/**
	 * Determines if the requested library version is used by any active
	 * policies
	 * 
	 * @param thirdparty
	 * @return whether the library version is used by an environment policy
	 */
	public static boolean thirdPartyLibraryVersionUsedInEnvironmentPolicy(
			final ThirdPartyLibraryVersion thirdparty) {
		final SortedSet<EnvironmentalPolicy> using = environmentPoliciesUsing(thirdparty);
		if (using.isEmpty()) {
			return false;
		}
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Library [");
		buffer.append(thirdparty);
		buffer.append("] is required by environmental policies and cannot be deleted; ");
		buffer.append(using);
		DeliveryLog.admin().log(Level.WARNING, buffer.toString());
		return true;
	}

	/**
	 * Returns the environmental policies that use the given third-party library version.
	 * @param thirdparty the ThirdPartyLibraryVersion to find environmental policies using
	 * @return environmental policies using the given third-party library version
	 */
	public static SortedSet<EnvironmentalPolicy> environmentPoliciesUsing(ThirdPartyLibraryVersion thirdparty) {
		SortedSet<EnvironmentalPolicy> result = new TreeSet<EnvironmentalPolicy>();
		
		// A version that exposes no IUs cannot be referenced by any policy include.
		if (thirdparty.getExposed() == null || thirdparty.getExposed().isEmpty()) {
			return result;
		}

		ThirdPartyLibrary library = getThirdPartyLibrary(thirdparty);
		boolean last = library.getVersions().last().getVersion().equals(thirdparty.getVersion());
		for (final EnvironmentalPolicy policy : getActiveEnvironmentalPolicies()) {
			if (policy.getExtraSoftware() == null) {
				continue;
			}
			SortedSet<DeliveryPackageIncludeExposedIU> exposedIUs = policy.getExtraSoftware().getIncludedIUs();
			if (exposedIUs != null) {
				for (final DeliveryPackageIncludeExposedIU iu : exposedIUs) {
					for (final ExposedIU eiu : thirdparty.getExposed()) {
						// Both the library reference and the installable-unit id must match. A
						// policy can be added once per matching pair, and the sorted set keeps
						// only one copy.
						if (iu.getReference().equals(thirdparty.getId()) && eiu.getInstallableUnitId().equals(iu.getId())) {
							// An unpinned include counts only against the newest library version,
							// in the same way as the pack checks.
							if (Version.emptyVersion.equals(iu.getVersion()) && last) {
								result.add(policy);
							} else if (iu.getVersion().equals(thirdparty.getVersion())) {
								result.add(policy);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Collects the library versions that are referenced by the metric entities
	 * of the current promotions.
	 * 
	 * @param library to use for matching library versions for the promotion package
	 * @param returnResult the set receiving the library versions in use
	 */
	private static void thirdPartyLibraryVersionsUsedInCurrentPromotions(ThirdPartyLibrary library, SortedSet<ThirdPartyLibraryVersion> returnResult) {
		Map<String, ThirdPartyLibraryVersion> currentVersions = new HashMap<String, ThirdPartyLibraryVersion>();
		// build a quick map of the current library versions for checking the promotions
		// against. This makes it so we only have to loop over the library versions once.
		for (ThirdPartyLibraryVersion thirdPartyLibraryVersion : library.getVersions()) {
			// Keys use the same "id::version" form as LIBRARY_VERSION metric entity ids, so each
			// entity needs only one map lookup.
			currentVersions.put(thirdPartyLibraryVersion.getId() + "::"+ thirdPartyLibraryVersion.getVersion() , thirdPartyLibraryVersion);
		}
		for (PackagePromotion promotion : getCurrentPromotions()) {
			BundledDeliveryPackage dp = getPromotionPackage(promotion);
			if (dp == null) {
				continue;
			}
			SortedSet<BundledDeliveryPackageVersion> dpVersions = dp.getVersions();
			if (dpVersions != null) {
				for (BundledDeliveryPackageVersion dpVersion : dpVersions) {
					SortedSet<BundledDeliveryPackageMetricEntity> entities = dpVersion.getMetricEntities();
					for (BundledDeliveryPackageMetricEntity entity : entities) {
						if (entity.getType().equals(GlobalMetricsEntityType.LIBRARY_VERSION.name())) {
							ThirdPartyLibraryVersion version = currentVersions.get(entity.getId());
							if (version != null) {
								returnResult.add(version);
							}
						}
					}
				}
			}
		}				
	}
	
	
	/**
	 * Reports if the ThirdPartyLibraryVersion is still in use by a promotion and 
	 * therefore should not be deleted. The check is done in two ways: the library
	 * version may be tagged as a metric entity of the package version associated
	 * with the promotion, or the artifact repositories of that package version may
	 * include a repository path that includes the library id and version.
	 * 
	 * @param libraryVersion the ThirdPartyLibraryVersion to look for
	 * @return true if the library version still is in use by promotions
	 */
	public static boolean thirdPartyLibraryVersionUsedInCurrentPromotions(ThirdPartyLibraryVersion libraryVersion) {
		final SortedSet<PackagePromotion> using = promotionsUsing(libraryVersion);
		if (using.isEmpty()) {
			return false;
		}
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Library [");
		buffer.append(libraryVersion);
		buffer.append("] is required by promotions and cannot be deleted; ");
		buffer.append(using);
		DeliveryLog.admin().log(Level.WARNING, buffer.toString());
		return true;
	}
	
	/**
	 * Returns the promotions that use the given third-party library version.
	 * @param libraryVersion the ThirdPartyLibraryVersion to find promotions for
	 * @return promotions using the given third-party library version
	 */
	public static SortedSet<PackagePromotion> promotionsUsing(ThirdPartyLibraryVersion libraryVersion) {
		SortedSet<PackagePromotion> result = new TreeSet<PackagePromotion>();
		BundledDeliveryPackageMetricEntity entity = new BundledDeliveryPackageMetricEntity();
		entity.setId(libraryVersion.getId() + "::" + libraryVersion.getVersion());
		entity.setType(GlobalMetricsEntityType.LIBRARY_VERSION.name());
		for (PackagePromotion promotion : getCurrentPromotions()) {
			BundledDeliveryPackage dp = getPromotionPackage(promotion);
			if (dp == null) {
				continue;
			}
			SortedSet<BundledDeliveryPackageVersion> dpVersions = dp.getVersions();
			if (dpVersions != null) {
				for (BundledDeliveryPackageVersion dpVersion : dpVersions) {
					if (dpVersion.getMetricEntities().contains(entity)) {
						result.add(promotion);
						break;
					}
					URI[] uris = dpVersion.getArtifactRepositories();
					// The expected repository location is the library's download-site URL followed
					// by "/version". It must match how that site URL is built elsewhere, or the
					// suffix test never hits.
					String id = DeliveryURLService.getURLTo(WSType.DLSITE, libraryVersion.getId());
					if (containsVersion(uris, id + "/" + libraryVersion.getVersion())) {
						result.add(promotion);
						break;
					}
				}
			}
		}
		return result;
	}


	private static void thirdPartyLibraryVersionsUsedInActivePackages(ThirdPartyLibrary library,
			SortedSet<ThirdPartyLibraryVersion> returnResult) {
		// determine which IUs the library provides
		if (library.getVersions().last().getExposed() == null) {
			return;
		}
		final Set<String> thirdpartyIDs = new HashSet<String>();
		
		for (ExposedIU iu : library.getVersions().last().getExposed()) {
			thirdpartyIDs.add(iu.getInstallableUnitId());
		}
		
		ThirdPartyLibraryVersion last = library.getVersions().last();

		for (final DeliveryPackage dp : getActivePackages()) {
			if (dp.getIncludedIUs() == null) {
				continue;
			}
			for (final DeliveryPackageIncludeExposedIU iu : dp.getIncludedIUs()) {
				if (!iu.getReference().equals(library.getId())) {
					continue;
				}

				if (thirdpartyIDs.contains(iu.getId())) {
					if (Version.emptyVersion.equals(iu.getVersion())) {
						returnResult.add(last);
						continue;
					}
					// only the first library version with a matching version is recorded
					for (ThirdPartyLibraryVersion version : library.getVersions()) {
						if (version.getVersion()
								.equals(iu.getVersion())) {
							returnResult.add(version);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Determines if the given 3rdparty library version has a reference in an
	 * active delivery package
	 * 
	 * @param thirdparty
	 * @return whether the library version is used in an active package
	 */
	public static boolean thirdPartyLibraryVersionUsedInActivePackages(
			final ThirdPartyLibraryVersion thirdparty) {
		final SortedSet<DeliveryPackage> using = packagesUsing(thirdparty);
		if (using.isEmpty()) {
			return false;
		}
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Library [");
		buffer.append(thirdparty);
		buffer.append("] is required by packages and cannot be deleted; ");
		buffer.append(using);
		DeliveryLog.admin().log(Level.WARNING, buffer.toString());
		return true;
	}

	/**
	 * Returns the packages using the given third-party library version.
	 * @param advThirdParty the ThirdPartyLibraryVersion to find packages using
	 * @return packages using the given third-party library version
	 */
	public static SortedSet<DeliveryPackage> packagesUsing(ThirdPartyLibraryVersion advThirdParty) {
		final SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();

		ThirdPartyLibrary library = getThirdPartyLibrary(advThirdParty);
		boolean lastVersion = library.getVersions().last().getVersion().equals(advThirdParty.getVersion());
		for (final DeliveryPackage dp : getActivePackages()) {
			SortedSet<DeliveryPackageIncludeExposedIU> included = dp.getIncludedIUs();
			if (included == null) {
				continue;
			}
			for (final DeliveryPackageIncludeExposedIU iu : included) {
				// Only includes sourced from a library can refer to a library version.
				if (DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY != iu.getFrom()) {
					continue;
				}
				if (!iu.getReference().equals(advThirdParty.getId())) {
					continue;
				}
				// An empty version means unpinned, which counts only for the library's last
				// version.
				if (iu.getVersion().equals(Version.emptyVersion) && lastVersion) {
					result.add(dp);
				} else if (iu.getVersion().equals(advThirdParty.getVersion())) {
					result.add(dp);
				}
			}
		}
		return result;
	}

	/**
	 * The match is done on the unencoded form of each URI, so percent-escaped characters are
	 * compared in decoded form. A null array means no repositories and yields false.
	 */
	private static boolean containsVersion(URI[] uris, String suffix) {
		if (uris == null) {
			return false;
		}
		boolean contains = false;
		for (URI uri : uris) {
			if (URIUtil.toUnencodedString(uri).endsWith(suffix)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	private static SoftwarePack getSoftwarePack(SoftwarePackVersion version) {
		return getSoftwarePack(version.getId());
	}

	private static SoftwarePack getSoftwarePack(String id) {
		final ModelTransaction transaction = ModelService.getInstance()
				.beginTransaction();
		try {
			return transaction.getComposite(SoftwarePack.class, id);
		} catch (Exception e) {
		} finally {
			// The transaction is unlocked in every case. Lookup failures are swallowed and
			// reported as null.
			transaction.unlock();
		}
		return null;
	}

	private static SortedSet<SoftwarePack> getSoftwarePacks() {
		final SortedSet<SoftwarePack> result = new TreeSet<SoftwarePack>();
		final ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		List<SoftwarePack> allSoftwarePacks = null;
		try {
			// When the lookup fails, allSoftwarePacks stays null and an empty set is returned.
			allSoftwarePacks = transaction.getAllComposites(SoftwarePack.class);
		} catch (Exception e) {
		} finally {
			transaction.unlock();
		}
		if (allSoftwarePacks != null) {
			for (final SoftwarePack pack : allSoftwarePacks) {
				result.add(pack);
			}
		}
		return result;
	}

	private static ThirdPartyLibrary getThirdPartyLibrary(
			ThirdPartyLibraryVersion advThirdParty) {
		final ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		try {
			return transaction.getComposite(ThirdPartyLibrary.class, advThirdParty.getId());
		} catch (Exception e) {
		} finally {
			transaction.unlock();
		}
		return null;
	}

	private static SortedSet<DeliveryPackage> getActivePackages() {
		final SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		final ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		List<DeliveryPackage> allPackages = null;
		try {
			allPackages = transaction.getAllVersioned(DeliveryPackage.class);
		} catch (Exception e) {
		} finally {
			transaction.unlock();
		}
		if (allPackages != null) {
			for (final DeliveryPackage pack : allPackages) {
				// Deleted packages are excluded so that they never keep a pack or library in use.
				if (pack.isDeleted()) {
					continue;
				}
				result.add(pack);
			}
		}
		return result;
	}

	private static SortedSet<EnvironmentalPolicy> getActiveEnvironmentalPolicies() {
		final SortedSet<EnvironmentalPolicy> result = new TreeSet<EnvironmentalPolicy>();
		final ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		List<EnvironmentalPolicy> allPolicies = null;
		try {
			allPolicies = transaction.getAllVersioned(EnvironmentalPolicy.class);
		} catch (Exception e) {
		} finally {
			transaction.unlock();
		}
		if (allPolicies != null) {
			for (final EnvironmentalPolicy pack : allPolicies) {
				// Deleted policies are skipped for the same reason.
				if (pack.isDeleted()) {
					continue;
				}
				result.add(pack);
			}
		}
		return result;
	}

	private static BundledDeliveryPackage getPromotionPackage(PackagePromotion promo) {
		// Every promotion class must carry @MetaDataPath. Without it the method throws rather than
		// returning null.
		MetaDataPath path = promo.getClass().getAnnotation(MetaDataPath.class);
		if (path == null) {
			throw new IllegalArgumentException(promo.getClass().getSimpleName()
					+ " does not define @MetaDataPath");
		}
		File base = new File(ModelTransaction.getDataDirectory(), path.base());
		// The metadata is read from <data dir>/<base>/<package id>/<VC version>/site/metadata.xml.
		File target = new File(base, promo.getPackageID() + "/"
				+ promo.getPackageVCVersion() + "/site/metadata.xml");
		// A promotion without metadata on disk yields null, and callers skip it.
		if (!target.exists()) {
			return null;
		}
		try {
			// external entities and DTDs are not resolved
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			InputStream inputStream = new BufferedInputStream(new FileInputStream(target));
			try {
				Document document = factory.newDocumentBuilder()
						.parse(new InputSource(new InputStreamReader(inputStream, "UTF-8")));
				return BundledDeliveryPackage.fromXML(document.getDocumentElement());
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static SortedSet<PackagePromotion> getCurrentPromotions() {
		final SortedSet<PackagePromotion> result = new TreeSet<PackagePromotion>();
		final ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		SortedSet<PackagePromotion> promotions = null;
		try {
			promotions = transaction.getAllCurrentPackagePromotions();
		} catch (Exception e) {
		} finally {
			transaction.unlock();
		}
		// we only want the most recent package promotion for each package
		if (promotions != null) {
			Map<String, PackagePromotion> currentPromos = new HashMap<String, PackagePromotion>();
			for (PackagePromotion promotion : promotions) {
				// A promotion with a snapshot is always included, in addition to the newest
				// promotion of its package.
				if (promotion.getSnapshot() != null) {
					result.add(promotion);
				}
				if (currentPromos.containsKey(promotion.getPackageID())) {
					PackagePromotion other = currentPromos.get(promotion.getPackageID());
					// Entry already exists, so compare versions
					// Get the most recent version of the two and put it
					// into the map
					Version v2 = Version.parseVersion(other.getPackageVCVersion());
					Version v1 = Version.parseVersion(promotion.getPackageVCVersion());
					// On equal versions the first promotion seen is kept.
					if (v1.compareTo(v2) > 0) {
						currentPromos.put(promotion.getPackageID(), promotion);
					}
				} else {
					currentPromos.put(promotion.getPackageID(), promotion);
				}
			}
			for (PackagePromotion promotion : currentPromos.values()) {
				// The newest promotion of a deleted package is dropped, though a snapshot
				// promotion of it added above stays.
				if (!promotion.isPackageDeleted()) {
					result.add(promotion);
				}
			}
		}
		return result;
	}

	/**
	 * Returns a list of all the packs referenced by promotions, will include
	 * the eclipse standard reference instead of a list of the members of the
	 * eclipse standard pack.
	 * 
	 * @return list packs that are referenced by promotions.
	 */
	public static List<String> getPacksInUse() {
		List<String> packsUsed = new ArrayList<String>();
		for (PackagePromotion promotion : getCurrentPromotions()) {
			BundledDeliveryPackage dp = getPromotionPackage(promotion);
			if (dp == null) {
				continue;
			}
			for (BundledDeliveryPackageVersion dpVersion : dp.getVersions()) {
				findLicenseGroup(packsUsed, dpVersion);
			}
		}
		return packsUsed;
	}

	/**
	 * Appends each license group id and, for the "eclipse-standard" PACK entity, the display name
	 * "Eclipse Standard". The contains() checks keep the list free of duplicates in first-seen
	 * order.
	 */
	private static void findLicenseGroup(List<String> packsUsed, BundledDeliveryPackageVersion dpVersion) {
		for (BundledDeliveryPackageMetricEntity entry : dpVersion.getMetricEntities()) {
			// Types are compared as literal strings, so they must match the stored entity type
			// names exactly.
			if (entry.getType().equals("PACK")) {
				if (entry.getId().equals("eclipse-standard")) {
					if (!packsUsed.contains("Eclipse Standard")) {
						packsUsed.add("Eclipse Standard");
					}
				}
			}
			if (entry.getType().equals("LICENSE_GROUP")) {
				if (!packsUsed.contains(entry.getId())) {
					packsUsed.add(entry.getId());
				}
			}
		}
	}
	
}
