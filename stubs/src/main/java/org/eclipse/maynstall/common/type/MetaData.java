// Stand-in for the Maynstall library's MetaData (org.eclipse.maynstall.common.type), which no registry
// serves; written from its callers in this code base.
package org.eclipse.maynstall.common.type;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * An XML value of a model object (its data document).
 */
public class MetaData {

    private final String xml;

    public MetaData(String xml) {
        this.xml = xml;
    }

    public Document asDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an XML document: " + e.getMessage(), e);
        }
    }

    public String toString() {
        return xml;
    }
}
