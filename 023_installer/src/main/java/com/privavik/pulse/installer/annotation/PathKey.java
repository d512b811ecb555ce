/*
 * Turns a string spec into a path key, which is parameterized when the spec starts with "%" and
 * otherwise holds the spec text as its value.
 */
package com.privavik.pulse.installer.annotation;

/**
 * This is base class for any path keys. 
 *
 */
public class PathKey extends Key { 

    private static class ValuedPathKey extends PathKey implements IValuedKey {

        private String value;
        
        ValuedPathKey(String value) {
            this.value = value;
        }
        
        @Override
        public String getValue() {
            return value;
        }
        
    }
    
    private static class ParameterizedPathKey extends PathKey implements IParameterizedKey {
        
        private String key;
        
        ParameterizedPathKey(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
        
    }
    
    public static PathKey resolve( String spec ) {    
        if( spec.startsWith( "%" )) { 
            return new ParameterizedPathKey( spec.substring(1));
        }   
        // The path is kept verbatim and nothing checks it against the file system, so "/opt/app"
        // gives the value "/opt/app".
        return new ValuedPathKey( spec );
    }

 
}
