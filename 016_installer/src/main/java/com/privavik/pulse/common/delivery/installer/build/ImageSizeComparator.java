/*
 * Orders ImageSize values by their X width only, so two sizes with equal width compare as equal
 * whatever their height.
 */
package com.privavik.pulse.common.delivery.installer.build;

import com.privavik.pulse.common.delivery.model.ImageSize;

import java.util.Comparator;

/**
 * Used for sorting image sizes by width 
 *
 */
public class ImageSizeComparator implements Comparator<ImageSize> {

	public ImageSizeComparator() {
	}
	
	public int compare(ImageSize lhs, ImageSize rhs) {
		return (lhs.getX()>rhs.getX()?1:(lhs.getX() == rhs.getX()?0:-1));
	}

}
