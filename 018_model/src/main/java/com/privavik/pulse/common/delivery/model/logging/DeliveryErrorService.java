/*
 * Sends delivery errors, as IStatus objects, to one of three loggers picked by ErrorKind and then
 * to every registered listener. All handle variants end in handle(IStatus, ErrorKind), which
 * flattens the status tree into text, logs it at a level derived from the severity and returns the
 * same status so callers can pass it on. The single instance is created on the first getDefault
 * call, and listeners are held in its set.
 */
package com.privavik.pulse.common.delivery.model.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeliveryErrorService {

	public static enum ErrorKind { ADMIN, INSTALLER, IO };
	
	private static DeliveryErrorService INSTANCE;
	
	private final Set<IDeliveryErrorListener> listeners = new HashSet<IDeliveryErrorListener>(); 
	
	private DeliveryErrorService() {
	}
	
	public static DeliveryErrorService getDefault() {
		if(INSTANCE==null)
			INSTANCE = new DeliveryErrorService();
		
		return INSTANCE;
	}
	
	/**
	 * Callers that give no kind are logged to the admin logger.
	 */
	public IStatus handle(int severity, int code, String message, Throwable t) {
		return handle(severity, code, message, t, ErrorKind.ADMIN);
	}
	
	public IStatus handle(int severity, int code, String message, Throwable t, ErrorKind kind) {
		return handle(new Status(severity, "com.privavik.pulse.common.delivery.model", code, message, t), kind);
	}
	
	public void handleAdmin(IStatus s) {
		handle(s, ErrorKind.ADMIN);
	}
	
	public void handleInstaller(IStatus s) {
		handle(s, ErrorKind.INSTALLER);
	}
	
	public void handleIO(IStatus s) {
		handle(s, ErrorKind.IO);
	}
	
	/**
	 * The status is logged before any listener is notified, so a listener that throws stops the
	 * remaining listeners but not the log entry.
	 */
	public IStatus handle(IStatus s, ErrorKind kind) {
		Logger l = getLogger(kind);
		
		StringWriter w = new StringWriter();
		print(s, new PrintWriter(w), "");
		
		l.log(getLevel(s), w.toString());
		
		// Iterates over a copy, so a listener may add or remove listeners from inside
		// errorOccurred without a ConcurrentModificationException.
		for (IDeliveryErrorListener listener : new HashSet<IDeliveryErrorListener>(listeners)) {
			listener.errorOccurred(s);
		}
		
		return s;
	}
	
	/**
	 * Each nesting level puts another "--" in front, so a child prints as "--msg" and a grandchild
	 * as "----msg". A stack trace follows its status's message with the same prefix.
	 */
	private void print(IStatus s, PrintWriter w, String prefix) {
		w.println(prefix + s.getMessage());
		if(s.getException()!=null) {
			w.append(prefix);
			s.getException().printStackTrace(w);
		}
		
		IStatus[] children = s.getChildren();
		if(children!=null)
			for (IStatus child : children) {
				print(child, w, "--"+prefix);
			}
		
		w.flush();
	}

	/**
	 * ERROR maps to SEVERE and WARNING to WARNING; OK, INFO and any other severity, such as
	 * CANCEL, fall back to INFO.
	 */
	private Level getLevel(IStatus s) {
		Level l = null;
		
		switch(s.getSeverity()) {
		case IStatus.WARNING:
			l = Level.WARNING;
			break;
		case IStatus.ERROR:
			l = Level.SEVERE;
			break;
		case IStatus.OK:
		case IStatus.INFO:
		default:
			l = Level.INFO;
			break;
		}
		
		return l;
	}

	private Logger getLogger(ErrorKind kind) {
		Logger l = null;
		
		switch(kind) {
		case ADMIN:
			l = DeliveryLog.admin();
			break;
		case INSTALLER:
			l = DeliveryLog.installer();
			break;
		case IO:
			l = DeliveryLog.io();
			break;
		default:
			l = DeliveryLog.admin();
		}
		
		return l;
	}
	
	public void addErrorListener(IDeliveryErrorListener listener) {
		listeners.add(listener);
	}
	
	public void removeErrorListener(IDeliveryErrorListener listener) {
		listeners.remove(listener);
	}
}
