/*
 * Reply to an admin sign-in. It bundles the authentication key, the server version, whether the
 * user is a system admin, the groups they administer and a console download address, along with
 * the numeric codes for refused sign-ins. The version text goes through VersionXmlAdapter, and the
 * groups are written as repeated admin-of elements of IDValue.
 */
package com.privavik.pulse.common.delivery.ws.auth;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Answer of AdminLoginRequest: on success the signed authentication key and what the user
 * administers; an out-of-date console gets where to download the current one.
 */
@XmlRootElement(name = "admin-login-response")
public class AdminLoginResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Null unless the server sets it.
	 */
	private AuthenticationKey authentication;
	private Version serverVersion;
	/**
	 * The field is primitive, so this reads as false when the attribute is missing.
	 */
	private boolean systemAdmin;
	/**
	 * Group order in the XML follows the ordering of whatever sorted set is stored here. A null
	 * set writes no admin-of elements.
	 */
	private SortedSet<IDValue> adminOfGroups;
	private String consoleDownloadURL;

	@XmlElement(name = "authentication")
	public AuthenticationKey getAuthentication() {
		return authentication;
	}

	public void setAuthentication(AuthenticationKey authentication) {
		this.authentication = authentication;
	}

	@XmlAttribute(name = "server-version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(Version serverVersion) {
		this.serverVersion = serverVersion;
	}

	@XmlAttribute(name = "system-admin")
	public boolean isSystemAdmin() {
		return systemAdmin;
	}

	public void setSystemAdmin(boolean systemAdmin) {
		this.systemAdmin = systemAdmin;
	}

	@XmlElement(name = "admin-of")
	public SortedSet<IDValue> getAdminOfGroups() {
		return adminOfGroups;
	}

	public void setAdminOfGroups(SortedSet<IDValue> adminOfGroups) {
		this.adminOfGroups = adminOfGroups;
	}

	@XmlAttribute(name = "console-download-url")
	public String getConsoleDownloadURL() {
		return consoleDownloadURL;
	}

	public void setConsoleDownloadURL(String consoleDownloadURL) {
		this.consoleDownloadURL = consoleDownloadURL;
	}

	/**
	 * Status codes of a refused sign-in.
	 */
	public enum AdminLoginError {
		/**
		 * Each constant carries a fixed code that is one higher than its position. For example,
		 * OUT_OF_DATE has ordinal 3 but code 4, so code() and ordinal() are not interchangeable.
		 */
		UNKNOWN(1), INVALID_USER(2), INVALID_PASSWORD(3), OUT_OF_DATE(4);

		private final int code;

		private AdminLoginError(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}
	}
}
