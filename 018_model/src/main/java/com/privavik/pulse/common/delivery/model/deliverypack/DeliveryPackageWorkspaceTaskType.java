/*
 * Maps workspace task files to types by file extension, with UNKNOWN for anything that matches
 * none.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

public enum DeliveryPackageWorkspaceTaskType {

	PROJECT_SET( ".psf" ), //$NON-NLS-1$
	
	PREFERENCES( ".epf" ), //$NON-NLS-1$
	
	ARBITRARY_FILE( ".wrkspc" ), //$NON-NLS-1$
	
	CLASS( ".class" ), //$NON-NLS-1$
	
	GIT_PROJECTS( ".git" ), //$NON-NLS-1$
	
	TARGET_PLATFORM( ".targetplatform" ),

	ADD_TASK( ".addTask" ),
	
	UNKNOWN( null );
	
	private String extentsion;
	
	private DeliveryPackageWorkspaceTaskType( String extentsion ) {
		
		this.extentsion = extentsion;
		
	}
	
	public String getExtentsion() {
		
		return extentsion;
		
	}
	
	/**
	 * Lower-cases the path and returns the first constant, in declaration order, whose extension
	 * ends it; UNKNOWN has no extension and is skipped. For example, "Setup.EPF" becomes
	 * "setup.epf" and yields PREFERENCES.
	 */
	public static DeliveryPackageWorkspaceTaskType getTypeFor( String path ) {
		
		if( path == null ) {
			
			return UNKNOWN;
			
		}
		
		String localPath = path.toLowerCase();
		
		for( DeliveryPackageWorkspaceTaskType t : DeliveryPackageWorkspaceTaskType.values() ) {
			
			if( t.getExtentsion() == null ) {
				
				continue;
				
			}
			if( localPath.endsWith( t.getExtentsion() ) ) {
				
				return t;
				
			}
			
		}
		return UNKNOWN;
		
	}
	
}
