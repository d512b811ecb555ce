/*
 * Writes into a given directory the files a delivery server reads. Versioned model objects go
 * under metavc/, promoted package artifacts under artifacts/promoted-packages/, the pack under
 * packs/, the library under third-party/, and the administrator files under system-config/. write
 * is the entry point and calls the private writers. These marshal model objects through
 * DeliveryMarshaller or write placeholder text through write(Path, String), which creates the
 * parent directories first. writeVersioned gives every versioned object the same two-version
 * history. The package-visible constants hold the ids and paths the data is written under.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.available.installers.CommitDescriptor;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceBranding;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalog;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedFile;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedOnComit;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBindings;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryAuthenticationLevel;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageSecurity;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSetMode;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.osgi.framework.Version;
import org.w3c.dom.Document;

/**
 * A data directory as the admin console's commits and the promotions write it: the group "team",
 * the public package "widgets" (its promotion with an on-demand site, a Linux installer and a
 * Windows web installer) and the package "gadgets" for signed-in users, both in the group and on
 * the home page; the pack "widgets-pack" 1.0.0 and the library "lathe-lib" 1.0.0, each with an
 * update site, the library with two catalog software in the marketplace "team-market" that
 * "widgets" names in its promoted site's metadata.xml; and the administrator "admin" (password
 * "secret1").
 */
class PortalData {

	static final String GROUP = "team";
	static final String PUBLIC_PACKAGE = "widgets";
	static final String PRIVATE_PACKAGE = "gadgets";
	/**
	 * The path is relative to the data directory; the file holds placeholder text, not jar
	 * content.
	 */
	static final String LIBRARY_BUNDLE = "third-party/lathe-lib/1.0.0/site/plugins/org.example.lathe_1.0.0.jar";
	static final String MARKETPLACE = "team-market";
	/**
	 * The library id is also the software id and the source named by each catalog entry.
	 */
	static final String LIBRARY = "lathe-lib";

	static void write(Path data) throws Exception {
		DeliveryGroup group = new DeliveryGroup();
		group.setId(GROUP);
		group.setName("Team Tools");
		group.setDescription("Tools of the team");
		group.setWebAddress("team");
		group.setAuthenticationLevel(DeliveryAuthenticationLevel.PUBLIC);
		// The group lands under metavc/user-experiences/team with the versions 0.1 and 1.0.
		writeVersioned(data.resolve("metavc/user-experiences/" + GROUP), "user-experience.xml", group);

		writePackage(data, PUBLIC_PACKAGE, "Widget Studio", "Turns widgets on a lathe", BundledDeliveryAuthenticationLevel.PUBLIC);
		// This package's level requires a signed-in user, unlike the public one above.
		writePackage(data, PRIVATE_PACKAGE, "Gadget Lab", "Builds gadgets", BundledDeliveryAuthenticationLevel.AUTHENTICIATED);

		// Writing the bundle creates third-party/lathe-lib/1.0.0, the directory that
		// writeMarketplace later puts third-party.xml into.
		write(data.resolve(LIBRARY_BUNDLE), "bundle");
		// The pack id is built the same way writePackage builds the primary pack id, so it equals
		// the public package's "widgets-pack".
		writePack(data, PUBLIC_PACKAGE + "-pack");
		writeMarketplace(data);
		// Only the passwords file goes into private; resolveSibling puts admins.xml and users.xml
		// into system-config.
		Path config = Files.createDirectories(data.resolve("system-config/private"));
		Files.writeString(config.resolveSibling("admins.xml"), "<admins><admin id=\"admin\" created-on=\"1\"/></admins>");
		Files.writeString(config.resolveSibling("users.xml"), "<users><user id=\"admin\" name=\"Admin\" created-on=\"1\"/></users>");
		// The hex MD5 of the password followed by a fixed suffix, so the administrator signs in
		// with "secret1".
		Files.writeString(config.resolve("passwords"),
				"admin=" + BinarySignatureService.calculateHexedMD5("seighq2jmw4iaz5ra".getBytes(StandardCharsets.UTF_8)) + "\n");
	}

