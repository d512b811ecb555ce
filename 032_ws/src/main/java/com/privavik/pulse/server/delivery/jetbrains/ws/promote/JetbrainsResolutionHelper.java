/*
 * Works out which TargetPackageArchitectures a resolved package can be delivered on. An
 * architecture is kept when its OS is allowed by the package's access policy, it matches a
 * declared target platform (if any are declared), and the main version and every auxiliary version
 * that lists architectures support it. For example, with a Linux-only restriction and no target
 * platforms, only architectures whose OS is "linux" can survive the later version checks.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.promote;

import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsVersion;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageTargetPlatform;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

public class JetbrainsResolutionHelper {
	
	public static Set<TargetPackageArchitectures> getSupportedArchitectures(PackageResolution resolution) {
		Set<String> supportedOSs = calculateSupportedOSs(resolution);
		// A null or empty platform set turns off the target-platform filter below.
		SortedSet<DeliveryPackageTargetPlatform> targetPlatforms = resolution.getDeliveryPackage().getTargetPlatforms();
		
		Set<TargetPackageArchitectures> supportedVersions = new HashSet<>();
		// Each requirement is checked on its own, and an architecture accepted by any one of them
		// lands in the set, with the HashSet dropping duplicates.
		for(PackageRequirementsVersion requirements : resolution.getRequirements()) {
			
			// for requirements check which of the target platforms we support
			for(TargetPackageArchitectures os : TargetPackageArchitectures.values()) {
				// verify that the target platform selected the OS
				if (targetPlatforms != null && !targetPlatforms.isEmpty()) {
					boolean isTargetPlatform = false;
					for(DeliveryPackageTargetPlatform platform : targetPlatforms) {
						// OS, windowing system and architecture must all match exactly for a
						// platform to count.
						if(platform.getOs().equals(os.getOS()) && platform.getWs().equals(os.getWS()) && platform.getArch().equals(os.getArch())) {
							isTargetPlatform = true;
							break;
						}
					}
					
					if(!isTargetPlatform) {
						continue;
					}
				}
				
				// Compares against the "linux", "win32" and "macosx" names built by
				// calculateSupportedOSs.
				if (!supportedOSs.contains(os.getOS())) {
					continue;
				}
				
				if (! requirements.getVersion().supports(os.getOS(), os.getArch(), os.getWS())) {
					continue;
				}
				
				boolean auxOK = true;
				for(SoftwarePackVersion auxVersion : requirements.getAuxilliaryVersions()) {
					
					// An auxiliary version with no declared architectures imposes no limit and is
					// skipped.
					if (auxVersion.getOsArchitectures() == null || auxVersion.getOsArchitectures().isEmpty()) {
						continue;
					}
					
					if (! auxVersion.supports(os.getOS(), os.getArch(), os.getWS())) {
						
						auxOK = false;
						break;
					}
				}
				
				if (auxOK) {
					supportedVersions.add(os);
				}

			}
		}

		return supportedVersions;
	}

	/**
	 * Calculates the set of supported operating systems built from the access policy of the delivery package.
	 * 
	 * @param resolution
	 * @return set of valid operating systems
	 */
	public static Set<String> calculateSupportedOSs(PackageResolution resolution) {
		// The policy is fetched by id from the dependency provider, so the package must carry
		// policies and an access-policy reference.
		AccessPolicy accessPolicy = resolution.getPackageDependencyProvider().getAccessPolicy(resolution.getDeliveryPackage().getPolicies().getAccessPolicy().getId());
		Set<String> supportedOSs = new HashSet<>();
		// Without a restriction all three OSs are allowed, while a restriction with no flag set
		// yields an empty set, which makes getSupportedArchitectures return nothing.
		if(accessPolicy.getRestrictOS() != null) {
			if(accessPolicy.getRestrictOS().hasLinux()) {
				supportedOSs.add("linux"); //$NON-NLS-1$
			}
			if(accessPolicy.getRestrictOS().hasWindows()) {
				supportedOSs.add("win32"); //$NON-NLS-1$
			}
			if(accessPolicy.getRestrictOS().hasMac()) {
				supportedOSs.add("macosx"); //$NON-NLS-1$
			}
		} else {
			supportedOSs.add("linux"); //$NON-NLS-1$
			supportedOSs.add("win32"); //$NON-NLS-1$
			supportedOSs.add("macosx"); //$NON-NLS-1$
		}
		return supportedOSs;
	}
}
