package com.privavik.pulse.server.delivery.api;

import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.server.delivery.api.internal.IDeliveryWebServiceCallback;

import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Callback that, in addition to returning the value object, can customize
 * the marshalling of the value object.
 */
public interface IDeliveryWebServiceMarshalCallback extends IDeliveryWebServiceCallback {
	/**
	 * Writes the response to w itself instead of the default marshalling; failures surface as the
	 * declared exceptions.
	 */
	void marshalUTF8(Object response, Writer w)
			throws DeliverySerializationException, UnsupportedEncodingException;
}
