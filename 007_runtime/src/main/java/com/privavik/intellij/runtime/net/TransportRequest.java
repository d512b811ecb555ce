package com.privavik.intellij.runtime.net;

import java.io.InputStream;
import java.net.URI;

/**
 * A request for a delivery transport: where, with which HTTP verb, its body (bytes, or a stream
 * of a known length) and its time-outs in milliseconds (zero or less keeps the JRE's).
 */
public class TransportRequest {

	private URI uri;
	private HttpMethod method = HttpMethod.GET;
	private byte[] requestData;
	private InputStream inputStream;
	private long inputStreamContentLength = -1;
	private int connectTimeout;
	private int readTimeout;

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	public byte[] getRequestData() {
		return requestData;
	}

	public void setRequestData(byte[] requestData) {
		this.requestData = requestData;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream, long contentLength) {
		this.inputStream = inputStream;
		this.inputStreamContentLength = contentLength;
	}

	public long getInputStreamContentLength() {
		return inputStreamContentLength;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
}
