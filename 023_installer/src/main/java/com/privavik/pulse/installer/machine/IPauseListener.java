/*
 * Callback that receives the pausable source together with a paused state.
 */
package com.privavik.pulse.installer.machine;

public interface IPauseListener {
    public void pauseUpdated(IPausable pausable, boolean pause);
}
