// Stand-in for the Maynstall HTTP client library's MaynstallActionRequest (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An action posted as XML to {@code <maynstall.basepath><action>}:
 * {@code <root><session name="value" .../><request .../></root>}, the root element named by
 * maynstall.rootelement and the session attributes taken from MaynstallActionServices.
 */
public class MaynstallActionRequest implements IMaynstallRequest {

    private final Document document;
    private final Element requestData;
    private String action;

    public MaynstallActionRequest() {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element root = document.createElement(System.getProperty("maynstall.rootelement", "pulse"));
        document.appendChild(root);
        root.appendChild(document.createElement("session"));
        requestData = document.createElement("request");
        root.appendChild(requestData);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Element getRequestData() {
        return requestData;
    }

    public String getRelativeURL() {
        return System.getProperty("maynstall.basepath", "/pulse/action/") + action;
    }

    public Class<?> getResponseClass() {
        return MaynstallActionResponse.class;
    }

    public void setAttemptRetry(boolean retry) {
    }

    public void toWire(IHttpConnectionRequest request) throws IOException {
        Element session = (Element) document.getDocumentElement().getFirstChild();
        for (Map.Entry<String, String> entry : MaynstallActionServices.getInstance().getSession().entrySet()) {
            session.setAttribute(entry.getKey(), entry.getValue());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(body));
        } catch (TransformerException e) {
            throw new IOException("Could not write action " + action, e);
        }
        request.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        request.setData(body.toByteArray());
    }

    public MaynstallActionResponse execute() throws HttpErrorResponse, IOException {
        return (MaynstallActionResponse) MaynstallActionServices.getInstance().getMaynstallClient().execute(this);
    }

    public String toString() {
        return "action " + action;
    }
}
