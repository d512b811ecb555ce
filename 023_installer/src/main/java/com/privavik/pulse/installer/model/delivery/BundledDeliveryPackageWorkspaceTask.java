/*
 * Holds one workspace task entry of a bundled delivery package and round-trips it through
 * attributes of a DOM element. toXML writes the fields and fromXML rebuilds an instance from them,
 * so both must agree on the attribute names. Equality covers every field, with the OS optional.
 */
package com.privavik.pulse.installer.model.delivery;

import org.w3c.dom.Element;

public class BundledDeliveryPackageWorkspaceTask {

	public enum WorkspaceTaskType {
		PROJECT_SET,
		PREFERENCES,
		ADD_TASK,
		UNAVAILABLE_IN_THIS_RUNTIME_VERSION,
		UNKNOWN,
		ARBITRARY_FILE,
		CLASS,
		GIT_PROJECTS,
		TARGET_PLATFORM,
		BINARY_LINK
		
	}
	
	private String storageAlias;
	private String filename;
	private String checksum;
	private WorkspaceTaskType taskType;
	private String os;

	public String getStorageAlias() {
		return storageAlias;
	}

	public void setStorageAlias(String storageAlias) {
		this.storageAlias = storageAlias;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	public WorkspaceTaskType getTaskType() {
		return taskType;
	}
	
	public void setTaskType(WorkspaceTaskType taskType) {
		this.taskType = taskType;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}
	
	/**
	 * A null or empty stored OS makes the task apply to every OS; otherwise the match is exact and
	 * case-sensitive, so a stored "linux" matches only "linux".
	 */
	public boolean matchesOs( String os ) {
		if( this.os == null || this.os.length() == 0 )
			return true;
		return this.os.equals( os );
	}
	
	public void toXML( Element element ) {
		element.setAttribute( "storageAlias", storageAlias );
		element.setAttribute( "filename", filename );
		element.setAttribute( "checksum", checksum );
		element.setAttribute( "taskType", taskType.name() );
		
		// The OS attribute is written only when set, so on read-back fromXML's hasAttribute check
		// leaves os null again.
		if(os != null)
			element.setAttribute("os", os);
	}

	public static BundledDeliveryPackageWorkspaceTask fromXML( Element element ) {
		BundledDeliveryPackageWorkspaceTask task = new BundledDeliveryPackageWorkspaceTask();
		task.setChecksum( element.getAttribute( "checksum" ));
		task.setStorageAlias( element.getAttribute( "storageAlias" ));
		try {
			// valueOf throws for any name that is not one of the constants, and the catch maps
			// such a task to UNAVAILABLE_IN_THIS_RUNTIME_VERSION instead of failing the whole
			// read.
			task.setTaskType( WorkspaceTaskType.valueOf( element.getAttribute( "taskType" ) ));
		} catch( Exception e ) {
			task.setTaskType(WorkspaceTaskType.UNAVAILABLE_IN_THIS_RUNTIME_VERSION);
		}
		task.setFilename( element.getAttribute( "filename" ));

		if(element.hasAttribute("os"))
			task.setOs( element.getAttribute( "os" ));
		
		return task;
	}	
	
	@Override
	public boolean equals(Object obj) {
		if( ! (obj instanceof BundledDeliveryPackageWorkspaceTask ))
			return false;
		BundledDeliveryPackageWorkspaceTask other = (BundledDeliveryPackageWorkspaceTask) obj;
		if( ! filename.equals( other.filename ))
			return false;
		if( ! checksum.equals( other.checksum ))
			return false;
		if( ! storageAlias.equals( other.storageAlias ))
			return false;
		// A null OS on both sides counts as equal, matching how an absent attribute is read back.
		if( os != null ) {
			if( ! os.equals( other.os ))
				return false;
		} else {
			if(other.os != null)
				return false;
		}
		// Enum constants are singletons, so comparing by identity is enough here.
		if( taskType != other.taskType)
			return false;
		return true;
	}
}
