/*
 * Tests whether the installer can reach the server on a background job while run polls for the
 * outcome, advances progress and, if the test outlasts the configured delay, shows a notice
 * offering manual setup. The job tries the primary and fallback URIs with the active settings, or,
 * once a branch has supplied user-entered proxy details, auto-detects settings from them for each
 * proxy scheme. Success stores the response, activates the settings, sets up the client and wakes
 * run through setResult; failure opens a branch whose returned extra data decides whether and how
 * the job reruns.
 */
package com.privavik.pulse.installer.processor.online.connectivity;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IPropertiesContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsTestResultsContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IProgressAwareProcessor;
import com.privavik.pulse.installer.processor.IProgressVisualization;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.services.internal.PulseClient;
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
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.client.core.MaynstallActionServices;

@ContextProvider(ISimpleNetworkSettingsTestResultsContext.class)
@ContextConsumer({ISimpleNetworkSettingsContext.class, IPropertiesContext.class, IConfigurationContext.class})
@ConfigurationConsumer(AbstractConnectivityCheckKeys.class)
@Branches(required = { CheckNetworkSettingsProcessor.NoConnectivityBranch.class,
        CheckNetworkSettingsProcessor.ProxyCredentialsRequiredBranch.class,
        CheckNetworkSettingsProcessor.ManualNetworkSetupBranch.class })
public class CheckNetworkSettingsProcessor extends Processor implements IProgressAwareProcessor {

    // Static, so shared by every instance; both the job start and resetNotificationTimer set it,
    // and the run loop measures the notice delay from it.
    private static long startTime;

    // Written by the job thread through setResult and read by the run loop; null means the test
    // has not finished.
    protected volatile SequenceResult result;
    protected Object lock = new Object();
    // Created anew on each run; branch and the cancel runnable cancel or reschedule this same
    // instance.
    protected ConnectivityTestJob cJob;

    protected IProgressVisualization delegate;

    private Integer timeout;

    // Set once the notice is shown, so it appears at most once per timer reset.
    private boolean hasAlertedUser;
	// True only while a branch is open, so the run loop neither advances progress nor shows the
	// notice over the branch.
	private boolean isBranched = false;
    
    // Assigning under the lock and notifying wakes a run loop waiting on the lock at once instead
    // of after its 64 ms timeout.
    protected void setResult(SequenceResult result) {
        synchronized (this.lock) {
            this.result = result;
            this.lock.notifyAll();
        }
    }

    // True only for a non-null string with at least one character; decides whether proxy
    // credentials were entered.
    public boolean hasContent(String p) {
        if ((p != null) && (p.length() > 0)) {
            return true;
        }
        return false;
    }

    // Stops the current test, hides any notice and blocks in the parent branch call until the
    // child returns, then restarts the timer so the notice delay counts from the branch's end. The
    // child's extra data picks the next step: no-new-data reruns the test unchanged, new-data
    // first hands the job the network settings the branch provided, and anything else is only
    // logged, leaving the job unscheduled.
    @Override
    public SequenceResult branch(IBranch child) {
        // cancel the job
        this.cJob.cancel();
        if (this.delegate != null) {
            this.delegate.hideNotification();
        }

        SequenceResult res;
		// The finally clears the flag even if the branch throws, so the run loop does not stay
		// paused.
		try {
			isBranched = true;
			res = super.branch(child);
			resetNotificationTimer();
		} finally {
			isBranched = false;
		}
        Object extra = res.getExtraData();
        if ("no-new-data".equals(extra)) {
            this.cJob.schedule();
        } else if ("new-data".equals(extra)) {
            // Giving the job a settings context switches its later runs to testing with the
            // user-entered proxy values.
            this.cJob.setSettingsContext(this.getContextProvider()
                    .getContext(ISimpleNetworkSettingsContext.class));
            this.cJob.schedule();
        } else {
            InstallLog.sequence().log(Level.SEVERE, "SequenceResult extra data [{0}] not yet implemented", extra);
        }
        return res;
    }

    // Reads the configured delay once; later calls return the cached value.
    private Integer getTimeout() {
        if (this.timeout == null) {
            IConfigurationContext ctx = getContextProvider()
                    .getContext(IConfigurationContext.class);
            this.timeout = ctx.get(AbstractConnectivityCheckKeys.LONG_RUNNING_TIMEOUT);
            if (this.timeout == null) {
                this.timeout = 5000;
            }
        }
        return this.timeout;
    }

