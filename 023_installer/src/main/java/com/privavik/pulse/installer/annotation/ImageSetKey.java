/*
 * Turns a string spec into an image set key, accepting only parameterized specs; the leading "%"
 * is dropped to leave the parameter name.
 */
package com.privavik.pulse.installer.annotation;

/**
 * Declares a parameterized image set key.
 *
 */
public class ImageSetKey extends Key {

    private static class ParameterizedImageSetKey extends ImageSetKey implements IParameterizedKey {
        
        private String key;
        
        ParameterizedImageSetKey(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
        
    }
    
    public static ImageSetKey resolve( String spec ) {    
        if( spec.startsWith( "%" )) {
            return new ParameterizedImageSetKey( spec.substring(1));
        }   
        else {
            // There is no valued form, so a spec like "logo" throws instead.
            throw new IllegalArgumentException( spec + " is not parameterized");
        }
    }
}
