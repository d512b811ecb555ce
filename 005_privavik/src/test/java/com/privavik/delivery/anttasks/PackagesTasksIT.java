/*
 * Seeds two data directories for delivery servers, the first with library lib1, three promoted
 * policies and two promoted packages, then runs one Ant build file against both servers: its
 * export target on the first, its import target on the second. The export target imports a site
 * archive as lib1 2.0.0, exports that version into the work directory and zips p1 and p2; the
 * import target loads that library zip, then imports and promotes the packages. All checks read
 * only the second data directory, after both servers have been closed.
 */
package com.privavik.delivery.anttasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two packages exported from one server with their library and policies, and imported into a
 * fresh one through the Ant tasks. The packages include a unit of a library version imported on
 * the first server; the library goes across with sdcexportlibraryfromhub and
 * sdcimportlibraryfromfile first, as the import's validation asks for it.
 */
class PackagesTasksIT {

	/**
	 * The targets share one property map, and import must follow export because it reads the
	 * packages zip and work/lib1.zip that export writes.
	 */
	@Test
	void packagesExportedFromOneServerAreImportedIntoAnother(@TempDir Path first, @TempDir Path second,
			@TempDir Path work) throws Exception {
		// Both directories get the API token and runtime before their servers start, since each
		// server reads its data directory at start.
		AntBuild.allowToken(first);
		AntBuild.allowToken(second);
		ModelData.serverRuntime(first);
		ModelData.serverRuntime(second);
		// Only version 1.0.0 is written here; version 2.0.0, the one the export target passes on,
		// comes from sdcimportlibrary during the build.
		LibraryTasksIT.writeVersion(first, "lib1", "Library One", "1.0.0");
		policies(first);
		deliveryPackage(first, "p1", "Package One");
		deliveryPackage(first, "p2", "Package Two");
		File packages = work.resolve("packages.zip").toFile();
		// The archive handed to sdcimportlibrary as ${site}, built for version 2.0.0 to match the
		// target.
		File site = LibraryTasksIT.twoJarSite(work.resolve("site.zip").toFile(), "2.0.0");
		AntBuild build = new AntBuild(work, ""
				+ "  <target name='export' depends='login'>\n"
				+ "    <sdcimportlibrary guidorname='lib1' version='2.0.0' archivefile='${site}'/>\n"
				+ "    <sdcexportlibraryfromhub tplid='lib1' versions='2.0.0' workdir='${work}'/>\n"
				+ "    <sdcpackagesexport packagestoexport='p1,p2' targetzip='${packages}'/>\n"
				+ "  </target>\n"
				+ "  <target name='import' depends='login'>\n"
				+ "    <sdcimportlibraryfromfile tplid='lib1' tplzip='${work}/lib1.zip'/>\n"
				+ "    <sdcpackagesimport exportedzip='${packages}' promote='true'/>\n"
				+ "  </target>\n");
		Map<String, String> properties = Map.of("work", work.toString(), "packages", packages.getPath(), "site", site.getPath());

		// Both servers run side by side; try-with-resources closes them after the two targets have
		// run, before the assertions read files.
		try (DeliveryServerProcess from = new DeliveryServerProcess(first, work.resolve("first.log"));
				DeliveryServerProcess to = new DeliveryServerProcess(second, work.resolve("second.log"))) {
			build.run(from.getURL(""), "export", properties);
			build.run(to.getURL(""), "import", properties);
		}

		List<String> sources = new ArrayList<String>();
		// Each directory here is one imported package: its promotion shows as 1.0/vc.meta, and its
		// package.xml is read from the 0.1 commit.
		for (File imported : second.resolve("metavc/packages").toFile().listFiles()) {
			assertTrue(new File(imported, "1.0/vc.meta").isFile(), imported + " is promoted");
			DeliveryPackage dp = DeliveryMarshaller.getInstance().unmarshalFromFile(DeliveryPackage.class,
					new File(imported, "0.1/package.xml"), false);
			// Collecting the source guids rather than directory names ties each imported package
			// back to p1 or p2 on the first server.
			sources.add(dp.getProperty("com.privavik.pulse.server.delivery.ws.api.export.package.source.guid"));
			// The access policy id must survive the import unchanged, still pointing at ap1.
			assertEquals("ap1", dp.getPolicies().getAccessPolicy().getId());
		}
		// listFiles gives no guaranteed order, so the ids are sorted by natural order before
		// comparing with [p1, p2].
		sources.sort(null);
		assertEquals(List.of("p1", "p2"), sources);
		// The library's site content must have landed under version 2.0.0 on the second server.
		assertTrue(second.resolve("third-party/lib1/2.0.0/site/content.jar").toFile().isFile());
		// the library's software as imported with the packages, promoted after the one its import made
		assertTrue(second.resolve("metavc/thirdparty/lib1/2.0/vc.meta").toFile().isFile());
		// Each policy must have arrived as its own 0.1 commit under metavc.
		for (String policy : new String[] { "access-policies/ap1/0.1/access-policy.xml",
				"security-policies/sp1/0.1/security-policy.xml", "environmental-policies/ep1/0.1/environmental-policy.xml" })
			assertTrue(second.resolve("metavc/" + policy).toFile().isFile(), policy);
	}

