package com.privavik.pulse.common.delivery.installer;

import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Interface for extensible build features.  Use this interface to add custom
 * pre or post build activities to support custom features. 
 *
 */
public interface IBuildContributor {

	/**
	 * Called prior to resolution of the install plan.
	 * @param resolution reference to the package resolution in progress
	 * @param forcedIUs mutable set of installable units that will be forced into the final profile upon resolution 
	 * @param optionalIUs mutable set of optional installable units that will make up the install plan after build
	 */
	void contributeToResolution(PackageResolution resolution, Set<IInstallableUnit> forcedIUs, Set<IInstallableUnit> optionalIUs);
	
	/**
	 * Called prior to building the eclipse installer itself.  Implementations can update the final install
	 * settings.  Implementations should NOT update the properties file.  That should be left up to the 
	 * build logic.
	 * @param build reference to the package build in progress
	 * @param propertyFile file to use for comparing the checksum of the generated installer (should not be modified)
	 * @throws IOException if custom build step fails 
	 */
	void contributeToInstallerSettings(PackageBuild build, File propertyFile) throws IOException;
	
	/**
	 * Called after the online update site is built and ready.  Use this method to insert custom IU's into the site after
	 * the final build.  
	 * @param resolution reference to the package resolution providing the build context
	 * @param metadataRepository reference to the metadata repository created using the final resolution
	 * @param artifactRepository reference to the artifact repository for the online site
	 * @throws Exception if custom build step fails
	 */
	void contributeToOnlineSite(PackageResolution resolution, IMetadataRepository metadataRepository, IArtifactRepository artifactRepository) throws Exception;
	
}
