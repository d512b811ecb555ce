package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * Profile-level settings holding the workspace value.
 */
public class MProfileSettings implements Serializable {

    private static final long serialVersionUID = -8685995083389466117L;

    private MValued workspace;

    public MValued getWorkspace() {
        return workspace;
    }

    public void setWorkspace( MValued workspace ) {
        this.workspace = workspace;
    }
}
