/*
 * Writes, under a given data directory, the files a server reads for one IDE package. These are
 * the IDE pack's pack.xml, the package's package.xml and commit files, and for each promoted
 * version a promotion.xml, site metadata and runtime zip, plus an updater jar. All XML except the
 * site metadata goes through DeliveryMarshaller; the site metadata is built as a DOM and
 * serialized with a plain Transformer. Tests call write once on an empty temporary directory
 * before starting the server.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedFile;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedOnComit;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponents;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.osgi.framework.Version;
import org.w3c.dom.Document;

/**
 * A data directory with an IDE package as its promotions leave it: the package "ide-pkg" on the
 * IDE pack "ide-pack" 1.0.0 (its component "ide-ic": product code IC, build 143.2, the IDE's
 * folder per OS in ide/<os>), promoted as 1.0 and 1.1 (with the runtime plug-in, sdc.runtime.zip),
 * and the IDE's updater jar that patches are built into.
 */
public class IdePackageData {

	/**
	 * The package id used in every path and id written below; the tests request feeds and patches
	 * under it.
	 */
	public static final String PACKAGE = "ide-pkg";

	public static void write(Path data) throws Exception {
		// Version 1.0.0 has to match the folder packs/ide-pack/1.0.0 and the version the package
		// references below.
		SoftwarePackVersion pack = new SoftwarePackVersion();
		pack.setId("ide-pack");
		pack.setVersion(Version.parseVersion("1.0.0"));
		SoftwarePackVersionBranding branding = new SoftwarePackVersionBranding();
		branding.setTitle("Stand IDE");
		pack.setBranding(branding);
		SoftwarePackVersionComponent component = new SoftwarePackVersionComponent();
		component.setId("ide-ic");
		component.setParameter("intellij.product.code", "IC");
		component.setParameter("intellij.build.version", "143.2");
		// The macOS entry nests the IDE folder inside an app bundle, so its files go three levels
		// deeper than the other two.
		for (String os : new String[] { "linux", "win32", "macosx/IDE.app/Contents" }) {
			Files.createDirectories(data.resolve("packs/ide-pack/1.0.0/ide/" + os + "/bin"));
			// Every OS folder starts with the same property, so the patch tests can check that it
			// survives.
			Files.writeString(data.resolve("packs/ide-pack/1.0.0/ide/" + os + "/bin/idea.properties"), "idea.max.intellisense.filesize=2500\n");
			// replaceFirst cuts everything from the first slash. For example,
			// macosx/IDE.app/Contents gives intellij.macosx.bin = ide/macosx, while linux gives
			// intellij.linux.bin = ide/linux.
			component.setParameter("intellij." + os.replaceFirst("/.*", "") + ".bin", "ide/" + os.replaceFirst("/.*", ""));
		}
		SoftwarePackVersionComponents components = new SoftwarePackVersionComponents();
		// A TreeSet needs its elements to be Comparable (or it needs a comparator), otherwise
		// adding the component throws.
		components.setComponents(new TreeSet<SoftwarePackVersionComponent>(java.util.Set.of(component)));
		pack.setComponents(components);
		marshal(pack, data.resolve("packs/ide-pack/1.0.0/pack.xml"));

		DeliveryPackage deliveryPackage = new DeliveryPackage();
		deliveryPackage.setId(PACKAGE);
		DeliveryPackageBranding packageBranding = new DeliveryPackageBranding();
		packageBranding.setTitle("Stand IDE for the team");
		packageBranding.setShortTitle("stand-ide");
		deliveryPackage.setBranding(packageBranding);
		DeliveryPackageReferencedPack referenced = new DeliveryPackageReferencedPack();
		referenced.setId("ide-pack");
		DeliveryPackagePackVersions versions = new DeliveryPackagePackVersions();
		// Referencing pack version 1.0.0 ties the package to the pack written above.
		versions.setVersions(new TreeSet<IDValue>(java.util.Set.of(new IDValue("1.0.0"))));
		referenced.setVersions(versions);
		DeliveryPackagePackRequirements requirements = new DeliveryPackagePackRequirements();
		requirements.setComponents(new TreeSet<IDValue>(java.util.Set.of(new IDValue("ide-ic"))));
		referenced.setRequirements(requirements);
		deliveryPackage.setPrimaryPack(referenced);
		// The same referenced pack serves as both the primary pack and the only secondary pack.
		deliveryPackage.setSecondaryPacks(new TreeSet<DeliveryPackageReferencedPack>(java.util.Set.of(referenced)));
		Path packageDir = data.resolve("metavc/packages/" + PACKAGE);
		// Commit 0.1 is the one that holds the actual package.xml.
		marshal(deliveryPackage, packageDir.resolve("0.1/package.xml"));
		Commit commit = new Commit();
		commit.setVersion("0.1");
		// Commit 0.1 is stamped 1000 and commit 1.0 is stamped 2000, so 1.0 is the later commit.
		commit.setCommittedOn(1000L);
		marshal(commit, packageDir.resolve("0.1/vc.meta"));
		// Commit 1.0 stores no package.xml of its own; its unchanged data points that file back to
		// version 0.1.
		Commit promotedCommit = new Commit();
		promotedCommit.setVersion("1.0");
		promotedCommit.setCommittedOn(2000L);
		UnchangedOnComit unchanged = new UnchangedOnComit();
		UnchangedFile file = new UnchangedFile();
		file.setFileName("package.xml");
		file.setFromVersion("0.1");
		unchanged.addUnchangedFiles(file);
		promotedCommit.setUnchangedData(unchanged);
		marshal(promotedCommit, packageDir.resolve("1.0/vc.meta"));

		// Both promoted versions get the same folder layout; only the version-control version and
		// the bundled packageVersion differ between them.
		for (String version : new String[] { "1.0", "1.1" }) {
			Path promoted = data.resolve("artifacts/promoted-packages/" + PACKAGE + "/" + version);
			PackagePromotion promotion = new PackagePromotion();
			promotion.setPackageID(PACKAGE);
			promotion.setPackageVCVersion(version);
			marshal(promotion, promoted.resolve("promotion.xml"));
			BundledDeliveryPackage bundled = new BundledDeliveryPackage();
			bundled.setGUID(PACKAGE);
			bundled.setTitle("Stand IDE for the team");
			bundled.setPackageVersion(version);
			BundledDeliveryPackageVersion packageVersion = new BundledDeliveryPackageVersion();
			packageVersion.setVersion(Version.parseVersion("1.0.0"));
			packageVersion.setPackVersion(Version.parseVersion("1.0.0"));
			bundled.setVersions(new TreeSet<BundledDeliveryPackageVersion>(java.util.Set.of(packageVersion)));
			// BundledDeliveryPackage writes itself into an existing element, so a document with a
			// <package> root is built first.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(document.createElement("package"));
			bundled.toXML(document.getDocumentElement());
			// The site folder must exist before the Transformer writes metadata.xml into it.
			Files.createDirectories(promoted.resolve("site"));
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
					new StreamResult(promoted.resolve("site/metadata.xml").toFile()));
			// This step reads the metadata.xml just written, so it must come after the transform.
			// The zip's single entry sits under sdc-runtime/resources, which the IT test later
			// finds at plugins/sdc-runtime/resources/metadata.xml in the patched IDE.
			try (ZipOutputStream runtime = new ZipOutputStream(Files.newOutputStream(promoted.resolve("sdc.runtime.zip")))) {
				runtime.putNextEntry(new ZipEntry("sdc-runtime/resources/metadata.xml"));
				runtime.write(Files.readAllBytes(promoted.resolve("site/metadata.xml")));
			}
		}
		// A minimal jar holding only a manifest; the IT test downloads the patch as this jar with
		// patch-file.zip inside it.
		Path updater = data.resolve("core/jetbrains/updater/updater.1.0.jar");
		Files.createDirectories(updater.getParent());
		try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(updater))) {
			jar.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			// getBytes uses the platform charset, which gives the same bytes here because the text
			// is plain ASCII.
			jar.write("Manifest-Version: 1.0\n".getBytes());
		}
	}

	/**
	 * Creates the parent folders first, since the target file's folder may not exist yet.
	 */
	private static void marshal(Object object, Path file) throws Exception {
		Files.createDirectories(file.getParent());
		DeliveryMarshaller.getInstance().marshalToFile(object, new File(file.toString()));
	}
}
