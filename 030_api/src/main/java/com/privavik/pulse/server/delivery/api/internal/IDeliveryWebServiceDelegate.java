package com.privavik.pulse.server.delivery.api.internal;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Connects servlet requests to one operation's IDeliveryWebServiceCallback. init supplies the
 * operation class and callback that doPost and doGet work with, so call it first. The operation
 * class must be a DeliveryWebServiceRequest subtype; its own type parameter is left open here.
 */
public interface IDeliveryWebServiceDelegate {

	/**
	 * Initialize the delegate with the desired class type for a particular web service operation.
	 * @param operation The class type of the subclass of @see DeliveryWebServiceRequest handled by this delegate.
	 * @param callback The callback implemented by the code that wishes to perform the actual call.  
	 */
	public void init(Class<? extends DeliveryWebServiceRequest<?>> operation, IDeliveryWebServiceCallback callback);
	
	/**
	 * Receive a post from a servlet request, processing the specific handlers for the operation this delegate is trying to perform.
	 * @param request The request from the servlet
	 * @param response The response to write back
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException;
	
	/**
	 * Receive a get from a servlet request, processing the specific handlers for the operation this delegate is trying to perform.
	 * @param request The request from the servlet
	 * @param response The response to write back
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException;
}