	/**
	 * Writes one package in three parts: its versioned description, its promotion 1.0 with four
	 * artifact files, and its available-installers description. Only a package with a marketplace
	 * also gets a site metadata.xml.
	 */
	private static void writePackage(Path data, String id, String title, String description, BundledDeliveryAuthenticationLevel level) throws Exception {
		DeliveryPackage deliveryPackage = new DeliveryPackage();
		deliveryPackage.setId(id);
		DeliveryPackageBranding branding = new DeliveryPackageBranding();
		branding.setTitle(title);
		branding.setShortTitle(id);
		branding.setDescription(description);
		deliveryPackage.setBranding(branding);
		DeliveryPackageReferencedPack pack = new DeliveryPackageReferencedPack();
		pack.setId(id + "-pack");
		deliveryPackage.setPrimaryPack(pack);
		// The level is converted by constant name, so both enums need a constant spelled the same.
		deliveryPackage.setAuthenticationLevel(DeliveryAuthenticationLevel.valueOf(level.name()));
		deliveryPackage.setGroupsInclusionMode(GroupsInclusionMode.INCLUDE_ITEMS_IN_SET);
		// The package is included only in the group "team".
		deliveryPackage.setGroupsForInclusionMode(new TreeSet<IDValue>(java.util.Set.of(new IDValue(GROUP))));
		// Only the public package gets a marketplace, which later decides whether metadata.xml is
		// written.
		if (PUBLIC_PACKAGE.equals(id)) {
			DeliveryPackageMarketplace marketplace = new DeliveryPackageMarketplace();
			marketplace.setMarketplaceId(MARKETPLACE);
			deliveryPackage.setMarketplace(marketplace);
		}
		writeVersioned(data.resolve("metavc/packages/" + id), "package.xml", deliveryPackage);

		Path promoted = data.resolve("artifacts/promoted-packages/" + id);
		PackagePromotion promotion = new PackagePromotion();
		promotion.setPackageID(id);
		promotion.setPackageVCVersion("1.0");
		TreeSet<PackagePromotionArtifact> artifacts = new TreeSet<PackagePromotionArtifact>();
		// Each file decides its type and OS by its path: "site/content.jar" gives META_SITE with
		// no OS, "installers/widgets-win32.exe" gives PORTAL_INSTALLER on win32, and
		// "installers/widgets-linux.tgz" gives OFFLINE_INSTALLER on linux.
		for (String file : new String[] { "site/content.jar", "site/artifacts.jar", "installers/" + id + "-linux.tgz", "installers/" + id + "-win32.exe" }) {
			write(promoted.resolve("1.0/" + file), file + " of " + id);
			PackagePromotionArtifact artifact = new PackagePromotionArtifact();
			artifact.setFileName(file);
			// The size is read from the file just written, so the promotion matches what is on
			// disk.
			artifact.setFileSize(Files.size(promoted.resolve("1.0/" + file)));
			artifact.setType(file.startsWith("site/") ? PackagePromotionArtifact.ArtifactType.META_SITE
					: file.endsWith(".exe") ? PackagePromotionArtifact.ArtifactType.PORTAL_INSTALLER : PackagePromotionArtifact.ArtifactType.OFFLINE_INSTALLER);
			artifact.setOS(file.startsWith("site/") ? null : file.endsWith(".exe") ? "win32" : "linux");
			artifacts.add(artifact);
		}
		promotion.setArtifacts(artifacts);
		// Writing the artifacts already created the promotion's 1.0 directory that promotion.xml
		// goes into.
		DeliveryMarshaller.getInstance().marshalToFile(promotion, promoted.resolve("1.0/promotion.xml").toFile());
		if (deliveryPackage.getMarketplace() != null) {
			// The metadata goes into the site directory that the site artifacts created.
			writeBundledPackage(promoted.resolve("1.0/site/metadata.xml"), deliveryPackage);
		}

		AvailableInstallersDescription installers = new AvailableInstallersDescription();
		installers.setId(id);
		installers.setTitle(title);
		installers.setShortTitle(id);
		installers.setDescription(description);
		installers.setVersion("1.0");
		installers.setBasedOn("1.0");
		installers.setPromotedOn(1000L);
		installers.setAuthenticationLevel(level);
		installers.setShowOnHomePage(true);
		installers.setShowOnGroup(true);
		// These installers are offered on the home page and in the group "team" at the level the
		// caller gave.
		installers.setGroupsForInclusionMode(new TreeSet<String>(java.util.Set.of(GROUP)));
		// Only the installers are offered, not the site: of the four artifacts, the linux tgz and
		// the win32 exe.
		TreeSet<PackagePromotionArtifact> offered = new TreeSet<PackagePromotionArtifact>();
		for (PackagePromotionArtifact artifact : artifacts) {
			if (artifact.getType() != PackagePromotionArtifact.ArtifactType.META_SITE) {
				offered.add(artifact);
			}
		}
		installers.setInstallers(offered);
		CommitDescriptor commit = new CommitDescriptor();
		commit.setCommittedOn(1000L);
		// The single history entry has the same time, 1000, as the promotion.
		installers.setHistory(new TreeSet<CommitDescriptor>(java.util.Set.of(commit)));
		DeliveryMarshaller.getInstance().marshalToFile(installers, promoted.resolve("available-installers-description.xml").toFile());
	}

