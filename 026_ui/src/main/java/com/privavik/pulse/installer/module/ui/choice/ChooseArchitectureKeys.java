/*
 * Declares text and image configuration keys for an architecture choice page: a title and message,
 * then per-platform entries. Each constant is bound to its configuration name through KeyMeta, and
 * none sets the required attribute.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseArchitectureKeys extends ConsumedKeySet {
    /**
     * Page-level heading and explanatory text.
     */
    @KeyMeta(name = "choose.architecture.title")
    public static final TextKey TITLE = new TextKey();
    
    @KeyMeta(name = "choose.architecture.message")
    public static final TextKey MESSAGE = new TextKey();
    
    /**
     * Linux, Windows and the plain Mac entries each come as a title, description and image triple
     * for 32- and 64-bit.
     */
    @KeyMeta(name = "choose.architecture.linux.32.title")
    public static final TextKey LINUX_32_TITLE = new TextKey();
    
    @KeyMeta(name = "choose.architecture.linux.32.description")
    public static final TextKey LINUX_32_DESCRIPTION = new TextKey();

    @KeyMeta(name = "choose.architecture.linux.32.image")
    public static final ImageKey LINUX_32_IMAGE = new ImageKey();   

    @KeyMeta(name = "choose.architecture.linux.64.title")
    public static final TextKey LINUX_64_TITLE = new TextKey();
    
    @KeyMeta(name = "choose.architecture.linux.64.description")
    public static final TextKey LINUX_64_DESCRIPTION = new TextKey();

    @KeyMeta(name = "choose.architecture.linux.64.image")
    public static final ImageKey LINUX_64_IMAGE = new ImageKey();   
    
    @KeyMeta(name = "choose.architecture.mac.32.title")
    public static final TextKey MAC_32_TITLE = new TextKey();
    
    /**
     * The Mac variant keys named carbon and cocoa have only a title and an image, with no
     * description key.
     */
    @KeyMeta(name = "choose.architecture.mac.32.carbon.title")
    public static final TextKey MAC_32_CARBON_TITLE = new TextKey();
    
    @KeyMeta(name = "choose.architecture.mac.32.carbon.image")
    public static final ImageKey MAC_32_CARBON_IMAGE = new ImageKey();   
 
    @KeyMeta(name = "choose.architecture.mac.32.cocoa.title")
    public static final TextKey MAC_32_COCOA_TITLE = new TextKey();
    
    @KeyMeta(name = "choose.architecture.mac.32.cocoa.image")
    public static final ImageKey MAC_32_COCOA_IMAGE = new ImageKey();   
 
    /**
     * Only a 64-bit cocoa variant exists; there is no 64-bit carbon key.
     */
    @KeyMeta(name = "choose.architecture.mac.64.cocoa.title")
    public static final TextKey MAC_64_COCOA_TITLE = new TextKey();
    
    @KeyMeta(name = "choose.architecture.mac.64.cocoa.image")
    public static final ImageKey MAC_64_COCOA_IMAGE = new ImageKey();   
    
    @KeyMeta(name = "choose.architecture.mac.32.description")
    public static final TextKey MAC_32_DESCRIPTION = new TextKey();

    @KeyMeta(name = "choose.architecture.mac.32.image")
    public static final ImageKey MAC_32_IMAGE = new ImageKey();   

    @KeyMeta(name = "choose.architecture.mac.64.title")
    public static final TextKey MAC_64_TITLE = new TextKey();
    
    @KeyMeta(name = "choose.architecture.mac.64.description")
    public static final TextKey MAC_64_DESCRIPTION = new TextKey();

    @KeyMeta(name = "choose.architecture.mac.64.image")
    public static final ImageKey MAC_64_IMAGE = new ImageKey();   
    
    /**
     * The Windows triples follow the same naming pattern as Linux.
     */
    @KeyMeta(name = "choose.architecture.windows.32.title")
    public static final TextKey WINDOWS_32_TITLE = new TextKey();
    
    @KeyMeta(name = "choose.architecture.windows.32.description")
    public static final TextKey WINDOWS_32_DESCRIPTION = new TextKey();

    @KeyMeta(name = "choose.architecture.windows.32.image")
    public static final ImageKey WINDOWS_32_IMAGE = new ImageKey();   

    @KeyMeta(name = "choose.architecture.windows.64.title")
    public static final TextKey WINDOWS_64_TITLE = new TextKey();
    
    @KeyMeta(name = "choose.architecture.windows.64.description")
    public static final TextKey WINDOWS_64_DESCRIPTION = new TextKey();

    @KeyMeta(name = "choose.architecture.windows.64.image")
    public static final ImageKey WINDOWS_64_IMAGE = new ImageKey();   
}
