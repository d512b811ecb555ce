package com.privavik.pulse.installer.annotation;

/**
 * This is base class for any image keys. 
 *
 */
public class ImageKey extends Key {

    private static class ParameterizedImageKey extends ImageKey implements IParameterizedKey {
        
        private String key;
        
        ParameterizedImageKey(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        /**
         * Equal by name, so that images cached under a resolved key are found again when the
         * same spec is resolved anew.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ParameterizedImageKey && key.equals(((ParameterizedImageKey) obj).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
        
    }
    
    /**
     * Only parameter specs are accepted, because images are always looked up in the
     * configuration: "%logo" gives key "logo". A spec without the leading "%" throws
     * IllegalArgumentException.
     */
    public static ImageKey resolve( String spec ) {    
        if( spec.startsWith( "%" )) {
            return new ParameterizedImageKey( spec.substring(1));
        }   
        else {
            throw new IllegalArgumentException( spec + " is not parameterized");
        }
    }
}
