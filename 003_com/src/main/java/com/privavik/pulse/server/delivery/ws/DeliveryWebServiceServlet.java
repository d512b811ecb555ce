/*
 * Abstract servlet that routes GET and POST to its own DeliveryWebServiceDelegate, registering
 * itself as that delegate's callback. Subclasses implement only invoke, which the delegate reaches
 * through invokeFromDelegate with the unmarshalled request. The response content type defaults to
 * text/xml.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.server.delivery.api.internal.IDeliveryWebServiceCallback;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DeliveryWebServiceServlet<E extends DeliveryWebServiceRequest<F>, F extends IDeliveryWebServiceResponse> extends HttpServlet implements IDeliveryWebServiceCallback {

	private static final long serialVersionUID = -9139762316354513074L;

	private DeliveryWebServiceDelegate delegate;

	/**
	 * The delegate is built and initialised here, so it is ready before the container dispatches
	 * any request.
	 */
	protected DeliveryWebServiceServlet(Class<? extends E> requestClass) {
	    delegate = new DeliveryWebServiceDelegate();
		delegate.init(requestClass, this);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		delegate.doPost(req, resp);
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		delegate.doGet(req, resp);
	}

	public String getContentType() {
		return "text/xml";
	}
    
	/**
	 * The cast is unchecked; it holds because the delegate unmarshals into the requestClass passed
	 * to the constructor, which is a subtype of E.
	 */
	@SuppressWarnings("unchecked")
    public final Object invokeFromDelegate(Object o) throws Exception {
	    return invoke((E) o);
	}
    
    protected abstract F invoke(E request) throws Exception;
}
