package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Streams a zip of the meta area files the client must apply; a failure comes back as XML with
 * one of the SyncMetaError codes in its status.
 */
@XmlRootElement(name = "sync-meta-area-response")
public class SyncMetaAreaResponse extends BinaryWebServiceResponse {

	public enum SyncMetaError {
		INVALID_SYNCTYPE(1), ZIP_OUTPUT_ERROR(2);

		private final int code;

		private SyncMetaError(int code) {
			this.code = code;
		}

		/**
		 * The status code that carries this error.
		 */
		public int code() {
			return code;
		}
	}
}
