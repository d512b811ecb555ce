package com.privavik.pulse.common.delivery.ws.upload;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * One chunk of a file upload. The chunk travels as the stream "payload": payloadLength bytes of the
 * file from chunkOffset (when unset, from chunkIndex MiB, where the server places it), with their
 * CRC-32. The first chunk goes without a file identifier; the server allocates one, and the later
 * chunks name it. The last chunk asks the server to finalize.
 */
@XmlRootElement(name = "file-upload-request")
public class FileUploadRequest extends AuthenticatedWebServiceRequest<FileUploadResponse> implements
		IBinaryWebServiceRequest {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "upload");

	private static final String PAYLOAD = "payload";

	private UploadedFileIdentifier fileIdentifier;
	private int chunkIndex;
	private long chunkOffset = -1;
	private int payloadLength;
	private long payloadChecksum;
	private boolean finalize;
	private IBinaryStreamProvider streamProvider;
	private IProgressMonitor monitor;

	public FileUploadRequest() {
	}

	/**
	 * A request whose chunks are read from the given file.
	 */
	public FileUploadRequest(final File file) {
		streamProvider = new IBinaryStreamProvider() {
			public Set<String> getStreamNames() {
				return Collections.singleton(PAYLOAD);
			}

			public InputStream getStreamByName(String name) throws IOException {
				if (!PAYLOAD.equals(name)) {
					throw new IOException("No stream named " + name);
				}
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				long toSkip = chunkOffset >= 0 ? chunkOffset : 1048576L * chunkIndex;
				while (toSkip > 0) {
					long skipped = in.skip(toSkip);
					if (skipped <= 0) {
						in.close();
						throw new IOException("Unable to reach offset " + chunkOffset + " of " + file);
					}
					toSkip -= skipped;
				}
				return new MonitoredInputStream(new LimitedLengthInputStream(in, payloadLength), monitor);
			}
		};
	}

	@Override
	public Class<FileUploadResponse> getResponseClass() {
		return FileUploadResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	/**
	 * The monitor that follows the sending of the next chunk.
	 */
	public void initProgressMonitor(IProgressMonitor monitor) {
		this.monitor = SubMonitor.convert(monitor, payloadLength);
	}

	@XmlElement(name = "file-identifier")
	public UploadedFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}

	public void setFileIdentifier(UploadedFileIdentifier fileIdentifier) {
		this.fileIdentifier = fileIdentifier;
	}

	@XmlAttribute(name = "chunk-index")
	public int getChunkIndex() {
		return chunkIndex;
	}

	public void setChunkIndex(int chunkIndex) {
		this.chunkIndex = chunkIndex;
	}

	/**
	 * Where the chunk goes in the file; -1 (not set) leaves the server to place it by its index.
	 */
	@XmlAttribute(name = "chunk-offset")
	public long getChunkOffset() {
		return chunkOffset;
	}

	public void setChunkOffset(long chunkOffset) {
		this.chunkOffset = chunkOffset;
	}

	@XmlAttribute(name = "payload-length")
	public int getPayloadLength() {
		return payloadLength;
	}

	public void setPayloadLength(int payloadLength) {
		this.payloadLength = payloadLength;
	}

	@XmlAttribute(name = "payload-checksum")
	public long getPayloadChecksum() {
		return payloadChecksum;
	}

	public void setPayloadChecksum(long payloadChecksum) {
		this.payloadChecksum = payloadChecksum;
	}

	@XmlAttribute(name = "finalize")
	public boolean isFinalize() {
		return finalize;
	}

	public void setFinalize(boolean finalize) {
		this.finalize = finalize;
	}

	@XmlTransient
	public IBinaryStreamProvider getStreamProvider() {
		return streamProvider;
	}

	public void setStreamProvider(IBinaryStreamProvider streamProvider) {
		this.streamProvider = streamProvider;
	}

	/**
	 * Reads at most the given number of bytes from the stream it wraps.
	 */
	public static class LimitedLengthInputStream extends FilterInputStream {

		private long remaining;

		public LimitedLengthInputStream(InputStream in, long length) {
			super(in);
			this.remaining = length;
		}

		@Override
		public int read() throws IOException {
			if (remaining <= 0) {
				return -1;
			}
			int b = super.read();
			if (b >= 0) {
				remaining--;
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (remaining <= 0) {
				return -1;
			}
			int read = super.read(b, off, (int) Math.min(len, remaining));
			if (read > 0) {
				remaining -= read;
			}
			return read;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = super.skip(Math.min(n, remaining));
			remaining -= skipped;
			return skipped;
		}

		@Override
		public int available() throws IOException {
			return (int) Math.min(super.available(), remaining);
		}
	}

	/**
	 * Reports each byte read to a progress monitor, when there is one.
	 */
	private static class MonitoredInputStream extends FilterInputStream {

		private final IProgressMonitor monitor;

		MonitoredInputStream(InputStream in, IProgressMonitor monitor) {
			super(in);
			this.monitor = monitor;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0 && monitor != null) {
				monitor.worked(1);
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int read = super.read(b, off, len);
			if (read > 0 && monitor != null) {
				monitor.worked(read);
			}
			return read;
		}
	}
}
