/*
 * Loads, scales and caches SWT images for the installer UI, but only through a wrapper that is
 * bound to a parent scope. Every accessor on the outer class throws until wrapWithParentContext
 * hands out a WrappedImagesContext. That wrapper resolves keyed images either from font icon JSON
 * definitions (sources starting with "icon:") or from streams of the parent's
 * IConfigurationContext. Those images are built from ImageDataProvider instances, which memoize
 * data per zoom in zoomImages. All wrappers made from one outer instance share images,
 * scaledImages and zoomImages, while byte-array images go into the plug-in's shared ImageRegistry
 * under a binary signature key.
 */
package com.privavik.pulse.installer.context.ui.base.internal;

import com.privavik.eclipse.webicons.IconDefinition;
import com.privavik.pulse.client.common.widgets.ui.ImageServices;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.common.ui.internal.Activator;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IParentAwareTypedContext;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Context for accessing images.
 * 
 */
@ContextConsumer(value = IConfigurationContext.class)
public class ImagesContextImpl extends TypedContext implements IImagesContext,
        IParentAwareTypedContext {

    /**
     * Unscaled images per key, filled by the wrapper's get(ImageKey) and shared by every wrapper
     * of this instance.
     */
    private Map<ImageKey, Image> images = new HashMap<ImageKey, Image>();
    /**
     * Scaled images per key and size; may hold the unscaled image itself when scaling failed.
     */
    private Map<ScaledImageKey, Image> scaledImages = new HashMap<ScaledImageKey, Image>();
    /**
     * Decoded image data per zoom and key, written by both data providers so each zoom level is
     * decoded once.
     */
    private Map<ZoomImageKey, ImageData> zoomImages = new HashMap<ZoomImageKey, ImageData>();;

    public IStatus validate() {
        return Status.OK_STATUS;
    }

    /**
     * Map key for scaledImages; the image key must be non-null, since hashCode and equals
     * dereference it.
     */
    private static class ScaledImageKey {
        private final ImageKey key;
        private final int scaledWidth;
        private final int scaledHeight;

        public ScaledImageKey(ImageKey key, int scaledWidth, int scaledHeight) {
            this.key = key;
            this.scaledWidth = scaledWidth;
            this.scaledHeight = scaledHeight;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, so equal keys always hash
            // alike.
            return key.hashCode() * 13 + scaledWidth * 17 + scaledHeight * 23;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof ScaledImageKey))
                return false;
            ScaledImageKey skey = (ScaledImageKey) obj;
            if (key.equals(skey.key) && scaledWidth == skey.scaledWidth
                    && scaledHeight == skey.scaledHeight)
                return true;
            return false;
        }
    }

    /**
     * Direct use of the unbound context is rejected; callers must obtain a wrapper through
     * wrapWithParentContext or getBoundTo.
     */
    public Image get(ImageKey key) {
        throw new IllegalAccessError("Context must be wrapped");
    }
    
    public Image get(ImageKey key, int width, int height) {
        throw new IllegalAccessError("Context must be wrapped");
    }
    
    public Image get( byte[] content ) {
        throw new IllegalAccessError("Context must be wrapped");    
    }

    public Image get( byte[] content, int width, int height ) {
        throw new IllegalAccessError("Context must be wrapped");
    }

    
    public ImageData getImageData( ImageKey key, int zoom ) {
        throw new IllegalAccessError( "Context must be wrapped" );
    }

    public MImage getImageDefinition( ImageKey key ) {
        throw new IllegalAccessError( "Context must be wrapped" );
    }
    
    /**
     * Returns the MD5 digest as lowercase hex, two characters per byte, so a 16-byte digest gives
     * 32 characters.
     */
    protected static String calculateHexedMD5( byte[] content ) {
        byte[] md5bytes = calculateMD5( content );
        if( md5bytes == null ) {
            return null;
        }
        
        return convertToHex( md5bytes );
    }
    
    /**
     * Each byte yields its high nibble, then its low nibble, as a hex digit. For byte 0xAB, the
     * sign-extended int shifted right by 4 and masked gives 10 ('a'), then the low nibble gives 11
     * ('b'), producing "ab".
     */
    protected static String convertToHex( byte[] content ) {
        if( content == null ) {
            return null;
        }
        
        final StringBuffer buf = new StringBuffer();
        for( int i = 0; i < content.length; i++ ) {
            // The mask after the unsigned shift drops the sign-extension bits that a negative byte
            // carries into the int.
            int high = ( (int)content[i] >>> 4 ) & 15;
            int count = 0;
            do {
                int low = (int)content[i] & 15;
                int v = high;
                if( v >= 0 && v <= 9 ) {
                    buf.append( (char)( '0' + v ) );
                } else {
                    buf.append( (char)( 'a' + ( v - 10 ) ) );
                }

                // The second loop pass prints the low nibble by moving it into high; count bounds
                // the loop at exactly two digits.
                high = low;
                count++;
            } while( count < 2 );
        }

        return buf.toString();
    }
    
    /**
     * A missing MD5 provider is turned into an unchecked RuntimeException rather than a checked
     * one.
     */
    protected static byte[] calculateMD5( byte[] content ) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance( "MD5" );
        } catch( NoSuchAlgorithmException e ) {
            // should not happen
            throw new RuntimeException( "Could not retrieve MD5 algorithm", e );
        }
        if( md == null ) {
            return null;
        }

       
        md.update( content, 0, content.length );
        return md.digest();
    }
    
    /**
     * Returns the source unchanged when it already has the requested size, and null when it is
     * null or disposed; otherwise it returns a new Image that the caller must dispose.
     */
    private static Image createScaledInteral( Image image, int width, int height ) {
        if( image != null && !image.isDisposed() ) {
            if( image.getBounds().width == width && image.getBounds().height == height ) {
                // no need to scale it!
                return image;
            }
            
            // Direct 32-bit palette with red, green and blue masks, so getPixel packs white into a
            // single int that can serve as the transparent pixel value.
            PaletteData palette = new PaletteData( 0xFF, 0xFF00, 0xFF0000 );
            int white = palette.getPixel( new RGB( 255, 255, 255 ) );
            ImageData data = new ImageData( width, height, 32, palette );
            data.transparentPixel = white;
            
            // clear image data
            for( int x = 0; x < width; x++ ) {
                for( int y = 0; y < height; y++ ) {
                    data.setPixel( x, y, white );
                }
            }
    
            Image newImage = new Image( Display.getDefault(), data );
    
            GC gc = new GC( newImage );
            // High-quality settings are applied only when advanced mode was off and could be
            // switched on; if it was already on, the existing settings are kept.
            if( !gc.getAdvanced() ) {
                gc.setAdvanced( true );
                if( gc.getAdvanced() ) {
                    gc.setAlpha( 255 );
                    gc.setAntialias( SWT.ON );
                    gc.setInterpolation( SWT.HIGH );
                }
            }
            // Stretches the full source bounds onto the whole width by height target.
            gc.drawImage( image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, height );
            // The GC is released right after drawing; the returned image stays alive.
            gc.dispose();
            
            return newImage;
        }
        return null;
    }
    

    
    /**
     * Cache key for ImageRegistry entries of raw image bytes, derived from their binary signature.
     */
    private static String getKey( byte[] content ) {
        return BinarySignatureService.calculateBinarySignature( content );
    }
    
    /**
     * Scaled variants append the size to the signature, e.g. a 16 by 24 request becomes the
     * signature followed by "-16-24".
     */
    private static String getKey( byte[] content, int width, int height ) {
        String key = BinarySignatureService.calculateBinarySignature( content );
        StringBuffer buf = new StringBuffer();
        
        buf.append( key );
        buf.append( '-' );
        buf.append( width );
        buf.append( '-' );
        buf.append( height );
        
        return buf.toString();
    }
    
    
    
    public void init( IScopedContextProvider contextProvider,
            IInstallerContextData data ) throws TypedContextInitException {
        super.init( contextProvider, data );
    }

    @SuppressWarnings("unchecked")
    public <E extends ITypedContext> E wrapWithParentContext(
            IScopedContextProvider parentContext) {
        // Each call returns a new wrapper, but all of them read and write this instance's caches.
        return (E) new WrappedImagesContext(parentContext);
    }
    
    public IImagesContext getBoundTo( IScopedContextProvider parentContext ) {
        throw new IllegalAccessError("Context must be wrapped");
    }
    

    /**
     * Bound view that does the real work, using parentContext to reach the IConfigurationContext
     * of its scope.
     */
    private class WrappedImagesContext implements IImagesContext {

        private IScopedContextProvider parentContext;
        
        protected WrappedImagesContext(IScopedContextProvider parentContext) {
            this.parentContext = parentContext;
        }
        
        public Image get(ImageKey key) {
            // Cache hit returns the same Image instance every time, so callers must not dispose
            // it.
            Image image = images.get(key);
            if( image == null ) {
                // check if font-based and create image provider
                if( getImageData( key, 100 ) != null ) {
                    // The provider calls back into this wrapper for every zoom that SWT requests.
                    image = new Image( Display.getCurrent(), new DPIIconImageDataProvider( key, this ) );
                    images.put( key, image );
                } else {
                    NamedInputStream stream = null;
                    try {
                        IConfigurationContext configurationContext = parentContext.getContext( IConfigurationContext.class );
                        stream = configurationContext.get(key);
                        if( stream == null ) {
                            // A missing stream leaves nothing cached, so the lookup is retried on
                            // the next call.
                            return null;
                        }
                        
                        // create new image
                        image = new Image( Display.getCurrent(), new DPIImageDataProvider( key, stream ) );
                        images.put(key, image);
                    } finally {
                        // The stream is closed once the Image exists, so DPIImageDataProvider must
                        // already have read it while the Image was being constructed.
                        if( stream != null ) {
                            try {
                                stream.close();
                            } catch( IOException e ) {
                              // ignore
                            }
                        }
                    }
                }
            }
            
            return image;
        }

        
        /**
         * Returns null for sources not starting with "icon:" and for any failure, which is logged
         * as a warning. The global definitions are searched first; for src "icon:home" the entry
         * "home" is read, then looked up in the local definitions if the global object lacks it.
         */
        public ImageData getImageData( ImageKey key, int zoom ) {
            TextKey globalFontDefsKey = TextKey.resolve( "%global.font.icons.definitions" );
            TextKey defsKey = TextKey.resolve( "%font.icons.definitions" );
            String globalFontDefs = parentContext
                    .getContext( IConfigurationContext.class ).get( globalFontDefsKey );
            final MImage image = parentContext
                    .getContext( IConfigurationContext.class ).getImageDefinition( key );
            // Throws if the configuration has no definition for the key, since getSrc is called
            // unguarded.
            if( image.getSrc().startsWith( "icon:" ) ) {
                try {
                    JSONParser parser = new JSONParser();
                    
                    // Any JSON parse or cast error, or an absent icon entry, ends in the catch
                    // below.
                    final JSONObject globalFontObject = (JSONObject) ( parser.parse( globalFontDefs ) );
                    String iconName = image.getSrc().substring( "icon:".length() );
                    JSONObject iconData = (JSONObject) globalFontObject.get( iconName );
                    if( iconData == null ) {
                        String fontDefs = parentContext
                                .getContext( IConfigurationContext.class ).get( defsKey );
                        JSONObject allIcons = (JSONObject) parser.parse( fontDefs );
                        iconData = (JSONObject) allIcons.get( iconName );                        
                    }
                    IconDefinition definition = IconDefinition.fromJSON(iconData);
                    return definition.createImageData( zoom );
                } catch (Exception e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not load image " + image.getSrc(), e);
                    return null;
                }
            } else {
                return null;
            }
        }
        
        /**
         * Returns null when the unscaled image or its stream is unavailable; a successful result,
         * or the fallback, is cached per key and size.
         */
        public Image get(ImageKey key, int width, int height) {
            
            // check if cached already
            ScaledImageKey skey = new ScaledImageKey(key, width, height);
            Image image = scaledImages.get( skey );
            if( image != null ) {
                return image;
            }
            
            // get non-scaled image
            Image sourceImage = get( key );
            if( sourceImage == null ) {
                return null;
            }

            IConfigurationContext localizedContext = parentContext.getContext( IConfigurationContext.class );
            // A fresh stream is opened because the one used for the unscaled image has already
            // been closed.
            NamedInputStream stream = localizedContext.get(key);
            if( stream == null ) {
                return null;
            }
        
            try {
                image = ImageServices.createScaled( stream, width, height );
            } catch( IOException e ) {
                // On a scaling IOException the unscaled image is returned and cached under the
                // scaled key.
                image = sourceImage;
            } finally {
                try {
                    stream.close();
                } catch( IOException e ) {
                    // ignore
                }
            }
            
            scaledImages.put( skey, image );
            
            return image;
        }
        
        /**
         * Decodes raw bytes once per signature; later calls with identical bytes return the
         * registered Image.
         */
        public Image get( byte[] content ) {
            ImageRegistry registry = Activator.getDefault().getImageRegistry();
            String key = ImagesContextImpl.getKey( content );
            Image image = registry.get( key );
            if( image != null ) {
                // already in the cache!
                return image;
            }
            
            image = new Image( Display.getDefault(), new ByteArrayInputStream( content ) );
            
            try {
                // ImageRegistry.put rejects a key that is already in use with
                // IllegalArgumentException; ignoring it keeps the just-decoded image as the return
                // value.
                registry.put( key, image );
            } catch( IllegalArgumentException e ) {
                // ignore
            }
            
            return image;
        }

        public Image get( byte[] content, int width, int height ) {
            ImageRegistry registry = Activator.getDefault().getImageRegistry();
            String key = ImagesContextImpl.getKey( content, width, height );
            Image scaledImage = registry.get( key );
            if( scaledImage != null ) {
                // already in the cache!
                return scaledImage;
            }

            // Resolves and caches the unscaled image first, so the raw bytes are decoded at most
            // once.
            Image image = get(content);            

            // An exact size match returns the unscaled image and registers nothing under the
            // scaled key.
            if( image.getBounds().width == width && image.getBounds().height == height ) {
                // no need to scale it!
                return image;
            }

            // Scaling builds a new Image that the registry takes over when put succeeds.
            image = ImagesContextImpl.createScaledInteral( image, width, height );
            
            try {
                registry.put( key, image );
            } catch( IllegalArgumentException e ) {
                // ignore
            }
            
            return image;
        }

        
        /**
         * Nothing to set up, since a wrapper carries only its parent provider and uses the outer
         * instance's maps.
         */
        public void init(IScopedContextProvider contextProvider,
                IInstallerContextData data) throws TypedContextInitException {
        }

        public IStatus validate() {
            return Status.OK_STATUS;
        }
        
        /**
         * Rebinding yields another wrapper of the same outer instance, sharing its caches.
         */
        public IImagesContext getBoundTo( IScopedContextProvider parentContext ) {
            return wrapWithParentContext( parentContext );
        }
    }


    /**
     * Supplies decoded stream data for one key and owns the stream, which it closes after its
     * first read.
     */
    private class DPIImageDataProvider implements ImageDataProvider {

        private ImageKey key;
        private NamedInputStream stream;
        
        public DPIImageDataProvider(ImageKey key, NamedInputStream stream) {
            this.key = key;
            this.stream = stream;
        }

        public ImageData getImageData(int zoom) {
            // A cached entry for this zoom and key skips the stream entirely.
            ZoomImageKey dpiKey = new ZoomImageKey(zoom, key);
            
            ImageData data = zoomImages.get(dpiKey);
            if( data == null ) {
                try {
                    // The stream name serves as the ImageRegistry key, so keys backed by the same
                    // resource reuse one decoded image.
                    String imageKey = stream.getName();
                    ImageRegistry imageRegistry = Activator.getDefault()
                            .getImageRegistry();
                    Image image = imageRegistry.get(imageKey);
                    if (image == null) {
                        // Decodes once into a temporary Image, takes its data at the current zoom,
                        // disposes it, and registers a new Image built from that data.
                        Image first = new Image(Display.getCurrent(),
                                new ImageData(stream));
                        data = first.getImageDataAtCurrentZoom();
                        first.dispose();
                        imageRegistry.put(imageKey, new Image(Display
                                .getCurrent(), data));
                    } else {
                        // A registered image supplies its data without reading the stream.
                        data = image.getImageData();
                    }
                    
                    zoomImages.put(dpiKey, data);
                } finally {
                    try {
                        stream.close();
                    } catch( IOException e ) {
                        // ignore
                    }
                }
            }
            
            return data;
        }
        
    }
    
  /**
   * Supplies font icon data by delegating to the wrapper's getImageData, caching only non-null
   * results so that a failed render is retried on a later request.
   */
  private class DPIIconImageDataProvider implements ImageDataProvider {

        private ImageKey key;
        private IImagesContext context;

        public DPIIconImageDataProvider(ImageKey key, IImagesContext context) {
            this.key = key;
            this.context = context;
        }

        public ImageData getImageData(int zoom) {
            ZoomImageKey dpiKey = new ZoomImageKey(zoom, key);
            
            ImageData data = zoomImages.get(dpiKey);
            if( data == null ) {
                data = context.getImageData( key, zoom );
                if( data != null ) {
                    zoomImages.put(dpiKey, data);
                }
            }
            
            return data;
        }
        
    }

    /**
     * Cache key for zoomImages that also compares the enclosing instance, so keys from different
     * ImagesContextImpl objects never match.
     */
    private class ZoomImageKey {

        private int zoom;
        private ImageKey key;

        public ZoomImageKey(int zoom, ImageKey key) {
            this.zoom = zoom;
            this.key = key;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            // A null image key is allowed and hashes as 0, consistent with the null handling in
            // equals.
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + zoom;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison instead of instanceof keeps equals symmetric.
            if (getClass() != obj.getClass())
                return false;
            ZoomImageKey other = (ZoomImageKey) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            if (zoom != other.zoom)
                return false;
            return true;
        }

        private ImagesContextImpl getOuterType() {
            return ImagesContextImpl.this;
        }

        
        
    }
}
