package com.privavik.pulse.server.delivery.api;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.server.delivery.api.internal.IDeliveryWebServiceCallback;
import com.privavik.pulse.server.delivery.api.internal.IDeliveryWebServiceDelegate;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Internal servlet receiving GET and POST requests and acting as a base class
 * for its subclasses.
 * 
 * @param <REQ>
 *            Request class for the operation this servlet implements
 * @param <RES>
 *            Response class for the operation this servlet implements
 */
public abstract class DeliveryWebServiceServlet<REQ extends DeliveryWebServiceRequest<RES>, RES extends IDeliveryWebServiceResponse>
		extends HttpServlet implements IDeliveryWebServiceCallback {

	private static final long serialVersionUID = -9139762316354513074L;
	private IDeliveryWebServiceDelegate delegate;

	/**
	 * The delegate is loaded by name through the ws bundle's class loader. Any failure becomes an
	 * IllegalStateException, so a servlet never exists without a delegate. That includes the
	 * NullPointerException raised when the bundle is missing, a class not found, or a failed
	 * instantiation.
	 */
	protected DeliveryWebServiceServlet(
			Class<? extends REQ> requestValueObject) {
		try {
			Bundle b = Platform
					.getBundle("com.privavik.pulse.server.delivery.ws");
			Class<?> delegateClass = b
					.loadClass("com.privavik.pulse.server.delivery.ws.DeliveryWebServiceDelegate");
			delegate = (IDeliveryWebServiceDelegate) delegateClass
					.newInstance();
			delegate.init(requestValueObject, this);
		} catch (Exception e) {
			throw new IllegalStateException(
					"Misconfigured server runtime as the delegate service could not be found",
					e);
		}
	}

	/**
	 * GET and POST are both handed to the delegate unchanged.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		delegate.doPost(req, resp);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		delegate.doGet(req, resp);
	}

	/**
	 * Unchecked because of erasure. An object of the wrong request type fails with
	 * ClassCastException inside the subclass's invoke, not here.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final Object invokeFromDelegate(Object obj) throws Exception {
		return invoke((REQ) obj);
	}

	/**
	 * Invokes the operation requested.
	 * 
	 * @param req
	 *            value object of the operation requested
	 * @return the operation result
	 */
	protected abstract RES invoke(REQ req) throws Exception;

	/**
	 * Responses are declared as XML.
	 */
	@Override
	public String getContentType() {
		return "text/xml";
	}

}
