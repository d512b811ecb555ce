/*
 * Turns a string spec into an integer key: a leading "%" gives a parameterized key named by the
 * rest, and anything else gives a valued key.
 */
package com.privavik.pulse.installer.annotation;

/**
 * This is base class for any integer keys. 
 *
 */
public class IntegerKey extends Key {

    private static class ValuedIntegerKey extends IntegerKey implements IValuedKey {

        private String value;
        
        ValuedIntegerKey(String value) {
            this.value = value;
        }
        
        @Override
        public String getValue() {
            return value;
        }
        
    }
    
    private static class ParameterizedIntegerKey extends IntegerKey implements IParameterizedKey {
        
        private String key;
        
        ParameterizedIntegerKey(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
        
    }
    
    public static IntegerKey resolve( String spec ) {    
        if( spec.startsWith( "%" )) { 
            return new ParameterizedIntegerKey( spec.substring(1));
        }   
        // The value stays a string and is not parsed here, so "5" and "abc" are both accepted,
        // while "%count" instead yields the parameter name "count".
        return new ValuedIntegerKey( spec );
    }
}
