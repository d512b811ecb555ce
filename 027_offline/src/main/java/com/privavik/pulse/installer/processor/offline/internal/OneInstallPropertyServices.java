package com.privavik.pulse.installer.processor.offline.internal;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.properties.Property;
import com.privavik.pulse2.model.properties.PropertyScopeType;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Property services specific for the OneInstall.
 * There is no persistence layer - all properties live in memory.
 * There is no scoping.
 */
public class OneInstallPropertyServices extends DelegatingPropertyService {
    // Whether requested but missing properties are reported.
	private static boolean WARN_NOT_SPECIFIED = true;

    // The logger.
    private Logger logger;
	
	// All properties.
	@SuppressWarnings("rawtypes")
    private Map <String,Property<?>> properties;
	
	// Properties that are warned about.
	private Set <String> warned = new HashSet<String> ();

    /**
     * Constructs property services.
     * @param properties XML file containing properties for the OneInstall.
     * @param logger Logger the services will write to.
     */
    public OneInstallPropertyServices (InputStream properties, Logger logger) {
        // Initialization.
        this.properties = new HashMap <String,Property<?>> ();

        // Load properties from the XML.
        loadProperties (properties, logger);
        
        // Cache the logger.
        this.logger = logger;
    }

    /**
     * Loads properties from XML.
     * @param properties Input stream representing the XML.
     * @param logger Logger.
     */
	private void loadProperties (InputStream properties, Logger logger) {
	    // Any failure here is logged as SEVERE and swallowed: a parse error, a missing 'value'
	    // element, bad integer text or an unknown scope. The services then keep whatever
	    // properties were added before the failure, possibly none.
	    try {
	        // Load XML.
	        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	        // Do not resolve external entities or DTDs.
	        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        // This is an Apache Xerces feature name. setFeature throws
	        // ParserConfigurationException if the parser does not support it, and the catch below
	        // then handles that.
	        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        DocumentBuilder builder = builderFactory.newDocumentBuilder();
	        Document document = builder.parse(new InputSource(properties));
	        Element root = document.getDocumentElement();
	        
	        // Get all properties.
	        List <Element> props = findChildren(root, "property");
	        // Only direct children of the root named 'property' are read; deeper elements are
	        // ignored.
	        populateProperties(props);
	    }
	    catch (Exception ex) {
	        logger.log(Level.SEVERE,"Can not load properties",ex);
	    }
	}

	/**
	 * Populates property fields by the list of properties.
	 * @param props List of Elements representing properties.
	 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void populateProperties(List<Element> props) {
        // Cycle through all the properties.
        for (Element prop : props) {
            // Extract basic things.
            String key = getKey(prop);
            String name = getName(prop);
            // A property element without a 'value' child makes findElement return null, so this
            // call throws and ends the whole load.
            String type = getValueType(prop);
            String value = getValue(prop);
            String scope = getType(prop);
            
            // Based on the type build a proper property.
            Property property = null;
            // Any other xsi:type, or a missing one (getAttribute gives ""), leaves property null
            // and the entry is skipped without a warning.
            if (type.equals("stringProperty")) {
                property = new StringProperty();
                property.setValue(value);
            }
            else if (type.equals("booleanProperty")) {
                property = new BooleanProperty();
                // Only "true", ignoring case, gives true; any other text, including "" from a
                // missing tag, gives false.
                property.setValue(Boolean.valueOf(value));
            }
            else if (type.equals("integerProperty")) {
                property = new IntegerProperty();
                // Throws NumberFormatException for text such as "" or "1.5". That ends the load
                // but keeps the properties already put.
                property.setValue(Integer.valueOf(value));
            }
            
            // If we have a property add it.
            if (property != null) {
                property.setName(name);
                // The scope text is upper-cased to match the enum constant, e.g. "user" -> "USER".
                // A missing 'type' tag gives "", so valueOf throws.
                property.setType(PropertyScopeType.valueOf(scope.toUpperCase()));
                // Stored under the 'key' text, not the name. A later entry with the same key
                // replaces an earlier one, and a missing key is stored as "".
                this.properties.put(key, property);
            }
        }
    }

    /**
     * Not in use.
     * {@inheritDoc}
     */
	@Override
    public URL getBinaryCacheURL (String name, Object scopeObject) {
	    return null;
	}

    /**
     * Not in use.
     * {@inheritDoc}
     */
	@Override
    public byte[] getBinaryProperty (String key, Object scopeObject, byte[] defaultValue) {
		// Returns null even when a defaultValue is given.
		return null;
	}

