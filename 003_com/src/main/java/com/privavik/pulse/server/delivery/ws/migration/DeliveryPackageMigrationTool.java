/*
 * Migrates packages only when the last-run version is absent, or at or below 4.4.0.v201206271930,
 * and differs from the current version. It walks each package base directory under the data
 * directory and each version-named subdirectory that holds a package.xml. For every package it
 * scans the raw XML for a user experience id, unmarshals the package, and applies up to three
 * changes: group inclusion limited to that id, a marketplace looked up by security policy id, and
 * admins-only authentication when the access policy file read through the open transaction carries
 * that element. A changed package is written to a ".new" sibling that then replaces the original.
 * A failure on one package is logged and the walk continues, and the transaction is unlocked in
 * every case.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

/**
 * This tool migrates delivery packages from version <= 4.4.0.v201206271930 to a version which is more recent.
 * It sets the marketplace of a delivery package based on its security policy, restricts the package to its
 * user experience group when one is present and carries over the admins-only setting of the access policy.
 */
public class DeliveryPackageMigrationTool implements IMigrationTool {
	/**
	 * Matched against the start of each trimmed line; the id is the text from here up to the
	 * line's last double quote.
	 */
	private static final String USER_EXPERIENCE_ID_PREFIX = "<userExperience id=\"";
	/**
	 * Keys are security policy ids and values are marketplace ids; the getter below returns this
	 * same map.
	 */
	private final Map<String,String> securityPolicyToMarketplaceID;
	private Logger logger = Logger.getLogger(getClass().getName());

	public DeliveryPackageMigrationTool(Map<String,String> securityPolicyToMarketplaceID) {
		this.securityPolicyToMarketplaceID = securityPolicyToMarketplaceID;
	}
	
	public Map<String, String> getDeliveryPackageToMarketplaceIDMap() {
		return securityPolicyToMarketplaceID;
	}

	@Override
	public void migrate(MigrationContext context) throws Exception {
		// Returns when the last run is strictly newer than the threshold; a null last-run version,
		// as on a first run, goes on.
		if (context.getLastRunVersion() != null && context.getLastRunVersion().compareTo(Version.parseVersion("4.4.0.v201206271930")) > 0)
			return;
		if (context.getCurrentVersion().equals(context.getLastRunVersion()))
			return;
		
		logger.log(Level.INFO, "Migrating legacy delivery packages");
		
		// The property must be set, because a null path makes the File constructor throw
		// NullPointerException.
		File dataDir = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
		// The base directory comes from the @MetaDataPath annotation on DeliveryPackage; listFiles
		// returns null when the path is not a directory.
		File[] deliveryPackageBaseDirs = new File(dataDir, DeliveryPackage.class.getAnnotation(MetaDataPath.class).base()).listFiles();
		if (deliveryPackageBaseDirs == null || deliveryPackageBaseDirs.length == 0) {
			logger.log(Level.INFO, "No delivery packages found, migration skipped");
			return;
		}
		
		final ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		try {
			for (File file : deliveryPackageBaseDirs) {
				// Only subdirectories whose whole name is digits, a dot and digits, such as "1.0"
				// or "12.3", are visited; "1.0.1" is not.
				File[] actualPackageDirs = file.listFiles(new VersionDirectoryFilter());
				if (actualPackageDirs == null)
					continue;
				for (File actualPackageDir : actualPackageDirs) {
					File packageXMLFile = new File(actualPackageDir, "package.xml");
					if (packageXMLFile.exists()) {
						try {
							// Each package is caught on its own so that one bad file does not stop
							// the others.
							migrateDeliveryPackage(packageXMLFile, transaction);
						} catch (Exception ex) {
							logger.log(Level.WARNING, "Unable to migrate delivery package " + packageXMLFile, ex);
						}
					}
				}
			}
		} finally {
			// Released in finally, so the lock is freed even if listing or a rethrown error ends
			// the loop.
			transaction.unlock();
		}
	}
	
	private void migrateDeliveryPackage(File packageXMLFile, ModelTransaction transaction) throws Exception {
		String userExperienceId = null; //find the user experience when present called (i.e. <userExperience id="<id>"/>)
		BufferedReader reader = new BufferedReader(new FileReader(packageXMLFile));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(USER_EXPERIENCE_ID_PREFIX)) {
					// If several lines match, the last one wins: `<userExperience id="ux1"/>`
					// becomes "ux1" once the prefix is cut off and the text is taken up to the
					// last quote.
					userExperienceId = line.substring(USER_EXPERIENCE_ID_PREFIX.length(), line.lastIndexOf('"'));
				}
			}
		} finally {
			reader.close();
		}
		
		boolean changeDetected = false;
		DeliveryPackage deliveryPackage = DeliveryMarshaller.getInstance().unmarshalFromFile(DeliveryPackage.class, packageXMLFile, false);
		if (userExperienceId != null) {
			//restrict the package to the user experience group only
			deliveryPackage.setGroupsInclusionMode(GroupsInclusionMode.INCLUDE_ITEMS_IN_SET);
			SortedSet<IDValue> groups = new TreeSet<IDValue>();
			groups.add(new IDValue(userExperienceId));
			deliveryPackage.setGroupsForInclusionMode(groups);
			changeDetected = true;
		}
		
		// The package's policies, its security policy and its access policy must all be non-null
		// for these lookups; a null there throws and is logged by migrate.
		String marketplaceId = securityPolicyToMarketplaceID.get(deliveryPackage.getPolicies().getSecurityPolicy().getId());
		if (marketplaceId != null) {
			//marketplace migrated to include marketplace information 
			DeliveryPackageMarketplace marketplace = new DeliveryPackageMarketplace();
			marketplace.setMarketplaceId(marketplaceId);
			deliveryPackage.setMarketplace(marketplace);
			changeDetected = true;
		}
		
		// The access policy file is resolved through the transaction's versioned content, not read
		// from the package directory.
		final IVersionedContentProvider contentProvider = transaction.getVersioned(AccessPolicy.class, deliveryPackage.getPolicies().getAccessPolicy().getId()).getContentProvider();
		final File accessPolicyXMLFile = contentProvider.getFileFor("access-policy.xml");
		
		boolean adminsOnly = false;
		reader = new BufferedReader(new FileReader(accessPolicyXMLFile));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// The element counts only when it stands alone on its line after trimming.
				if (line.trim().equals("<admins-only/>"))
					adminsOnly = true;
			}
		} finally {
			reader.close();
		}
		if (adminsOnly) {
			deliveryPackage.setAuthenticationLevel(DeliveryAuthenticationLevel.ADMINS_ONLY);
			changeDetected = true;
		}
		
		if (changeDetected) {
			//apply and write changes
			File packageXMLNewFile = new File(packageXMLFile.getParentFile(), packageXMLFile.getName() + ".new");
			DeliveryMarshaller.getInstance().marshalToFile(deliveryPackage, packageXMLNewFile);
			if (packageXMLFile.delete()) {
				packageXMLNewFile.renameTo(packageXMLFile);
			}
		}
	}
	
	private final class VersionDirectoryFilter implements FilenameFilter {
		Pattern pattern = Pattern.compile("\\d+\\.\\d+");
		@Override
		public boolean accept(File dir, String name) {
			return pattern.matcher(name).matches();
		}
	}
}