	/**
	 * The pack 1.0.0 as installed (packs/<id>/v<version>, its pack.xml and update site).
	 */
	private static void writePack(Path data, String id) throws Exception {
		SoftwarePackVersion pack = new SoftwarePackVersion();
		pack.setId(id);
		pack.setVersion(new Version("1.0.0"));
		SoftwarePackVersionBranding branding = new SoftwarePackVersionBranding();
		branding.setTitle("Widget Pack");
		pack.setBranding(branding);
		pack.setBindings(new SoftwarePackVersionBindings());
		// The version directory name is "v" followed by the version.
		Path dir = data.resolve("packs/" + id + "/v1.0.0");
		write(dir.resolve("updatesite/content.jar"), "updatesite/content.jar of " + id);
		// pack.xml goes into the directory that the content.jar write above created.
		DeliveryMarshaller.getInstance().marshalToFile(pack, dir.resolve("pack.xml").toFile());
	}

	/**
	 * The promoted package as its build writes it for the installers (PackageBuildService).
	 */
	private static void writeBundledPackage(Path file, DeliveryPackage deliveryPackage) throws Exception {
		// Copies the package's id, branding, primary pack and marketplace into the form the
		// installers read. deliveryPackage must carry a marketplace and a primary pack, since both
		// are read without a null check.
		BundledDeliveryPackage bundled = new BundledDeliveryPackage();
		bundled.setGUID(deliveryPackage.getId());
		bundled.setTitle(deliveryPackage.getBranding().getTitle());
		bundled.setShortTitle(deliveryPackage.getBranding().getShortTitle());
		bundled.setDescription(deliveryPackage.getBranding().getDescription());
		bundled.setBasedOn("Lathe Platform 1.0");
		bundled.setPrimaryPackID(deliveryPackage.getPrimaryPack().getId());
		bundled.setPackageVersion("1.0");
		bundled.setMarketplaceEnabled(true);
		bundled.setMarketplaceGUID(deliveryPackage.getMarketplace().getMarketplaceId());
		bundled.setSecurity(new BundledDeliveryPackageSecurity());
		BundledDeliveryPackageVersion version = new BundledDeliveryPackageVersion();
		// Package version and pack version are both 1.0, matching the promoted version written by
		// writePackage.
		version.setVersion(new Version("1.0"));
		version.setPackVersion(new Version("1.0"));
		version.setBrandedVersion("1.0");
		version.setStorageAlias(deliveryPackage.getId());
		version.setProductID(deliveryPackage.getId());
		version.setCheckForUpdatesURI("");
		bundled.setVersions(new TreeSet<BundledDeliveryPackageVersion>(java.util.Set.of(version)));
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// The root element "package" must exist before toXML writes the package into it.
		document.appendChild(document.createElement("package"));
		bundled.toXML(document.getDocumentElement());
		// A default Transformer copies the DOM to the file unchanged.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file.toFile()));
	}

