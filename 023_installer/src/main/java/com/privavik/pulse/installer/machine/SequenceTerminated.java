/*
 * Extends Error rather than Exception, so ordinary catch (Exception) blocks do not intercept it.
 */
package com.privavik.pulse.installer.machine;

public class SequenceTerminated extends Error {
    private static final long serialVersionUID = 1L;
}
