package com.privavik.pulse.common.system.internal;

import java.util.Locale;

/**
 * A machine's id: four fixed-width hex fields (host name hash, processor family/model/stepping,
 * MAC address, disk serial) joined into one 19-character code.
 */
public class SystemId {
	public static final int HOST_FIELD_LENGTH = 4;
	public static final int SYSTEM_FIELD_LENGTH = 7;
	public static final int MAC_FIELD_LENGTH = 4;
	public static final int HD_FIELD_LENGTH = 4;
	public static final int CODE_LENGTH = HOST_FIELD_LENGTH + SYSTEM_FIELD_LENGTH
			+ MAC_FIELD_LENGTH + HD_FIELD_LENGTH;

	/** Value of a field whose information could not be read. */
	private static final String UNKNOWN = "0000";

	private final String hostInfo;
	private final String systemInfo;
	private final String macAddr;
	private final String hdSerialId;

	public SystemId(String hostInfo, String systemInfo, String macAddr, String hdSerialId) {
		this.hostInfo = hostInfo;
		this.systemInfo = systemInfo;
		this.macAddr = macAddr;
		this.hdSerialId = hdSerialId;
	}

	/**
	 * Parses a code as made by getCode. Case, blanks and dashes are ignored.
	 * 
	 * @throws IllegalArgumentException if the code is not 19 hex digits
	 */
	public static SystemId fromCode(String code) {
		String text = code.replaceAll("[\\s-]", "").toUpperCase(Locale.ENGLISH);
		if (!text.matches("[0-9A-F]{" + CODE_LENGTH + "}"))
			throw new IllegalArgumentException("Invalid system id: " + code);
		int mac = HOST_FIELD_LENGTH + SYSTEM_FIELD_LENGTH;
		int hd = mac + MAC_FIELD_LENGTH;
		return new SystemId(text.substring(0, HOST_FIELD_LENGTH),
				text.substring(HOST_FIELD_LENGTH, mac), text.substring(mac, hd),
				text.substring(hd));
	}

	public String getCode() {
		return hostInfo + systemInfo + macAddr + hdSerialId;
	}

	/** True when every field equals the other id's. */
	public boolean matches(SystemId other) {
		return other != null && getCode().equalsIgnoreCase(other.getCode());
	}

	public boolean hasMACAddr() {
		return !UNKNOWN.equals(macAddr);
	}

	public String getMACAddr() {
		return macAddr;
	}

	public boolean hasHDSerialId() {
		return !UNKNOWN.equals(hdSerialId);
	}

	public String getHDSerialId() {
		return hdSerialId;
	}
}
