/*
 * Supplies static helpers that subclasses use to read a DOM tree. They include attribute readers
 * with defaults for missing attributes, finders for direct child elements by tag name, and
 * builders that turn an element into a small model object. Child lookups look only at direct
 * children, never at deeper descendants, and they keep document order.
 */
package com.privavik.pulse.installer.model.parser.internal;

import com.privavik.pulse.installer.model.MFlag;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MLocator;
import com.privavik.pulse.installer.model.MPathValued;
import com.privavik.pulse.installer.model.MValued;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaseDeserializer {
	
	/**
	 * Returns null rather than the empty string when the attribute is absent, so callers can tell
	 * absence apart from an empty value.
	 */
	protected static String string(Element element, String attribute) {
		if(element.hasAttribute(attribute)) {
			return element.getAttribute(attribute);
		}
		
		return null;
	}
	
	/**
	 * An absent attribute gives -1, which cannot be told apart from an explicit -1; a present but
	 * non-numeric value throws NumberFormatException.
	 */
	protected static long longAtt(Element element, String attribute) {
		if(element.hasAttribute(attribute)) {
			return Long.parseLong(element.getAttribute(attribute));
		}
		
		return -1l;
	}

	/**
	 * Same rule as longAtt: -1 when absent, NumberFormatException when not numeric.
	 */
	protected static int intAtt(Element element, String attribute) {
		if(element.hasAttribute(attribute)) {
			return Integer.parseInt(element.getAttribute(attribute));
		}
		
		return -1;
	}

	/**
	 * Only the exact lowercase text "true" yields true; any other present value, such as "TRUE" or
	 * "yes", yields false. The default applies only when the attribute is absent.
	 */
	protected static boolean bool(Element element, String attribute, boolean defaultValue) {
		if(element.hasAttribute(attribute))
			return "true".equals(element.getAttribute(attribute));
		else
			return defaultValue;
	}

	/**
	 * getTextContent joins the text of the element and all its descendants.
	 */
	protected static String contents(Element element) {
		return element.getTextContent();
	}

	/**
	 * Reads the text of the first direct child with this tag, or returns null when there is none.
	 */
	protected static String tagcontents(Element element, String tagName) {
		Element tag = tag(element, tagName);
		
		if(tag == null) {
			return null;
		}
		
		return tag.getTextContent();
	}

	/**
	 * Keeps element children whose tag name matches exactly and skips text and comment nodes. When
	 * nothing matches it returns an empty list, never null.
	 */
	protected static List<Element> tags(Element element, String tagname) {
		List<Element> list = new ArrayList<Element>();
		
		NodeList children = element.getChildNodes();
		int length = children.getLength();
		for(int i = 0; i < length; i++) {
			Node child = children.item(i);
			if(child instanceof org.w3c.dom.Element) {
				Element element_child = (org.w3c.dom.Element) child;
				if (tagname.equals(((org.w3c.dom.Element) child).getTagName())) {
					list.add(element_child);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the first matching direct child, or null.
	 */
	protected static Element tag(Element parent, String tagname) {
		List<Element> list = tags(parent, tagname);
		if(list.size() > 0) {
			return list.get(0);
		}
		
		return null;
	}

	/**
	 * Returns every direct element child, whatever its tag, in document order.
	 */
	protected static List<Element> tags(Element root) {
		List<Element> list = new ArrayList<Element>();
		
		NodeList children = root.getChildNodes();
		int length = children.getLength();
		for(int i = 0; i < length; i++) {
			Node child = children.item(i);
			if(child instanceof org.w3c.dom.Element) {
				Element element_child = (org.w3c.dom.Element) child;
				list.add(element_child);
			}
		}
		
		return list;
	}
	
	protected static MImage image(Element element) {
		MImage image = new MImage();

		image.setKey(string(element,"key"));
		image.setSrc(string(element,"src"));

		return image;
	}
	
	/**
	 * Only the presence of the child tag matters; its content and attributes are ignored.
	 */
	protected static MFlag flag(Element node,String childtag) {
		
		if(tag(node,childtag) != null)
			return new MFlag();
		else
			return null;
	}

	/**
	 * The value stored is the valuetag argument itself, not text read from the child; the child
	 * only decides whether an MValued is created.
	 */
	protected static MValued valued(Element node,String childtag,String valuetag) {
		if(tag(node,childtag) != null) {
			MValued MValued = new MValued();
			MValued.setValue(valuetag);
			return MValued;
		} else 
			return null;
	}

	/**
	 * Works like valued, and also sets server-based from fromServerTag when that is non-blank.
	 * Boolean.valueOf maps anything other than a case-insensitive "true" to false.
	 */
	protected static MLocator locator(Element node,String childtag,String valuetag,String fromServerTag) {
		if(tag(node,childtag) != null){
			MLocator MLocator = new MLocator();
			MLocator.setValue(valuetag);
			
			if (fromServerTag != null && ! "".equals(fromServerTag.trim())) {
				MLocator.setServerBased(Boolean.valueOf(fromServerTag));
			}
			
			return MLocator;
		} else 
			return null;
	}
	
	/**
	 * A null element gives null; otherwise the path attribute is copied, and it is null when
	 * absent.
	 */
	protected static MPathValued getValuedPath(Element valuedElement) {		
		if (valuedElement == null) 
			return null;					

		MPathValued thisValued = new MPathValued();
		thisValued.setPath(string(valuedElement,"path"));
		return thisValued;
	}
	
	/**
	 * The value comes from the name attribute, and it is null when that attribute is absent.
	 */
	protected static MValued getValued(Element valuedElement) {		
		if (valuedElement == null) 
			return null;					

		MValued thisValued = new MValued();
		thisValued.setValue(string(valuedElement,"name"));
		return thisValued;
	}
	
	/**
	 * Reads the name and from-server attributes; server-based is left unset when from-server is
	 * absent or blank.
	 */
	protected static MLocator getLocator(Element locatorElement) {		
		if (locatorElement == null) 
			return null;					

		MLocator thisLocator = new MLocator();
		thisLocator.setValue(string(locatorElement,"name"));
		
		String fromServerTag = string(locatorElement,"from-server");
		if (fromServerTag != null && ! "".equals(fromServerTag.trim())) {
			thisLocator.setServerBased(Boolean.valueOf(fromServerTag));
		}
		
		return thisLocator;
	}
}
