/*
 * Context for getting SWT images and image data from an ImageKey or raw bytes, optionally with a
 * rotation and alpha. It can also be rebound to another IScopedContextProvider, and ContextMeta
 * marks it as always available.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

@ContextMeta( alwaysAvailable = true )
public interface IImagesContext extends ITypedContext
{
	Image get( ImageKey key );
	
	Image get( ImageKey key, int rotation, int alpha );
	
	ImageData getImageData( ImageKey key, int rotation );
	
	Image get( byte[] data );
	
	Image get( byte[] data, int rotation, int alpha );
	
	IImagesContext getBoundTo( IScopedContextProvider newProvider );
}
