package com.privavik.pulse.common.delivery.ws;

import java.io.InputStream;

/**
 * A response whose body is a raw stream rather than XML (when its status is OK).
 */
public interface IStreamingWebServiceResponse extends IDeliveryWebServiceResponse {

	void setStream(InputStream stream, long length);

	InputStream getStream();

	long getLength();
}
