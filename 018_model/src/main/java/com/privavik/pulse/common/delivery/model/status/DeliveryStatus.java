/*
 * Eclipse IStatus implementation that JAXB writes as a status element, with an optional short
 * title and extra data added to the standard fields. Children and the exception pass through XML
 * adapters, and convert turns any IStatus into this type. Every constructor goes through the
 * setters, so the plugin id must be non-empty, the severity must be one of the five known values,
 * and a null message becomes an empty string.
 */
package com.privavik.pulse.common.delivery.model.status;

import com.privavik.pulse.common.delivery.model.adapters.IStatusArrXmlAdapter;
import com.privavik.pulse.common.delivery.model.adapters.ThrowableXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;

@XmlRootElement(name = "status")
public class DeliveryStatus implements IStatus {
	/**
	 * Used by the no-argument constructor, because setPlugin rejects a null or empty id.
	 */
	private static final String unknownId = "unknown"; //$NON-NLS-1$

	private int severity = OK;

	private String pluginId; // required

	private int code; // required

	private String message; // required

	private Throwable exception = null; // optional

	private IStatus[] children = null; // optional

	private String shortTitle;

	private String extraData;

	/**
	 * Returns the same object when it is already a DeliveryStatus. Otherwise it copies severity,
	 * plugin, code, message and exception, and sets the children array only for a multi-status;
	 * the children keep their own IStatus types. An IStatus with an empty plugin id throws here.
	 */
	public static DeliveryStatus convert(IStatus status) {
		if (status == null)
			return null;

		if (status instanceof DeliveryStatus) {
			return (DeliveryStatus) status;
		}

		DeliveryStatus pulseStatus = new DeliveryStatus(status.getSeverity(),
				status.getPlugin(), status.getCode(), status.getMessage(),
				status.getException());
		if (status.isMultiStatus()) {
			pulseStatus.setChildren(status.getChildren());
		}

		return pulseStatus;
	}

	/**
	 * Creates an OK status.
	 */
	public DeliveryStatus() {
		// The code is also OK (0), and setMessage turns the null message into "".
		this(OK, unknownId, OK, null, null);
	}

	public DeliveryStatus(int severity, String pluginId, int code,
			String message, Throwable exception) {
		setSeverity(severity);
		setPlugin(pluginId);
		setCode(code);
		setMessage(message);
		setException(exception);
	}

	public DeliveryStatus(int severity, String pluginId, String message,
			Throwable exception) {
		setSeverity(severity);
		setPlugin(pluginId);
		setMessage(message);
		setException(exception);
		setCode(OK);
	}

	public DeliveryStatus(int severity, String pluginId, String message) {
		setSeverity(severity);
		setPlugin(pluginId);
		setMessage(message);
		setCode(OK);
		setException(null);
	}

	/**
	 * Adds a short title and extra data on top of the five-argument constructor; both may be null.
	 */
	public DeliveryStatus(int severity, String pluginId, int code,
			String message, String shortTitle, Throwable exception,
			String extraData) {
		this(severity, pluginId, code, message, exception);
		this.setShortTitle(shortTitle);
		this.setExtraData(extraData);
	}

	public void setChildren(IStatus[] children) {
		this.children = children;
	}

	@XmlJavaTypeAdapter(IStatusArrXmlAdapter.class)
	public IStatus[] getChildren() {
		return children;
	}

	@XmlAttribute
	public int getCode() {
		return this.code;
	}

	@XmlJavaTypeAdapter(ThrowableXmlAdapter.class)
	public Throwable getException() {
		return this.exception;
	}

	@XmlAttribute
	public String getMessage() {
		return this.message;
	}

	@XmlAttribute
	public String getPlugin() {
		return this.pluginId;
	}

	@XmlAttribute
	public int getSeverity() {
		return this.severity;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	@XmlAttribute
	public String getShortTitle() {
		return shortTitle;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	@XmlAttribute
	public String getExtraData() {
		return extraData;
	}

	/**
	 * XmlTransient keeps these derived flags out of the XML. A status is multi only with at least
	 * one child, so an empty array counts as none.
	 */
	@XmlTransient
	public boolean isMultiStatus() {
		if (getChildren() != null && getChildren().length > 0) {
			return true;
		} else {
			return false;
		}
	}

	@XmlTransient
	public boolean isOK() {
		return this.severity == OK;
	}

	/**
	 * Bitwise test: a WARNING (2) status matches WARNING|ERROR (6) because 2&6 is 2, while an OK
	 * status (0) matches no mask.
	 */
	public boolean matches(int severityMask) {
		return (this.severity & severityMask) != 0;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	/**
	 * Every constructor calls this, so getMessage never returns null.
	 */
	public void setMessage(String message) {
		if (message == null)
			this.message = ""; //$NON-NLS-1$
		else
			this.message = message;
	}

	public void setPlugin(String pluginId) {
		// Assert.isLegal throws IllegalArgumentException for a null or empty id.
		Assert.isLegal(pluginId != null && pluginId.length() > 0);
		this.pluginId = pluginId;
	}

	public void setSeverity(int severity) {
		// Only the five single IStatus severities are accepted; a combined mask such as
		// WARNING|ERROR is rejected.
		Assert
				.isLegal(severity == OK || severity == ERROR
						|| severity == WARNING || severity == INFO
						|| severity == CANCEL);
		this.severity = severity;
	}

	/**
	 * Gives, for example, "DeliveryStatus ERROR: a.b code=3 failed null", where "null" is printed
	 * when there is no exception.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("DeliveryStatus "); //$NON-NLS-1$
		if (severity == OK)
			buf.append("OK"); //$NON-NLS-1$
		else if (severity == ERROR)
			buf.append("ERROR"); //$NON-NLS-1$
		else if (severity == WARNING)
			buf.append("WARNING"); //$NON-NLS-1$
		else if (severity == INFO)
			buf.append("INFO"); //$NON-NLS-1$
		else if (severity == CANCEL)
			buf.append("CANCEL"); //$NON-NLS-1$
		else {
			buf.append("severity="); //$NON-NLS-1$
			buf.append(severity);
		}
		buf.append(": "); //$NON-NLS-1$
		buf.append(pluginId);
		buf.append(" code=");
		buf.append(code);
		buf.append(' ');
		buf.append(message);
		buf.append(' ');
		buf.append(exception);
		return buf.toString();
	}
}
