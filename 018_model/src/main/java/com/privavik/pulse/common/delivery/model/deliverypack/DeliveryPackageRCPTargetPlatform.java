/*
 * Enumerates the target platforms, each with the os, arch and window-system strings that matches
 * compares, a display label that toString also returns, and a bundle suffix. Several Mac entries
 * share the suffix "macosx", so the suffix does not identify one constant.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

public enum DeliveryPackageRCPTargetPlatform {
	
	LINUX_32( "linux", "x86", "gtk", "Linux 32-bit", "linux-gtk-x86" ),

    LINUX_64( "linux", "x86_64", "gtk", "Linux 64-bit", "linux-gtk-x86_64" ),
    
    /**
     * Shares os and arch with MAC_32 and differs only in ws, so matches tells the two apart by the
     * window system alone.
     */
    MAC_32_CARBON( "macosx", "x86", "carbon", "Mac 32-bit Carbon (3.7 & below)", "macosx" ),

    MAC_32( "macosx", "x86", "cocoa", "Mac 32-bit Cocoa", "macosx" ),

    MAC_64( "macosx", "x86_64", "cocoa", "Mac 64-bit Cocoa", "macosx" ),
    
    WINDOWS_32( "win32", "x86", "win32", "Windows 32-bit", "win32" ),
    
	WINDOWS_64( "win32", "x86_64", "win32", "Windows 64-bit", "win64" ),
	
	;
	
	private final String os;
	
	private final String arch;
	
	private final String ws;
	
	private final String label;

	private final String suffix;
	
	public String getOS() {
		return os;
	}
	
	public String getArch() {
		return arch;
	}
	
	public String getWS() {
		return ws;
	}
	
	public String getLabel() {
		return label;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	private DeliveryPackageRCPTargetPlatform( String os, String arch, String ws, String label, String suffix ) {
		
		this.os = os;
		this.arch = arch;
		this.ws = ws;
		this.label = label;
		this.suffix = suffix;
		
	}
	
	/**
	 * Case-sensitive equality on all three values; a null argument yields false because every
	 * constant's fields are non-null.
	 */
	public boolean matches( String os, String arch, String ws ) {
		
		if( this.os.equals( os ) && this.arch.equals( arch ) && this.ws.equals( ws ) ) {
			
			return true;
			
		}
		return false;
		
	}

	public String getBundleSuffix() {
		
		return suffix;
		
	}
	
}
