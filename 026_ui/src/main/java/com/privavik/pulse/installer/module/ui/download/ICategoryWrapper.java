/*
 * Contract for a display category that gathers installable units. process is offered one unit and
 * returns true when it claims it; the other methods report visibility, title, icon, size, sort
 * weights and the labels gathered.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;

import java.util.SortedSet;

public interface ICategoryWrapper {
    
    public boolean process(String iuName, String locationURL, long length);
    
    public boolean isShown();
    
    public TextKey getTitleKey();
    
    public ImageKey getImageKey();
    
    public long getTotalSize();
    
    public int getDisplayWeight();
    
    public int getPatternWeight();
    
    public SortedSet<String> getLabels();

}
