/*
 * Sets up network access for an unattended installation and tests it. Proxy URL, user and password
 * from the unattended settings are copied into the simple network settings context, or cleared
 * when no proxy URL is given. A background Job then tries to reach the active server, falling back
 * to a second server, using proxy auto-detection with the configured proxy. It records the
 * response and the effective proxy values in the test-results context. On a connection it also
 * configures the session and the client. The processor thread polls a shared lock until the job
 * stores either a SequenceResult or a failure status. Cancelling cancels the job, and an earlier
 * response skips the whole test.
 */
package com.privavik.pulse.installer.processor.online.unattended;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsTestResultsContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.services.internal.PulseClient;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ConnectionSettingsDetectionRequest;
import com.privavik.pulse2.common.http.NetworkDetectionResults;
import com.privavik.pulse2.common.util.ConnectionStatus;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.net.URI;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.client.core.MaynstallActionServices;

/**
 * Checks network settings through an unattended task by getting all called contexts, setting up
 * default settings
 *
 */
@ContextConsumer( { IUnattendedSettingsContext.class } )
@ContextProvider( { ISimpleNetworkSettingsContext.class,
		ISimpleNetworkSettingsTestResultsContext.class } )
public class UnattendedCheckNetworkSettingsProcessor extends
		ProcessorWithFatalErrorHandling {
	/**
	 * The result object, will hold either a SequenceResult for success or an
	 * IStatus for failure
	 */
	protected volatile Object result;

	/** The lock for the wrapping job */
	protected Object lock = new Object();

	/**
	 * The job to be created
	 */
	protected ConnectivityTestJob cJob;

	// Called from the job thread. notifyAll wakes the processor thread waiting in
	// runWithErrorHandling right away instead of after its next timeout.
	protected void setResult( Object result ) {
		synchronized (lock) {
			this.result = result;
			lock.notifyAll();
		}
	}

	// Only null and the empty string count as empty. A value of " " has content.
	public boolean hasContent( String s ) {
		if (s != null && s.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getTotalWork() {
		return 150;
	}

	@Override
	protected boolean describeError( IStatus errorStatus,
			IUnexpectedErrorContext exposedErrorInfo ) {
		// No error gets a specific description here, so every failure is left to the base class.
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling( IProgressMonitor monitor )
			throws Exception {

		ISimpleNetworkSettingsContext settingsContext = getContextProvider()
				.getContext( ISimpleNetworkSettingsContext.class );

		ISimpleNetworkSettingsTestResultsContext settingsTestResultsContext = getContextProvider()
				.getContext(
						ISimpleNetworkSettingsTestResultsContext.class );

		// A response stored by an earlier pass through this step is reused, so connectivity is
		// tested once.
		if (settingsTestResultsContext.getResponse() != null) {
			// already tested this time - no need to test again
			return SequenceResult.createNext();
		}

		// Read settings
		IUnattendedSettingsContext unSettingsContext = getContextProvider()
				.getContext( IUnattendedSettingsContext.class );

		String strProxyUrl = unSettingsContext.getSetting( "proxy.url" );
		String strProxyUser = unSettingsContext.getSetting( "proxy.user" );
		String strProxyPassword = unSettingsContext.getSetting( "proxy.password" );

		// Without a proxy URL, all proxy fields are reset to the cleared state, so values left
		// from before do not leak into the test.
		if (strProxyUrl != null) {
			URI proxyUri = URIUtil.fromString( strProxyUrl );

			if (proxyUri != null) {
				settingsContext.setProxyServer( proxyUri.getHost() );
				// A proxy URL with no explicit port gives -1 from URI.getPort, the same value
				// clearNetworkSettings stores.
				settingsContext.setProxyPort( proxyUri.getPort() );
				settingsContext.setProxyUserName( strProxyUser );
				settingsContext.setProxyPassword( strProxyPassword );
			} else {
				clearNetworkSettings( settingsContext );
			}
		} else {
			clearNetworkSettings( settingsContext );
		}

		SubMonitor subMonitor = SubMonitor.convert( monitor, 100 );

		// Reset before scheduling, so a result left from an earlier run cannot end the wait loop
		// at once.
		result = null;
		cJob = new ConnectivityTestJob();
		cJob.setSettingsContext( settingsContext );
		cJob.schedule();

		// Await the result here
		while (result == null) {
			synchronized (lock) {
				try {
					// The wait is bounded to 64 ms, so cancellation is checked even if no
					// notification arrives. Interrupts just lead to another loop pass.
					lock.wait( 64 );
				} catch (InterruptedException e) {
					// not interesting
				}
			}
			if (subMonitor.isCanceled()) {
				cJob.cancel();
				// Cancels the job and leaves. The job checks its own monitor and then returns
				// without calling setResult.
				return SequenceResult.createBreak();
			} else {
				// The remaining work is reset to 500 before each tick, so every pass uses 1/500 of
				// what is left. The bar keeps creeping forward without ever filling, however long
				// the test takes.
				subMonitor.setWorkRemaining( 500 );
				subMonitor.worked( 1 );
			}
		}
		if (result instanceof SequenceResult) {
			return (SequenceResult) result;
		} else {
			// On failure the job stores its ConnectionStatus. It is rethrown here so the
			// fatal-error handling of the base class reports it.
			throw new CoreException( (IStatus) result );
		}
	}

	/**
	 * Clears the network settings
	 *
	 * @param settingsContext
	 */
	protected void clearNetworkSettings(
			ISimpleNetworkSettingsContext settingsContext ) {
		settingsContext.setProxyServer( null );
		settingsContext.setProxyPort( -1 );
		settingsContext.setProxyUserName( null );
		settingsContext.setProxyPassword( null );
	}

	/**
	 * Copies all the network settings to the results context
	 *
	 * @param context
	 */
	protected void copyNetworkSettings(
			ISimpleNetworkSettingsTestResultsContext context ) {
		ISimpleNetworkSettingsContext settingsContext = getContextProvider()
				.getContext( ISimpleNetworkSettingsContext.class );
		AbstractConnectionSettings settings = CommunicationsServices
				.getActiveSettings();
		// With system proxy settings the values actually used come from the first detected proxy.
		// That proxy's host and port are also written back into the settings context. With no
		// proxies, the results are cleared with port 0, unlike the -1 used by
		// clearNetworkSettings.
		if (settings.isSystemProxySettings()) {
			IProxyData[] proxies = settings.getProxies();
			if (proxies != null && proxies.length > 0) {
				IProxyData proxyData = proxies[0];

				settingsContext.setProxyPort( proxyData.getPort() );
				settingsContext.setProxyServer( proxyData.getHost() );

				context.setProxyPassword( proxyData.getPassword() );
				context.setProxyPort( proxyData.getPort() );
				context.setProxyServer( proxyData.getHost() );
				context.setProxyUserName( proxyData.getUserId() );
			} else {
				context.setProxyPassword( null );
				context.setProxyPort( 0 );
				context.setProxyServer( null );
				context.setProxyUserName( null );
			}
		} else {
			// With explicit settings, the results simply mirror the values taken from the
			// unattended settings.
			context.setProxyPassword( settingsContext.getProxyPassword() );
			context.setProxyPort( settingsContext.getProxyPort() );
			context.setProxyServer( settingsContext.getProxyServer() );
			context.setProxyUserName( settingsContext.getProxyUserName() );
		}
	}

	// Runs the connectivity test off the processor thread and reports back only through setResult.
	class ConnectivityTestJob extends Job {
		private ISimpleNetworkSettingsContext simpleNetworkSettingsContext;

		public ConnectivityTestJob() {
			super( "Connectivity test job" );
		}

		@Override
		protected IStatus run( IProgressMonitor monitor ) {
			final URI serverURI = CommunicationsServices.getActiveServerURI();
			final URI serverFallbackURI = CommunicationsServices
					.getFallbackServerURI();
			if (monitor.isCanceled()) {
				return Status.OK_STATUS;
			}
			TestResult testResult = null;
			// runWithErrorHandling always sets the context before scheduling, so the
			// proxy-detection path runs. Without a context, the active connection settings are
			// tested as they are.
			if (this.simpleNetworkSettingsContext == null) {
				testResult = testConnectivity( serverURI, serverFallbackURI,
						monitor );
			} else {
				testResult = testConnectivity( serverURI, serverFallbackURI,
						this.simpleNetworkSettingsContext, monitor );
			}
			// A cancelled job writes nothing, and the waiting processor thread has already
			// returned a break.
			if (monitor.isCanceled()) {
				return Status.OK_STATUS;
			}
			ISimpleNetworkSettingsTestResultsContext context = getContextProvider()
					.getContext(
							ISimpleNetworkSettingsTestResultsContext.class );
			// A connected and OK status is recorded as response code 200 whatever code it carries.
			// Otherwise the status's own code is kept.
			if (testResult.result.isConnected() && testResult.result.isOK()) {
				context.setResponseCode( 200 );
			} else {
				context.setResponseCode( testResult.result.getResponseCode() );
			}
			context.setResponse( testResult.result );
			copyNetworkSettings( context );
			// The session and client setup needs only a connection, not an OK status.
			if (testResult.result.isConnected()) {

				// setup server settings
				System.setProperty( "maynstall.basepath", "/pulse/action/" );
				System.setProperty( "maynstall.rootelement", "pulse" );
				String pulseVersion;
				pulseVersion = PulseBuild
						.getVersion(
								"com.privavik.pulse2.client.common.provisioning" )
						.toString();
				// Records the version of the provisioning bundle in the session under
				// "pulse.version".
				MaynstallActionServices.getInstance().getSession()
						.put( "pulse.version", pulseVersion );

				CommunicationsServices
						.setActiveConnectionSettings( testResult.settings );

				URI uri = testResult.settings.getServerURI();
				// An undefined port (-1) is replaced by the default port for the URI.
				PulseClient client = new PulseClient( uri.getHost(),
						( uri.getPort() == -1 ? PulseURIUtil
								.getDefaultPort( uri ) : uri.getPort() ),
						uri.getScheme() );
				MaynstallActionServices.getInstance().setMaynstallClient(
						client );
				setResult( SequenceResult.createNext() );
			} else {
				// Here there should be an exception thrown
				setResult( context.getResponse() );
			}
			return Status.OK_STATUS;
		}

		/**
		 * Tests the current active settings against the primary server. On failure it tests a
		 * clone pointed at the fallback server. If the fallback is missing or also fails, it
		 * returns the primary's status and settings.
		 */
		protected TestResult testConnectivity( URI serverURI,
				URI serverFallbackURI, IProgressMonitor monitor ) {
			TestResult result = null;
			AbstractConnectionSettings settings = CommunicationsServices
					.getActiveSettings();
			ConnectionStatus status = settings.testConnectionToServer(
					serverURI, monitor );
			if (status != null && status.isConnected() && status.isOK()) {
				result = new TestResult( status, settings );
			} else {
				// Try fallback server
				AbstractConnectionSettings fallbackSettings = (AbstractConnectionSettings) settings.clone();
				if (serverFallbackURI != null && fallbackSettings != null) {
					InstallLog.sequence()
							.log( Level.INFO,
									"Unable to connect using default server, testing fallback server." );
					fallbackSettings.setServerURI( serverFallbackURI );
					ConnectionStatus fallbackStatus = fallbackSettings.testConnectionToServer(
							serverFallbackURI, monitor );
					if (fallbackStatus != null && fallbackStatus.isConnected()
							&& fallbackStatus.isOK()) {
						result = new TestResult( fallbackStatus, fallbackSettings );
					} else {
						// Return original server and test results
						result = new TestResult( status, settings );
					}
				} else {
					InstallLog.sequence().log( Level.WARNING,
							"Unable to get fallback server." );
					// Return original server and test results
					result = new TestResult( status, settings );
				}
			}
			return result;
		}

		/**
		 * Runs proxy detection against the primary server first and against the fallback only if
		 * that does not give a connected, OK status. A null result, for example after
		 * cancellation, also leads to the fallback attempt.
		 */
		protected TestResult testConnectivity( URI serverURI,
				URI serverFallbackURI,
				ISimpleNetworkSettingsContext simpleNetworkSettings,
				IProgressMonitor monitor ) {
			TestResult result = null;
			TestResult newResult = testConnectivity( serverURI,
					simpleNetworkSettings, monitor );
			// With no fallback server, the primary result is returned even when it failed or is
			// null.
			if (serverFallbackURI == null) {
				return newResult;
			}
			if (newResult == null || !newResult.result.isConnected()
					|| !newResult.result.isOK()) {
				// Try fallback server
				result = testConnectivity( serverFallbackURI,
						simpleNetworkSettings, monitor );
			} else {
				result = newResult;
			}
			return result;
		}

		/**
		 * Tries the configured proxy host and port as HTTP, then HTTPS, then SOCKS, with one
		 * progress unit per type. The first viable detection result wins. A type whose detection
		 * finishes with nothing viable moves the loop to the next type.
		 */
		protected TestResult testConnectivity( URI serverURI,
				ISimpleNetworkSettingsContext simpleNetworkSettings,
				IProgressMonitor monitor ) {

			ConnectionStatus status = null;
			// Proxy authentication is switched on when either the user name or the password has
			// content.
			boolean useAuth = hasContent( simpleNetworkSettings
					.getProxyPassword() )
					|| hasContent( simpleNetworkSettings.getProxyUserName() );
			// Loopback names bypass the proxy.
			String[] nonProxy = { "localhost", "127.0.0.1", "::1" };
			String[] descriptors = { IProxyData.HTTP_PROXY_TYPE,
					IProxyData.HTTPS_PROXY_TYPE, IProxyData.SOCKS_PROXY_TYPE };
			SubMonitor progress = SubMonitor.convert( monitor,
					descriptors.length );
			for (String desc : descriptors) {
				ProxyData proxyData = new ProxyData( desc,
						simpleNetworkSettings.getProxyServer(),
						simpleNetworkSettings.getProxyPort(), useAuth, null );
				if (useAuth) {
					proxyData.setUserid( simpleNetworkSettings
							.getProxyUserName() );
					proxyData.setPassword( simpleNetworkSettings
							.getProxyPassword() );
				}
				IProxyData[] data = { proxyData };
				ConnectionSettingsDetectionRequest req = new ConnectionSettingsDetectionRequest(
						data, nonProxy, true );
				NetworkDetectionResults newDetectionInstance = CommunicationsServices
						.autoDetectConnectionSettings( req, true,
								progress.newChild( 1 ) );
				// Intermediate detection results are checked while detection runs, so a viable
				// setting can be used before detection completes. Between checks it waits up to
				// 100 ms on the results object.
				while (true) {
					if (newDetectionInstance.isComplete()) {
						TestResult possible = getViableConnectionStatus(
								newDetectionInstance, serverURI, proxyData );
						if (possible != null) {
							return possible;
						}
						break;
					} else {
						TestResult possible = getViableConnectionStatus(
								newDetectionInstance, serverURI, proxyData );
						if (possible != null) {
							return possible;
						}
						synchronized (newDetectionInstance) {
							try {
								newDetectionInstance.wait( 100 );
							} catch (InterruptedException e) {
							}
						}
						if (monitor.isCanceled()) {
							return null;
						}
					}
				}
			}

			// Reached only when no proxy type gave a viable result. It yields a status that is not
			// connected for the requested server.
			if (status == null) {
				status = new ConnectionStatus( false, serverURI, null, null,
						false, null );
			}
			return new TestResult( status,
					CommunicationsServices.getActiveSettings() );
		}

		/**
		 * The first viable setting that does not need proxyData's authentication is activated at
		 * once with an OK status. Otherwise the last authenticating candidate met during iteration
		 * is returned with its detected status. It is activated only if that status is connected.
		 * An empty candidate set gives null.
		 */
		private TestResult getViableConnectionStatus(
				NetworkDetectionResults newDetectionInstance, URI serverURI,
				ProxyData proxyData ) {
			final Set<AbstractConnectionSettings> possibles = newDetectionInstance
					.getViableSettings( true );
			if (possibles.isEmpty()) {
				return null;
			}
			AbstractConnectionSettings definedProxy = null;
			for (AbstractConnectionSettings possibility : possibles) {
				if (!possibility.isProxyRequiringAuth( proxyData )) {
					AbstractConnectionSettings validSettings = possibility;
					// Points the detected setting at the server under test. The object from the
					// detection results is changed in place.
					validSettings.setServerURI( serverURI );
					CommunicationsServices
							.setActiveConnectionSettings( validSettings );
					return new TestResult( ConnectionStatus.OK_CONNECTION_STATUS,
							validSettings );
				} else {
					definedProxy = possibility;
					definedProxy.setServerURI( serverURI );
				}
			}
			if (definedProxy != null) {
				ConnectionStatus connectionStatus = newDetectionInstance
						.getConnectionStatus( definedProxy );
				if (connectionStatus.isConnected()) {
					CommunicationsServices
							.setActiveConnectionSettings( definedProxy );
				}
				return new TestResult( connectionStatus, definedProxy );
			}
			return null;
		}

		public void setSettingsContext(
				ISimpleNetworkSettingsContext simpleNetworkSettingsContext ) {
			this.simpleNetworkSettingsContext = simpleNetworkSettingsContext;
		}
	}

	// Pairs a connection status with the settings that produced it, so a success can install
	// exactly those settings.
	private static final class TestResult {
		public final ConnectionStatus result;

		public final AbstractConnectionSettings settings;

		TestResult( ConnectionStatus result,
				AbstractConnectionSettings settings ) {
			this.result = result;
			this.settings = settings;
		}
	}
}