    /**
     * Gets a property of a Boolean type.
     * @param key Name of the property.
     * @param scopeObject Ignored.
     * @param defaultValue The value that will be used if the original property was not found.
     * {@inheritDoc}
     */
	@Override
    public Boolean getBooleanProperty (String key, Object scopeObject, Boolean defaultValue) {
        // scopeObject is dropped because there is no scoping; all overloads resolve the same way.
        return getBooleanProperty(key, defaultValue);
    }

    /**
     * Gets a property of a Boolean type.
     * @param key Name of the property.
     * @param defaultValue The value that will be used if the original property was not found.
     * {@inheritDoc}
     */
	@Override
    public Boolean getBooleanProperty (String key, Boolean defaultValue) {
        // Search in the loaded properties.
        Property<?> property = this.properties.get(key);
        
        // Return the default.
        if (property == null) {
            // Lookup order is the loaded properties, then a JVM system property with the same key,
            // then defaultValue. The warning is logged even when the system property supplies the
            // value.
            warnIfNeeded (key);
            String prop = System.getProperty(key);
            // Gives true only for "true", ignoring case.
            if (prop != null) { return new Boolean(prop); }
            else { return defaultValue; }
        }

        // Pull the value.
        Object value = property.getValue();
        
        // Cast to the target type.
        Boolean val = null;
        // A property loaded with another type, e.g. a string "true", is rejected rather than
        // converted, unlike in getStringProperty.
        if (value instanceof Boolean) {
            val = (Boolean)value;
        }
        else {
            throw new IllegalArgumentException ("Property "+key+" is not of type Boolean.");
        }
        
        return val;
    }

	/**
	 * Gets an integer property.
	 * @param key Name of the property.
	 * @param scopeObject Ignored.
	 * @param defaultValue The value that will be used if the original property was not found.
	 * {@inheritDoc}
	 */
    @Override
    public Integer getIntegerProperty (String key, Object scopeObject, Integer defaultValue) {
        return getIntegerProperty(key, defaultValue);
    }
    
    /**
     * Gets an integer property.
     * @param key Name of the property.
     * @param defaultValue The value that will be used if the original property was not found.
     * {@inheritDoc}
     */
    @Override
    public Integer getIntegerProperty (String key, Integer defaultValue) {
        // Search in the loaded properties.
        Property<?> property = this.properties.get(key);
        
        // Return the default.
        if (property == null) {
            warnIfNeeded (key);
            String val = System.getProperty(key);
            // Throws NumberFormatException if the system property is not an integer.
            if (val != null) { return new Integer(val); }
            else { return defaultValue; }
        }

        // Pull the value.
        Object value = property.getValue();
        
        // Cast to the target type.
        Integer val = null;
        if (value instanceof Integer) {
            val = (Integer)value;
        }
        else {
            throw new IllegalArgumentException ("Property "+key+" is not of type Integer.");
        }
        
        return val;
    }

    /**
     * Retrieves the lowercase locale of the Eclipse platform.
     * @see org.eclipse.core.runtime.Platform.getNL
     */
    @Override
    public String getLanguage () {
        // For example "en_US" becomes "en_us".
        return Platform.getNL().toLowerCase();
    }

