/*
 * Stand-in for com.jniwrapper.util.ProcessorInfo of JNIWrapper (a commercial native library that
 * no registry serves): only the members the project calls. The processor's family, model and
 * stepping are read from /proc/cpuinfo, or on Windows from PROCESSOR_IDENTIFIER.
 */
package com.jniwrapper.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessorInfo {
	private final int family;
	private final int model;
	private final int stepping;

	private ProcessorInfo(int family, int model, int stepping) {
		this.family = family;
		this.model = model;
		this.stepping = stepping;
	}

	/** Returns this machine's processor information, or null when it cannot be read. */
	public static ProcessorInfo getInstance() {
		String text = System.getenv("PROCESSOR_IDENTIFIER");
		if (text == null) {
			try {
				text = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")));
			} catch (IOException ex) {
				return null;
			}
		}
		Integer family = find(text, "family");
		Integer model = find(text, "model");
		Integer stepping = find(text, "stepping");
		if (family == null || model == null || stepping == null)
			return null;
		return new ProcessorInfo(family, model, stepping);
	}

	/** First number after the word, as in "cpu family : 6" or "Family 6 Model 158". */
	private static Integer find(String text, String word) {
		Matcher matcher = Pattern.compile("(?i)\\b" + word + "\\s*:?\\s*(\\d+)").matcher(text);
		return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
	}

	public int getFamily() {
		return family;
	}

	public int getModel() {
		return model;
	}

	public int getStepping() {
		return stepping;
	}
}
