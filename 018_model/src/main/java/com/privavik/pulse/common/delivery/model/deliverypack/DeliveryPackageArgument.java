/*
 * Represents one launch argument that may be limited to an operating system, and renders it for a
 * given OS scope. A null or empty os means the argument is not tied to one system. Matching
 * differs between a strict and a lenient form, and rendering uses the lenient one.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.OSScope;

import javax.xml.bind.annotation.XmlAttribute;

public class DeliveryPackageArgument extends ModelObject {

	/**
	 * Represents the value of the argument
	 */
	private String argument;
	
	/**
	 * Optional application option scope 
	 */
	private String os;

	@XmlAttribute(name = "argument", required=true)
    public String getArgument() {
        return argument;
    }

    public void setArgument(String argument) {
        this.argument = argument;
    }

    @XmlAttribute(name = "os")
    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    /**
     * Yields "" when the argument does not leniently match the scope. It quotes the argument when
     * the trimmed text contains a space: "-vm args" comes back wrapped in double quotes, while "
     * -clean " stays unquoted and untrimmed.
     */
    public String toArgumentString(OSScope scope)
    {
        if (!matchesScope(scope, false))
            return "";

        if (needsQuotes()) {
            return "\"" + argument + "\"";
        }
        
        return argument;
    }
    
    private boolean needsQuotes() 
    {
        if (argument.trim().indexOf(" ") > -1) {
            return true;
        }
        
        return false;
    }
    
    /**
     * For ALL, only an argument without an os matches. Otherwise strict mode needs os to equal the
     * scope's os, while lenient mode also accepts an argument with no os. For example, an argument
     * without an os matches a linux scope leniently but not strictly.
     */
    public boolean matchesScope(OSScope scope, boolean strict)
    {
        if (OSScope.ALL == scope)
        {
            if ((os != null) && (os.length() != 0))
                return false;
        }
        else if (strict) {
            if (!scope.getOs().equals(os))
                return false;
        } else {
            if ((os != null) && (os.length() != 0)) {
                if (!scope.getOs().equals(os))
                    return false;
            }
        }
        
        return true;
    }
    
    /**
     * Gives the same result as the two-argument form with strict set to true.
     */
    public boolean matchesScope(OSScope scope)
    {
        if (OSScope.ALL == scope)
        {
            if ((os != null) && (os.length() != 0))
                return false;
        }
        else if (!scope.getOs().equals(os))
            return false;
        
        return true;
    }
    
    @Override
    public String toString() {
        return "{"+argument+(os!=null?" on "+os:"")+"}";
    }

    /**
     * Equal when both os and argument match, where null equals only null.
     */
    @Override
    public boolean equals(Object obj) {
        if(this==obj)
            return true;
        if(obj==null)
            return false;
        if(!(obj instanceof DeliveryPackageArgument))
            return false;

        final DeliveryPackageArgument other = (DeliveryPackageArgument)obj;
        
        if(os==null) {
            if(other.os!=null)
                return false;
        }
        else if(!os.equals(other.os))
            return false;

        if(argument==null) {
            if(other.argument!=null)
                return false;
        }
        else if(!argument.equals(other.argument))
            return false;
        
        return true;
    }
}