    /**
     * Not in use.
     * {@inheritDoc}
     */
    @Override
    public Date getModifiedOn (String key, Object scopeObject) {
        // Always the current time, so two calls return different dates.
        return new Date();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getPropertyNames (Object scopeObject) {
        // This is the map's own key set, so removing a key through it removes the property.
        // scopeObject is ignored.
        return this.properties.keySet();
    }

    /**
     * Retrieves the string value of a property.
     * @param key Name of the property.
     * @param scopeObject Ignored.
     * @param defaultValue Default value to use if a value was not found.
     */
    @Override
    public String getStringProperty (String key, Object scopeObject, String defaultValue) {
        return getStringProperty(key, defaultValue);
    }
    
    /**
     * Retrieves the string value of a property.
     * @param key Name of the property.
     * @param defaultValue Default value to use if a value was not found.
     */
    @Override
    public String getStringProperty (String key, String defaultValue) {
        // Search in the loaded properties.
        Property<?> property = this.properties.get(key);
        
        // Return the default.
        if (property == null) {
            warnIfNeeded (key);
            // Falls back to the system property with the same key, then to defaultValue.
            return System.getProperty(key, defaultValue);
        }

        // Pull the value.
        Object value = property.getValue();
        
        // Cast to the target type.
        String val = null;
        if (value instanceof String) {
            val = (String)value;
        }
        else {
            // Boolean and Integer properties are returned as text, e.g. Integer 5 -> "5", so this
            // getter never throws for a type mismatch.
            val = value.toString();
        }
        
        return val;
    }

    /**
     * Warns about not found property if allowed.
     * @param key Key of the property.
     */
    protected void warnIfNeeded (String key) {
        // WARN_NOT_SPECIFIED is static and not final, so changing it affects every instance. The
        // synchronized block makes each key warn at most once, even across threads.
        if (WARN_NOT_SPECIFIED) {
            synchronized (this.warned) {
                if (!warned.contains(key)) {
                	logger.log(Level.WARNING, "Property ["+key+"] is requested but not found in the bundle");
                	warned.add(key);
                }
            }
        }
    }

    /**
     * Checks if a property is defined in the scope hierarchy.
     * @param key Key of the property.
     * @param scopeObject Ignored.
     */
    @Override
    public boolean isDefinedInScopeHierarchy (String key, Object scopeObject) {
        return this.properties.containsKey(key);
    }

    /**
     * Sets a scope method. It does not really do anything at this point.
     * @param scopeObject Ignored.
     */
    @Override
    public void setScope (Object scopeObject) {
        // Intentionally left blank.
    }
    
    /**
     * Retrieves a 'type' value from the Element.
     * @param element Element containing properties.
     * @return String value of the 'type' tag.
     */
    private String getType (Element element) {
        // This is the scope (property/value/type), not the Java value type, which comes from
        // getValueType.
        return extractText(findElement(findElement(element,"value"),"type"));
    }

    /**
     * Retrieves a 'value' from the Element.
     * @param element Element containing properties.
     * @return Value of the 'value' tag.
     */
    private String getValue (Element element) {
        return extractText(findElement(findElement(element,"value"),"value"));
    }

    /**
     * A determination of property type - actually a type that is defined in the properties bundle.
     * @param element Element containing properties.
     * @return Actual type of the property.
     */
    private String getValueType (Element element) {
        // The attribute is matched by its literal qualified name, so the prefix in the XML must be
        // exactly "xsi".
        return findElement(element,"value").getAttribute("xsi:type");
    }
    
    /**
     * Retrieves a 'name' value from the Element.
     * @param element Element containing properties.
     * @return 'name' tag of the Element in String format.
     */
    private String getName (Element element) {
        return extractText(findElement(findElement(element,"value"),"name"));
    }
    
    /**
     * Extracts a 'key' of the element. The value of this tag is used to retrieve the value.
     * @param element Element containing properties.
     * @return Value of the key tag.
     */
    private String getKey (Element element) {
        // 'key' is a direct child of the property element, while name, value and type sit inside
        // its 'value' child.
        return extractText(findElement(element,"key"));
    }
    
    /**
     * Searches for children with a particular name.
     * @param element Element to search in.
     * @param name Name of children to search for.
     * @return List of found children.
     */
    private List <Element> findChildren (Element element, String name) {
        // Create a new list.
        List <Element> children = new ArrayList <Element> ();
        
        // Get all children.
        NodeList nodes = element.getChildNodes();
        
        // Walk through the nodes.
        for (int i = 0;i < nodes.getLength();i++) {
            Node childNode = nodes.item(i);
            // Only direct children are matched; there is no recursion.
            if ((childNode instanceof Element) && (((Element)childNode).getTagName().equals(name))) {
                children.add ((Element)childNode);
            }
        }
        
        return children;
    }
    
    /**
     * Searches for specific element by the name.
     * @param parent Element to search in.
     * @param name Name of the element to look for.
     * @return Found element.
     */
    private Element findElement (Element parent, String name) {
        // Expected element.
        Element expected = null;
        
        // Get all children.
        NodeList nodes = parent.getChildNodes();
        
        // Walk through the nodes.
        for (int i = 0;i < nodes.getLength();i++) {
            Node childNode = nodes.item(i);
            if ((childNode instanceof Element) && (((Element)childNode).getTagName().equals(name))) {
                // The loop does not stop at the first match, so with several same-named children
                // the last one wins; it returns null when there are none.
                expected = (Element)childNode;
            }
        }
        
        return expected;
    }
    
    /**
     * Extracts text nodes from the target element.
     * @param element Element to extract text nodes from.
     * @return Text representing text representation of those nodes.
     */
    public static String extractText (Element element) {
        // Return default if the element is not set.
        if (element == null) return "";

        // Extract text.
        StringBuffer buffer = new StringBuffer ();
        NodeList children = element.getChildNodes();
        for (int i = 0;i < children.getLength();i++) {
          Node childNode = children.item(i);
          // Comment nodes are CharacterData too, so they are skipped. Text inside nested
          // child elements is not included.
          if (childNode instanceof CharacterData && childNode.getNodeType() != Node.COMMENT_NODE) {
            buffer.append (((CharacterData)childNode).getData());
          }
        }

        return buffer.toString();
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer ();
        // For example: "[{Class:com...OneInstallPropertyServices}, {propertySize:3}]".
        sb.append("[{Class:").append(getClass().getName()).append("}, {propertySize:").append(properties.size()).append("}]");
        return sb.toString();
    }
}
