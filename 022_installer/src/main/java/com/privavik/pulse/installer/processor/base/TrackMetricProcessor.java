/*
 * Defines an installer step whose run does no work and always continues the sequence. The private
 * helpers can infer a blueprint ID and send a usage metric to the selected server as an HTTP GET
 * on the et2 endpoint, carrying the handshake, blueprint, metric ID and version. The request runs
 * on a daemon thread, and the caller never waits for it or sees its outcome. That thread prefers
 * the platform's CommunicationsServices, reached by reflection, and falls back to a direct
 * connection.
 */
package com.privavik.pulse.installer.processor.base;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.exception.UndeclaredTypedContextException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MBlueprintFromInstaller;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.InitializeMaynstallSession;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;


import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.osgi.framework.Bundle;

@ContextConsumer({
		IInstallerInstanceContext.class,
		IConfigurationContext.class
})
@ContextProvider({
		IActionableBlueprintContext.class,
		IBundledBlueprintMetaContext.class
})
@ConfigurationConsumer({
		TrackMetricKeys.class,
})
public class TrackMetricProcessor extends Processor {

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		// Reports success at once, so this step never blocks or fails the sequence.
		return SequenceResult.createNext();
	}


	private String inferBlueprint() {
		MInstallerInstance installer = getContextProvider().getContext(IInstallerInstanceContext.class).getInstallerInstance();
		
		// A blueprint recorded on the installer's profile takes priority over bundled blueprint
		// metadata.
		if ( installer.getProfile()!=null ){
			MBlueprintFromInstaller mBp = installer.getProfile().getBlueprint().getBlueprintFromInstaller();
			if ( mBp!=null ){
				return mBp.getBlueprintID();
			}
		}
	
		// Bundled metadata is the fallback. An undeclared context is treated the same as absent
		// metadata, and both cases yield "-1".
		try{
			IBundledBlueprintMetaContext metaCtx = getContextProvider().getContext(IBundledBlueprintMetaContext.class);
			IClientBlueprintMeta bpMeta = metaCtx.getBlueprintMeta();
			if ( bpMeta!=null ){
				return bpMeta.getPrimaryID();
			} else {
				return "-1";
			}
		} catch ( UndeclaredTypedContextException e ){
			
			return "-1";
		}
	
	}

	private void trackMetric(int iMetricId, String blueprintId, String version) throws IOException, MalformedURLException {
		String hs = null;
		// The handshake is first read from the install session. Any throwable is swallowed,
		// leaving it null for the next attempt.
		try {
			hs = MaynstallActionServices.getInstance().getSession().get("_handshake");
		} catch (Throwable t) {}
		try {
			// The session is initialized only when client paths are set up and the configuration
			// directory exists. The handshake is then read from client properties.
			if (hs == null && PulseClientPaths.isInitialized() && PulseClientPaths.getInstance().getConfigurationDirectory().exists()) {
				InitializeMaynstallSession.initialize(); 
				hs = PulseClientProperties.getProperty("pulse.handshake.id");
			}
		} catch (Throwable t) {}
		if (hs == null) {
			hs = "notavailable";
		}

		String selectedServer = getContextProvider().getContext(IInstallerInstanceContext.class)
				.getInstallerInstance().getRuntimeSettings().getPulseServer().getUrl();
		
		String finalUrl =  selectedServer+"pulse/action/et2?hs="+hs
				+(blueprintId!=null ? "&bp="+blueprintId :"")+"&met="+iMetricId+"&v="+version;
		
		URL _trackingURL = new URL(finalUrl);
		try {
			// Any failure during hostname replacement keeps the URL unchanged.
			_trackingURL = HostnameReplacementServices.replaceHostnameIfNeeded(_trackingURL);
		} catch (Throwable t) {}
		final URL trackingURL = _trackingURL;
	
		Thread trackMetricThread = new TrackMetricThread(trackingURL);
		trackMetricThread.setDaemon(true);
		trackMetricThread.start();
	}

	private final class TrackMetricThread extends Thread {
		private final URL fURL;

		private TrackMetricThread(URL u) {
			fURL = u;
			setDaemon(true);
		}
		
		@Override
		public void run() {
			// CommunicationsServices is used only when its bundle is present and getActiveSettings
			// returns non-null. Any exception, including one raised while fetching, is logged and
			// leads to a direct attempt.
			Bundle commBundle = Platform.getBundle("com.privavik.pulse2.common.http");
			if (commBundle != null) {
				try {
					Class<?> commClz = commBundle.loadClass("com.privavik.pulse2.common.http.CommunicationsServices");
					Method actM = commClz.getMethod("getActiveSettings");
					Object res = actM.invoke(null);
					if (res != null) {
						trackCommSvcs(commClz);
						return;
					}
				} catch (Exception ex) {
					InstallLog.io().log(Level.WARNING, "Unable to try to use CommunicationServices for metric tracking", ex);
				}
			}
				
			trackDirect();
		}

		private void trackCommSvcs(Class<?> commClz) throws Exception {
			// Calls the static getContents(URI, IProgressMonitor) by reflection. The response body
			// is read to the end and discarded, because only the request itself matters.
			Method getContentsM = commClz.getMethod("getContents", new Class[] { URI.class, IProgressMonitor.class });
			InputStream is = (InputStream)getContentsM.invoke(null, new Object[] { fURL.toURI(), new NullProgressMonitor() });
			try {
				byte[] buffer = new byte[1024*16];
				while(is.read(buffer) >= 0) {
				}
			} finally {
				is.close();
			}
		}

		protected void trackDirect() {
			try {
				// Bypasses any configured proxy and allows up to 10 seconds to connect.
				HttpURLConnection conn = (HttpURLConnection) fURL.openConnection(Proxy.NO_PROXY);
				conn.setConnectTimeout(10000); // 10 seconds
				
				conn.connect();
				// A non-200 code is only logged. For error codes, getInputStream throws an
				// IOException, which the handler below catches.
				if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK  ){
					InstallLog.install().log(Level.INFO, "Unable to track usage metric; received response code {0}", conn.getResponseCode());
				}
				InputStream is = conn.getInputStream();
				try {
					byte[] buffer = new byte[1024*16];
					while(is.read(buffer) >= 0) {
					}
				} finally {
					is.close();
				}
			} catch (IOException ex) {
				// I/O failures are logged at INFO and otherwise ignored, so tracking never affects
				// the install.
				InstallLog.install().log(Level.INFO, "Unable to track usage metric; skipping operation", ex);
			}

		}
	}
}
