/*
 * Turns a string spec into a rectangle key, parameterized by the name after a leading "%" or
 * valued with the raw spec text.
 */
package com.privavik.pulse.installer.annotation;

public class RectangleKey extends Key {

    private static class ValuedRectangleKey extends RectangleKey implements IValuedKey {

        private String value;
        
        ValuedRectangleKey(String value) {
            this.value = value;
        }
        
        @Override
        public String getValue() {
            return value;
        }
        
    }
    
    private static class ParameterizedRectangleKey extends RectangleKey implements IParameterizedKey {
        
        private String key;
        
        ParameterizedRectangleKey(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
        
    }
    
    public static RectangleKey resolve( String spec ) {    
        if( spec.startsWith( "%" )) { 
            return new ParameterizedRectangleKey( spec.substring(1));
        }   
        // The rectangle text is stored as given and not parsed here, while "%area" would instead
        // produce the parameter name "area".
        return new ValuedRectangleKey( spec );
    }
}
