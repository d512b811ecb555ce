/*
 * Serializable bean saying where something applies, globally through an MFlag or for an MLocale.
 * Both fields may be set at once; isGlobal and isLocale test only for non-null, so nothing here
 * makes them exclusive.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MApplicability implements Serializable{

    private static final long serialVersionUID = -8685995083389466117L;

    private MFlag global;

    private MLocale locale;

    /**
     * @return the global
     */
    public MFlag getGlobal() {
        return global;
    }

    /**
     * @param global
     *            the global to set
     */
    public void setGlobal(MFlag global) {
        this.global = global;
    }

    /**
     * @return the locale
     */
    public MLocale getLocale() {
        return locale;
    }

    /**
     * @param locale
     *            the locale to set
     */
    public void setLocale(MLocale locale) {
        this.locale = locale;
    }

    public boolean isGlobal() {
        // Presence-only check: any non-null flag counts as global.
        if (global != null) {
            return true;
        }

        return false;
    }

    public boolean isLocale() {
        if (locale != null) {
            return true;
        }

        return false;
    }

}
