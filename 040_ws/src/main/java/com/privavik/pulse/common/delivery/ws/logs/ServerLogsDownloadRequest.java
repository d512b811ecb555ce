/*
 * Build-service request to logs/download with one attribute that chooses between the latest log
 * and a zip of all logs; its reply is read as ServerLogsDownloadResponse, a binary response.
 */
package com.privavik.pulse.common.delivery.ws.logs;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the latest server log or, with allLogs, a zip of all logs.
 */
@XmlRootElement(name = "server-logs-download-request")
public class ServerLogsDownloadRequest extends AuthenticatedWebServiceRequest<ServerLogsDownloadResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "logs/download");

	/**
	 * Defaults to false, so a request without the attribute asks for the latest log only.
	 */
	private boolean allLogs;

	@Override
	public Class<ServerLogsDownloadResponse> getResponseClass() {
		return ServerLogsDownloadResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "all-logs")
	public boolean isAllLogs() {
		return allLogs;
	}

	public void setAllLogs(boolean allLogs) {
		this.allLogs = allLogs;
	}
}
