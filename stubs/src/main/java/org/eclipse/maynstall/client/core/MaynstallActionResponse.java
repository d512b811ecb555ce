// Stand-in for the Maynstall HTTP client library's MaynstallActionResponse (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The XML reply to an action: {@code <root><session .../><response ...>...</response></root>}.
 * Session attributes are kept in MaynstallActionServices' session; an exception element is thrown
 * as MaynstallActionException (RemoteCoreException for a server CoreException).
 */
public class MaynstallActionResponse implements IMaynstallResponse {

    private Document document;

    public void fromWire(IHttpConnectionResponse response) throws IOException {
        if (response.getResponseCode() != 200) {
            String message = response.getResponseMessage();
            response.cleanup();
            throw new IOException("Error from HTTP server [" + response.getResponseCode() + " - " + message + "]");
        }
        InputStream in = response.getInputStream();
        try {
            if ("true".equals(response.getHeaderField("GZIP-Compressed"))) {
                in = new GZIPInputStream(in);
            }
            fromWire(in);
        } finally {
            in.close();
            response.cleanup();
        }
    }

    public void fromWire(InputStream in) throws IOException {
        document = parse(in);
        Element exception = findElement(document, "exception");
        if (exception != null) {
            if (RemoteCoreException.CORE_EXCEPTION.equals(exception.getAttribute("class"))) {
                throw new RemoteCoreException(exception);
            }
            throw new MaynstallActionException(exception);
        }
        Element session = findElement(document, "session");
        if (session != null) {
            NamedNodeMap attributes = session.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                MaynstallActionServices.getInstance().getSession().put(attribute.getName(), attribute.getValue());
            }
        }
    }

    static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Error parsing action response", e);
        }
    }

    static Element findElement(Document document, String name) {
        NodeList list = document.getDocumentElement().getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    public Document getDocument() {
        return document;
    }

    /** The response element, or null when the reply has none. */
    public Element getResponseData() {
        return findElement(document, "response");
    }

    public InputStream getInputStream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    public boolean isError() {
        return false;
    }
}
