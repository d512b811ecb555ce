/*
 * Turns a string spec into a boolean key: a leading "%" gives a parameterized key named by the
 * rest, and anything else gives a key holding the spec itself.
 */
package com.privavik.pulse.installer.annotation;

/**
 * This is base class for any boolean keys. 
 *
 */
public class BooleanKey extends Key {

    private static class ValuedBooleanKey extends BooleanKey implements IValuedKey {

        private String value;
        
        ValuedBooleanKey(String value) {
            this.value = value;
        }
        
        @Override
        public String getValue() {
            return value;
        }
        
    }
    
    private static class ParameterizedBooleanKey extends BooleanKey implements IParameterizedKey {
        
        private String key;
        
        ParameterizedBooleanKey(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
        
    }
    
    /**
     * Key's constructor skips the frames of these key classes, so declaredBy names the class that
     * called resolve.
     */
    public static BooleanKey resolve( String spec ) {    
        // "%flag" yields the parameter name "flag", while "true" is kept as a literal value.
        if( spec.startsWith( "%" )) { 
            return new ParameterizedBooleanKey( spec.substring(1));
        }   
        return new ValuedBooleanKey( spec );
    }
    
}
