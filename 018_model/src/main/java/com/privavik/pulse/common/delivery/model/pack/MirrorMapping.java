package com.privavik.pulse.common.delivery.model.pack;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Where installed packages fetch a pack or library from instead of the delivery site: a full URL,
 * or with prefixOnly a root URL under which the server's own layout is kept. Read from a
 * mapping.xml beside the pack or library, or from the server runtime's global mapping.
 */
@XmlRootElement(name = "mapping")
public class MirrorMapping {

    private String url;
    private boolean enabled;
    private boolean prefixOnly;

    @XmlAttribute(name = "url")
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @XmlAttribute(name = "enabled")
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @XmlAttribute(name = "prefix-only")
    public boolean isPrefixOnly() {
        return prefixOnly;
    }

    public void setPrefixOnly(boolean prefixOnly) {
        this.prefixOnly = prefixOnly;
    }
}
