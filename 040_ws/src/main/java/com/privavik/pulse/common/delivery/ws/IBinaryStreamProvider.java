package com.privavik.pulse.common.delivery.ws;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Named binary streams that travel beside a request (as zip entries on the wire).
 */
public interface IBinaryStreamProvider {

	Set<String> getStreamNames();

	InputStream getStreamByName(String name) throws IOException;
}
