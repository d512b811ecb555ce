/*
 * Checks that depthFirstVisit reports children before their parents and stops on a canceled
 * monitor, and that deleteAll removes a whole tree without following a symbolic link out of it.
 */
package com.privavik.pulse.client.common.shortcut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformServicesTest {

	@Test
	void visitsChildrenBeforeParentsAndDeletesTreeButNotWhatLinksPointTo(@TempDir Path temp) throws Exception {
		File root = temp.resolve("root").toFile();
		Files.createDirectories(temp.resolve("root/a/b"));
		Files.writeString(temp.resolve("root/a/b/c.txt"), "c");
		Files.writeString(temp.resolve("root/d.txt"), "d");
		IPlatformServices services = PlatformServices.getInstance();

		List<File> visited = new ArrayList<File>();
		services.depthFirstVisit(root, (file, monitor) -> visited.add(file), new NullProgressMonitor());
		// Five files: root, a, b, c.txt and d.txt.
		assertEquals(5, visited.size());
		for (File file : visited) {
			File parent = file.getParentFile();
			if (!file.equals(root))
				assertTrue(visited.indexOf(file) < visited.indexOf(parent), file + " after its parent");
		}
		// The root, the parent of all others, comes last.
		assertEquals(root, visited.get(4));

		NullProgressMonitor canceled = new NullProgressMonitor();
		canceled.setCanceled(true);
		// A monitor canceled before the visit makes it throw InterruptedException.
		assertThrows(InterruptedException.class, () -> services.depthFirstVisit(root, (file, monitor) -> {}, canceled));

		Files.createDirectories(temp.resolve("outside"));
		Files.writeString(temp.resolve("outside/keep.txt"), "keep");
		// The link inside the tree points to a directory outside it, whose file must survive the
		// delete.
		Files.createSymbolicLink(temp.resolve("root/a/link"), temp.resolve("outside"));
		assertTrue(services.deleteAll(root, new NullProgressMonitor()));
		assertFalse(root.exists());
		assertTrue(temp.resolve("outside/keep.txt").toFile().exists());
	}
}
