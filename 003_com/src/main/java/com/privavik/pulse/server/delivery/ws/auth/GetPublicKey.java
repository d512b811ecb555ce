/*
 * Serves the authentication service's public key as a small XML document. doGet builds a DOM
 * document with a single "public-key" root element and fills it with the key, which is
 * Java-serialized and then Base64 (MIME) encoded. It then writes the document to the response as
 * indented UTF-8 XML. Any failure along the way is logged and answered with status 500.
 */
package com.privavik.pulse.server.delivery.ws.auth;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.PublicKey;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Base64;

public class GetPublicKey extends HttpServlet {
    
	private static final long serialVersionUID = -4799833527203231867L;

	
    /**
     * The try block covers the key lookup, the encoding, the XML transformation and the write, so
     * a failure in any of these steps lands in the same catch.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        try {
            // Only the root element is kept here; the document it belongs to is reached later
            // through getOwnerDocument for serialization.
            Element listElement = createResponseElement();

            listElement
                    .setTextContent(getPublicKeyAsString(AuthenticationService
                            .getInstance().getPublicKey()));

            serializeOnresponse(resp, listElement.getOwnerDocument());

        } catch (Exception e) {
            DeliveryLog.io().log(Level.WARNING, "Can not send public key", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * The result is the Java serialization stream of the key object, not the key's getEncoded()
     * bytes, so reading it back needs Java deserialization. The MIME encoder breaks its output
     * into lines of at most 76 characters separated by CRLF.
     */
    public String getPublicKeyAsString(PublicKey key) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        
        out.writeObject(key);
        Base64.Encoder encoder = Base64.getMimeEncoder();
        
        return  encoder.encodeToString(bout.toByteArray());
    }
    
    /**
     * Returns the root element of a new, otherwise empty document.
     */
    private Element createResponseElement() throws ParserConfigurationException {
        DocumentBuilder parser = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder();

        Document document = parser.newDocument();

        Element listElement = document.createElement("public-key");
        document.appendChild(listElement);
        return listElement;
    }

    /**
     * The whole document is rendered into memory first, so that Content-Length can be set to the
     * exact byte count before any body bytes are written.
     */
    public void serializeOnresponse(HttpServletResponse response, Document xmldom) throws IOException, TransformerFactoryConfigurationError, TransformerException { 
        ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
        Writer out = new OutputStreamWriter(bout, "UTF-8"); 
        
        DOMSource domSource = new DOMSource(xmldom); 
        StreamResult result = new StreamResult(out); 
        TransformerFactory tf = TransformerFactory.newInstance(); 
        
       Transformer transformer = tf.newTransformer(); 
       transformer.setOutputProperty(OutputKeys.INDENT, "yes");
       // The output is the bare element with no XML declaration. The namespaced indent-amount
       // property makes the JDK's Xalan-based transformer indent by four spaces.
       transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
       transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4"); 
                      
        transformer.transform(domSource, result); 
        byte[] data = bout.toByteArray(); 
        response.setContentLength(data.length); 
        response.setContentType("text/xml"); 
        // Last-Modified is set to the time of the request, so every response reports itself as
        // freshly modified.
        response.setDateHeader("Last-Modified", System.currentTimeMillis());
        OutputStream outs = response.getOutputStream(); 
        outs.write(data); 
        outs.flush(); 
    } 
}