    @Override
    public int getTotalWork() {
        return 150;
    }

    @Override
    public void setProgressCallback(IProgressVisualization callback) {
        this.delegate = callback;
    }

    // Returns next at once if an earlier run stored a response; otherwise starts the job and polls
    // every 64 ms until setResult supplies a result, or until the monitor is cancelled, which
    // cancels the job and returns null. Each unpaused tick rescales the remaining work to 500
    // units and consumes one, so the bar moves by 1/500 of what is left and approaches but never
    // reaches its end.
    @Override
    public SequenceResult run(IProgressMonitor monitor) {

        // if a response is present, test connectivity already run.
        ISimpleNetworkSettingsTestResultsContext testResultCtx = this.getContextProvider()
                .getContext(ISimpleNetworkSettingsTestResultsContext.class);
        if (testResultCtx.getResponse() != null) {
            return SequenceResult.createNext();
        }
        
        IProgressMonitor moniter = SubMonitor.convert(monitor, 100);
        // Cleared before the job starts so a result from an earlier run cannot end the wait loop.
        this.result = null;

        // launch the job
        this.cJob = new ConnectivityTestJob();
        this.cJob.schedule();

        // reset progress, and manage it in the run loop
        resetNotificationTimer();

        // wait for the run...
        while (this.result == null) {
            synchronized (this.lock) {
                try {
                    // The timed wait lets the loop check cancellation and the timer even when no
                    // result is posted; an interrupt just ends the wait early.
                    this.lock.wait(64);
                } catch (InterruptedException e) {
                }
            }

            // still running: check to see if we are canceled
            if (moniter.isCanceled()) {
                this.cJob.cancel();
                return null;
            }

            // check if we are branched: if so, don't take any action on Monitor.
            if (isBranched) {
            	// While a branch is open the loop still watches for a result and cancellation but
            	// leaves progress and the notice alone.
            	continue;
            }
            
            // update progress timer
            ((SubMonitor) moniter).setWorkRemaining(500);
            ((SubMonitor) moniter).worked(1);

            // update the notification progress
            if ((!hasAlertedUser) && (System.currentTimeMillis() - startTime) > getTimeout()) {

                // With the default 5000 ms, this fires on the first tick more than five seconds
                // after startTime; the notice's button runs CancelConnectivityCheckRunnable.
                if (this.delegate != null) {
                    this.delegate.showNotification(AbstractConnectivityCheckKeys.LONG_RUNNING_IMAGE,
                            AbstractConnectivityCheckKeys.LONG_RUNNING_MESSAGE,
                            AbstractConnectivityCheckKeys.LONG_RUNNING_BUTTON_IMAGE,
                            AbstractConnectivityCheckKeys.LONG_RUNNING_BUTTON_TOOLTIP,
                            new CancelConnectivityCheckRunnable(), getContextProvider());
                }
                
                // Set even without a progress delegate, so the check is not repeated on every
                // tick.
                hasAlertedUser = true;
            }
        } // while still not finished, loop

        // return result, if we reach here
        return this.result;
    }

    // Re-arms the notice; called when a run starts and when a branch returns.
    private void resetNotificationTimer() {
    	hasAlertedUser = false;
        startTime = System.currentTimeMillis();
    }

    // Records the proxy the test result should report. With system proxy settings the first system
    // proxy goes into the result and, server and port only, into the settings context; with no
    // system proxy the result's proxy fields are cleared. Otherwise the settings context values
    // are copied unchanged.
    protected void copyNetworkSettings(ISimpleNetworkSettingsTestResultsContext result) {
        ISimpleNetworkSettingsContext ctx = this.getContextProvider()
                .getContext(ISimpleNetworkSettingsContext.class);

        AbstractConnectionSettings activeSettings = CommunicationsServices.getActiveSettings();

        if (activeSettings.isSystemProxySettings()) {
            // if using system proxy settings - set them to the result.

            IProxyData[] proxies = activeSettings.getProxies();
            if ((proxies != null) && (proxies.length > 0)) {
                IProxyData pData = proxies[0];
                ctx.setProxyPort(pData.getPort());
                ctx.setProxyServer(pData.getHost());
                result.setProxyPassword(pData.getPassword());
                result.setProxyPort(pData.getPort());
                result.setProxyServer(pData.getHost());
                result.setProxyUserName(pData.getUserId());
            } else {
                // no proxy: clear the result
                result.setProxyPassword(null);
                result.setProxyPort(0);
                result.setProxyServer(null);
                result.setProxyUserName(null);
            }
        } else {
            // if not using system proxy settings, copy what is in the connection
            // context to this result.
            result.setProxyPassword(ctx.getProxyPassword());
            result.setProxyPort(ctx.getProxyPort());
            result.setProxyServer(ctx.getProxyServer());
            result.setProxyUserName(ctx.getProxyUserName());
        }
    }

