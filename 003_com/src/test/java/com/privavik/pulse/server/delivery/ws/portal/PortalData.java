package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.available.installers.CommitDescriptor;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedFile;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedOnComit;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryAuthenticationLevel;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;

/**
 * A data directory as the admin console's commits and the promotions write it: the group "team",
 * the public package "widgets" (its promotion with an on-demand site and a Linux installer) and
 * the package "gadgets" for signed-in users, both in the group and on the home page; the library
 * "lathe-lib" 1.0 with an update site; and the administrator "admin" (password "secret1").
 */
class PortalData {

	static final String GROUP = "team";
	static final String PUBLIC_PACKAGE = "widgets";
	static final String PRIVATE_PACKAGE = "gadgets";
	static final String LIBRARY_BUNDLE = "third-party/lathe-lib/1.0/site/plugins/org.example.lathe_1.0.0.jar";

	static void write(Path data) throws Exception {
		DeliveryGroup group = new DeliveryGroup();
		group.setId(GROUP);
		group.setName("Team Tools");
		group.setDescription("Tools of the team");
		group.setWebAddress("team");
		group.setAuthenticationLevel(DeliveryAuthenticationLevel.PUBLIC);
		writeVersioned(data.resolve("metavc/user-experiences/" + GROUP), "user-experience.xml", group);

		writePackage(data, PUBLIC_PACKAGE, "Widget Studio", "Turns widgets on a lathe", BundledDeliveryAuthenticationLevel.PUBLIC);
		writePackage(data, PRIVATE_PACKAGE, "Gadget Lab", "Builds gadgets", BundledDeliveryAuthenticationLevel.AUTHENTICIATED);

		write(data.resolve(LIBRARY_BUNDLE), "bundle");
		Path config = Files.createDirectories(data.resolve("system-config/private"));
		Files.writeString(config.resolveSibling("admins.xml"), "<admins><admin id=\"admin\" created-on=\"1\"/></admins>");
		Files.writeString(config.resolveSibling("users.xml"), "<users><user id=\"admin\" name=\"Admin\" created-on=\"1\"/></users>");
		Files.writeString(config.resolve("passwords"),
				"admin=" + BinarySignatureService.calculateHexedMD5("secret1one1nst4ll".getBytes(StandardCharsets.UTF_8)) + "\n");
	}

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
		deliveryPackage.setAuthenticationLevel(DeliveryAuthenticationLevel.valueOf(level.name()));
		deliveryPackage.setGroupsInclusionMode(GroupsInclusionMode.INCLUDE_ITEMS_IN_SET);
		deliveryPackage.setGroupsForInclusionMode(new TreeSet<IDValue>(java.util.Set.of(new IDValue(GROUP))));
		writeVersioned(data.resolve("metavc/packages/" + id), "package.xml", deliveryPackage);

		Path promoted = data.resolve("artifacts/promoted-packages/" + id);
		PackagePromotion promotion = new PackagePromotion();
		promotion.setPackageID(id);
		promotion.setPackageVCVersion("1.0");
		TreeSet<PackagePromotionArtifact> artifacts = new TreeSet<PackagePromotionArtifact>();
		for (String file : new String[] { "site/content.jar", "site/artifacts.jar", "installers/" + id + "-linux.tgz" }) {
			write(promoted.resolve("1.0/" + file), file + " of " + id);
			PackagePromotionArtifact artifact = new PackagePromotionArtifact();
			artifact.setFileName(file);
			artifact.setFileSize(Files.size(promoted.resolve("1.0/" + file)));
			artifact.setType(file.startsWith("site/") ? PackagePromotionArtifact.ArtifactType.META_SITE : PackagePromotionArtifact.ArtifactType.OFFLINE_INSTALLER);
			artifact.setOS(file.startsWith("site/") ? null : "linux");
			artifacts.add(artifact);
		}
		promotion.setArtifacts(artifacts);
		DeliveryMarshaller.getInstance().marshalToFile(promotion, promoted.resolve("1.0/promotion.xml").toFile());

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
		installers.setGroupsForInclusionMode(new TreeSet<String>(java.util.Set.of(GROUP)));
		TreeSet<PackagePromotionArtifact> offered = new TreeSet<PackagePromotionArtifact>();
		for (PackagePromotionArtifact artifact : artifacts) {
			if (artifact.getType() != PackagePromotionArtifact.ArtifactType.META_SITE) {
				offered.add(artifact);
			}
		}
		installers.setInstallers(offered);
		CommitDescriptor commit = new CommitDescriptor();
		commit.setCommittedOn(1000L);
		installers.setHistory(new TreeSet<CommitDescriptor>(java.util.Set.of(commit)));
		DeliveryMarshaller.getInstance().marshalToFile(installers, promoted.resolve("available-installers-description.xml").toFile());
	}

	/**
	 * A model object committed once (version 0.1) and promoted (1.0, holding the file unchanged
	 * from 0.1).
	 */
	private static void writeVersioned(Path base, String name, Object object) throws Exception {
		Files.createDirectories(base.resolve("0.1"));
		Files.createDirectories(base.resolve("1.0"));
		DeliveryMarshaller.getInstance().marshalToFile(object, base.resolve("0.1/" + name).toFile());
		Commit commit = new Commit();
		commit.setVersion("0.1");
		commit.setCommittedOn(1000L);
		DeliveryMarshaller.getInstance().marshalToFile(commit, base.resolve("0.1/vc.meta").toFile());
		Commit promoted = new Commit();
		promoted.setVersion("1.0");
		promoted.setCommittedOn(2000L);
		UnchangedOnComit unchanged = new UnchangedOnComit();
		UnchangedFile file = new UnchangedFile();
		file.setFileName(name);
		file.setFromVersion("0.1");
		unchanged.addUnchangedFiles(file);
		promoted.setUnchangedData(unchanged);
		DeliveryMarshaller.getInstance().marshalToFile(promoted, base.resolve("1.0/vc.meta").toFile());
	}

	private static void write(Path file, String content) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

}
