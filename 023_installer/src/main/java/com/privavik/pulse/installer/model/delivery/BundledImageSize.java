package com.privavik.pulse.installer.model.delivery;

/**
 * Image sizes of a bundled delivery package, declared from smallest to largest.
 */
public enum BundledImageSize {
	SIZE_16x16(16),
	SIZE_24x24(24),
	SIZE_32x32(32),
	SIZE_48x48(48),
	SIZE_64x64(64),
	SIZE_128x128(128),
	SIZE_256x256(256);

	private final int x;

	private BundledImageSize(int x) {
		this.x = x;
	}

	public int getX() {
		return x;
	}
}
