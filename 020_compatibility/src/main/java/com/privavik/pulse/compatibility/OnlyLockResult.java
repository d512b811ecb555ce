/*
 * Immutable result of a profile lock check: either the shared OK_RESULT, or a failure carrying a
 * message, a reason code and a start time in milliseconds.
 */
package com.privavik.pulse.compatibility;

public class OnlyLockResult {

    /**
     * Success singleton with a null message, code 0 and time -1.
     */
    public static final OnlyLockResult OK_RESULT = new OnlyLockResult();
    
    private final String message;
    private final int lockType;
    private final long when;
    /**
     * Set only in the constructors and never changed afterwards.
     */
    private boolean ok;

    private OnlyLockResult() {
        super();
        this.message = null;
        this.lockType = 0;
        this.when = -1L;
        ok = true;
    }

    public OnlyLockResult(String message, int lockType, long when) {
        this.message = message;
        this.lockType = lockType;
        this.when = when;
        ok = false;
    }
    
    public boolean isOK() {
        return ok;
    }
    
    public String getMessage() {
        return message;
    }

    public int getLockType() {
        return lockType;
    }

    public long getWhen() {
        return when;
    }
}
