package com.privavik.pulse2.client.common.download;

import java.text.DecimalFormat;

/**
 * Binary units of storage (1 KB is 1024 bytes), to show a size in the largest unit it reaches.
 */
public enum StorageUnit {
	BYTE("B", 1L), KILOBYTE("KB", 1L << 10), MEGABYTE("MB", 1L << 20), GIGABYTE("GB", 1L << 30), TERABYTE("TB", 1L << 40);

	private final String symbol;
	private final long bytes;

	private StorageUnit(String symbol, long bytes) {
		this.symbol = symbol;
		this.bytes = bytes;
	}

	/**
	 * The largest unit that size (in bytes) reaches; bytes below 1 KB.
	 */
	public static StorageUnit of(long size) {
		StorageUnit unit = BYTE;
		for (StorageUnit each : values()) {
			if (Math.abs(size) >= each.bytes)
				unit = each;
		}
		return unit;
	}

	/**
	 * size (in bytes) in this unit with two decimals and the unit's symbol, e.g. "1.50 MB"; plain
	 * bytes have no decimals.
	 */
	public String format(long size) {
		if (this == BYTE)
			return size + " " + symbol;
		return new DecimalFormat("####0.00").format((double) size / bytes) + " " + symbol;
	}
}
