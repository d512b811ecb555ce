package com.privavik.pulse.client.common.fileutil;

import com.privavik.pulse2.common.util.MD5Checksum;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checksums of content, used to name files after what they hold.
 */
public class ChecksumUtil {

	/**
	 * Reads the stream to its end (it is not closed).
	 *
	 * @return the MD5 of the bytes read, as lower-case hex
	 */
	public static String calculateChecksum(InputStream in) throws IOException {
		MD5Checksum checksum = new MD5Checksum();
		byte[] buffer = new byte[16 * 1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			checksum.update(buffer, 0, read);
		}
		return checksum.getHexStringValue();
	}
}
