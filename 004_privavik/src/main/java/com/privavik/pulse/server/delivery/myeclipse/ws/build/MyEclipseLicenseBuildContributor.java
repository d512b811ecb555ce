/*
 * Packages the MyEclipse activation file of the latest-expiring matching license into a p2
 * install. contributeToResolution builds a singleton installable unit that points at an artifact
 * key. contributeToOnlineSite writes that artifact into the artifact repository as a one-entry
 * zip. Both methods run the same guards: they skip when the system or package property is "true",
 * throw when no product id is found, and return quietly when there is no license or no activation
 * file. Both call createArtifactKey, so the unit and the artifact share one id and version.
 */
package com.privavik.pulse.server.delivery.myeclipse.ws.build;

import com.privavik.pulse.common.delivery.installer.IBuildContributor;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseUtil;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.server.delivery.license.DescendingLicenseExpirationComparator;
import com.privavik.pulse.server.delivery.license.LicenseExtraFiles;
import com.privavik.pulse.server.delivery.license.LicensesServices;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class MyEclipseLicenseBuildContributor implements IBuildContributor {

	static final String SECURE_PRO_PRODUCT_ID = "E3SP";
	static final String SECURE_BLUE_PRODUCT_ID = "E3SB";
	static final String SECURE_SPRING_PRODUCT_ID = "E3SS";
	static final String SECURE_BLING_PRODUCT_ID = "E3SL";

	@Override
	public void contributeToInstallerSettings(PackageBuild settings,
			File outputRoot) throws IOException {
		//we're not interested in install command line
	}

	@Override
	public void contributeToOnlineSite(PackageResolution resolution,
			IMetadataRepository metadataRepository,
			IArtifactRepository artifactRepository) throws Exception {
		// Only the exact value "true" turns contribution off; a missing or other value leaves it
		// on. This guard must stay identical to the one in contributeToResolution, or a unit could
		// be published without its artifact, or an artifact without its unit.
		if ("true".equals(System
				.getProperty("sdc.skip.myeclipse.license.inclusion"))
				|| "true".equals(resolution.getDeliveryPackage().getProperty(
						"myeclipse.individual.license"))) {
			return;
		}
		// The product id is looked up for the last entry of the primary pack's versions.
		SoftwarePackVersion version = resolution
				.getDeliveryPackage().getPrimaryPackReference().getVersions()
				.last();
		String mePackProperty = LicenseUtil.getProductId(version, resolution
				.getDeliveryPackage());

		if (mePackProperty == null) {
			throw new IllegalArgumentException(
					"Pack must have myeclipse.product.id defined");
		}

		// With the descending-expiration comparator, first() is the license that expires last. A
		// TreeSet also keeps only one of any licenses the comparator ranks equal.
		SortedSet<License> sorted = new TreeSet<License>(
				new DescendingLicenseExpirationComparator());
		sorted.addAll(LicensesServices.getInstance().getFilteredLicenses(
				"myeclipse.product.id",
				mePackProperty));
		if (sorted == null || sorted.isEmpty()) {
			return;
		}
		// Only the top-ranked license is consulted; if it has no activation file, later licenses
		// are not tried.
		byte[] activationFile = sorted.first()
				.getDecorator(LicenseExtraFiles.class,null)
				.getExtraFile("myeclipse.secure.activation");
		if (activationFile == null) {
			DeliveryLog.io().log(
					Level.WARNING,
					"No activation file found for product "
							+ mePackProperty);
			return;
		}
		// Gives the same key that contributeToResolution put in the unit; for example, product id
		// "XY" gives id "myeclipse.activation.record.xy" at version 1.0.0.
		IArtifactKey artifactKey = createArtifactKey(mePackProperty);
		OutputStream os = artifactRepository
				.getOutputStream(new ArtifactDescriptor(artifactKey));
		try {
			// finish() writes the zip's trailing directory without closing the repository stream.
			// The finally block then closes that stream even if writing throws.
			ZipOutputStream zos = new ZipOutputStream(os);
			// The entry path is relative, so the install-time unzip into ${installFolder} places
			// the file under configuration/com.privavik.myeclipse.
			ZipEntry ze = new ZipEntry(
					"configuration/com.privavik.myeclipse/myeclipse.secure.activation");
			ze.setTime(System.currentTimeMillis());
			ze.setSize(activationFile.length);
			zos.putNextEntry(ze);
			zos.write(activationFile);
			zos.closeEntry();
			zos.finish();
		} finally {
			os.close();
		}

	}

	/**
	 * Builds a "binary" key whose id is the fixed prefix plus the product id lowercased with the
	 * default locale. The version is always 1.0.0, so every build publishes the same key.
	 */
	@SuppressWarnings("restriction")
	private IArtifactKey createArtifactKey(String productId) {
		return new ArtifactKey(
				"binary",
				new StringBuilder().append("myeclipse.activation.record.")
						.append(productId.toLowerCase()).toString(),
				Version.createOSGi(1, 0, 0));
	}

	/**
	 * Adds one activation-record unit to both sets, so it is resolved with the package and also
	 * published; the artifact it names is written by contributeToOnlineSite.
	 */
	@Override
	public void contributeToResolution(PackageResolution resolution,
			Set<IInstallableUnit> resolutionUnits,
			Set<IInstallableUnit> publishedUnits) {
		if ("true".equals(System
				.getProperty("sdc.skip.myeclipse.license.inclusion"))
				|| "true".equals(resolution.getDeliveryPackage().getProperty(
						"myeclipse.individual.license"))) {
			return;
		}
		SoftwarePackVersion version = resolution
				.getDeliveryPackage().getPrimaryPackReference().getVersions()
				.last();
		String mePackProperty = LicenseUtil.getProductId(version, resolution
				.getDeliveryPackage());
		if (mePackProperty == null) {
			throw new IllegalArgumentException(
					"Pack must have myeclipse.product.id defined");
		}

		SortedSet<License> sorted = new TreeSet<License>(
				new DescendingLicenseExpirationComparator());
		sorted.addAll(LicensesServices.getInstance().getFilteredLicenses(
				"myeclipse.product.id",
				mePackProperty));
		if (sorted == null || sorted.isEmpty()) {
			return;
		}
		byte[] activationFile = sorted.first()
				.getDecorator(LicenseExtraFiles.class,null)
				.getExtraFile("myeclipse.secure.activation");
		if (activationFile == null) {
			DeliveryLog.io().log(
					Level.WARNING,
					"No activation file found for product "
							+ mePackProperty);
			return;
		}
		// create the activation record unit
		MetadataFactory.InstallableUnitDescription recordUnitDescription = new MetadataFactory.InstallableUnitDescription();
		IArtifactKey artifactKey = createArtifactKey(mePackProperty);
		recordUnitDescription.setId(artifactKey.getId());
		recordUnitDescription
				.setArtifacts(new IArtifactKey[] { artifactKey });
		recordUnitDescription
				.setCapabilities(new IProvidedCapability[] { MetadataFactory
						.createProvidedCapability("org.eclipse.equinox.p2.iu",
								artifactKey.getId(), artifactKey.getVersion()) });
		recordUnitDescription.setProperty("org.eclipse.equinox.p2.name",
				"MyEclipse Activation Service");
		// Being a singleton, only one version of this unit can be installed in a profile at a
		// time.
		recordUnitDescription.setSingleton(true);

		// The update range [0.0.0, 1.0.0) lets this unit replace any earlier-versioned unit with
		// the same id; severity 0.
		recordUnitDescription.setUpdateDescriptor(MetadataFactory
				.createUpdateDescriptor(artifactKey.getId(),
						new VersionRange(Version.emptyVersion, true,
								artifactKey.getVersion(), false), 0, null));

		recordUnitDescription.setVersion(artifactKey.getVersion());
		// A native touchpoint lets the install and uninstall instructions below run unzip, remove
		// and cleanupzip.
		recordUnitDescription.setTouchpointType(MetadataFactory
				.createTouchpointType("org.eclipse.equinox.p2.native",
						Version.createOSGi(1, 0, 0)));

		Map<String, String> touchpointProps = new HashMap<String, String>();
		// Install unzips the artifact into the install folder, placing the file under
		// configuration/com.privavik.myeclipse, and deletes the sibling .properties file there;
		// uninstall removes what the unzip laid down.
		touchpointProps
				.put("install",
						"unzip(source:@artifact, target:${installFolder}); remove(path:${installFolder}/configuration/com.privavik.myeclipse/myeclipse.secure.activation.properties);");
		touchpointProps.put("uninstall",
				"cleanupzip(source:@artifact, target:${installFolder})");
		ITouchpointData touchpointData = MetadataFactory
				.createTouchpointData(touchpointProps);
		recordUnitDescription.addTouchpointData(touchpointData);
		IInstallableUnit apiUnit = MetadataFactory
				.createInstallableUnit(recordUnitDescription);
		resolutionUnits.add(apiUnit);
		publishedUnits.add(apiUnit);
	}

}
