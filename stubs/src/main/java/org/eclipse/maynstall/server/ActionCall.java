// Stand-in for the Maynstall control server (see ControlServer): one request and its reply.
package org.eclipse.maynstall.server;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An action request (its session attributes and request element, the user its session is signed
 * in as) and the reply being built: {@code <pulse><session/><response/></pulse>}.
 */
public class ActionCall {

	private final ControlServer server;
	private final Map<String, String> session;
	private final Element request;
	private final Document reply;
	private final Element replySession;
	private Element response;
	private String user;
	private byte[] binary;

	ActionCall(ControlServer server, Document requestDocument) {
		this.server = server;
		Element root = requestDocument.getDocumentElement();
		session = ControlServer.attributes(first(root, "session"));
		Element requestElement = first(root, "request");
		request = requestElement != null ? requestElement : requestDocument.createElement("request");
		try {
			reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Element replyRoot = reply.createElement(root.getNodeName());
		reply.appendChild(replyRoot);
		replySession = reply.createElement("session");
		replyRoot.appendChild(replySession);
		response = reply.createElement("response");
		replyRoot.appendChild(response);
	}

	static Element first(Element parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(name))
				return (Element) child;
		}
		return null;
	}

	public ControlServer getServer() {
		return server;
	}

	public String getSessionAttribute(String name) {
		return session.get(name);
	}

	public void setSessionAttribute(String name, String value) {
		replySession.setAttribute(name, value);
	}

	public Element getRequest() {
		return request;
	}

	/** The user the call's session is signed in as, or null. */
	public String getUser() {
		return user;
	}

	void setUser(String user) {
		this.user = user;
	}

	/** The user, or an ActionFault for a call without a signed-in session. */
	public String requireUser() throws ActionFault {
		if (user == null)
			throw new ActionFault("org.eclipse.maynstall.server.NotAuthenticatedException", "Not signed in");
		return user;
	}

	public Element getResponse() {
		return response;
	}

	public Element addResponseChild(String name) {
		Element child = reply.createElement(name);
		response.appendChild(child);
		return child;
	}

	/** Answers with these bytes instead of XML. */
	public void setBinary(byte[] binary) {
		this.binary = binary;
	}

	byte[] getBinary() {
		return binary;
	}

	Document getReply() {
		return reply;
	}

	void fail(ActionFault fault) {
		reply.getDocumentElement().removeChild(response);
		Element exception = reply.createElement("exception");
		exception.setAttribute("class", fault.getExceptionClass());
		exception.setAttribute("message", fault.getMessage());
		reply.getDocumentElement().appendChild(exception);
		binary = null;
	}
}