    // Gives each branch the processor's context provider instead of one of its own.
    private abstract class ConnectivityCheckBranch implements IBranch {

        @Override
        public IScopedContextProvider getContextProvider() {
            return CheckNetworkSettingsProcessor.this.getContextProvider();
        }

    }

    // The three branch classes differ only in their id and are picked by the job's outcome or by
    // the notice button; branch reads the network settings they provide when the extra data is
    // new-data.
    @BranchID("proxy-credentials-required")
    @ContextProvider(ISimpleNetworkSettingsContext.class)
    class ProxyCredentialsRequiredBranch extends ConnectivityCheckBranch {

    }

    @BranchID("no-connectivity")
    @ContextProvider(ISimpleNetworkSettingsContext.class)
    class NoConnectivityBranch extends ConnectivityCheckBranch {

    }

    @BranchID("configure-network-settings")
    @ContextProvider(ISimpleNetworkSettingsContext.class)
    class ManualNetworkSetupBranch extends ConnectivityCheckBranch {

    }

    // Runs one connectivity test off the calling thread and reports through setResult on success
    // or by opening a branch on failure.
    class ConnectivityTestJob extends Job {

        /**
         * Null until a branch returns new-data; while null the test uses the active connection
         * settings.
         */
        private ISimpleNetworkSettingsContext simpleNetworkSettingsContext;

