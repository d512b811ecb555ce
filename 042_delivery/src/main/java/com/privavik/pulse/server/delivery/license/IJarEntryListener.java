package com.privavik.pulse.server.delivery.license;

import java.io.InputStream;
import java.util.jar.JarEntry;

/**
 * Receives each signed entry of a secure jar read by LicensesServices.secureRead, with a stream
 * over that entry's content.
 */
public interface IJarEntryListener {

	void accept(JarEntry entry, InputStream in);

}
