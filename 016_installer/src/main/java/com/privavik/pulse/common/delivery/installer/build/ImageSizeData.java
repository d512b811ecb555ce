/*
 * Pairs a source image with the sized image it was made for and orders pairs by that size's X
 * width, ascending. ImageUtil relies on this order to sort the list it searches and to treat the
 * last entry as the largest.
 */
package com.privavik.pulse.common.delivery.installer.build;

import com.privavik.pulse.common.delivery.model.SizedImage;

import java.awt.image.BufferedImage;

/**
 * Used for sorting image data by image data source
 *
 */
public class ImageSizeData implements Comparable<ImageSizeData> {
	
	private final BufferedImage sourceImage;
	private final SizedImage sizedImage;
	
	public ImageSizeData(BufferedImage sourceImage, SizedImage sizedImage) {
		this.sourceImage = sourceImage;
		this.sizedImage = sizedImage;
	}
	
	public BufferedImage getSourceImage() {
		return this.sourceImage;
	}
	
	public SizedImage getImageSize() {
		return this.sizedImage;
	}

	public int compareTo(ImageSizeData other) {
		return this.sizedImage.getSize().getX() > other.sizedImage.getSize().getX() ? 1 : ( this.sizedImage.getSize().getX() < other.sizedImage.getSize().getX() ? -1 : 0);
	}
}
