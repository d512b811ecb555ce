package com.privavik.pulse.common.system.internal;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the local network interfaces' MAC addresses, each reduced to the SystemId MAC field: the
 * address's last two bytes as four hex digits.
 */
public class MACAddressUtil {
	private static final String NO_MAC_ADDRESS = "0000";

	/**
	 * Returns the MAC field of the interface with the lowest index that has a hardware address,
	 * or "0000" when there is none.
	 */
	public String getMACAddress() {
		List<String> addresses = getMACAddresses();
		return addresses.isEmpty() ? NO_MAC_ADDRESS : addresses.get(0);
	}

	/** True when any local interface has the given MAC field (case ignored). */
	public boolean hasMACAddress(String attempt) {
		for (String address : getMACAddresses()) {
			if (address.equalsIgnoreCase(attempt))
				return true;
		}
		return false;
	}

	private static List<String> getMACAddresses() {
		List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
		try {
			interfaces.addAll(Collections.list(NetworkInterface.getNetworkInterfaces()));
		} catch (SocketException ex) { /* no interfaces readable - no addresses */ }
		interfaces.sort((a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
		List<String> addresses = new ArrayList<String>();
		for (NetworkInterface networkInterface : interfaces) {
			try {
				byte[] hardware = networkInterface.getHardwareAddress();
				if (hardware != null && hardware.length >= 2 && !networkInterface.isLoopback())
					addresses.add(String.format("%02X%02X", hardware[hardware.length - 2],
							hardware[hardware.length - 1]));
			} catch (SocketException ex) { /* interface gone - skip it */ }
		}
		return addresses;
	}
}
