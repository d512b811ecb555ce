package com.privavik.pulse2.common.http;

import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The client's communications with its server and the sites it downloads from: the server (and
 * its fallback) and the active connection settings every request goes through.
 */
public class CommunicationsServices {

	private static final String BUNDLE_ID = "com.privavik.pulse2.common.http";

	private static final CommunicationsLibrary library = new CommunicationsLibrary();
	private static URI activeServerURI;
	private static URI fallbackServerURI;
	private static AbstractConnectionSettings activeSettings;

	private CommunicationsServices() {
	}

	/**
	 * Sets the server and its fallback. The settings saved by an earlier run
	 * (ConnectionSettingsSerializer) become active unless ignoreSavedSettings is set; else, and
	 * when none are saved, a direct connection.
	 */
	public static synchronized void initialize(URI serverURI, URI fallbackURI, boolean ignoreSavedSettings) {
		activeServerURI = serverURI;
		fallbackServerURI = fallbackURI;
		AbstractConnectionSettings settings = ignoreSavedSettings ? null : ConnectionSettingsSerializer.loadConnectionSettings(library);
		if (settings == null)
			settings = new ConnectionSettings(library, null, null, serverURI);
		settings.setServerURI(serverURI);
		activeSettings = settings;
	}

	public static synchronized boolean isInitialized() {
		return activeSettings != null;
	}

	public static CommunicationsLibrary getActiveLibrary() {
		return library;
	}

	public static synchronized AbstractConnectionSettings getActiveSettings() {
		return activeSettings;
	}

	/** Makes settings active; they are saved for later runs when they say so (isPersistSettings). */
	public static synchronized void setActiveConnectionSettings(AbstractConnectionSettings settings) {
		activeSettings = settings;
		if (settings.getServerURI() != null)
			activeServerURI = settings.getServerURI();
		ConnectionSettingsSerializer.saveConnectionSettings(settings, false);
	}

	public static synchronized URI getActiveServerURI() {
		return activeServerURI;
	}

	public static synchronized URI getFallbackServerURI() {
		return fallbackServerURI;
	}

	/**
	 * Tests each proxy of the request (and a direct connection when it asks for one) against the
	 * active server; in the background the results fill in while the caller polls them.
	 */
	public static NetworkDetectionResults autoDetectConnectionSettings(ConnectionSettingsDetectionRequest request, boolean inBackground, IProgressMonitor monitor) {
		final NetworkDetectionResults results = new NetworkDetectionResults();
		final URI server = getActiveServerURI();
		final List<AbstractConnectionSettings> candidates = new ArrayList<AbstractConnectionSettings>();
		for (IProxyData proxy : request.getProxies())
			candidates.add(new ConnectionSettings(library, new IProxyData[] { proxy }, request.getNonProxiedHosts(), server));
		if (request.isTestDirect())
			candidates.add(new ConnectionSettings(library, null, request.getNonProxiedHosts(), server));
		Runnable detection = new Runnable() {
			public void run() {
				try {
					for (AbstractConnectionSettings candidate : candidates) {
						ConnectionStatus status = candidate.testConnectionToServer(server, null);
						results.add(candidate, status);
					}
				} finally {
					results.setComplete();
				}
			}
		};
		if (inBackground) {
			Thread thread = new Thread(detection, "Connection settings detection");
			thread.setDaemon(true);
			thread.start();
		} else {
			detection.run();
		}
		return results;
	}

	/**
	 * The contents at uri, read through the active settings. An HTTP error is a CoreException, an
	 * unreachable host an IOException.
	 */
	public static InputStream getContents(URI uri, IProgressMonitor monitor) throws IOException, CoreException {
		return open(uri, 0);
	}

	/**
	 * As getContents, but a read that breaks off is taken up again where it stopped (an HTTP Range
	 * request), up to three times.
	 */
	public static InputStream getContentsWithResume(final URI uri, IProgressMonitor monitor) throws IOException, CoreException {
		return new FilterInputStream(open(uri, 0)) {
			private long position;
			private int resumes;

			public int read() throws IOException {
				byte[] one = new byte[1];
				int count = read(one, 0, 1);
				return count < 0 ? -1 : one[0] & 0xff;
			}

			public long skip(long n) throws IOException {
				long skipped = in.skip(n);
				if (skipped > 0)
					position += skipped;
				return skipped;
			}

			public int read(byte[] buffer, int offset, int length) throws IOException {
				while (true) {
					try {
						int count = in.read(buffer, offset, length);
						if (count > 0)
							position += count;
						return count;
					} catch (IOException e) {
						if (++resumes > 3)
							throw e;
						try {
							in.close();
						} catch (IOException ignored) {
						}
						try {
							in = open(uri, position);
						} catch (CoreException ce) {
							throw new IOException(ce.getMessage(), ce);
						}
					}
				}
			}
		};
	}

	private static InputStream open(URI uri, long from) throws IOException, CoreException {
		AbstractConnectionSettings settings = getActiveSettings();
		URLConnection connection = settings != null ? settings.openConnection(uri) : uri.toURL().openConnection();
		if (from > 0)
			connection.setRequestProperty("Range", "bytes=" + from + "-");
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			int code = http.getResponseCode();
			if (code >= 400 || (from > 0 && code != HttpURLConnection.HTTP_PARTIAL)) {
				http.disconnect();
				throw new CoreException(new Status(IStatus.ERROR, BUNDLE_ID, code, "Unable to read " + uri + ": " + code + " " + http.getResponseMessage(), null));
			}
		}
		return connection.getInputStream();
	}
}
