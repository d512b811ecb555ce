package com.privavik.pulse.installer.annotation;

/**
 * This is base class for any text keys. 
 *
 */
public class TextKey extends Key {

    private static class ValuedTextKey extends TextKey implements IValuedKey {

        private String value;
        
        ValuedTextKey(String value) {
            this.value = value;
        }
        
        @Override
        public String getValue() {
            return value;
        }
        
    }
    
    private static class ParameterizedTextKey extends TextKey implements IParameterizedKey {
        
        private String key;
        
        ParameterizedTextKey(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
        
    }
    
    /**
     * A spec starting with "%" names a parameter, so "%title" gives key "title". Any other spec is
     * kept whole as the text itself.
     */
    public static TextKey resolve( String spec ) {    
        if( spec.startsWith( "%" )) { 
            return new ParameterizedTextKey( spec.substring(1));
        }   
        return new ValuedTextKey( spec );
    }
    
}
