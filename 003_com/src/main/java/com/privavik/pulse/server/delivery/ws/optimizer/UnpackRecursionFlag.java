package com.privavik.pulse.server.delivery.ws.optimizer;

/**
 * Records whether a packed entry was unpacked while writing a jar through
 * {@link InlineUnpackingJarOutputStream} or {@link UnpackingOutputStream}.
 */
public class UnpackRecursionFlag {

    /**
     * Goes only from false to true; nothing resets it.
     */
    private boolean recursed = false;

    public void markRecursed() {
        recursed = true;
    }

    public boolean hasRecursed() {
        return recursed;
    }

}
