package com.privavik.pulse2.tools.site.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.eclipse.internal.provisional.equinox.p2.jarprocessor.JarProcessor;
import org.eclipse.internal.provisional.equinox.p2.jarprocessor.JarProcessorExecutor;

/**
 * p2's jar processor with the pack200 step it no longer has: repack (a pack200 round trip that
 * normalizes a jar so that it can be signed and packed again) writes the jar into the output
 * directory and keeps it as the options' lastResult.
 */
public class PulsePackerWrapper extends JarProcessorExecutor {

	/**
	 * The processor's options, and the file the last run made.
	 */
	public static class Options extends JarProcessorExecutor.Options {
		public File lastResult;
	}

	protected void process(File input, FileFilter filter, boolean verbose, JarProcessor processor, Properties packProperties)
			throws FileNotFoundException {
		if (!input.exists())
			throw new FileNotFoundException(input.getPath());
		if (!options.repack)
			return;
		File output = new File(options.outputDir, input.getName());
		try {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (JarFile jar = new JarFile(input)) {
				PulsePacker.getPackProcessor(packProperties).pack(jar, packed);
			}
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(output))) {
				Pack200.newUnpacker().unpack(new ByteArrayInputStream(packed.toByteArray()), out);
			}
			((Options) options).lastResult = output;
		} catch (IOException e) {
			if (verbose)
				e.printStackTrace();
		}
	}
}
