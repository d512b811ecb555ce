package com.privavik.pulse.server.delivery.api.internal;

/**
 * Performs the actual work for one operation. The delegate handles the servlet side and calls in
 * here.
 */
public interface IDeliveryWebServiceCallback {

	/**
	 * Invoke the implementation for this operation with an object created by the delegate.
	 * @param request The object to process.  See the specific operation to determine the type expected.
	 * @return The result of this call.
	 * @throws Exception
	 */
	public Object invokeFromDelegate(Object request) throws Exception;
	
	public String getContentType();
	
}
