package com.privavik.delivery.anttasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.WebServiceException;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.ws.cloud.WorkspaceTaskDownloadRequest;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.AddPackageSnapshotRequest;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Software packs through the Ant tasks against the started server, with the small pack that
 * TestPack makes.
 */
class PackTasksIT {

	private static final String TARGETS = ""
			+ "  <target name='build' depends='login'><sdcbuildpack id='demo' packcontents='${contents}' versioninternal='1.0.0' workdir='${work}'/></target>\n"
			+ "  <target name='promote' depends='login'><sdcpromotepackage packages='${packages}' comment='${comment}' schedulebuild='true'/></target>\n"
			+ "  <target name='update' depends='login'><sdcupdatepackage packages='${packages}' packid='demo' packversion='${version}' comment='${comment}'/></target>\n"
			+ "  <target name='delete' depends='login'><sdcdeletesoftwarepackversion id='demo' version='${version}'/></target>\n"
			+ "  <target name='install' depends='login'><sdcinstallpack id='demo' versioninternal='${version}' installerfile='${installer}' source='server' overwrite='${overwrite}'/></target>\n";

	/**
	 * The pack's installer, named by its path on the server, installs the pack into the data
	 * directory, where the model reads it; installing the same version again without overwrite is
	 * refused, with overwrite it is installed anew.
	 */
	@Test
	void packIsInstalledOnceUnlessOverwritten(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		AntBuild.allowToken(dataDir);
		File installer = TestPack.writeInstaller(TestPack.write(work.resolve("demo"), "demo", "1.0.0"),
				work.resolve("demo-1.0.0.run").toFile());
		AntBuild build = new AntBuild(work, TARGETS);
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			Map<String, String> properties = Map.of("version", "1.0.0", "installer", installer.getPath(), "overwrite", "false");
			String installed = build.run(server.getURL(""), "install", properties);
			assertTrue(installed.contains("Install of Pack demo version 1.0.0 has successfully completed."), installed);
			SoftwarePackVersion pack = DeliveryMarshaller.getInstance().unmarshalFromFile(SoftwarePackVersion.class,
					dataDir.resolve("packs/demo/v1.0.0/pack.xml").toFile(), false);
			assertEquals("Demo", pack.getBranding().getTitle());
			assertTrue(dataDir.resolve("packs/demo/v1.0.0/updatesite/content.xml").toFile().isFile());

			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				assertEquals("Install of Pack demo version 1.0.0 has failed",
						assertThrows(BuildException.class, () -> build.run(server.getURL(""), "install", properties)).getMessage());
			} finally {
				System.setOut(out);
			}
			String refused = printed.toString();
			assertTrue(refused.contains("Unable to install pack demo version 1.0.0, Is it already installed?"), refused);
			assertTrue(refused.contains("Install of Pack demo version 1.0.0 has failed:"), refused);

