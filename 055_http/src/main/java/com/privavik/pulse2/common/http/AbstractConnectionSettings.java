package com.privavik.pulse2.common.http;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.util.ConnectionStatus;
import com.privavik.pulse2.common.util.ConnectionTestResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * How the client reaches its server: the communications library, the proxies (one per type:
 * HTTP, HTTPS, SOCKS), the hosts reached without a proxy and the server's URI.
 */
public abstract class AbstractConnectionSettings implements Cloneable {

	/** The path below the server URI that answers a connectivity check. */
	public static final String CHECK_PATH_PROPERTY = "com.privavik.pulse.client.server.connectivity.check.url";

	private final CommunicationsLibrary library;
	private IProxyData[] proxies;
	private String[] nonProxiedHosts;
	private URI serverURI;
	private boolean persistSettings = true;
	/** The type of the proxy that answered 407 at the last test, or null. */
	private String proxyAuthRequired;

	protected AbstractConnectionSettings(CommunicationsLibrary library, IProxyData[] proxies, String[] nonProxiedHosts, URI serverURI) {
		this.library = library;
		this.proxies = proxies == null ? new IProxyData[0] : proxies;
		this.nonProxiedHosts = nonProxiedHosts == null ? new String[0] : nonProxiedHosts;
		this.serverURI = serverURI;
	}

	/** True when the proxies are those the operating system is set to use. */
	public abstract boolean isSystemProxySettings();

	public CommunicationsLibrary getLibrary() {
		return library;
	}

	public IProxyData[] getProxies() {
		return proxies;
	}

	public String[] getNonProxiedHosts() {
		return nonProxiedHosts;
	}

	public URI getServerURI() {
		return serverURI;
	}

	public void setServerURI(URI serverURI) {
		this.serverURI = serverURI;
	}

	public boolean isPersistSettings() {
		return persistSettings;
	}

	/** False: the settings hold for this run only and are not saved when they become active. */
	public void setPersistSettings(boolean persistSettings) {
		this.persistSettings = persistSettings;
	}

	/**
	 * Whether this settings' proxy of proxy's type asked for credentials (407) when last tested.
	 */
	public boolean isProxyRequiringAuth(IProxyData proxy) {
		return proxyAuthRequired != null && proxyAuthRequired.equals(proxy.getType());
	}

	/** The proxy of that type (IProxyData.HTTP_PROXY_TYPE, ...), or null. */
	public IProxyData getProxy(String type) {
		for (IProxyData proxy : proxies) {
			if (proxy.getType().equals(type) && proxy.getHost() != null)
				return proxy;
		}
		return null;
	}

	/**
	 * Opens uri through the proxy these settings give its scheme (none for the hosts reached
	 * directly); an HTTP proxy with a user gets its credentials as Proxy-Authorization.
	 */
	public URLConnection openConnection(URI uri) throws IOException {
		IProxyData proxyData = isNonProxied(uri.getHost()) ? null : getProxy("https".equals(uri.getScheme()) ? IProxyData.HTTPS_PROXY_TYPE : IProxyData.HTTP_PROXY_TYPE);
		if (proxyData == null && !isNonProxied(uri.getHost()))
			proxyData = getProxy(IProxyData.SOCKS_PROXY_TYPE);
		if (proxyData == null)
			return uri.toURL().openConnection(Proxy.NO_PROXY);
		Proxy.Type type = IProxyData.SOCKS_PROXY_TYPE.equals(proxyData.getType()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
		URLConnection connection = uri.toURL().openConnection(new Proxy(type, new InetSocketAddress(proxyData.getHost(), proxyData.getPort())));
		if (type == Proxy.Type.HTTP && proxyData.getUserId() != null) {
			String credentials = proxyData.getUserId() + ":" + (proxyData.getPassword() == null ? "" : proxyData.getPassword());
			connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return connection;
	}

	private boolean isNonProxied(String host) {
		for (String nonProxied : nonProxiedHosts) {
			if (host != null && (host.equalsIgnoreCase(nonProxied) || (nonProxied.startsWith("*") && host.endsWith(nonProxied.substring(1)))))
				return true;
		}
		return false;
	}

	/**
	 * Checks the server at serverURI: its connectivity check path (CHECK_PATH_PROPERTY,
	 * /pulse/action/model by default) must answer as a Pulse server.
	 */
	public ConnectionStatus testConnectionToServer(URI serverURI, IProgressMonitor monitor) {
		String path = DelegatingPropertyService.getInstance().getStringProperty(CHECK_PATH_PROPERTY, "/pulse/action/model");
		try {
			return ping(new URI(serverURI.getScheme(), serverURI.getUserInfo(), serverURI.getHost(), serverURI.getPort(), path, null, null));
		} catch (URISyntaxException e) {
			return new ConnectionStatus(false, serverURI, "Invalid server address", e.getMessage(), false, e);
		}
	}

	/**
	 * GETs uri with a ping parameter; a Pulse server answers with a ConnectionTestResponse that
	 * echoes the ping and carries data matching its checksum. 407 is a proxy asking for
	 * credentials.
	 */
	ConnectionStatus ping(URI uri) {
		String ping = UUID.randomUUID().toString();
		try {
			URI pingURI = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), "ping=" + ping, null);
			HttpURLConnection connection = (HttpURLConnection) openConnection(pingURI);
			proxyAuthRequired = null;
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			try {
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
					IProxyData proxy = getProxy("https".equals(uri.getScheme()) ? IProxyData.HTTPS_PROXY_TYPE : IProxyData.HTTP_PROXY_TYPE);
					proxyAuthRequired = proxy == null ? null : proxy.getType();
					return ConnectionStatus.newProxyAuthRequiredStatus(uri, code);
				}
				if (code != HttpURLConnection.HTTP_OK)
					return new ConnectionStatus(false, uri, "The server answered " + code, connection.getResponseMessage(), false, null, code);
				try (InputStream in = connection.getInputStream()) {
					ConnectionTestResponse response = ConnectionTestResponse.read(in);
					if (!ConnectionTestResponse.DEFAULT_HEADER.equals(response.getHeader()) || !ping.equals(response.getPing())
							|| response.getChecksum() != response.getDataCRC())
						return new ConnectionStatus(false, uri, "Not a Pulse server", "Unexpected answer from " + uri, false, null, code);
				}
				return new ConnectionStatus(true, uri, null, null, false, null, code);
			} finally {
				connection.disconnect();
			}
		} catch (IOException | URISyntaxException | ClassCastException e) {
			return new ConnectionStatus(false, uri, "Unable to connect", e.toString(), false, e);
		}
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AbstractConnectionSettings) || obj.getClass() != getClass())
			return false;
		AbstractConnectionSettings other = (AbstractConnectionSettings) obj;
		return Objects.equals(library, other.library) && Objects.equals(serverURI, other.serverURI)
				&& Arrays.equals(nonProxiedHosts, other.nonProxiedHosts) && Arrays.equals(describe(proxies), describe(other.proxies));
	}

	public int hashCode() {
		return Objects.hash(library, serverURI, Arrays.hashCode(describe(proxies)));
	}

	private static String[] describe(IProxyData[] proxies) {
		String[] result = new String[proxies.length];
		for (int i = 0; i < proxies.length; i++)
			result[i] = proxies[i].getType() + "://" + proxies[i].getUserId() + "@" + proxies[i].getHost() + ":" + proxies[i].getPort();
		return result;
	}
}
