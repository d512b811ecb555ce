/*
 * Turns legacy security policies that carry an enabled end-user catalog into standalone
 * marketplaces. migrate checks the last run version, lists the policy folders under the delivery
 * data dir and reads each one's versioned history. It then loads the latest non-promote revision
 * in a model transaction and skips deleted policies and those without an enabled catalog. Each
 * remaining catalog and policy title becomes a new marketplace, committed as a first version
 * through CommitService. It is then promoted with an empty commit when a promote is newer than
 * that revision. Each policy-to-marketplace ID pair is kept in a map that callers read through the
 * getter.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceBranding;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalog;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftwareMetadata;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSetMode;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Version;

public class SecurityPolicyMigrationTool implements IMigrationTool {

	private Logger logger;
	
	// map of security policy ID to marketplace ID
	private Map<String,String> securityPolicyToMarketplaceID = new HashMap<String, String>();
	
	public SecurityPolicyMigrationTool() {
		logger = Logger.getLogger(getClass().getName());
	}
	
	/**
	 * Returns the live map rather than a copy, so later migrate calls add to what callers already
	 * hold; a pair is put only after the marketplace commit returns without throwing.
	 */
	public Map<String, String> getSecurityPolicyToMarketplaceIDMap() {
		return securityPolicyToMarketplaceID;
	}
	
	/**
	 * Runs only when there is no last run version or it is at most 4.4.0.v201205292230 under OSGi
	 * ordering; for example, a last run of 4.4.0.v201206010000 compares greater and returns at
	 * once.
	 */
	public void migrate(MigrationContext context) throws Exception {
		if (context.getLastRunVersion() != null 
				&& context.getLastRunVersion().compareTo(Version.parseVersion("4.4.0.v201205292230")) > 0)
			return;
		// With a null last run version this comparison is false, so a first run goes on to
		// migrate.
		if (context.getCurrentVersion().equals(context.getLastRunVersion()))
			return;
		
		logger.log(Level.INFO, "Migrating legacy security policies");
		
		// get the legacy security policies dir
		File dataDir = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
		// The legacy folder is the base path from the MetaDataPath annotation on SecurityPolicy,
		// resolved against the data dir system property.
		String securityPolicyDirPath = SecurityPolicy.class.getAnnotation(MetaDataPath.class).base();
		File securityPolicyDir = new File(dataDir, securityPolicyDirPath);
		// get all policies
		File[] securityPolicies = securityPolicyDir.listFiles();
		// listFiles gives null when the folder is missing or not a directory, so both that case
		// and an empty folder end the migration here.
		if (securityPolicies == null || securityPolicies.length == 0) {
			logger.log(Level.INFO, "No security policies found, migration skipped");
			return;
		}
		
		// process them 1 by 1
		for (File securityPolicyFile : securityPolicies) {
			// Each entry's file name is used as the policy ID for the versioned lookup below.
			String securityPolicyID = securityPolicyFile.getName();
			
			// get the current version of this security policy
			History history = AdminConsoleDirectoryService.getInstance().readVersionedHistory(securityPolicyFile);
			// The set uses the reverse of Commit's natural order, so the two lookups below return
			// the highest-ordered match; commits that compare equal are kept only once.
			SortedSet<Commit> sortedCommits = new TreeSet<Commit>(Collections.reverseOrder());
			sortedCommits.addAll(history.getVersions());
			Commit currentVersion = getLatestCommit(sortedCommits);
			Commit currentPromoteVersion = getLatestPromote(sortedCommits);

			// Every path through the loop body, including each continue, reaches the finally
			// block, so the transaction is always unlocked before the next policy.
			ModelTransaction transaction = ModelService.getInstance().beginTransaction();
			try {
				LegacySecurityPolicy securityPolicy = transaction.getVersionedForRevision(LegacySecurityPolicy.class, securityPolicyID, currentVersion.getVersion());
				if (securityPolicy.isDeleted()) {
					logger.log(Level.INFO, securityPolicy.getId() + " was deleted, skipping");
					continue;
				}
				LegacySecurityPolicyEndUserFromCatalog catalog = securityPolicy.getEndUserFromCatalog();
				if (catalog == null || catalog.isDisabled()) {
					logger.log(Level.INFO, securityPolicy.getId() + " has no catalog, skipping");
					continue;
				}
				
				logger.log(Level.INFO, securityPolicy.getId() + " needs migration, processing");
		
				// A fresh marketplace ID is generated for each migrated policy; it is not derived
				// from the policy ID.
				String catalogId = GenerateID.generateSecureMarketplaceID();
				
				Marketplace catalogToSubmit = migrateLegacySecurityPolicy(securityPolicy, catalog, catalogId, currentVersion, transaction);

				// Promotes only when the newest promote orders after the newest plain commit. For
				// example, with history commit A then promote P, P is later and the marketplace is
				// promoted; after a further commit B, B is newer than P and it stays unpromoted.
				if (currentPromoteVersion != null && currentPromoteVersion.compareTo(currentVersion) > 0) {
					promote(catalogToSubmit);
				}
				logger.log(Level.INFO, securityPolicy.getId() + " migrated catalog to marketplace " + catalogId);
			} finally {
				// just to make sure
				transaction.unlock();
			}
		}

	}

	/**
	 * Returns the first promoted commit in the set's reverse order, that is, the most recent one,
	 * or null when the history has none.
	 */
	private Commit getLatestPromote(SortedSet<Commit> sortedCommits) {
		for (Commit commit : sortedCommits) {
			if (commit.isPromotedVersion()) {
				return commit;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first non-promoted commit in reverse order, the most recent plain revision, or
	 * null if every commit is a promote.
	 */
	private Commit getLatestCommit(SortedSet<Commit> sortedCommits) {
		for (Commit commit : sortedCommits) {
			if (!commit.isPromotedVersion()) {
				return commit;
			}
		}
		return null;
	}
		
	/**
	 * Builds the marketplace from the catalog and branding, commits it, and records the mapping
	 * only after the commit succeeds.
	 */
	private Marketplace migrateLegacySecurityPolicy(LegacySecurityPolicy securityPolicy, LegacySecurityPolicyEndUserFromCatalog catalog, String catalogId, Commit insertAfterCommit, ModelTransaction transaction) throws Exception {
		// create our catalog
		com.privavik.pulse.common.delivery.model.marketplace.Marketplace catalogToSubmit = new Marketplace();
		catalogToSubmit.setId(catalogId);
		catalogToSubmit.setCatalog(createCatalog(catalog));
		catalogToSubmit.setBranding(createBranding(securityPolicy));

		// and commit it
		commit(catalogToSubmit);
		
		// now remember to map the policy ID with the new catalog ID
		
		securityPolicyToMarketplaceID.put(securityPolicy.getId(), catalogId);
		
		return catalogToSubmit;
	}

	private MarketplaceBranding createBranding(LegacySecurityPolicy securityPolicy) {
		MarketplaceBranding branding = new MarketplaceBranding();
		// The branding name is the legacy title with a fixed prefix; the description is the same
		// text for every migrated marketplace.
		branding.setName("Migrated from " + securityPolicy.getTitle());
		branding.setDescription("Marketplace extracted from legacy Security Policy catalog.");
		return branding;
	}

	/**
	 * Copies the legacy mode, the manual-featured flag and both software sets into a new catalog;
	 * a null legacy set leaves the matching field unset.
	 */
	private MarketplaceCatalog createCatalog(LegacySecurityPolicyEndUserFromCatalog catalog) {
		MarketplaceCatalog marketplaceCatalog = new MarketplaceCatalog();
		
		// micro migration flow for mode
		
		SecureCatalogSoftwareSetMode mode;
		// Only INCLUDE_ITEMS_IN_SET maps to include mode; every other legacy mode becomes
		// EXCLUDE_ITEMS_IN_SET.
		if (catalog.getMode() == LegacySecurityPolicyEndUserFromCatalog.InclusionMode.INCLUDE_ITEMS_IN_SET) {
			mode = SecureCatalogSoftwareSetMode.INCLUDE_ITEMS_IN_SET;
		} else {
			mode = SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET;
		}		
		marketplaceCatalog.setMode(mode);
		
		// The flag is expressed by presence: an empty FlagValue when set, null otherwise.
		marketplaceCatalog.setManualFeaturedSoftwareOnly(catalog.hasManuallyFeatureSoftwareOnly() ? new FlagValue() : null);
		
		SortedSet<LegacySecurityPolicyEndUserFromCatalogSoftware> softwareSet = catalog.getCatalogSoftwareSet();
		if (softwareSet != null) {
			// migrate the entries as well
			SortedSet<MarketplaceCatalogSoftware> newSoftwareSet = new TreeSet<MarketplaceCatalogSoftware>();
			for (LegacySecurityPolicyEndUserFromCatalogSoftware software : softwareSet) {
				MarketplaceCatalogSoftware newSoftware = new MarketplaceCatalogSoftware();
				newSoftware.setId(software.getSoftwareID());
				newSoftware.setSource(software.getPackOrLibraryID());
				newSoftware.setType(getType(software.getType()));
				newSoftwareSet.add(newSoftware);
			}
			marketplaceCatalog.setSoftwareForInclusionMode(newSoftwareSet);
		}
		
		SortedSet<LegacySecurityPolicyEndUserFromCatalogSoftware> manuallyFeaturedSoftwareSet = catalog.getManuallyFeaturedSoftwareSet();
		if (manuallyFeaturedSoftwareSet != null) {
			// Each manually featured legacy entry becomes a metadata entry with featured set to
			// true, carrying the same ID, source and mapped type.
			SortedSet<MarketplaceCatalogSoftwareMetadata> metadataSet = new TreeSet<MarketplaceCatalogSoftwareMetadata>();
			for (LegacySecurityPolicyEndUserFromCatalogSoftware software : manuallyFeaturedSoftwareSet) {
				MarketplaceCatalogSoftwareMetadata softwareMetadata = new MarketplaceCatalogSoftwareMetadata();
				softwareMetadata.setFeatured(true);
				softwareMetadata.setId(software.getSoftwareID());
				softwareMetadata.setSource(software.getPackOrLibraryID());
				softwareMetadata.setType(getType(software.getType()));
				metadataSet.add(softwareMetadata);
			}
			marketplaceCatalog.setSoftwareMetadata(metadataSet);
		}
		
		return marketplaceCatalog;
	}

	/**
	 * Maps the two legacy software types one to one; any other value throws
	 * IllegalArgumentException, and a null type throws NullPointerException from the switch.
	 */
	private SecureCatalogSoftwareType getType(LegacySecurityPolicyEndUserFromCatalogSoftware.SoftwareType type) {
		switch (type) {
		case PACK_EXPOSED_SOFTWARE: return SecureCatalogSoftwareType.PACK_EXPOSED_SOFTWARE;
		case THIRD_PARTY_LIBRARY: return SecureCatalogSoftwareType.THIRD_PARTY_LIBRARY;
		default:
			throw new IllegalArgumentException("unsupported software type " + type);
		}
	}

	/**
	 * Commits the marshalled marketplace XML as user system against version 0.0.0 under
	 * metavc/marketplace/ plus the marketplace ID.
	 */
	private void commit(Marketplace catalogToSubmit) throws Exception {
		// do a version 0
		byte[] xml = DeliveryMarshaller.getInstance().marshalToByteArray(catalogToSubmit);

		CommitRequest commitRequest = new CommitRequest();
		commitRequest.setAuthentication(new AuthenticationKey());
		commitRequest.getAuthentication().setUser("system");
		commitRequest.setComment("Auto-commit of marketplace migration");
		commitRequest.setCurrentVersion("0.0.0");
		commitRequest.setDirectoryPath("metavc/marketplace/" + catalogToSubmit.getId());
		commitRequest.setStreamProvider(new MarketplaceStreamProvider(xml, catalogToSubmit));
		
		CommitService service = new CommitService(false, false);
		service.invokeAuthenticated(commitRequest);
	}

	/**
	 * Sends a second commit to the same directory with no streams and the promote flag set, so
	 * only the promotion is recorded.
	 */
	private void promote(Marketplace submittedCatalog) throws Exception {

		CommitRequest commitRequest = new CommitRequest();
		commitRequest.setAuthentication(new AuthenticationKey());
		commitRequest.getAuthentication().setUser("system");
		commitRequest.setComment("Auto-promote of marketplace migration");
		commitRequest.setCurrentVersion("0.0.0");
		commitRequest.setDirectoryPath("metavc/marketplace/" + submittedCatalog.getId());
		commitRequest.setStreamProvider(new EmptyStreamProvider());
		commitRequest.setPromote(new FlagValue());
		
		CommitService service = new CommitService(false, false);
		service.invokeAuthenticated(commitRequest);
	}

	/**
	 * Serves the marshalled XML as a single stream whose name sits under the marketplace's own
	 * directory.
	 */
	private final class MarketplaceStreamProvider implements IBinaryStreamProvider {
		private final byte[] contents;
		private final String entryName;

		private MarketplaceStreamProvider(byte[] contents, Marketplace marketplace) {
			this.contents = contents;
			this.entryName = "metavc/marketplace/" + marketplace.getId() + "/marketplace.xml";  
		}
		
		@Override
		public Set<String> getStreamNames() {
			Set<String> result = new HashSet<String>();
			result.add(entryName);
			return result;
		}

		@Override
		public InputStream getStreamByName(String streamName) throws IOException {
			// Only the exact entry name returns data, as a new stream over the same bytes on each
			// call; any other name returns null.
			if (entryName.equals(streamName)) {
				return new ByteArrayInputStream(contents); 
			}
			return null;
		}
	}

	/**
	 * Offers no streams; asking for any name throws FileNotFoundException with that name.
	 */
	private static final class EmptyStreamProvider implements IBinaryStreamProvider {
		@Override
		public Set<String> getStreamNames() {
			return Collections.emptySet();
		}

		@Override
		public InputStream getStreamByName(String streamName) throws IOException {
			throw new FileNotFoundException(streamName);
		}
	}
}
