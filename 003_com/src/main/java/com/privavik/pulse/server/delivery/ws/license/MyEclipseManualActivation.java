/*
 * Forwards a manual activation, by reflection, to a class in another OSGi bundle and returns its
 * String result. It returns null, after logging, when the bundle is absent, the class or method
 * can't be found, or the call throws.
 */
package com.privavik.pulse.server.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class MyEclipseManualActivation {

	public static String activate(String userInfo, String activationCode, String serverURL) {	
		try {
			Bundle bundle = Platform.getBundle("com.privavik.pulse.server.delivery.myeclipse.ws");
			Class<?> clazz = bundle.loadClass("com.privavik.pulse.server.delivery.myeclipse.ws.license.MyEclipseManualActivation");
			return (String) clazz.getDeclaredMethod("activate", String.class, String.class, String.class).invoke(null, userInfo, activationCode, serverURL);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to manually activate license", e);
			return null;
		}
	}

}
