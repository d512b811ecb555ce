/*
 * Base result for a package activity. It carries the delivery package and build context, notifies
 * registered listeners on completion, and renders a status as text. Subclasses supply getStatus
 * and isSuccess. getStatusAsText prefers a status text set through setStatusText and otherwise
 * walks the status tree.
 */
package com.privavik.pulse.common.delivery.installer;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * Results of a generic package activity.
 * 
 */
@SuppressWarnings("restriction")
public abstract class PackageActivityResult {

	/**
	 * A HashSet, so an equal listener added twice is called once per fire, and the calling order
	 * is not fixed.
	 */
	private Set<IPackageActivityListener> listeners = new HashSet<IPackageActivityListener>();
	private DeliveryPackage deliveryPackage;
	private final BuildContext buildContext;
	private String statusText;
	
	public PackageActivityResult(DeliveryPackage deliveryPackage, BuildContext buildContext) {
		this.deliveryPackage = deliveryPackage;
		this.buildContext = buildContext;
	}
	
	public abstract IStatus getStatus();
	public abstract boolean isSuccess();

	public void addListener(IPackageActivityListener listener) {
		listeners.add(listener);
	}
	
	public void fireActivityComplete() {
		for (IPackageActivityListener listener : listeners) {
			listener.activityComplete();
		}
	}
	
	public DeliveryPackage getDeliveryPackage() {
		return deliveryPackage;
	}
	
	public BuildContext getBuildContext() {
		return buildContext;
	}
	
	public void setDeliveryPackage(DeliveryPackage deliveryPackage) {
		this.deliveryPackage = deliveryPackage;
	}
	
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	
	public String getStatusAsText() {
		// Null and empty text both fall through to the status dump.
		if (statusText != null && statusText.length() > 0) {
			return statusText;
		}
		StringWriter buffer = new StringWriter();
 		dumpStatus(getStatus(), new PrintWriter(buffer, true), 0);
        return buffer.toString();
	}
	
	/**
	 * Prints each status on its own line, prefixed by "--" once per nesting level: a root message
	 * has no prefix, a child gets "--" and a grandchild "----". Only the first line of an
	 * exception's stack trace carries the prefix.
	 */
	private void dumpStatus(IStatus status, PrintWriter w, int level) {
		for (int i = 0; i < level; i++) {
			w.print("--"); //$NON-NLS-1$
		}
		if (status == null) {
			w.println("No status available");
			return;
		}
		w.println(status.getMessage());
        if (status.getException() != null) {
			for (int i = 0; i < level; i++) {
				w.print("--"); //$NON-NLS-1$
			}
            status.getException().printStackTrace(w);
		}
		if (status.getChildren() != null) {
	        for (IStatus child : status.getChildren()) {
	        	dumpStatus(child, w, level + 1);
	        }
		}
	}
	
}
