/*
 * Static URI helpers with no state of their own: every method hands its arguments to the Eclipse
 * runtime method of the same name and returns that result untouched, so its behavior, including
 * null handling, is exactly the library's.
 */
package com.privavik.pulse.compatibility;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.IPath;

/**
 * Delegates to org.eclipse.core.runtime.URIUtil.
 */
public final class URIUtil {
	/**
	 * Private so the class serves only as a holder for static methods.
	 */
	private URIUtil() {
		// Don't create any of these
	}

	public static URI append(URI uri, String path) {
		return org.eclipse.core.runtime.URIUtil.append(uri, path);
	}
	
	/**
	 * A URISyntaxException from the library reaches the caller unchanged.
	 */
	public static URI fromString(String path) throws URISyntaxException {
		return org.eclipse.core.runtime.URIUtil.fromString(path);
	}
	
	public static boolean isFileURI(URI uri) {
		return org.eclipse.core.runtime.URIUtil.isFileURI(uri);
	}
	
	public static String lastSegment(URI uri) {
		return org.eclipse.core.runtime.URIUtil.lastSegment(uri);
	}
	
	public static URI removeFileExtension(URI uri) {
		return org.eclipse.core.runtime.URIUtil.removeFileExtension(uri);
	}
	
	public static boolean sameURI(URI firstUri, URI secondUri) {
		return org.eclipse.core.runtime.URIUtil.sameURI(firstUri, secondUri);
	}
	
	public static File toFile(URI uri) {
		return org.eclipse.core.runtime.URIUtil.toFile(uri);
	}
	
	public static URI toJarURI(URI fileURL, IPath pathToJar) {
		return org.eclipse.core.runtime.URIUtil.toJarURI(fileURL, pathToJar);
	}
	
	/**
	 * Passes the library's URISyntaxException through unchanged when the URL cannot be expressed
	 * as a URI.
	 */
	public static URI toURI(URL url) throws URISyntaxException {
		return org.eclipse.core.runtime.URIUtil.toURI(url);
	}
	
	/**
	 * A MalformedURLException from the library reaches the caller unchanged.
	 */
	public static URL toURL(URI uri) throws MalformedURLException {
		return org.eclipse.core.runtime.URIUtil.toURL(uri);
	}
	
	public static String toUnencodedString(URI uri) {
		return org.eclipse.core.runtime.URIUtil.toUnencodedString(uri);
	}

	/**
	 * The argument order is attachment first, then base, matching the library call.
	 */
	public static URI makeAbsolute(URI attachment, URI base) {
		return org.eclipse.core.runtime.URIUtil.makeAbsolute(attachment, base);
	}

	public static URI makeRelative(URI attachment, URI base) {
		return org.eclipse.core.runtime.URIUtil.makeRelative(attachment, base);
	}
}
