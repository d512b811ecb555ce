/*
 * Serializable bean recording four optional in-product capabilities, each as an MFlag that is
 * either present or null. Each capability has a getter, a setter and a has-check that tests only
 * for non-null, and hasAnyInProductService combines the four checks into one answer.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MAddonCapabilities implements Serializable{

    private static final long serialVersionUID = -8685995083389466117L;

    /**
     * Null means the capability is absent; a set MFlag means present.
     */
    private MFlag inProductUpdateServices;

    private MFlag inProductCommunicationsHttpClient;

    private MFlag inProductCommunicationsOakland;

    private MFlag inProductSoftwareAndWorkspaceCenter;

    /**
     * @return the inProductUpdateServices
     */
    public MFlag getInProductUpdateServices() {
        return inProductUpdateServices;
    }

    /**
     * @return <code>true</code> if the IU has in product update service
     */
    public boolean hasInProductUpdateServices() {
        // Presence alone decides the answer: any non-null MFlag counts, whatever it holds.
        if (inProductUpdateServices != null) {
            return true;
        }

        return false;
    }

    public void setInProductUpdateServices(MFlag inProductUpdateServices) {
        // Passing null clears the capability, turning hasInProductUpdateServices false.
        this.inProductUpdateServices = inProductUpdateServices;
    }

    /**
     * @return the inProductCommunicationsHttpClient
     */
    public MFlag getInProductCommunicationsHttpClient() {
        return inProductCommunicationsHttpClient;
    }

    public boolean hasInProductCommunicationsHttpClient() {
        // Same presence-only test as the other has-checks: any non-null flag gives true.
        if (inProductCommunicationsHttpClient != null) {
            return true;
        }

        return false;
    }

    public void setInProductCommunicationsHttpClient(MFlag inProductCommunicationsHttpClient) {
        this.inProductCommunicationsHttpClient = inProductCommunicationsHttpClient;
    }

    /**
     * @return the inProductCommunicationsOakland
     */
    public MFlag getInProductCommunicationsOakland() {
        return inProductCommunicationsOakland;
    }

    public boolean hasInProductCommunicationsOakland() {
        // Only presence matters; the flag's own content is never read.
        if (inProductCommunicationsOakland != null) {
            return true;
        }

        return false;
    }

    public void setInProductCommunicationsOakland(MFlag inProductCommunicationsOakland) {
        this.inProductCommunicationsOakland = inProductCommunicationsOakland;
    }

    /**
     * @return the inProductSoftwareAndWorkspaceCenter
     */
    public MFlag getInProductSoftwareAndWorkspaceCenter() {
        return inProductSoftwareAndWorkspaceCenter;
    }
    
    public boolean hasInProductSoftwareAndWorkspaceCenter() {
        // Returns true for any non-null flag, false once the setter is passed null.
        if (inProductSoftwareAndWorkspaceCenter != null) {
            return true;
        }

        return false;
    }

    public void setInProductSoftwareAndWorkspaceCenter(MFlag inProductSoftwareAndWorkspaceCenter) {
        this.inProductSoftwareAndWorkspaceCenter = inProductSoftwareAndWorkspaceCenter;
    }
    
    
    public boolean hasAnyInProductService() {
        // True when at least one of the four flags is set; evaluation stops at the first present
        // one, so only all-null capabilities give false.
        if (hasInProductCommunicationsHttpClient() || hasInProductCommunicationsOakland() ||
                hasInProductUpdateServices() || hasInProductSoftwareAndWorkspaceCenter()) {
            return true;
        }
        return false;
    }

}
