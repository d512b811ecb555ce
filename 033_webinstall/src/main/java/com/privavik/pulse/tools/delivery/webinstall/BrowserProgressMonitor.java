/*
 * Reports progress to the page: the parent is built with 100 and started at startWork, and each
 * worked value goes to the browser's updateProgress.
 */
package com.privavik.pulse.tools.delivery.webinstall;

public class BrowserProgressMonitor extends ProgressMonitor {

	private final DeliveryWebFlowBrowser browser;
	
	public BrowserProgressMonitor(DeliveryWebFlowBrowser browser, int startWork) {
		super(100);
		this.browser = browser;
		this.start(startWork);
	}

	protected void updateWorked(int worked, int total) {
		browser.updateProgress(worked);
	}
}
