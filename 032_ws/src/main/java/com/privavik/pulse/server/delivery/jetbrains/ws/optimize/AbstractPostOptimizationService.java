/*
 * Shared helpers for services that post-process a software pack already stored under the data
 * directory. They locate a pack version's folder and clear old output. They extract zip entries to
 * files while a wrapping stream reports bytes read to a progress monitor. They also describe a
 * target platform as a p2 unit for filter queries.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.optimize;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.optimizer.PostOptimizePack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.framework.Version;

public abstract class AbstractPostOptimizationService {

	/**
	 * Resolved once per instance at construction; every pack path built below is relative to it.
	 */
	protected final File basePath = ModelTransaction.getDataDirectory();

	protected PostOptimizePack data;

	/**
	 * Builds an in-memory unit carrying only the three osgi.* properties, so a unit's platform
	 * filter such as (osgi.os=linux) can be evaluated against it.
	 */
	protected static IInstallableUnit contextIU(String ws, String os,
			String arch) {
		InstallableUnit unitMock = new InstallableUnit();
		unitMock.setId("org.eclipse.equinox.p2.context.iu");
		unitMock.setProperty("osgi.ws", ws);
		unitMock.setProperty("osgi.os", os);
		unitMock.setProperty("osgi.arch", arch);

		return unitMock;
	}

	/**
	 * Copies only the entry the stream is positioned on, since ZipInputStream.read returns -1 at
	 * the end of that entry; the file is flushed and closed even if a read fails, then stamped
	 * with the entry's time.
	 */
	protected static void unzipToFile(ZipEntry zipEntry, ZipInputStream zipIn,
			byte[] buff, File target) throws FileNotFoundException, IOException {

		FileOutputStream fout = new FileOutputStream(target);
		BufferedOutputStream bout = new BufferedOutputStream(fout,
				1048576);
		try {

			int size = 0;
			while ((size = zipIn.read(buff)) != -1) {
				bout.write(buff, 0, size);
			}
		} finally {
			bout.flush();
			bout.close();
		}
		target.setLastModified(zipEntry.getTime());
	}

	protected void deleteTargetDir(File targetDir) {
		if (!targetDir.exists()) {
			return;
		}
		PlatformServices.getInstance().deleteAll(targetDir,
				new NullProgressMonitor());
	}

	/**
	 * Example: packID "p1" and version "1.0.0" give <data directory>/packs/p1/v1.0.0.
	 */
	protected File getSoftwarePackTargetDirectory(String packID, String version) {
		return new File(basePath, "packs/" + packID + "/v" + version);
	}

	/**
	 * Returns the version comparing equal to the given one, or null when the pack or that version
	 * is absent; any failure while reading the model is rethrown unchecked.
	 */
	protected SoftwarePackVersion getPackVersion(ModelTransaction txn,
			String packID, Version version) {
		SoftwarePackVersion packVersion = null;
		try {
			SoftwarePack pack = txn.getComposite(
					SoftwarePack.class, packID);
			if (pack != null) {
				for (SoftwarePackVersion v : pack.getVersions()) {
					if (version.compareTo(v.getVersion()) == 0) {
						packVersion = v;
						break;
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return packVersion;
	}

	/**
	 * Reports one unit of work per byte actually delivered; end of stream (-1) and empty reads
	 * report nothing.
	 */
	protected static class ProgressReportingInputStream extends
			FilterInputStream {

		protected IProgressMonitor monitor;

		public ProgressReportingInputStream(InputStream inputStream,
				IProgressMonitor monitor) {
			super(inputStream);
			this.monitor = monitor;
		}

		public int read() throws IOException {
			int data = in.read();
			if (data >= 0) {
				monitor.worked(1);
			}
			return data;
		}

		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			int readed = in.read(buffer, offset, length);
			if (readed > 0) {
				monitor.worked(readed);
			}
			return readed;
		}

		public void close() throws IOException {
			in.close();
		}

	}

	/**
	 * Each constant is an OS, windowing system and architecture triple in the form contextIU
	 * takes.
	 */
	protected enum OptimizationTargets {

		WIN32("win32", "win32", "x86"), LINUX("linux", "gtk", "x86"), MACOSX(
				"macosx", "cocoa", "x86_64");

		private OptimizationTargets(String os, String ws, String arch) {
			this.os = os;
			this.ws = ws;
			this.arch = arch;
		}

		private String os;
		private String ws;
		private String arch;

		public String getOs() {
			return os;
		}

		public String getWs() {
			return ws;
		}

		public String getArch() {
			return arch;
		}

	}

}
