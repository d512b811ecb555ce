package com.privavik.pulse.common.delivery.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.SortedSet;

/**
 * The images source has a set of images for the screenshots
 */
public interface IImagesSource {

	/**
	 * @return list of images that belong to this icon
	 */
	public SortedSet<SizedImage> getImages();
	
	/**
	 * Opens the content of the given sized image; failures surface as IOException.
	 */
	public InputStream getStream(SizedImage sizedImage) throws IOException; 
		
}
