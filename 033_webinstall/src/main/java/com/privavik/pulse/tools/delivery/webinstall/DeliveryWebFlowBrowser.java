/*
 * Bridge from the applet to the page's JavaScript. Each method calls one named page function on
 * the window object, passing a message, a progress number wrapped in an Integer, or a stack-trace
 * string. The window is fetched again from the applet on every call. askLaunch is the only round
 * trip: it asks the page to prompt and then blocks on the applet until doLaunch or cleanup
 * supplies an answer.
 */
package com.privavik.pulse.tools.delivery.webinstall;

import java.io.PrintWriter;
import java.io.StringWriter;

import netscape.javascript.JSObject;

public class DeliveryWebFlowBrowser {

	private final DeliveryWebFlowApplet applet;

	public DeliveryWebFlowBrowser(DeliveryWebFlowApplet applet) {
		this.applet = applet;
	}

	/**
	 * Looked up anew on each call rather than cached. JSObject.getWindow(Applet) left the JDK with
	 * the browser plug-in, which answered it from the applet's context: the page's window is the
	 * context the browser hands the applet.
	 */
	private JSObject getBrowserWindow() {
		return (JSObject) this.applet.getAppletContext();
	}
	
	public void error(String message, Throwable e) {
		// When e is null, toString returns null, so the page gets a null details argument.
		getBrowserWindow().call("sdcTraceError", new Object[] {message, toString(e)});
	}
	
	public void info(String message) {
		getBrowserWindow().call("sdcTraceInfo", new Object[] {message});
	}
	
	public void appletStarted() {
		getBrowserWindow().call("sdcAppletStarted", new Object[] {});
	}
	
	public void afterSecurityCheck() {
		getBrowserWindow().call("sdcAfterSecurityCheck", new Object[] {});
	}
	
	public DeliveryWebFlowApplet.UserResponse askLaunch() throws InterruptedException {
		getBrowserWindow().call("sdcAskLaunch", new Object[] {});
		// This blocks the calling thread until the page calls doLaunch or cleanup on the applet.
		return this.applet.waitForUserResponse();
	}
	
	public void indicateInstallerRunning() {
		getBrowserWindow().call("sdcIndicateInstallerRunning", new Object[] {});
	}
 
	public void inidicatePackageRunning() {
		getBrowserWindow().call("sdcIndicatePackageRunning", new Object[] {});
	}
 
	public void updateProgress(int progress) {
		// The int is boxed because call takes an Object array.
		getBrowserWindow().call("sdcUpdateProgress", new Object[] { new Integer(progress) });
	}
	
	public void finished() {
		getBrowserWindow().call("sdcFinished", new Object[] {});
	}

	public void finishedNoPrivileges() {
		getBrowserWindow().call("sdcFinishedNoPrivileges", new Object[] {});
	}
	
	public void finishedWithError(String message, Throwable e) {
		getBrowserWindow().call("sdcFinishedWithError", new Object[] {message, toString(e)});
	}
	
	private String toString(Throwable e) {
		// The result stays null when no throwable is given.
		String details = null;
		if (e != null) {
            StringWriter sw = new StringWriter();
            appendThrowable(e, sw);
            details = sw.getBuffer().toString();
		}
		return details;
	}
	
    /**
     * Each throwable's stack trace is written, then this recurses into its cause. For example, A
     * caused by B writes A's trace followed by B's. The recursion stops at a null cause or at a
     * throwable that names itself as its cause.
     */
    private void appendThrowable(Throwable e, StringWriter sw) {
        e.printStackTrace(new PrintWriter(sw));
        Throwable cause = e.getCause();
        if (cause != null && !e.equals(cause))
            appendThrowable(cause, sw);
    }
}
