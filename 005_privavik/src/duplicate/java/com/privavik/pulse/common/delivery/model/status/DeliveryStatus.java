/*
 * Implements the Eclipse IStatus interface with severity, plugin id, code, message, optional
 * exception and child statuses, plus a short title and extra data. JAXB annotations write the
 * getters as attributes of a "status" element, and the exception and children go through XML
 * adapters. The setters enforce the rules: severity must be one of five IStatus constants, plugin
 * id must be non-empty, and a null message becomes an empty string. Every constructor sets fields
 * through these setters, so each instance passes the same checks. convert turns any IStatus into
 * this type.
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

/**
 * IStatus implementation used for XML transmission of status information.
 */
@XmlRootElement(name = "status")
public class DeliveryStatus implements IStatus {

    /**
     * Default plugin id for the no-arg constructor, because setPlugin rejects null or empty ids.
     */
    private static final String unknownId = "unknown";

    private int severity = OK;

    private String pluginId;

    private int code;

    private String message;

    private Throwable exception = null;

    private IStatus[] children = null;

    private String shortTitle;

    private String extraData;

    /**
     * Returns null for null and returns an existing DeliveryStatus as is, not copied. Any other
     * status has its five basic values copied. Children are set only when the source reports
     * multi-status, and they are stored as given, without converting each child.
     */
    public static DeliveryStatus convert(IStatus status) {
        if (status == null)
            return null;
        if (status instanceof DeliveryStatus)
            return (DeliveryStatus) status;
        DeliveryStatus ret = new DeliveryStatus(status.getSeverity(),
                status.getPlugin(), status.getCode(), status.getMessage(),
                status.getException());
        if (status.isMultiStatus()) {
            ret.setChildren(status.getChildren());
        }
        return ret;
    }

    /**
     * JAXB needs this no-arg constructor to build instances; plugin starts as "unknown" so the
     * non-empty check passes before unmarshalling fills the fields.
     */
    public DeliveryStatus() {
        setSeverity(OK);
        setPlugin(unknownId);
        setCode(0);
        setMessage(null);
        setException(null);
    }

    public DeliveryStatus(int severity, String pluginId, int code,
            String message, Throwable exception) {
        setSeverity(severity);
        setPlugin(pluginId);
        setCode(code);
        setMessage(message);
        setException(exception);
    }

    /**
     * No code is passed here, so code is set to OK, which is 0.
     */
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
     * Chains to the five-argument constructor for validation, then adds the two extra string
     * fields, which may be null.
     */
    public DeliveryStatus(int severity, String pluginId, int code,
            String message, String shortTitle, Throwable exception,
            String extraData) {
        this(severity, pluginId, code, message, exception);
        setShortTitle(shortTitle);
        setExtraData(extraData);
    }

    public void setChildren(IStatus[] children) {
        this.children = children;
    }

    @Override
    @XmlJavaTypeAdapter(IStatusArrXmlAdapter.class)
    public IStatus[] getChildren() {
        return children;
    }

    @Override
    @XmlAttribute
    public int getCode() {
        return code;
    }

    @Override
    @XmlJavaTypeAdapter(ThrowableXmlAdapter.class)
    public Throwable getException() {
        return exception;
    }

    @Override
    @XmlAttribute
    public String getMessage() {
        return message;
    }

    @Override
    @XmlAttribute
    public String getPlugin() {
        return pluginId;
    }

    @Override
    @XmlAttribute
    public int getSeverity() {
        return severity;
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
     * An empty children array counts as a plain status, the same as null; XmlTransient keeps this
     * derived flag out of the XML.
     */
    @Override
    @XmlTransient
    public boolean isMultiStatus() {
        if (getChildren() != null && getChildren().length > 0)
            return true;
        return false;
    }

    @Override
    @XmlTransient
    public boolean isOK() {
        if (severity == OK)
            return true;
        return false;
    }

    /**
     * Bitwise test: WARNING (2) against mask ERROR|WARNING (4|2=6) gives 2&6=2, so true. OK (0)
     * matches no mask.
     */
    @Override
    public boolean matches(int severityMask) {
        if ((severity & severityMask) != 0)
            return true;
        return false;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public void setMessage(String message) {
        // Keeps getMessage from ever returning null, which also fixes what the message attribute
        // holds.
        if (message == null) {
            this.message = "";
        } else {
            this.message = message;
        }
    }

    public void setPlugin(String pluginId) {
        // Assert.isLegal throws IllegalArgumentException when the id is null or empty.
        Assert.isLegal(pluginId != null && pluginId.length() > 0);
        this.pluginId = pluginId;
    }

    public void setSeverity(int severity) {
        // Only the five single severity values are accepted; combined bit masks are rejected.
        Assert.isLegal(severity == OK || severity == ERROR
                || severity == WARNING || severity == INFO
                || severity == CANCEL);
        this.severity = severity;
    }

    @Override
    public String toString() {
        // Produces text such as "DeliveryStatus WARNING: p code=0 disk low null"; short title,
        // extra data and children are not included.
        StringBuffer buffer = new StringBuffer();
        buffer.append("DeliveryStatus ");
        if (severity == OK) {
            buffer.append("OK");
        } else if (severity == ERROR) {
            buffer.append("ERROR");
        } else if (severity == WARNING) {
            buffer.append("WARNING");
        } else if (severity == INFO) {
            buffer.append("INFO");
        } else if (severity == CANCEL) {
            buffer.append("CANCEL");
        } else {
            buffer.append("severity=");
            buffer.append(severity);
        }
        buffer.append(": ");
        buffer.append(pluginId);
        buffer.append(" code=");
        buffer.append(code);
        buffer.append(' ');
        buffer.append(message);
        buffer.append(' ');
        // A null exception is appended as the text "null".
        buffer.append(exception);

        return buffer.toString();
    }
}
