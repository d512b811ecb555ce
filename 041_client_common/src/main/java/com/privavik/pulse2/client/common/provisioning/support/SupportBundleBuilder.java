package com.privavik.pulse2.client.common.provisioning.support;

import com.privavik.pulse2.common.support.ISupportBundleBuilder;
import com.privavik.pulse2.common.support.ISupportBundleContributor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Writes a support bundle: a zip file of what the contributors add, and of the files of a log
 * folder when one is given.
 */
public class SupportBundleBuilder implements ISupportBundleBuilder {

	/**
	 * How much a bundle holds: LOW what the contributors add and the logs.
	 */
	public enum SupportBundleGranularity {
		LOW
	}

	private final File logDirectory;
	private final List<ISupportBundleContributor> contributors;
	private File targetFile;
	private ZipOutputStream zip;
	private long maximumFileSize;

	/**
	 * @param logDirectory a folder whose files go into the bundle under logs/, null for none
	 */
	public SupportBundleBuilder(File logDirectory, SupportBundleGranularity granularity,
			Collection<? extends ISupportBundleContributor> contributors) {
		this.logDirectory = logDirectory;
		this.contributors = new ArrayList<ISupportBundleContributor>(contributors);
	}

	/**
	 * Writes the bundle into directory as prefix-&lt;time&gt;.zip.
	 *
	 * @param maximumFileSize files larger than this many bytes are left out, -1 for no limit
	 */
	public void generate(File directory, String prefix, int maximumFileSize, IProgressMonitor monitor)
			throws IOException {
		SubMonitor progress = SubMonitor.convert(monitor, contributors.size() + 1);
		this.maximumFileSize = maximumFileSize;
		directory.mkdirs();
		targetFile = new File(directory, prefix + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(targetFile))) {
			zip = out;
			for (ISupportBundleContributor contributor : contributors)
				contributor.addSupportFiles(this, progress.newChild(1));
			File[] logs = logDirectory == null ? null : logDirectory.listFiles();
			if (logs != null)
				for (File log : logs)
					if (log.isFile())
						addFile(log, "logs/" + log.getName());
			progress.worked(1);
		} finally {
			zip = null;
		}
	}

	/**
	 * The bundle generate wrote, null before.
	 */
	public File getTargetFile() {
		return targetFile;
	}

	public void addFile(File file, String path) throws IOException {
		if (maximumFileSize >= 0 && file.length() > maximumFileSize)
			return;
		try (InputStream in = new FileInputStream(file)) {
			addStream(in, path);
		}
	}

	public void addStream(InputStream in, String path) throws IOException {
		if (zip == null)
			throw new IllegalStateException("Files are added while the bundle is generated");
		zip.putNextEntry(new ZipEntry(path));
		in.transferTo(zip);
		zip.closeEntry();
	}
}
