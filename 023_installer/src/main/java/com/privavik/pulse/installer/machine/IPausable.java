/*
 * Contract for an object whose paused flag can be set, queried and observed by listeners.
 */
package com.privavik.pulse.installer.machine;

public interface IPausable {
    public void setPaused(boolean pause);
    public void addPauseListener(IPauseListener listener);
    public void removePauseListener(IPauseListener listener);
    public boolean isPaused();
}
