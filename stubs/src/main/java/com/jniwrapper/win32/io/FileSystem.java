/*
 * Stand-in for com.jniwrapper.win32.io.FileSystem of JNIWrapper (a commercial native library that
 * no registry serves): only the member the project calls. The volume serial number is read from
 * the output of Windows' "vol" command.
 */
package com.jniwrapper.win32.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSystem {
	private static final Pattern SERIAL = Pattern.compile("([0-9A-Fa-f]{4})-([0-9A-Fa-f]{4})\\s*$");

	/** Returns the serial number of the volume holding the given root, or 0 when unreadable. */
	public static long getSerialNumber(File root) {
		String drive = root.getPath().replaceAll("[\\\\/]+$", "");
		try {
			Process process = new ProcessBuilder("cmd", "/c", "vol", drive)
					.redirectErrorStream(true).start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(output);
			}
			process.waitFor();
			Matcher matcher = SERIAL.matcher(output.toString().trim());
			if (matcher.find())
				return Long.parseLong(matcher.group(1) + matcher.group(2), 16);
		} catch (IOException ex) {
			/* no such volume or not Windows - unreadable */
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		return 0;
	}
}
