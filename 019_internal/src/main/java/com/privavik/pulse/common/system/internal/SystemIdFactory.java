package com.privavik.pulse.common.system.internal;

import com.jniwrapper.util.ProcessorInfo;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;
import java.net.InetAddress;

/**
 * Generates System IDs by collecting various system information.
 * Uses native libraries.
 */
public class SystemIdFactory {
	private static final int	DEFAULT_HOSTNAME_HASH = 0;
	private static MACAddressUtil macAddrUtil = new MACAddressUtil();
	/** 
	 * Creates a new SystemID from system information.
	 * 
	 * @return a new SystemId
	 */
	public static SystemId create() {
		return new SystemId( privGetHostInfo(), privGetSystemInfo(),
				privGetMACAddr(), privGetHDSerialId() );
	}
	
	/** 
	 * Converts a given SystemId string to a SystemId object.  
	 * Validates the given string attempt.
	 * 
	 * @return the SystemId instance represented by the given string
	 * @throws PrivavikCoreException if the string conversion fails
	 */
	static public SystemId fromCode( String code ) 
			throws PrivavikCoreException {
		SystemId id = null;
		try {
			id = SystemId.fromCode(code);
		}
		catch ( Exception ex ) {
			// Any parse failure is wrapped, so callers only handle PrivavikCoreException.
			throw new PrivavikCoreException(ex);
		}
		return id;
	}
	
	/** 
	 * Checks if the string given sorta matches the system displaying
	 * a little more tolerance in conversion and matching.
	 * 
	 * @param code the attempt to validate against the system's id
	 * @return true if the given string matches (maybe), false if not
	 */
	static public boolean matches( String code ) {
		boolean rc = false;
		try {
			SystemId id = SystemId.fromCode( code );
			// Any failure while parsing or matching yields false rather than an exception.
			rc = matches( id );
		}
		catch ( Exception ex ) { /* failed (we know) - return false */ }
		return rc;
	}
	
	static public boolean matches( SystemId id ) {
		// An exact match is tried first. Otherwise a MAC address or disk serial match alone is
		// enough. This calls create(), which gathers fresh system information on every call.
		if ( create().matches( id )) return true;

		// match only in certain key areas...
		//  - HD system id
		//  - MAC addr

		if ( id.hasMACAddr() && privHasMACAddr( id.getMACAddr()) )
			return true;
		
		if ( id.hasHDSerialId() && privHasHDSerialId( id.getHDSerialId())) 
			return true;
		
		return false;
	}
	
	

	/** Returns a 4-digit hex hash of the local host name. */
	private static String privGetHostInfo() {
		String hostname = null;
		int hostValue = -1;

		try {
			hostname = InetAddress.getLocalHost().getHostName();			
		}
		catch ( Exception ex ) { /* unknown host - use the default hash */ }
		
		hostValue = isNullOrEmpty( hostname ) ? DEFAULT_HOSTNAME_HASH : 
			Math.abs( hostname.hashCode() );
		
		// Keeps the low 16 bits as four hex digits, so a hash of 0x1234ABCD gives "ABCD"; the
		// default hash gives "0000".
		return String.format( "%04X", hostValue % 0x10000 );
	}
	