        public ConnectivityTestJob() {
            super("Connectivity test job");
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {

            // Restarts the notice timer for every test run, including reruns after a branch.
            startTime = System.currentTimeMillis();

            URI serverURI = CommunicationsServices.getActiveServerURI();
            URI fallbackURI = CommunicationsServices.getFallbackServerURI();

            if (monitor.isCanceled()) {
                return Status.OK_STATUS;
            }

            TestResult testResult;
            if (this.simpleNetworkSettingsContext == null) {
                // try using the active connection settings
                testResult = testConnectivity(serverURI, fallbackURI, monitor);
            } else {
                // try with proxies as entered by the user
                testResult = testConnectivity(serverURI, fallbackURI, this.simpleNetworkSettingsContext, monitor);
            }

            // A cancel during testing returns without touching the context or branching; the
            // testConnectivity variants return null only when cancelled.
            if (monitor.isCanceled()) {
                return Status.OK_STATUS;
            }

            ISimpleNetworkSettingsTestResultsContext ctx = CheckNetworkSettingsProcessor.this
                    .getContextProvider().getContext(ISimpleNetworkSettingsTestResultsContext.class);

            // A connected and OK status is stored as 200; otherwise the status's own code is kept,
            // such as 407 when the proxy asks for credentials, which selects the branch below.
            if (testResult.result.isConnected() && testResult.result.isOK()) {
                ctx.setResponseCode(200);
            } else {
                ctx.setResponseCode(testResult.result.getResponseCode());
            }

            ctx.setResponse(testResult.result);

            CheckNetworkSettingsProcessor.this.copyNetworkSettings(ctx);

            // Being connected is enough here even if the status is not OK; the response code
            // stored above still shows that.
            if (testResult.result.isConnected()) {
                System.setProperty("maynstall.basepath", "/pulse/action/");
                System.setProperty("maynstall.rootelement", "pulse");

                String version = PulseBuild.getVersion(new String[]{"com.privavik.pulse2.client.common.provisioning"}).toString();

                MaynstallActionServices.getInstance().getSession().put("pulse.version", version);

                // The settings that succeeded become the active ones, so later connections use the
                // same proxy and server.
                CommunicationsServices.setActiveConnectionSettings(testResult.settings);

                // set the active server
                URI uri = testResult.settings.getServerURI();
                // A URI without an explicit port reports -1, so the scheme's default port from
                // PulseURIUtil is used instead.
                PulseClient pclient = new PulseClient(uri.getHost(), uri.getPort() == -1 ? PulseURIUtil
                        .getDefaultPort(uri) : uri.getPort(), uri.getScheme());
                MaynstallActionServices.getInstance().setMaynstallClient(pclient);

                // Wakes the polling run loop, which then returns this result.
                CheckNetworkSettingsProcessor.this.setResult(SequenceResult.createNext());
                return Status.OK_STATUS;
            }

            // here, we have not connected...

            if (ctx.getResponseCode() == 407) {
                // if response code is 407 (proxy authentication required)
                CheckNetworkSettingsProcessor.this.branch(new ProxyCredentialsRequiredBranch());
            } else {
                // no connectivity to server using default, and fallback.
                CheckNetworkSettingsProcessor.this.branch(new NoConnectivityBranch());
            }

            // Branch has already blocked until the branch finished and may have rescheduled this
            // job, so this run ends without posting a result.
            return Status.OK_STATUS;
        }

        /**
         * Tests connection using default and then fallback server
         */
        protected TestResult testConnectivity(URI serverURI, URI fallbackServerURI, IProgressMonitor monitor) {
            // connect to the constructed server using the settings.

            AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
            // The primary server is tried with the active settings; a null status counts as a
            // failure.
            ConnectionStatus availabilityResult = settings.testConnectionToServer(serverURI, monitor);
            if (availabilityResult != null && availabilityResult.isConnected() && availabilityResult.isOK()) {
                return new TestResult(availabilityResult, settings);
            }

            // First attempt failed, need to try something else.
            // try to use fallback and override the URI.
            AbstractConnectionSettings fallbackSettings = (AbstractConnectionSettings) settings.clone();

            // Without a fallback URI the failed primary outcome is returned.
            if (fallbackServerURI == null || fallbackSettings == null) {
                InstallLog.sequence().log(Level.WARNING, "Unable to get fallback server.");
                return new TestResult(availabilityResult, settings);
            }

            InstallLog.sequence().log(Level.INFO, "Unable to connect using default server, testing fallback server.");

            // The clone carries the fallback URI, so on success the returned settings, which run
            // later activates, point at the fallback server.
            fallbackSettings.setServerURI(fallbackServerURI);
            ConnectionStatus fallbackResult = fallbackSettings.testConnectionToServer(fallbackServerURI, monitor);
            if (fallbackResult != null && fallbackResult.isConnected() && fallbackResult.isOK()) {
                return new TestResult(fallbackResult, fallbackSettings);
            }

            // return the result of testing with the original settings & URI
            return new TestResult(availabilityResult, settings);
        }

        /**
         * Tests connectivity using the settings controlled by the user on the
         * network settings dialog.
         */
        protected TestResult testConnectivity(URI serverURI, URI fallbackServerURI,
                ISimpleNetworkSettingsContext networkSettings, IProgressMonitor monitor) {
            // The fallback is tried only when the primary test gives no status or one that is not
            // both connected and OK.
            TestResult ret = testConnectivity(serverURI, networkSettings, monitor);
            if (fallbackServerURI == null) {
                // if no fallback to test, return the first result.
                return ret;
            }

            if (ret == null || !ret.result.isConnected() || !ret.result.isOK()) {
                // if return value is null, or first test failed, continue to the
                // next test.
                ret = testConnectivity(fallbackServerURI, networkSettings, monitor);
            }
            return ret;
        }

        /**
         * Tests connectivity with the given server URI and settings
         */
        protected TestResult testConnectivity(URI serverURI, ISimpleNetworkSettingsContext networkSettings,
                IProgressMonitor monitor) {
            ConnectionStatus finalResult = null;

            // if user provided username / password:
            boolean hasUsernamePassword = (CheckNetworkSettingsProcessor.this.hasContent(networkSettings
                    .getProxyPassword()) || CheckNetworkSettingsProcessor.this.hasContent(networkSettings
                    .getProxyUserName()));

            String[] lHosts = { "localhost", "127.0.0.1", "::1" };
            String[] schemes = { IProxyData.HTTP_PROXY_TYPE, IProxyData.HTTPS_PROXY_TYPE, IProxyData.SOCKS_PROXY_TYPE };

            // One unit of work per proxy scheme, one handed to each detection call.
            SubMonitor localMon = SubMonitor.convert(monitor, schemes.length);
            // connect attempt is made based on the schemes array that was
            // defined above, which has attempts first with HTTP connection
            // and then with HTTPS connection
            // then it tries SOCKS connection
            for (String scheme : schemes) {
                // create a proxy item.
                ProxyData pd = new ProxyData(scheme, networkSettings.getProxyServer(), networkSettings.getProxyPort(),
                        hasUsernamePassword, null);
                // Credentials are attached only when the user name or password is non-empty; the
                // same server and port are tried under every scheme.
                if (hasUsernamePassword) {
                    pd.setUserid(networkSettings.getProxyUserName());
                    pd.setPassword(networkSettings.getProxyPassword());
                }

                IProxyData[] wps = new IProxyData[] { pd };

                NetworkDetectionResults results = CommunicationsServices
                        .autoDetectConnectionSettings(new ConnectionSettingsDetectionRequest(wps, lHosts,
                                true), true, localMon.newChild(1));

                // Polls the detection until it completes, returning as soon as a viable setting
                // appears even mid-detection; a completed detection with nothing viable moves on
                // to the next scheme, and a cancelled monitor returns null.
                while (true) {
                    if (results.isComplete()) {
                        TestResult finalStatus = getViableConnectionStatus(results, serverURI, pd);
                        if (finalStatus != null) {
                            return finalStatus;
                        }
                        break;
                    } else {
                        // wait briefly, then check if there is a viable
                        // status to return.
                        TestResult finalStatus = getViableConnectionStatus(results, serverURI, pd);
                        if (finalStatus != null) {
                            return finalStatus;
                        }

                        // Waits at most 100 ms, so polling continues even if no notification
                        // arrives.
                        synchronized (results) {
                            try {
                                results.wait(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    if (monitor.isCanceled()) {
                        return null;
                    }
                } // loop forever (until detection is complete)
            } // for each scheme (HTTP, HTTPS, SOCKS)

            // Reached only when no scheme produced a viable setting: a not-connected status for
            // serverURI is returned with the active settings.
            if (finalResult == null) {
                finalResult = new ConnectionStatus(false, serverURI, null, null, false, null);
            }
            return new TestResult(finalResult, CommunicationsServices.getActiveSettings());
        }

        /**
         * From the given results, pick a viable connection, if it exists
         */
        private TestResult getViableConnectionStatus(NetworkDetectionResults results, URI serverURI, ProxyData pd) {
            // Null when nothing viable has been found yet, letting the caller keep polling.
            Set<AbstractConnectionSettings> successes = results.getViableSettings(true);
            if (successes.isEmpty()) {
                return null;
            }

            AbstractConnectionSettings lastSuccess = null;
            for (AbstractConnectionSettings settings : successes) {
                // The first viable setting that needs no proxy authentication for pd wins: it is
                // pointed at serverURI, made active and reported as OK.
                if (!settings.isProxyRequiringAuth(pd)) {
                    AbstractConnectionSettings candidate = settings;
                    candidate.setServerURI(serverURI);
                    CommunicationsServices.setActiveConnectionSettings(candidate);
                    return new TestResult(ConnectionStatus.OK_CONNECTION_STATUS, candidate);
                }
                lastSuccess = settings;
                lastSuccess.setServerURI(serverURI);
            }
            // Only settings needing authentication were seen: the last one visited is returned
            // with its real status and made active only if connected. With two such settings, both
            // get serverURI set but only the second is returned.
            if (lastSuccess != null) {
                ConnectionStatus connectionStatus = results.getConnectionStatus(lastSuccess);
                if (connectionStatus.isConnected()) {
                    CommunicationsServices.setActiveConnectionSettings(lastSuccess);
                }
                return new TestResult(connectionStatus, lastSuccess);
            }
            return null;
        }

        public void setSettingsContext(ISimpleNetworkSettingsContext simpleNetworkSettingsContext) {
            this.simpleNetworkSettingsContext = simpleNetworkSettingsContext;
        }
    }

    // Pairs a connection status with the settings that produced it, so run can store one and
    // activate the other.
    private static final class TestResult {
        public final ConnectionStatus result;
        public final AbstractConnectionSettings settings;

        TestResult(ConnectionStatus result, AbstractConnectionSettings settings) {
            this.result = result;
            this.settings = settings;
        }
    }

    // Run by the notice's button: stops the test and opens manual network setup; branch cancels
    // the job again and acts on the extra data the setup returns.
    private final class CancelConnectivityCheckRunnable implements Runnable {
        @Override
        public void run() {
            // cancel the job, (prevents us from alerting user during this)
            CheckNetworkSettingsProcessor.this.cJob.cancel();

            //branch!
            branch(new ManualNetworkSetupBranch());
        }
    }

}
