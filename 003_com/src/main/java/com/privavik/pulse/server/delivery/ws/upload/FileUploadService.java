/*
 * Receives one chunk of an uploaded binary, checks its length and CRC32 against the values the
 * request declares, and writes it into the file the registry assigns to the upload's identifier. A
 * request without an identifier starts a new upload and gets a freshly allocated one, which the
 * response carries so later chunks can name the same file. A chunk flagged as final also finalizes
 * the upload in the registry after its bytes are written. Failures are logged and returned as an
 * error status in the response rather than thrown.
 */
package com.privavik.pulse.server.delivery.ws.upload;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.internal.FileUploadRegistry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Allows to upload binary files to delivery server
 */
public class FileUploadService extends
		AuthenticatedAdminWebService<FileUploadRequest, FileUploadResponse> {

	private static final long serialVersionUID = 4127309422750214373L;

	public FileUploadService() {
		super(FileUploadRequest.class);
	}

	/**
	 * Access is granted only when the key carries the file-upload restriction for this request.
	 */
	@Override
	protected ClientAuthorization getAuthorization(FileUploadRequest request,
			AuthenticationKey authKey) {
		return authKey
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_FILE_UPLOAD,
						(DeliveryWebServiceRequest) request);
	}

	@Override
	protected FileUploadResponse invokeAuthenticated(FileUploadRequest request)
			throws Exception {
		UploadedFileIdentifier fileIdentifier = request.getFileIdentifier();
		// A missing identifier marks the first chunk of a new upload, so every later chunk must
		// send back the identifier returned in the response.
		if (fileIdentifier == null) {
			fileIdentifier = FileUploadRegistry.allocateNewFileIdentifier();

			DeliveryLog.io().log(Level.INFO,
					"Starting a new file upload: " + fileIdentifier);
		}

		try {
			// The whole chunk is buffered in memory before it is written, so a chunk that fails
			// the length or checksum test leaves the target file untouched.
			byte[] payload = new byte[request.getPayloadLength()];

			IBinaryStreamProvider streamProvider = request.getStreamProvider();

			CRC32 crc = new CRC32();
			// The CRC32 is updated as bytes pass through this stream, so after the loop it covers
			// exactly the bytes read.
			CheckedInputStream chunkStream = new CheckedInputStream(
					streamProvider.getStreamByName("payload"), crc);

			int transfered = 0;
			int length = request.getPayloadLength();
			try {
				// A single read may return fewer bytes than requested, so the loop continues until
				// the declared length is reached. For example, a length of 1000 may arrive as
				// reads of 600 and 400; a return of -1 ends the loop early.
				while (transfered < length) {
					int read = chunkStream.read(payload, transfered, length
							- transfered);

					if (read < 0)
						break;

					transfered += read;
				}
			} finally {
				chunkStream.close();
			}

			// A stream that ended before the declared length is rejected here, before any write.
			if (transfered != length)
				throw new IOException(
						"Specified payload length ["
								+ length
								+ "] does not match the actual payload length [" //$NON-NLS-1$ //$NON-NLS-2$
								+ transfered + "]"); //$NON-NLS-1$

			// The value from getValue lies between 0 and 2^32-1, so the declared checksum must
			// carry the same unsigned value to match.
			long checksum = crc.getValue();
			if (request.getPayloadChecksum() != checksum)
				throw new IOException(
						"Specified payload checksum ["
								+ request.getPayloadChecksum()
								+ "] does not match the actual payload checksum [" //$NON-NLS-1$ //$NON-NLS-2$
								+ checksum + "]"); //$NON-NLS-1$

			File uploadLocation = FileUploadRegistry
					.getLocationFor(fileIdentifier);

			RandomAccessFile raf = new RandomAccessFile(uploadLocation, "rws"); //keep data and metadata synchronized //$NON-NLS-1$
			try {
				// without an explicit offset, chunks are placed at 1 MiB steps
				long offset = request.getChunkOffset() >= 0 ? request
						.getChunkOffset()
						: 1048576L * request.getChunkIndex();

				// With a negative chunk offset, chunk index 3 is placed at 3 * 1048576 = 3145728.
				raf.seek(offset);
				raf.write(payload, 0, transfered);
			} finally {
				raf.close();
			}

			// Finalizing follows the write, so the final chunk is already on disk when the
			// registry is told.
			if (request.isFinalize()) {
				FileUploadRegistry.finalize(fileIdentifier);

				DeliveryLog.io().log(Level.INFO,
						"Successfully uploaded " + fileIdentifier + " to " //$NON-NLS-1$ //$NON-NLS-2$
								+ FileUploadRegistry.getLocationFor(fileIdentifier));
			}

			return new FileUploadResponse(fileIdentifier);
		} catch (Exception e) {
			// Any exception from reading, checking or writing ends up here. It is logged with the
			// chunk details and reported as an ERROR status, and the response still carries the
			// identifier.
			DeliveryLog.io().log(
					Level.WARNING,
					"Could not upload file: " + fileIdentifier //$NON-NLS-1$
							+ " chunk " + request.getChunkIndex() + " checksum " //$NON-NLS-1$ //$NON-NLS-2$
							+ request.getPayloadChecksum() + " length " //$NON-NLS-1$
							+ request.getPayloadLength(), e);

			return new FileUploadResponse(fileIdentifier,
					new Status(IStatus.ERROR, Activator.PLUGIN_ID,
							"Could not upload file", e)); //$NON-NLS-1$
		}

	}

}
