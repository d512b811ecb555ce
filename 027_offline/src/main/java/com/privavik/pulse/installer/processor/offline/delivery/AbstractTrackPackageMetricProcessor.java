package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;

/**
 * Reports what a package's install, upgrade or uninstall changed to the server's package track
 * service: system properties (name=value, values URL-encoded) first, then one section per kind
 * of change ([STARTINSTALL], [STARTUNINSTALL], [STARTUPGRADE], [STARTDOWNLOADSTART],
 * [STARTDOWNLOADCOMPLETE]) listing metric-entity=&lt;type&gt;,&lt;id&gt; lines. A report that cannot be
 * sent is only logged: the installation does not depend on it.
 */
public abstract class AbstractTrackPackageMetricProcessor extends ProcessorWithFatalErrorHandling {

	private static final int TIMEOUT = 10000;

	/**
	 * Sends the entities of each kind of change (null for a kind without any) to webtrackUrl.
	 */
	protected void updateMetric(Set<BundledDeliveryPackageMetricEntity> installed,
			Set<BundledDeliveryPackageMetricEntity> uninstalled, Set<BundledDeliveryPackageMetricEntity> upgraded,
			Set<BundledDeliveryPackageMetricEntity> downloadStarted,
			Set<BundledDeliveryPackageMetricEntity> downloadCompleted, String webtrackUrl) {
		StringBuilder report = new StringBuilder();
		property(report, "system-username", System.getProperty("user.name"));
		try {
			InetAddress local = InetAddress.getLocalHost();
			property(report, "system-host", local.getHostName());
			property(report, "system-client-ip", local.getHostAddress());
		} catch (IOException e) {
			// the host stays unnamed
		}
		property(report, "system-os", System.getProperty("os.name"));
		section(report, "[STARTINSTALL]", installed);
		section(report, "[STARTUNINSTALL]", uninstalled);
		section(report, "[STARTUPGRADE]", upgraded);
		section(report, "[STARTDOWNLOADSTART]", downloadStarted);
		section(report, "[STARTDOWNLOADCOMPLETE]", downloadCompleted);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(webtrackUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(report.toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			connection.disconnect();
			if (code != HttpURLConnection.HTTP_OK)
				InstallLog.io().log(Level.WARNING, "The package track service at {0} answered {1}",
						new Object[] { webtrackUrl, code });
		} catch (IOException | RuntimeException e) {
			InstallLog.io().log(Level.WARNING, "Unable to report package metrics to " + webtrackUrl, e);
		}
	}

	private static void property(StringBuilder report, String name, String value) {
		if (value != null)
			report.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('\n');
	}

	private static void section(StringBuilder report, String marker, Set<BundledDeliveryPackageMetricEntity> entities) {
		if (entities == null)
			return;
		report.append(marker).append('\n');
		for (BundledDeliveryPackageMetricEntity entity : entities)
			report.append("metric-entity=").append(entity.getType()).append(',').append(entity.getId()).append('\n');
	}

	/**
	 * A failed report is not the user's concern: nothing to describe.
	 */
	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		return false;
	}
}
