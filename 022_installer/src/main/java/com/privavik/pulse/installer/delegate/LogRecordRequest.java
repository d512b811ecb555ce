package com.privavik.pulse.installer.delegate;

import java.util.logging.LogRecord;

/**
 * Wrapper class to relay log messages from the delegated runtime verbatim.
 */
public class LogRecordRequest extends DelegatedRequest {

	private static final long serialVersionUID = -7654733848521277815L;

	private LogRecord logRecord;

	/**
	 * Default constructor for serialization
	 */
	public LogRecordRequest() {
	}

	public LogRecordRequest(LogRecord logRecord) {
		this.logRecord = logRecord;
	}

	public RequestType getType() {
		return RequestType.LOG_RECORD_REQUEST;
	}

	public void setLogRecord(LogRecord logRecord) {
		this.logRecord = logRecord;
	}

	public LogRecord getLogRecord() {
		return logRecord;
	}

}
