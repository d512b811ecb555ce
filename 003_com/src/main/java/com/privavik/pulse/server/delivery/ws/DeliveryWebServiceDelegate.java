/*
 * Reads a serialized request from the HTTP body, which may be a zip upload, a gzip stream or plain
 * UTF-8 text, and unmarshals it into the configured request class. It then passes the request to
 * the callback stored by init. The callback's result is either streamed back raw as octet-stream
 * or marshalled to UTF-8, gzip-compressed when over 1024 bytes, and written with the callback's
 * content type. init must run before doPost or doGet, since both use the class and callback it
 * stores. Credential and expired-client failures become 401 and 400 responses, while other
 * failures are logged and rethrown as ServletException.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IStreamingWebServiceResponse;
import com.privavik.pulse.server.delivery.api.IDeliveryWebServiceMarshalCallback;
import com.privavik.pulse.server.delivery.api.internal.IDeliveryWebServiceCallback;
import com.privavik.pulse.server.delivery.api.internal.IDeliveryWebServiceDelegate;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeliveryWebServiceDelegate implements IDeliveryWebServiceDelegate {

	/**
	 * Target type for unmarshalling the body; its simple name also appears in the warning log
	 * messages.
	 */
	protected Class<? extends DeliveryWebServiceRequest<?>> requestClass;
	/**
	 * Runs the request and supplies the response content type; if it also implements
	 * IDeliveryWebServiceMarshalCallback, it takes over marshalling the response too.
	 */
	protected IDeliveryWebServiceCallback invokeCallback;

	public void init(Class<? extends DeliveryWebServiceRequest<?>> requestClass, IDeliveryWebServiceCallback invokeCallback) {
		this.requestClass = requestClass;
		this.invokeCallback = invokeCallback;
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	    InputStream is = req.getInputStream();
	    // The temp file and zip opened below are closed and deleted in the outer finally on every
	    // path, including the early returns after sendError.
	    File backingFile = null;
	    ZipFile zipFile = null;
	    try {
	        InputStreamReader reader;
	        ZipBackedProvider zipProvider = null;
	        
	        // binary requests arrive as zip files
	        if ("application/zip".equals(req.getHeader("Content-Type"))) {
                // copy zip stream to physical file
	            backingFile = File.createTempFile("backed-request", ".bin");
	            // Fallback cleanup only; the file is normally deleted explicitly when doPost
	            // finishes.
	            backingFile.deleteOnExit();
	            FileOutputStream fos = new FileOutputStream(backingFile);
	            try {
    	            // Copies the whole body in 2048-byte chunks until read returns -1, so the zip
    	            // can be opened by random access afterwards.
    	            byte[] buf = new byte[2048];
    	            int read;
    	            while ((read = is.read(buf)) >= 0) {
    	                fos.write(buf, 0, read);
    	            }
	            } finally {
	                fos.close();
	            }
	            
	            // unpack zip file and extract data
	            zipFile = new ZipFile(backingFile);
	            // The entry named __requestData holds the marshalled request; any other entries
	            // stay in the zip for the stream provider created below.
	            ZipEntry entry = zipFile.getEntry("__requestData");
	            reader = new InputStreamReader(zipFile.getInputStream(entry), "UTF-8");
	            // The provider wraps the still-open ZipFile, so the zip must stay open until the
	            // request has been invoked; it is closed only in the outer finally.
	            zipProvider = new ZipBackedProvider(zipFile);
	        } else if ("true".equals(req.getHeader("GZIP-Compressed"))) {
	            // Checked only when the Content-Type is not application/zip, and the header value
	            // must equal "true" exactly.
	            GZIPInputStream gis = new GZIPInputStream(is);
	            reader = new InputStreamReader(gis, "UTF-8");
	        } else {
	            reader = new InputStreamReader(is, "UTF-8");
	        }
	        
	        // unmarshal data into a request object
	        Object o = null;
	        try {
	            // An unmarshalling failure is logged with the request class name and surfaces as
	            // ServletException, so nothing is written to the response here.
	            o = DeliveryMarshaller.getInstance().unmarshalFromUTF8Reader(requestClass, reader, false);
	        } catch (DeliverySerializationException de) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error unmarshalling request " + requestClass.getSimpleName(), de);
                throw new ServletException(de);
	        }
	        
	        // if the request is a binary service request, set the created stream provider
	        if (o instanceof IBinaryWebServiceRequest) {
	            // A binary request that did not arrive as a zip has no stream provider. This
	            // exception is thrown outside the invoke try block, so it propagates from doPost
	            // unlogged.
	            if (zipProvider == null) {
	                throw new IllegalArgumentException(o.getClass().getName() + " requires a binary stream provider-based request");
	            }
	            ((IBinaryWebServiceRequest)o).setStreamProvider(zipProvider);
	        }
	        
	        // invoke the request
	        try {
            	// From here on, o holds the callback's response rather than the request.
            	o = invokeCallback.invokeFromDelegate(o);
	        } catch (InvalidCredentialsException ice) {
                Logger.getLogger(getClass().getName()).log(Level.INFO, "Rejected request, invalid credentials accessing " + getClass().getSimpleName() + ": " + ice.getMessage());
	            // Sends 401 with no message; only the log keeps the exception text.
	            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	            return;
	        } catch (ExpiredClientException e) {
	            // Sends 400 carrying the exception message, which ExpiredClientException prefixes
	            // with EXPIRED_CLIENT.
	            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
	            return;            	            
	        } catch (Exception ex) {
	              Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error invoking request " + requestClass.getSimpleName(), ex);
	              throw new ServletException(ex);
	        }
	        
	        // check to see if an error was thrown in the result
	        IStatus status = Status.OK_STATUS;
	        // Only responses extending AbstractDeliveryWebServiceResponse with a non-null status
	        // can change the status; any other result counts as OK.
	        if (o instanceof AbstractDeliveryWebServiceResponse) {
	        	if (((AbstractDeliveryWebServiceResponse)o).getStatus() != null) {
	        		status = ((AbstractDeliveryWebServiceResponse)o).getStatus();
	        	}
	        }
	        
	        // push back streamed responses
	        if (status.isOK() && o instanceof IStreamingWebServiceResponse) {
	        	// A streaming response is sent raw only when its status is OK; a failed one falls
	        	// through to marshalling, so its status reaches the client as marshalled data.
	        	IStreamingWebServiceResponse wsresp = (IStreamingWebServiceResponse)o;
	        	resp.setContentType("application/octet-stream");
	        	resp.setContentLength((int) wsresp.getLength());
	        	// The buffer and the copy array are both 128 KiB; the content length is set from
	        	// the response's declared length before any bytes are written.
	        	OutputStream os = new BufferedOutputStream(resp.getOutputStream(), 128 * 1024);
	        	InputStream rwis = wsresp.getStream();
	        	try {
		        	byte[] buf = new byte[128 * 1024];
		        	int read = -1;
		        	while ((read = rwis.read(buf)) >= 0) {
		        		os.write(buf, 0, read);
		        	}
		        	os.close();
	        	} finally {
	        		// The source stream is closed in finally even if copying fails, whereas the
	        		// servlet stream is closed only after a complete copy.
	        		rwis.close();
	        	}
	        } else {
	            // otherwise we must marshall the object to a string buffer
		        try {
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            if (invokeCallback instanceof IDeliveryWebServiceMarshalCallback) {
		                ((IDeliveryWebServiceMarshalCallback)invokeCallback).marshalUTF8(o, new OutputStreamWriter(baos, "UTF-8"));
		            } else {
		                marshalUTF8(o, new OutputStreamWriter(baos, "UTF-8"));
		            }
		            
		            // test for response compression
		            byte[] respData = baos.toByteArray();
		            // Drops the reference to the uncompressed buffer before the compressed copy is
		            // built.
		            baos = null;
		            // For example, a 1500-byte body is gzipped and flagged with the header, while
		            // a body of exactly 1024 bytes is sent uncompressed.
		            if (respData.length > 1024) {
		                resp.setHeader("GZIP-Compressed", "true");
                        baos = new ByteArrayOutputStream();
                        OutputStream os = new GZIPOutputStream(baos);
                        os.write(respData);
                        os.close();
                        respData = baos.toByteArray();
		            }
		            
		            // write the contents to the servlet output stream
		            resp.setContentLength(respData.length);
		            resp.setContentType(invokeCallback.getContentType());
		            // This marker header is added only to marshalled responses, not to streamed
		            // ones.
		            resp.setHeader("sdc-response", "true");
	                ServletOutputStream os = resp.getOutputStream();
	                os.write(respData);
	                os.close();
		        } catch (DeliverySerializationException de) {
	                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error marshalling response " + o.getClass().getSimpleName(), de);
	                throw new ServletException(de);
		        }
	        }
	    } finally {
	        if (zipFile != null) {
	            zipFile.close();
	        }
	        if (backingFile != null) {
	            backingFile.delete();
	        }
	    }
	}

	/**
	 * Logs both checked serialization errors and runtime errors at SEVERE with the response class
	 * name, then rethrows them, so doPost still sees the failure.
	 */
	protected void marshalUTF8(final Object o, Writer w) throws DeliverySerializationException, UnsupportedEncodingException {		
		try {
			DeliveryMarshaller.getInstance().marshalToUTF8Writer(o, w);
		} catch (DeliverySerializationException e) {
			DeliveryLog.io().log(Level.SEVERE, "Unable to serialize response to client for " + o.getClass().getName(), e);
			throw e;
		} catch (RuntimeException e) {
			DeliveryLog.io().log(Level.SEVERE, "Unable to serialize response to client for " + o.getClass().getName(), e);
			throw e;
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		// GET is handled exactly like POST, including reading any request body.
		doPost(req, resp);
	}
}
