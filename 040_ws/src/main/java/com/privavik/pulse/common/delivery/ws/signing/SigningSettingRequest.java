/*
 * Changes the server's Windows and OS X signing settings at the signing/setting endpoint of the
 * WSADMIN service. Each platform has its own action and payload, so one request can set Windows,
 * clear OS X, or leave either untouched. Both actions start at none, so a request that only sets
 * osx-action leaves the Windows setting as it was.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeOSXSigning;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWindowsSigning;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sets or clears the Windows and the OS X signing settings of the server, each on its own.
 */
@XmlRootElement(name = "signing-setting-request")
public class SigningSettingRequest extends AuthenticatedWebServiceRequest<SigningSettingResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "signing/setting");

	/**
	 * If the attribute is absent from the XML, JAXB never calls the setter and this initial none
	 * remains.
	 */
	private SigningAction windowsAction = SigningAction.none;
	/**
	 * Meaningful only when windowsAction is set; a clear needs no payload.
	 */
	private ServerRuntimeWindowsSigning windowsSigning;
	private SigningAction osxAction = SigningAction.none;
	/**
	 * Read only with osxAction set, as with the Windows pair.
	 */
	private ServerRuntimeOSXSigning osxSigning;

	@Override
	public Class<SigningSettingResponse> getResponseClass() {
		return SigningSettingResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "windows-action")
	public SigningAction getWindowsAction() {
		return windowsAction;
	}

	public void setWindowsAction(SigningAction windowsAction) {
		this.windowsAction = windowsAction;
	}

	@XmlElement(name = "windows-signing")
	public ServerRuntimeWindowsSigning getWindowsSigning() {
		return windowsSigning;
	}

	public void setWindowsSigning(ServerRuntimeWindowsSigning windowsSigning) {
		this.windowsSigning = windowsSigning;
	}

	@XmlAttribute(name = "osx-action")
	public SigningAction getOSXAction() {
		return osxAction;
	}

	public void setOSXAction(SigningAction osxAction) {
		this.osxAction = osxAction;
	}

	@XmlElement(name = "osx-signing")
	public ServerRuntimeOSXSigning getOSXSigning() {
		return osxSigning;
	}

	public void setOSXSigning(ServerRuntimeOSXSigning osxSigning) {
		this.osxSigning = osxSigning;
	}

	/**
	 * What to do with a stored setting: keep it, replace it by the one sent, or remove it.
	 */
	public enum SigningAction {
		/**
		 * The lowercase names appear verbatim as attribute values, such as windows-action set, so
		 * renaming a constant changes the XML format.
		 */
		none, set, clear;
	}
}
