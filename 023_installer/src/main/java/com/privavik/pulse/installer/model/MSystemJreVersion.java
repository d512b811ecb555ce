/*
 * Lists the system JRE choices, each tied to the text that names it in XML. The last constant
 * returns a different config version value from its XML name.
 */
package com.privavik.pulse.installer.model;

public enum MSystemJreVersion
{
    V1_5("1.5"),
    V1_6("1.6"),
    V1_7("1.7"),
    /**
     * Overrides getConfigVersion only. getXmlName and toString still give no-system-jre.
     */
    NO_SYSTEM_JRE("no-system-jre") {
        @Override
        public String getConfigVersion()
        {
            return "zzz";
        }
    };
    
    private final String xmlName;
    
    private MSystemJreVersion(final String xmlName) 
    {
        this.xmlName = xmlName;
    }
    
    public String getXmlName()
    {
        return this.xmlName;
    }
    
    public String getConfigVersion()
    {
        return this.xmlName;
    }
    
    /**
     * toString returns the XML name, not the constant's name.
     */
    public String toString()
    {
        return this.xmlName;
    }
}
