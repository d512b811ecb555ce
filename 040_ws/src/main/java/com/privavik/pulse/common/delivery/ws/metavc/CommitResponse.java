package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Streams a zip of the meta area files the client must apply; a failure comes back as XML with
 * one of the CommitMetaError codes in its status.
 */
@XmlRootElement(name = "commit-response")
public class CommitResponse extends BinaryWebServiceResponse {

	public enum CommitMetaError {
		INVALID_SYNCTYPE(1), ZIP_OUTPUT_ERROR(2);

		private final int code;

		private CommitMetaError(int code) {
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
