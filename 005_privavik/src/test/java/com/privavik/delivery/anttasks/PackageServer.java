package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.privavik.pulse.server.delivery.ws.admin.AdminServicesIT;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A server with the small pack installed (versions 1.0.0 and 1.1.0), the sites every package
 * resolves against, its first administrator and the Ant build's API token; and a delivery
 * package on the pack, committed by the administrator as the admin console does.
 */
public class PackageServer {

	static final String RUNTIME = "4.5.0-ui";

	public static void prepare(Path dataDir) throws Exception {
		AntBuild.allowToken(dataDir);
		Path config = Files.createDirectories(dataDir.resolve("system-config/private"));
		Files.writeString(config.resolveSibling("admins.xml"), "<admins><admin id=\"admin\" created-on=\"1\"/></admins>");
		Files.writeString(config.resolveSibling("users.xml"), "<users><user id=\"admin\" name=\"Admin\" created-on=\"1\"/></users>");
		Files.writeString(config.resolve("passwords"),
				"admin=" + BinarySignatureService.calculateHexedMD5("secret1one1nst4ll".getBytes(StandardCharsets.UTF_8)) + "\n");
		// the meta area that admin consoles sync, its version-controlled files
		Files.createDirectories(dataDir.resolve("metavc"));
		Files.writeString(dataDir.resolve("metavc/sync.meta"), "admin.console.policy=vc\nadmin.console.patterns=*\n");
		// 1.1.0 is based on the Eclipse platform 4.8, which the installers' Java 17 does not suit
		// (JREVersionMatchHelper): an installer that downloads a Java runtime refuses it
		for (String version : new String[] { "1.0.0", "1.1.0" })
			TestPack.write(dataDir.resolve("packs/demo/v" + version), "demo", version, version.equals("1.1.0") ? "4.8.0" : null);
		TestPack.writeRuntimeSites(dataDir, RUNTIME);
	}

	/**
	 * The policies and the package "demo-package" (title "Demo package") on the pack's version,
	 * committed and promoted by the administrator, as the admin console does: the package's first
	 * promotion (1.0), whose installers the server builds.
	 */
	public static void commitPackage(DeliveryServerProcess server, Path dataDir, String packVersion) throws Exception {
		// commits go onto the meta area that the server's first scan records, 5 s after its start
		File scanned = dataDir.resolve("work/sync/admin.console.dir.sync.meta").toFile();
		for (int i = 0; i < 120 && !scanned.isFile(); i++)
			Thread.sleep(250);
		DeliveryWebServiceClient client = signIn(server);
		commit(client, "metavc/access-policies/open", "access-policy.xml",
				"<access-policy id='open' title='Open'><available-on-portal/><online-installer/></access-policy>");
		commit(client, "metavc/security-policies/standard", "security-policy.xml",
				"<security-policy id='standard' title='Standard'><on-expiration><allow-use/></on-expiration></security-policy>");
		commit(client, "metavc/environmental-policies/basic", "environmental-policy.xml",
				"<environmental-policy id='basic' title='Basic'/>");
		commit(client, "metavc/packages/demo-package", "package.xml", packageXml("demo-package", "Demo package", packVersion), Map.of());
	}

	/**
	 * Another package on the pack's version, with its own installer definition (installer.xml
	 * beside its package.xml), committed and promoted as the first: its first promotion (1.0).
	 */
	public static void commitPackage(DeliveryServerProcess server, String id, String title, String packVersion, String installerXml)
			throws Exception {
		commit(signIn(server), "metavc/packages/" + id, "package.xml", packageXml(id, title, packVersion),
				Map.of("metavc/packages/" + id + "/installer.xml", installerXml));
	}

	private static String packageXml(String id, String title, String packVersion) {
		return "<package id='" + id + "'>"
				+ "<branding title='" + title + "' version='1.0'><parameters/></branding><policies><access id='open'/><environmental id='basic'/><security id='standard'/></policies>"
				+ "<primaryPack id='demo'><requirements/><versions><version id='" + packVersion + "'/></versions></primaryPack>"
				+ "<properties><property key='runtime.eclipse.version.override' value='" + RUNTIME + "'/></properties></package>";
	}