	/**
	 * Writes the three policies as promoted entries with no extra files; their ids ap1, sp1, ep1
	 * are those deliveryPackage references and the test asserts.
	 */
	private static void policies(Path dataDir) throws Exception {
		AccessPolicy access = new AccessPolicy();
		access.setId("ap1");
		access.setTitle("Everyone");
		ModelData.promoted(dataDir, "metavc/access-policies", "ap1", "access-policy.xml", access, Map.of());
		SecurityPolicy security = new SecurityPolicy();
		security.setId("sp1");
		security.setTitle("Signed only");
		ModelData.promoted(dataDir, "metavc/security-policies", "sp1", "security-policy.xml", security, Map.of());
		EnvironmentalPolicy environment = new EnvironmentalPolicy();
		environment.setId("ep1");
		environment.setTitle("Defaults");
		ModelData.promoted(dataDir, "metavc/environmental-policies", "ep1", "environmental-policy.xml", environment,
				Map.of());
	}

	/**
	 * A promoted and built on-demand package with the policies, including com.example.a from lib1.
	 */
	private static void deliveryPackage(Path dataDir, String id, String title) throws Exception {
		DeliveryPackage dp = new DeliveryPackage();
		dp.setId(id);
		DeliveryPackageBranding branding = new DeliveryPackageBranding();
		branding.setTitle(title);
		dp.setBranding(branding);
		DeliveryPackageReferencedPack onDemand = new DeliveryPackageReferencedPack();
		onDemand.setId("on-demand");
		dp.setPrimaryPack(onDemand);
		DeliveryPackagePolicies policies = new DeliveryPackagePolicies();
		policies.setAccessPolicy(new IDValue("ap1"));
		policies.setSecurityPolicy(new IDValue("sp1"));
		policies.setEnvironmentalPolicy(new IDValue("ep1"));
		dp.setPolicies(policies);
		// The unit is named by the library id as its reference and com.example.a as its id, so the
		// package depends on lib1 being present.
		DeliveryPackageIncludeExposedIU included = new DeliveryPackageIncludeExposedIU();
		included.setFrom(DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY);
		included.setReference("lib1");
		included.setId("com.example.a");
		// The set is created empty and then filled through its getter, so the package holds
		// exactly this one included unit.
		dp.setIncludedIUs(new TreeSet<DeliveryPackageIncludeExposedIU>());
		dp.getIncludedIUs().add(included);
		// p2 is committed without the definitions, which its build may go without
		ModelData.promoted(dataDir, "metavc/packages", id, "package.xml", dp, "p2".equals(id) ? Map.of()
				: Map.of("installer.xml", "<installer/>", "configuration.xml", "<configuration/>"));
		// Marks the package as built by writing an available-installers description with only id
		// and title, at the path PackageServer.waitForInstallers also reads; mkdirs creates its
		// package folder first.
		AvailableInstallersDescription built = new AvailableInstallersDescription();
		built.setId(id);
		built.setTitle(title);
		File description = dataDir.resolve("artifacts/promoted-packages/" + id + "/available-installers-description.xml").toFile();
		description.getParentFile().mkdirs();
		DeliveryMarshaller.getInstance().marshalToFile(built, description);
	}
}
