package com.privavik.pulse.common.delivery.ws;

/**
 * A request that carries binary streams; it is sent as a zip whose "__requestData" entry is the
 * request itself.
 */
public interface IBinaryWebServiceRequest {

	IBinaryStreamProvider getStreamProvider();

	void setStreamProvider(IBinaryStreamProvider streamProvider);
}
