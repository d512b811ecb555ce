/*
 * Applet that drives a web install flow and reports each step to the hosting page. init creates
 * the page bridge and the install handler, then fills the content pane with a panel in the
 * configured background colour. start runs the handler and turns its failures into page calls, and
 * stop halts it. Page scripts answer the launch prompt through doLaunch or cleanup. These store
 * the answer in shared state guarded by the applet's monitor and wake any thread blocked in
 * waitForUserResponse.
 */
package com.privavik.pulse.tools.delivery.webinstall;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Panel;
import java.security.AccessControlException;

import javax.swing.JApplet;

public class DeliveryWebFlowApplet extends JApplet {
	
	private static final long serialVersionUID = -1494838124347984654L;

	private DeliveryWebFlowInstallHandler installHandler;
	
	private DeliveryWebFlowBrowser browser;
	
	private UserResponse userResponse; 
	
	public DeliveryWebFlowApplet() {
	}

	/**
	 * @see JApplet#destroy()
	 */
	public void destroy() {
		// The references are dropped here, so start or stop would fail if called after destroy.
		this.browser = null;
		this.installHandler = null;
		super.destroy();
	}

	private Color getColor(String colorValue) {
		try {
			return Color.decode(colorValue);
		} catch (NumberFormatException e) {
			// This reports through the browser, so it relies on init having created the browser
			// first.
			this.browser.error("Color has invalid format: " + colorValue, e);
			return null;
		}
	}
	
	/**
	 * @see java.applet.Applet#init()
	 */
	public void init() {
		// The browser must be created before getColor runs, because an unparsable colour is
		// reported through it.
		this.browser = new DeliveryWebFlowBrowser(this);
		this.installHandler = new DeliveryWebFlowInstallHandler(this);
		
		Panel panel = new Panel();
		Color background = getColor(new DeliveryWebFlowParameter.BackgroundColor().getValue(this));
		// A null result from a bad colour value leaves the panel with its default background.
		if (background != null) {
			panel.setBackground(background);
		}
		
        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setHgap(0);
        borderLayout.setVgap(0);
        getContentPane().setLayout(borderLayout);

        getContentPane().add(panel, BorderLayout.CENTER);
	}

	/**
	 * @see java.applet.Applet#start()
	 */
	public void start() {		
		this.browser.appletStarted();
		this.browser.info("Applet is starting");
		try {
			this.installHandler.start();
			this.browser.info("Applet start is done");
		} catch (AccessControlException e) {
			// The page is told the applet lacks the privileges it needs. Interrupts and flow
			// errors are handled separately below.
			this.browser.finishedNoPrivileges();
		} catch (InterruptedException e) {
			this.browser.info("Applet lost focus, stopping");
		} catch (UnrecoverableWebFlowException e) {
			this.browser.finishedWithError(e.getMessage(), e.getCause());
		} 
	}
	
	/**
	 * @see java.applet.Applet#stop()
	 */
	public void stop() {
		this.browser.info("Applet is stopping");
		this.installHandler.stop();
		super.stop();
	}
	
	/**
	 * @see java.applet.Applet#getParameterInfo()
	 */
	public String[][] getParameterInfo() {
		return DeliveryWebFlowParameter.getParameterInfo(this);
	}

	public DeliveryWebFlowBrowser getBrowser() {
		return browser;
	}

	public void doLaunch() {
		notifyUserResponse(UserResponse.LAUNCH);
	}
	
	public void cleanup() {
		notifyUserResponse(UserResponse.CANCEL);
	}
	
	/**
	 * notifyAll wakes every thread waiting on this applet, not just one.
	 */
	private synchronized void notifyUserResponse(UserResponse userResponse) {
		this.userResponse = userResponse;
		notifyAll();
	}
	
	public synchronized UserResponse waitForUserResponse() throws InterruptedException {
		// The loop re-checks after each wakeup. Nothing here clears the answer, so later calls
		// return the first one at once.
		while (this.userResponse == null) {
			wait();
		}
		return this.userResponse;
	}
	
	/**
	 * These are identity tokens with no state, compared by reference.
	 */
	public static class UserResponse {
		public static final UserResponse CANCEL = new UserResponse();
		public static final UserResponse LAUNCH = new UserResponse();
	}
}