	/**
	 * The library "lathe-lib" 1.0.0 as imported (third-party/), its software with two IUs offered in
	 * the catalog (metavc/thirdparty/), and the marketplace whose catalog includes both.
	 */
	private static void writeMarketplace(Path data) throws Exception {
		ThirdPartyLibraryVersion library = new ThirdPartyLibraryVersion();
		library.setId(LIBRARY);
		library.setTitle("Lathe Library");
		library.setVersion(new Version("1.0"));
		DeliveryMarshaller.getInstance().marshalToFile(library, data.resolve("third-party/" + LIBRARY + "/1.0.0/third-party.xml").toFile());

		ThirdPartyLibrarySoftware software = new ThirdPartyLibrarySoftware();
		software.setId(LIBRARY);
		// The set starts empty and is filled with one exposed IU per row of the table below.
		software.setExposedIU(new TreeSet<ThirdPartyLibrarySoftwareExposedIU>());
		MarketplaceCatalog catalog = new MarketplaceCatalog();
		// The catalog includes exactly the software entries added to its set in the loop.
		catalog.setMode(SecureCatalogSoftwareSetMode.INCLUDE_ITEMS_IN_SET);
		catalog.setSoftwareForInclusionMode(new TreeSet<MarketplaceCatalogSoftware>());
		// Each row holds an IU id, its title, its description and its single category.
		String[][] ius = { { "org.example.lathe", "Lathe Tools", "Cuts threads on the spindle", "Machining" },
				{ "org.example.drill", "Drill Tools", "Bores holes in the bench", "Drilling" } };
		for (String[] iu : ius) {
			ThirdPartyLibrarySoftwareExposedIU exposed = new ThirdPartyLibrarySoftwareExposedIU();
			exposed.setId(iu[0]);
			exposed.setTitle(iu[1]);
			exposed.setDescription(iu[2]);
			exposed.setCatalogAvailable(new FlagValue());
			exposed.setCategories(new TreeSet<String>(java.util.Set.of(iu[3])));
			software.getExposedIU().add(exposed);
			MarketplaceCatalogSoftware offered = new MarketplaceCatalogSoftware();
			// Each catalog entry points back at the library by source and IU id, so both exposed
			// IUs are offered.
			offered.setType(SecureCatalogSoftwareType.THIRD_PARTY_LIBRARY);
			offered.setSource(LIBRARY);
			offered.setId(iu[0]);
			catalog.getSoftwareForInclusionMode().add(offered);
		}
		writeVersioned(data.resolve("metavc/thirdparty/" + LIBRARY), "thirdpartysoftware.xml", software);

		Marketplace marketplace = new Marketplace();
		marketplace.setId(MARKETPLACE);
		MarketplaceBranding branding = new MarketplaceBranding();
		branding.setName("Team Market");
		branding.setDescription("Software of the team");
		marketplace.setBranding(branding);
		marketplace.setCatalog(catalog);
		// The marketplace id is the one the public package names in its metadata.xml.
		writeVersioned(data.resolve("metavc/marketplace/" + MARKETPLACE), "marketplace.xml", marketplace);
	}

	/**
	 * A model object committed once (version 0.1) and promoted (1.0, holding the file unchanged
	 * from 0.1).
	 */
	private static void writeVersioned(Path base, String name, Object object) throws Exception {
		// Both version directories are created here, so callers need not create them.
		Files.createDirectories(base.resolve("0.1"));
		Files.createDirectories(base.resolve("1.0"));
		// Only 0.1 holds the marshalled object; 1.0 gets no copy of it.
		DeliveryMarshaller.getInstance().marshalToFile(object, base.resolve("0.1/" + name).toFile());
		Commit commit = new Commit();
		commit.setVersion("0.1");
		commit.setCommittedOn(1000L);
		// The 0.1 commit at time 1000 comes before the promotion at time 2000.
		DeliveryMarshaller.getInstance().marshalToFile(commit, base.resolve("0.1/vc.meta").toFile());
		Commit promoted = new Commit();
		promoted.setVersion("1.0");
		promoted.setCommittedOn(2000L);
		UnchangedOnComit unchanged = new UnchangedOnComit();
		UnchangedFile file = new UnchangedFile();
		file.setFileName(name);
		file.setFromVersion("0.1");
		// A reader of version 1.0 finds the object only by following this entry to 0.1/<name>.
		unchanged.addUnchangedFiles(file);
		promoted.setUnchangedData(unchanged);
		DeliveryMarshaller.getInstance().marshalToFile(promoted, base.resolve("1.0/vc.meta").toFile());
	}

	private static void write(Path file, String content) throws Exception {
		// Parents are created first, so callers can pass paths of any depth under the data
		// directory.
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

}
