package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

/**
 * Holds the dashboard user ID for this install. Callers must treat 0 as unknown.
 */
public interface IUserContext extends ITypedContext {

    /** @return IDE dashboard user ID, or 0 if unknown. */
    int getUserID();

    /** @param id IDE dashboard unique user id */
    void setUserID(int id);

}