	private static String privGetSystemInfo() {
		ProcessorInfo info = ProcessorInfo.getInstance();
		if ( info != null ) {
			String family = String.format("%02X", info.getFamily() % 0x100 );
			String model = String.format("%03X", info.getModel() % 0x1000);
			String stepping = String.format("%02X", info.getStepping() % 0x100);
			
			return family + model + stepping;
		}
		// Seven zeros match the width of the formatted family, model and stepping fields (2 + 3 +
		// 2).
		return "0000000";
	}
	
	
	/*
	 * Returns the HD's serial id as follows: First, attempt to get it from
	 * Windows, failing that, attempt to check the user's HOME variable hash code.
	 * Next, the USER, then the LOGNAME, then the SHELL variable.
	 */
	private static String privGetHDSerialId() {
		String hdSerial = "0000";
		
		// First check the windows directory
		String windir = System.getenv("windir");
		// A windir shorter than three characters is treated as absent, because the drive root
		// below is taken as its first three characters.
		if ( windir == null || windir.length() < 3 ) {
			// fallback to home...
			String home = System.getenv("HOME");
			if ( home != null ) {
				hdSerial = Integer.toString( Math.abs( home.hashCode() ));
			} else {
				String user = System.getenv("USER");
				if ( user != null ) {
					hdSerial = Integer.toString( Math.abs( user.hashCode() ));
				} else {
					String logname = System.getenv("LOGNAME");
					if ( logname != null ) {
						hdSerial = Integer.toString( Math.abs( logname.hashCode() ));
					} else {
						String shell = System.getenv("SHELL");
						if ( shell != null ) {
							hdSerial = Integer.toString( Math.abs( shell.hashCode() ));
						}
					}
				}
			}
		}
		else {		
			// Takes the drive root of the Windows directory, such as "C:\".
			String winrootdir = windir.substring( 0, 3 );
			long	serial = FileSystem.getSerialNumber( new File(winrootdir) );
			
			hdSerial = formatHDSerialId(serial);
		}

		// truncate or pad the serial to the HD field length
		int len = hdSerial.length();
		if ( len > SystemId.HD_FIELD_LENGTH ) {
			hdSerial = hdSerial.substring( 0, SystemId.HD_FIELD_LENGTH );
		}
		else if ( len < SystemId.HD_FIELD_LENGTH ) {
			// The pad is cut from "FEED", so the shortfall must be at most four characters or
			// substring throws.
			String pad = "FEED".substring( 0, SystemId.HD_FIELD_LENGTH - len );
			hdSerial = hdSerial + pad;
		}
		return hdSerial;
	}
	
	/*
	 * Formats a volume serial number as a 4-digit hex string.
	 */
	private static String formatHDSerialId( long serial ) {
		return String.format( "%04X", serial % 0x10000L );
	}
	
	private static String privGetMACAddr() {
		return macAddrUtil.getMACAddress();
	}
	
	/** 
	 * Checks if the given input MAC address sorta matches up to the localhost's MAC addresses.
	 * 
	 * @param attempt the attempt to validate against the MAC addr
	 * @return true if the given string matches (maybe), false if not
	 */
	private static boolean privHasMACAddr( String attempt ) {
		return macAddrUtil.hasMACAddress( attempt );
	}
	
	private static boolean privHasHDSerialId( String attempt ) {
		if ( isNullOrEmpty(attempt) ) return false;

		String hdSerial = "";
		
		// First check the windows directory
		String windir = System.getenv("windir");
		// Unlike creation, which uses only the first variable that is set, this checks HOME, USER,
		// LOGNAME and SHELL in turn and accepts a match on any of them.
		if ( windir == null || windir.length() < 3 ) {
			// fallback to home...
			String home = System.getenv("HOME");
			if ( home != null && 
					Integer.toString( Math.abs( home.hashCode() )).startsWith(attempt) ) 
				return true;
			
			String user = System.getenv("USER");
			if ( user != null && 
					Integer.toString( Math.abs( user.hashCode() )).startsWith(attempt) ) 
				return true;
			
			String logname = System.getenv("LOGNAME");
			if ( logname != null && 
					Integer.toString( Math.abs( logname.hashCode() )).startsWith(attempt) ) 
				return true;
			
			String shell = System.getenv("SHELL");
			if ( shell != null && 
					Integer.toString( Math.abs( shell.hashCode() )).startsWith(attempt) ) 
				return true;
			
			return false;
			
		} 
		// check roots
		File[] roots = File.listRoots();
		// Every file system root is tried, not only the Windows drive. Each serial is formatted
		// the same way as at creation, so the strings can be compared directly.
		for ( File rootdir : roots ) {
			long	serialId = FileSystem.getSerialNumber( rootdir );
			
			hdSerial = formatHDSerialId( serialId );
			if ( attempt.equals(hdSerial) ) {
				return true;
			}
		}
		return false;
	}

	//----------------------------------------------------------------------
	// Utility Functions
	//----------------------------------------------------------------------
	
	private static boolean isNullOrEmpty( String arg ) {
		return ( arg == null || arg.trim().length() == 0 );
	}
}
