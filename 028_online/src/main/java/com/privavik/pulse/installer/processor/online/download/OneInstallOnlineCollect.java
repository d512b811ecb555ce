/*
 * Extends the collect phase so that the installer's bundled OneMeta metadata is used instead of
 * downloading it. When the installer instance has no external lineup, completePhase scans the
 * artifact requests in the phase parameters for mirror requests whose id starts with
 * pulse.onemeta. A request whose version equals the Bundle-Version in the bundled onemeta manifest
 * is removed from the list, and its metadata is generated and copied locally. Requests of other
 * versions are kept for download and remembered. After the normal collect runs, an error result
 * combined with any remembered request lacking an OK result is wrapped with code 91487.
 */
package com.privavik.pulse.installer.processor.online.download;

import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.processor.base.CopyAndGenerateMetadataIU;
import com.privavik.pulse2.client.common.download.PulseCollect;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;

public class OneInstallOnlineCollect extends PulseCollect {

	private static final String PLUGIN_ID = "com.privavik.pulse.installer.processor.online";

	/**
	 * Supplies both the bundled onemeta manifest and the target for locally generated metadata.
	 */
	private final IInstallerDataSourceContext dataSourceContext;
	private IInstallerInstanceContext installerInstanceContext;

	public OneInstallOnlineCollect(int expectedWork,
			IUndoInstallContext writeToBackup,
			IInstallerDataSourceContext dataSourceContext,
			IInstallerInstanceContext installerInstanceContext) {
		super(expectedWork);
		this.dataSourceContext = dataSourceContext;
		this.installerInstanceContext = installerInstanceContext;
	}

	@Override
	protected IStatus completePhase(IProgressMonitor monitor, IProfile profile,
			Map<String, Object> parameters) {
		List<IArtifactRequest> onlineInstallerContent = new ArrayList<IArtifactRequest>();
		if (installerInstanceContext.getInstallerInstance()
				.getExternalLineup() == null) {
			// Runs before super.completePhase because it edits the request list the parent collect
			// will process.
			IStatus status = handleOneMetaIU(parameters, onlineInstallerContent);
			if (!status.isOK()) {
				return status;
			}
		}
		IStatus status = super.completePhase(monitor, profile, parameters);
		// Installer content of another version than this installer's own can only be had online:
		// when it cannot, the installer is out of date (DownloadArtifactsProcessor's 91487).
		if (status.matches(IStatus.ERROR)) {
			// Any remembered request with no result or a non-OK result triggers the wrapped
			// status; the first such request names the artifact in the message.
			for (IArtifactRequest request : onlineInstallerContent) {
				if (request.getResult() == null || !request.getResult().isOK())
					return new MultiStatus(PLUGIN_ID, 0, new IStatus[] { status, new Status(IStatus.ERROR, PLUGIN_ID, 91487,
							"Installer content is not online: " + request.getArtifactKey(), null) }, status.getMessage(), null);
			}
		}
		return status;
	}

	private IStatus handleOneMetaIU(Map<String, Object> parameters, List<IArtifactRequest> onlineInstallerContent) {
		// Each element is expected to be an array of requests, and the list is modified in place
		// so the parent collect no longer sees locally handled requests.
		List requestList = (List) parameters
				.get("artifactRequests");
		if (requestList == null || requestList.isEmpty()) {
			return Status.OK_STATUS;
		}

		for (int i = 0; i < requestList.size(); i++) {
			IArtifactRequest[] requests = (IArtifactRequest[]) requestList
					.get(i);
			for (int j = 0; j < requests.length; j++) {
				IArtifactRequest request = requests[j];
				if (request instanceof MirrorRequest) {
					if (request.getArtifactKey().getId()
							.startsWith("pulse.onemeta.")) {
						// If the version cannot be read, it is null and equals never matches, so
						// every onemeta request is treated as online content.
						Version onemetaIUVersion = getOnemetaIUVersion(dataSourceContext);
						if (request.getArtifactKey().getVersion()
								.equals(onemetaIUVersion)) {
							IArtifactRequest[] newRequests = removeRequest(
									requests, j);
							if (newRequests.length == 0) {
								requestList.remove(i);
								// Stepping back after a removal keeps the next array from being
								// skipped. For example, with [A, B] and A emptied, i returns to -1
								// and the next pass handles B at index 0.
								i--;
							} else {
								requestList.set(i, newRequests);
							}
							IStatus status = CopyAndGenerateMetadataIU
									.generateAndCopyMetadataIU(
											(MirrorRequest) request,
											dataSourceContext);
							// Only an ERROR severity aborts; warnings from local generation let
							// the scan continue.
							if (status.matches(IStatus.ERROR)) {
								return status;
							}
						} else {
							onlineInstallerContent.add(request);
						}
					}
				}
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns a copy one shorter without the given index. For example, length 3 with index 1
	 * copies element 0, then element 2 into slot 1.
	 */
	private IArtifactRequest[] removeRequest(IArtifactRequest[] requests,
			int index) {
		IArtifactRequest[] newRequests = new IArtifactRequest[requests.length - 1];
		if (index > 0) {
			System.arraycopy(requests, 0, newRequests, 0, index);
		}
		if (index < requests.length - 1) {
			System.arraycopy(requests, index + 1, newRequests, index,
					newRequests.length - index);
		}
		return newRequests;
	}

	private Version getOnemetaIUVersion(IInstallerDataSourceContext context) {
		try {
			Manifest mf = new Manifest();
			// A failed read returns null without logging. Other exceptions, such as a missing or
			// malformed manifest, are logged as warnings and also yield null.
			InputStream is = context.getData("onemeta/META-INF/MANIFEST.MF");
			try {
				mf.read(is);
			} catch (IOException e) {
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			return Version.create(mf.getMainAttributes().getValue(
					"Bundle-Version"));
		} catch (Exception e) {
			InstallLog.io()
					.log(Level.WARNING,
							"Unable to determine OneMeta IU version; proceeding on without using bundled data",
							e);
		}
		return null;
	}
}
