/*
 * Keeps the three java.util.logging loggers used for delivery errors, each fetched on first use
 * and then cached in a static field.
 */
package com.privavik.pulse.common.delivery.model.logging;

import java.util.logging.Logger;

public final class DeliveryLog {

	/**
	 * Each logger name is this prefix plus the kind, e.g. "com.privavik.pulse.delivery.io".
	 */
	public static final String LOGGER_PREFIX = "com.privavik.pulse.delivery.";
	
	private static Logger admin;
	private static Logger installer;
	private static Logger io;
	
	private DeliveryLog() {
	}
	
	/**
	 * Holding the logger in a field keeps a strong reference, since LogManager keeps named loggers
	 * only weakly, and so keeps any level or handler set on it.
	 */
	public static Logger admin() {
		if(admin==null) {
			admin = Logger.getLogger(LOGGER_PREFIX+"admin");
		}
		
		return admin;
	}
	
	public static final Logger installer() {
		if(installer==null) {
			installer = Logger.getLogger(LOGGER_PREFIX+"installer");
		}
		
		return installer;
	}
	
	public static final Logger io() {
		if(io==null) {
			io = Logger.getLogger(LOGGER_PREFIX+"io");
		}
		
		return io;
	}
	
}
