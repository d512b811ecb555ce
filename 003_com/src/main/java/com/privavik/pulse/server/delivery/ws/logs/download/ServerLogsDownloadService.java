/*
 * Serves server logs to an authenticated admin caller, either the newest file whose name starts
 * with "server-details" or a zip of every ".log" file in the log directory. The directory comes
 * from the "sdc.logdir" system property and otherwise from a logs folder under the user's home and
 * the deployment base directory. The response carries the chosen file together with an open stream
 * and its length. When the zip is sent, the stream is a DeleteFileOnCloseInputStream over the
 * temporary archive. If the log directory is missing or is not a directory, null is returned.
 */
package com.privavik.pulse.server.delivery.ws.logs.download;

import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeleteFileOnCloseInputStream;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.logs.ServerLogsDownloadRequest;
import com.privavik.pulse.common.delivery.ws.logs.ServerLogsDownloadResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.common.util.DeploymentDefaults;

public class ServerLogsDownloadService extends
		AuthenticatedAdminWebService<ServerLogsDownloadRequest, ServerLogsDownloadResponse> {

	private static final long serialVersionUID = 2311426820434990458L;
	
	public ServerLogsDownloadService() {
		super(ServerLogsDownloadRequest.class);
	}

	@Override
	protected ClientAuthorization getAuthorization(
			ServerLogsDownloadRequest request, AuthenticationKey key) {
		// Access needs the API-usage restriction on the caller's key, so the request is checked as
		// a DeliveryWebServiceRequest.
		return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE,
				(DeliveryWebServiceRequest) request);
	}

	@Override
	protected ServerLogsDownloadResponse invokeAuthenticated(
			ServerLogsDownloadRequest request) throws Exception {
		// Example: with "sdc.logdir" unset, home /home/u and base directory B, the logs are read
		// from /home/u/B/logs.
		String logDirectory = System.getProperty("sdc.logdir", new File(System.getProperty("user.home"), DeploymentDefaults.getBaseDir() + "/logs").getAbsolutePath());
		File logDir = new File(logDirectory);
		if (logDir.exists() && logDir.isDirectory()) {
			ServerLogsDownloadResponse retval = null;
			if (!request.isAllLogs()) {
				File latestLogFile = null;
				for (File file : logDir.listFiles()) {
					if (file.getName().startsWith("server-details")) {
						// The file with the greatest lastModified wins; on a tie the first file
						// listed is kept.
						if (latestLogFile == null || latestLogFile.lastModified() < file.lastModified()) {
							latestLogFile = file;
						}
					}
				}
				// latestLogFile is still null here when no name matches; that case is handled at
				// the stream step below.
				retval = new ServerLogsDownloadResponse(latestLogFile, Status.OK_STATUS);
			} else {
				String dataDir = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
				// The name embeds the current millisecond time, giving work/temp/logs-<millis>.zip
				// under the data directory.
				File zippedLogFile = new File(dataDir + "/work/temp/logs-" + System.currentTimeMillis() + ".zip");
				// The work/temp directories are created first so that FileOutputStream can open
				// the file.
				zippedLogFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(zippedLogFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				// One 64 KiB buffer is reused to copy every entry.
				byte readBuffer[] = new byte[64*1024];
				ZipOutputStream zos = new ZipOutputStream(bos);
				try {
					for (File file : logDir.listFiles()) {
						// Only plain files ending in ".log" are added, so subdirectories are not
						// searched and each entry is a bare file name.
						if (file.isDirectory() || !file.getName().endsWith(".log"))
							continue;
						InputStream fis = new BufferedInputStream(new FileInputStream(file));
						try {
							zos.putNextEntry(new ZipEntry(file.getName()));
							int len;
							while((len = fis.read(readBuffer)) > 0) {
								zos.write(readBuffer, 0, len);
							}
						} finally {
							fis.close();
						}
						zos.closeEntry();
					}
				} finally {
					// Closing the zip stream writes the archive's central directory and closes the
					// buffered and file streams beneath it, so the length read below is final.
					zos.close();
				}
				retval = new ServerLogsDownloadResponse(zippedLogFile, Status.OK_STATUS);
			}
			
			InputStream inputStream = null;
			long len = 0;
			try {
				if (request.isAllLogs()) {
					 inputStream = new DeleteFileOnCloseInputStream(retval.getFile());
					 len = retval.getFile().length();
				} else {
					// A missing newest log becomes a FileNotFoundException, which the catch turns
					// into CANCEL_STATUS with no stream set.
					if (retval.getFile() == null)
						throw new FileNotFoundException("No server log file found");
					inputStream = new FileInputStream(retval.getFile());
					len = retval.getFile().length();
				}
				retval.setStream(inputStream, len);
			} catch (FileNotFoundException e) {
				// The response is still returned, holding its file (possibly null) but no stream.
				retval.setStatus(Status.CANCEL_STATUS);
			}
			return retval;
		}
		return null;
	}

}