	static DeliveryWebServiceClient signIn(DeliveryServerProcess server) throws Exception {
		DeliveryWebServiceClient client = AdminServicesIT.client(server);
		client.setAuthentication(AdminServicesIT.login(client, AdminServicesIT.publicKey(server), "admin", "secret1").getAuthentication());
		return client;
	}

	/**
	 * The package moved to the pack's version and promoted again with the Ant tasks
	 * (sdcupdatepackage, sdcpromotepackage): its next promotion (2.0) with its installers built.
	 */
	public static void promoteOnPack(DeliveryServerProcess server, Path dataDir, Path work, String packVersion) throws Exception {
		AntBuild build = new AntBuild(work, "<target name='update' depends='login'><sdcupdatepackage packages='Demo package' packid='demo' packversion='"
				+ packVersion + "' comment='Pack " + packVersion + "'/></target>\n"
				+ "<target name='promote' depends='login'><sdcpromotepackage packages='Demo package' comment='Next' schedulebuild='true'/></target>\n");
		build.run(server.getURL(""), "update", Map.of());
		build.run(server.getURL(""), "promote", Map.of());
		waitForInstallers(dataDir, "demo-package", "2.0");
	}

	/**
	 * A commit of the file (version 0.1), then its promotion (1.0), which carries it on unchanged.
	 * A package's commit also holds its workspace task file workspace/demo.git.
	 */
	private static void commit(DeliveryWebServiceClient client, String directory, String name, String xml) throws Exception {
		commit(client, directory, name, xml, Map.of());
	}

	/**
	 * The same, with other files (path: content) in the first commit.
	 */
	private static void commit(DeliveryWebServiceClient client, String directory, String name, String xml, Map<String, String> others)
			throws Exception {
		String path = directory + "/" + name;
		byte[] content = xml.getBytes(StandardCharsets.UTF_8);
		Set<String> paths = new TreeSet<>(name.equals("package.xml") ? Set.of(path, directory + "/workspace/demo.git") : Set.of(path));
		paths.addAll(others.keySet());
		client.invoke(commitRequest(directory, "Created " + name, false, paths, content, others));
		client.invoke(commitRequest(directory, "Promoted " + name, true, Set.of(), content, others));
	}

	private static CommitRequest commitRequest(String directory, String comment, boolean promote, Set<String> paths,
			byte[] content, Map<String, String> others) {
		CommitRequest request = new CommitRequest();
		request.setDirectoryPath(directory);
		request.setComment(comment);
		request.setCurrentVersion("0.0.0");
		request.setFilesToWrite(new TreeSet<>());
		if (promote)
			request.setPromote(new FlagValue());
		request.setStreamProvider(new IBinaryStreamProvider() {
			public Set<String> getStreamNames() {
				return paths;
			}

			public InputStream getStreamByName(String stream) {
				return new ByteArrayInputStream(others.containsKey(stream) ? others.get(stream).getBytes(StandardCharsets.UTF_8) : content);
			}
		});
		return request;
	}

	/**
	 * The package's available-installers description once the build of the promoted version has
	 * put installers in it (two minutes at most).
	 */
	public static AvailableInstallersDescription waitForInstallers(Path dataDir, String packageId, String version) throws Exception {
		File file = dataDir.resolve("artifacts/promoted-packages/" + packageId + "/available-installers-description.xml").toFile();
		long deadline = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < deadline) {
			if (file.isFile()) {
				AvailableInstallersDescription description = DeliveryMarshaller.getInstance()
						.unmarshalFromFile(AvailableInstallersDescription.class, file, false);
				if (version.equals(description.getVersion()) && description.getInstallers() != null
						&& !description.getInstallers().isEmpty())
					return description;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("No installers were built for " + packageId + " " + version);
	}
}
