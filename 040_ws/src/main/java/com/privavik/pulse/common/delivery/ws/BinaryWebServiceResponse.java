/*
 * A response whose body is a raw stream with its byte length, which setStream sets together; both
 * are @XmlTransient, so only the inherited status is marshalled.
 */
package com.privavik.pulse.common.delivery.ws;

import java.io.InputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A streamed response; whoever reads the stream closes it.
 */
@XmlRootElement(name = "binary-response")
public class BinaryWebServiceResponse extends AbstractDeliveryWebServiceResponse implements
		IStreamingWebServiceResponse {

	private InputStream stream;
	/**
	 * -1 means no length has been set.
	 */
	private long length = -1;

	public void setStream(InputStream stream, long length) {
		this.stream = stream;
		this.length = length;
	}

	@XmlTransient
	public InputStream getStream() {
		return stream;
	}

	@XmlTransient
	public long getLength() {
		return length;
	}
}
