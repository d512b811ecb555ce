package com.privavik.pulse.server.delivery.ws.optimizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The pipe UnpackingOutputStream feeds its unpacking job through: everything written comes out
 * in order, across many wrap-arounds of a small buffer, and the writer's close ends the data.
 */
public class PipedInputStreamTest {

	@Test
	public void passesAllBytesInOrderThenEndsAtClose() throws Exception {
		byte[] data = new byte[100000];
		new Random(7).nextBytes(data);
		PipedOutputStream writer = new PipedOutputStream();
		PipedInputStream reader = new PipedInputStream(writer, 1000);
		Thread writing = new Thread(() -> {
			try {
				for (int off = 0; off < data.length; off += 777)
					writer.write(data, off, Math.min(777, data.length - off));
				writer.write(1);
				writer.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writing.start();
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[333];
		int n;
		while ((n = reader.read(buffer)) >= 0)
			read.write(buffer, 0, n);
		writing.join();
		byte[] expected = new byte[data.length + 1];
		System.arraycopy(data, 0, expected, 0, data.length);
		expected[data.length] = 1;
		assertArrayEquals(expected, read.toByteArray());
	}
}
