// Stand-in for the Maynstall library's MaynstallElements (org.eclipse.maynstall.common.util), which no
// registry serves; written from its callers in this code base.
package org.eclipse.maynstall.common.util;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The element nodes of a node list, and DOM helpers.
 */
public class MaynstallElements extends ArrayList<Element> {

    private static final long serialVersionUID = 1L;

    public MaynstallElements(NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                add((Element) nodes.item(i));
            }
        }
    }

    public int getLength() {
        return size();
    }

    /** The direct child elements of parent with the given name. */
    public static MaynstallElements findChildren(Element parent, String name) {
        MaynstallElements children = new MaynstallElements(parent.getChildNodes());
        children.removeIf(child -> !name.equals(child.getNodeName()));
        return children;
    }

    public static Element findFirstChild(Element parent, String name) {
        MaynstallElements children = findChildren(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /** A new element appended to parent. */
    public static Element createElement(Element parent, String name) {
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        return element;
    }

    /** Appends the text to the element; null adds nothing. */
    public static void encodeText(Element element, String text) {
        if (text != null) {
            element.appendChild(element.getOwnerDocument().createTextNode(text));
        }
    }

    public static String extractText(Element element) {
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }

    /** The element as XML markup, without an XML declaration. */
    public static String getElementAsString(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
