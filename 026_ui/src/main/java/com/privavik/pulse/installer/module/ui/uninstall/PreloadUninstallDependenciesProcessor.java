/*
 * Warms up what the uninstall needs before it runs. It loads the result-page images, starts the
 * shortcut bundle, and touches the process, platform, shortcut and disk services. It also opens
 * one direct HTTP connection to the Pulse server's action/model URL on a daemon thread. That
 * connection is waited on for about five seconds at most and its outcome is ignored, so a slow or
 * unreachable server only delays this step. For failures, describeError supplies the text
 * configured under PreloadUninstallDependenciesKeys.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.client.common.fileutil.DiskServices;
import com.privavik.pulse.client.common.fileutil.NativeProcessSpawn;
import com.privavik.pulse.client.common.fileutil.ProcessSpawn;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.Bundle;

@ConfigurationConsumer({UninstallSuccessKeys.class, GenericErrorKeys.class, PreloadUninstallDependenciesKeys.class})
@ContextConsumer({IImagesContext.class, IConfigurationContext.class, IInstallerInstanceContext.class})
public class PreloadUninstallDependenciesProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		return 2;
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext unexpectedErrorContext) {
		unexpectedErrorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(PreloadUninstallDependenciesKeys.ERROR_DESCRIPTION));
		return true;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Six units in all: one after the bundle start and one for each of the five passes of the
		// wait loop below.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 6);

		// Preload images
		IImagesContext images = getContextProvider().getContext(IImagesContext.class);
		// The returned images are dropped, so these calls serve only to load them ahead of the
		// success and error pages.
		images.get(UninstallSuccessKeys.IMAGE);
		images.get(GenericErrorKeys.DETAILS_IMAGE);
		images.get(GenericErrorKeys.RETRY_IMAGE);
		images.get(GenericErrorKeys.RESUME_IMAGE);
		
		// START_TRANSIENT starts the bundle without marking it persistently started, so it is not
		// restarted automatically on a later framework launch.
		Platform.getBundle("com.privavik.pulse.client.common.shortcut").start(Bundle.START_TRANSIENT);
		subMonitor.worked(1);
		
		// The new objects and returned instances are discarded; these calls are made only for the
		// setup they perform when constructed or first accessed.
		new ProcessSpawn();
		new NativeProcessSpawn(null);
		PlatformServices.getInstance();
		ShortcutServices.getDefault();
		DiskServices.initialize();

		IInstallerInstanceContext instanceContext = getContextProvider().getContext(IInstallerInstanceContext.class);
		// The chain assumes the installer instance, its runtime settings and its Pulse server are
		// all present.
		String serverUrl = instanceContext.getInstallerInstance().getRuntimeSettings().getPulseServer().getUrl();
		//preload connection model		
		String urlToTest = serverUrl + "/pulse/action/model";
		
		// new URL throws MalformedURLException if the server URL has no known protocol, and that
		// exception leaves this method.
		URL url = new URL(urlToTest);

		// The thread connects to this possibly rewritten URL, not to the one built from the
		// settings.
		url = HostnameReplacementServices.replaceHostnameIfNeeded(url);
		
		Thread thread = new PreloadHttpsThread(url);
		thread.start();

		// Runs up to five one-second joins. Once the thread has ended, the remaining passes skip
		// the join but still report their unit, so progress always reaches six. For example, a
		// connect that finishes after 2.3 seconds gives three joins and two instant passes.
		for (int i = 0; i < 5; i++) {
			if (thread.isAlive()) {
				thread.join(1000);
			}
			subMonitor.worked(1);
		}

		DiskServices.initialize();
		
		return SequenceResult.createNext();
	}
	
	// Opens and at once closes a single connection that bypasses any proxy; every exception is
	// swallowed, so failures leave no trace.
	private final class PreloadHttpsThread extends Thread {
		private final URL url;

		private PreloadHttpsThread(URL url) {
			this.url = url;
			// As a daemon thread it cannot keep the JVM alive if the connect is still pending when
			// the processor returns.
			setDaemon(true);
		}

		public void run() {
			try {
				HttpURLConnection connection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
				// Ten seconds caps only the connect phase; the caller stops waiting after about
				// five seconds regardless.
				connection.setConnectTimeout(10 * 1000);
				connection.connect();
				connection.disconnect();
			} catch (Exception ex) {
				// ignore
			}
		}
	}


}
