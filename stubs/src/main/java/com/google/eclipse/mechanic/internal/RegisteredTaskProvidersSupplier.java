package com.google.eclipse.mechanic.internal;

import com.google.eclipse.mechanic.IResourceTaskProvider;
import com.google.eclipse.mechanic.IResourceTaskReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Workspace Mechanic's task providers: one per task directory, the directories of
 * -Dmechanic.task.dirs (separated as in a path), else ~/.mechanic. A directory's task files are
 * its files with the asked extension.
 */
public class RegisteredTaskProvidersSupplier implements Supplier<List<IResourceTaskProvider>> {

	private static final RegisteredTaskProvidersSupplier instance = new RegisteredTaskProvidersSupplier();

	public static RegisteredTaskProvidersSupplier getInstance() {
		return instance;
	}

	public List<IResourceTaskProvider> get() {
		String dirs = System.getProperty("mechanic.task.dirs",
				new File(System.getProperty("user.home"), ".mechanic").getPath());
		List<IResourceTaskProvider> providers = new ArrayList<IResourceTaskProvider>();
		for (String dir : dirs.split(File.pathSeparator)) {
			providers.add(new DirectoryTaskProvider(new File(dir)));
		}
		return providers;
	}

	private static class DirectoryTaskProvider implements IResourceTaskProvider {

		private final File directory;

		DirectoryTaskProvider(File directory) {
			this.directory = directory;
		}

		public List<IResourceTaskReference> getTaskReferences(String extension) {
			List<IResourceTaskReference> references = new ArrayList<IResourceTaskReference>();
			File[] files = directory.listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (final File file : files) {
					if (file.isFile() && file.getName().endsWith(extension)) {
						references.add(new IResourceTaskReference() {
							public String getPath() {
								return file.getPath();
							}

							public InputStream newInputStream() throws IOException {
								return new FileInputStream(file);
							}
						});
					}
				}
			}
			return references;
		}
	}
}