			String overwritten = build.run(server.getURL(""), "install", Map.of("version", "1.0.0", "installer", installer.getPath(), "overwrite", "true"));
			assertTrue(overwritten.contains("Install of Pack demo version 1.0.0 has successfully completed."), overwritten);
		}
	}

	/**
	 * A pack build needs a licence that authorizes building packs: the API token of a server
	 * without one grants no pack builds, and the task refuses.
	 */
	@Test
	void packBuildIsRefusedWithoutALicenceForIt(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		AntBuild.allowToken(dataDir);
		Path contents = TestPack.write(work.resolve("demo"), "demo", "1.0.0");
		AntBuild build = new AntBuild(work, TARGETS);
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			BuildException refused = assertThrows(BuildException.class, () -> build.run(server.getURL(""), "build",
					Map.of("contents", contents.toString(), "work", work.toString())));
			assertEquals("Not authorized to build packs", refused.getMessage());
		}
	}

	/**
	 * A pack version that no package uses is removed from the data directory; the other stays.
	 */
	@Test
	void unusedPackVersionIsDeleted(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		PackageServer.prepare(dataDir);
		AntBuild build = new AntBuild(work, TARGETS);
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			String deleted = build.run(server.getURL(""), "delete", Map.of("version", "1.0.0"));
			assertTrue(deleted.contains("Removal of demo - 1.0.0 has successfully completed."), deleted);
			assertFalse(dataDir.resolve("packs/demo/v1.0.0").toFile().exists());
			assertTrue(dataDir.resolve("packs/demo/v1.1.0/pack.xml").toFile().isFile());
		}
	}

	/**
	 * A delivery package on the pack, committed and promoted by the administrator, gets its site
	 * and installers; sdcupdatepackage moves it to the pack's next version and sdcpromotepackage
	 * promotes that, which the server resolves and builds again. An unknown package is refused.
	 */
	@Test
	void packageIsUpdatedPromotedAndBuilt(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		PackageServer.prepare(dataDir);
		AntBuild build = new AntBuild(work, TARGETS);
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			PackageServer.commitPackage(server, dataDir, "1.0.0");
			assertEquals("1.0", PackageServer.waitForInstallers(dataDir, "demo-package", "1.0").getVersion());
			// the built promotion is not built again; its package and snapshot pages show its history
			DeliveryWebServiceClient admin = PackageServer.signIn(server);
			BuildPackageRequest again = new BuildPackageRequest();
			again.setGuid("demo-package");
			String refusal = admin.invoke(again).getStatus().getMessage();
			assertTrue(refusal.startsWith("Installers already built on "), refusal);
			assertTrue(server.get("/p/demo-package/Demo-package/").contains("Promoted "));
			AddPackageSnapshotRequest snapshot = new AddPackageSnapshotRequest();
			snapshot.setGuid("demo-package");
			snapshot.setVersion("1.0");
			snapshot.setLabel("First");
			// a snapshot whose base metadata can not be read fails, and is taken once it can be
			Path siteMetadata = dataDir.resolve("artifacts/promoted-packages/demo-package/1.0/site/metadata.xml");
			Files.move(siteMetadata, siteMetadata.resolveSibling("metadata.moved"));
			assertThrows(WebServiceException.class, () -> admin.invoke(snapshot));
			Files.move(siteMetadata.resolveSibling("metadata.moved"), siteMetadata);
			assertTrue(admin.invoke(snapshot).getStatus().isOK());
			assertTrue(server.get("/s/demo-package/1.0/").contains("Promoted "));
			// the package's committed workspace task file
			WorkspaceTaskDownloadRequest task = new WorkspaceTaskDownloadRequest();
			task.setPackageGuid("demo-package");
			task.setFileName("demo.git");
			try (InputStream in = admin.invoke(task).getStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("<package id='demo-package'>"));
			}

			BuildException unknown = assertThrows(BuildException.class, () -> build.run(server.getURL(""), "promote",
					Map.of("packages", "no-such-package", "comment", "Second")));
			assertEquals("No packages matched filter", unknown.getMessage());

			String updated = build.run(server.getURL(""), "update", Map.of("packages", "Demo package", "version", "1.1.0", "comment", "Pack 1.1.0"));
			assertTrue(updated.contains("Successfully updated"), updated);
			String promoted = build.run(server.getURL(""), "promote", Map.of("packages", "Demo package", "comment", "Second"));
			assertTrue(promoted.contains("Successfully promoted"), promoted);

			AvailableInstallersDescription description = PackageServer.waitForInstallers(dataDir, "demo-package", "2.0");
			PackagePromotionArtifact installer = description.getInstallers().first();
			assertEquals("linux", installer.getOS());
			File version = dataDir.resolve("artifacts/promoted-packages/demo-package/2.0").toFile();
			assertTrue(new File(version, installer.getFileName()).isFile(), installer.getFileName());
			String metadata = Files.readString(new File(version, "site/metadata.xml").toPath());
			assertTrue(metadata.contains("1.1.0"), metadata);
		}
	}
}
