package com.privavik.delivery.anttasks;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedFile;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedOnComit;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeDeliveryRuntimePlugins;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Model objects in a server's data directory as the server's commits leave them.
 */
class ModelData {

	/**
	 * The server's runtime settings as an installed server has them (system-config/
	 * server-runtime.xml), with no runtime plug-ins excluded or loosened: library imports read them.
	 */
	static void serverRuntime(Path dataDir) throws Exception {
		ServerRuntime runtime = new ServerRuntime();
		runtime.setDeliveryRuntimePlugins(new ServerRuntimeDeliveryRuntimePlugins());
		File file = dataDir.resolve("system-config/server-runtime.xml").toFile();
		file.getParentFile().mkdirs();
		DeliveryMarshaller.getInstance().marshalToFile(runtime, file);
	}

	/**
	 * A promoted versioned object: its files in <base>/<id>/0.1 with that commit's vc.meta, and
	 * the promotion 1.0, whose vc.meta takes every file unchanged from 0.1.
	 */
	static void promoted(Path dataDir, String base, String id, String name, Object model, Map<String, String> files)
			throws Exception {
		File dir = dataDir.resolve(base).resolve(id).toFile();
		File committed = new File(dir, "0.1");
		committed.mkdirs();
		DeliveryMarshaller.getInstance().marshalToFile(model, new File(committed, name));
		UnchangedOnComit unchanged = new UnchangedOnComit();
		unchanged.addUnchangedFiles(unchangedFile(name));
		for (Map.Entry<String, String> file : files.entrySet()) {
			Files.write(new File(committed, file.getKey()).toPath(), file.getValue().getBytes(StandardCharsets.UTF_8));
			unchanged.addUnchangedFiles(unchangedFile(file.getKey()));
		}
		DeliveryMarshaller.getInstance().marshalToFile(commit("0.1", null), new File(committed, "vc.meta"));
		new File(dir, "1.0").mkdirs();
		DeliveryMarshaller.getInstance().marshalToFile(commit("1.0", unchanged), new File(dir, "1.0/vc.meta"));
	}

	private static UnchangedFile unchangedFile(String name) {
		UnchangedFile file = new UnchangedFile();
		file.setFileName(name);
		file.setFromVersion("0.1");
		return file;
	}

	private static Commit commit(String version, UnchangedOnComit unchanged) {
		Commit commit = new Commit();
		commit.setVersion(version);
		commit.setUserId("admin");
		commit.setComment("made by the test");
		commit.setUnchangedData(unchanged);
		return commit;
	}
}
