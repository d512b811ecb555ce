/*
 * An Ant task that logs in to the delivery server and sets up the shared client singletons that
 * the other tasks in the same JVM reuse. It first reads the client version from a bundled
 * properties file, then points the install client at either a URL or a host and port, and clears
 * any event listeners left over from an earlier session. Next it sends hashes of the token and
 * passphrase and stores the returned authentication on the shared web service client. On success
 * it starts event tracking and waits briefly for the first event, because the promote task relies
 * on those events.
 */
package com.privavik.delivery.anttasks;

import com.privavik.delivery.anttasks.internal.ActiveEvents;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginResponse;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.osgi.framework.Version;

public class SDCLoginTask extends Task {

	/**
	 * Appended to both the token and the passphrase before hashing, so changing it changes every
	 * hash this task sends.
	 */
	private static final String SALT = "flavor-the-mix";
	private String url, host, token, passphrase;
	/**
	 * -1 marks the port as unset; execute accepts host and port only when both are set.
	 */
	private int port = -1;

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	@Override
	public void execute() throws BuildException {
		try {
			// Either a URL, or a host together with a port, is required, and a URL wins when both
			// are given.
			if (url == null && (host == null || port == -1))
				throw new BuildException("Must provide Server URI information");

			// Fallback version, kept when the resource is absent or unreadable or sdc.version is
			// empty. A missing resource makes propsUrl null, and the empty catch below swallows
			// the resulting exception too.
			String clientVersion = "4.6.0.unknown";
			try {
				URL propsUrl = getClass()
						.getClassLoader()
						.getResource(
								"com/privavik/delivery/anttasks/sdc.properties");
				Properties props = new Properties();
				InputStream is = propsUrl.openStream();
				try {
					props.load(is);
					String sdcVersion = props.getProperty("sdc.version");
					if (sdcVersion != null && sdcVersion.length() > 0)
						clientVersion = sdcVersion;
				} finally {
					is.close();
				}
			} catch (Exception e) {
			}

			// Published as a JVM-wide system property before any client below is configured with
			// the version.
			System.setProperty("pulse.build.qualifier", clientVersion);

			System.out.println("SDC Ant Tasks version " + clientVersion);

			if (url != null) {
				// A malformed URL throws here and reaches the generic catch, which reports "Could
				// not log in to server" with the URL.
				URL sdcUrl = URIUtil.fromString(this.url).toURL();
				MaynstallActionServices.getInstance().setMaynstallClient(
						new MaynstallClient(sdcUrl));
				if (sdcUrl.getPath() != null && sdcUrl.getPath().length() > 0) {
					DeliveryWebServiceClient
							.initializeDefaultURIProvider(new DeliveryURLService(
									this.url));
				}
			} else {
				// The host and port form always uses plain http.
				MaynstallActionServices.getInstance().setMaynstallClient(
						new MaynstallClient(host, port, "http"));
			}

			// OSGi Version parsing expects major.minor.micro.qualifier, as in "4.6.0.unknown"; a
			// property value in another form throws and is reported as a login failure.
			DeliveryWebServiceClient.getInstance().setClientVersion(
					new Version(clientVersion));

			// to make sure we don't have any previous user infected events
			EventsService.getInstance().stopListening();
			ActiveEvents.getInstance().stop();

			APITokenLoginRequest request = new APITokenLoginRequest();
			// Each hash is the hex MD5 of the UTF-8 bytes of value plus salt; a null token or
			// passphrase is hashed as the text "null" through string concatenation.
			String tokenHash = BinarySignatureService
					.calculateHexedMD5((token + SALT).getBytes("UTF-8"));

			request.setPassphraseHash(BinarySignatureService
					.calculateHexedMD5((passphrase + SALT).getBytes("UTF-8")));
			request.setTokenHash(tokenHash);
			APITokenLoginResponse response = DeliveryWebServiceClient
					.getInstance().invoke(request);

			// Only an OK status stores the authentication on the shared client, which the later
			// tasks in the build reuse.
			if (response.getStatus().isOK()) {
				DeliveryWebServiceClient.getInstance().setAuthentication(
						response.getAuthentication());
				System.out.println("Successfully logged in as "
						+ response.getAuthentication().getUser());
				ActiveEvents.getInstance().start();

				EventsService.getInstance().startListening(-1L);
				// The counter is decremented before it is checked, so the task sleeps at most 14
				// times, about 14 seconds, and fails on the 15th check if no event has arrived.
				int polls = 15;
				while (!EventsService.getInstance().hasReceived()) {
					if (--polls == 0) {
						System.err
								.println("Unable to receive events from server; aborting");
						throw new CoreException(new Status(IStatus.ERROR,
								"com.privavik.pulse.client.delivery.ws",
								"Unable to receive events from server; aborting"));
					}
					Thread.sleep(1000);
				}
			} else {
				System.err.println("Unable to log in: "
						+ response.getStatus().getMessage());
				// The server's own status is carried in the CoreException and becomes the
				// BuildException message below.
				throw new CoreException(response.getStatus());
			}

		} catch (CoreException e) {
			// CoreException is caught first so its message passes through unchanged; any other
			// failure gets a message naming the server address, with the cause attached.
			throw new BuildException(e.getMessage());
		} catch (Exception e) {
			throw new BuildException(
					(url != null ? "Could not log in to server " + url
							: "Could not log in to server http://" + host + ":"
									+ port), e);
		}
	}

}
