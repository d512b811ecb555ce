/*
 * Names the actions a redirect can take.
 */
package com.privavik.pulse.installer.model;

public enum MOnActionType {
    GOTO,
    BRANCH,
    RETURN_TO_CALLER,
    GO_BACK;
    
    /**
     * Null gives GOTO, the two hyphenated names map directly, and other text is upper-cased for
     * valueOf, which throws IllegalArgumentException for an unknown name.
     */
    public static MOnActionType getActionType(String action) {
        if (action == null)
            return MOnActionType.GOTO;
        if ("return-to-caller".equals(action))
            return RETURN_TO_CALLER;
        if ("go-back".equals(action))
            return GO_BACK;
        return MOnActionType.valueOf(action.toUpperCase());
    }
}
