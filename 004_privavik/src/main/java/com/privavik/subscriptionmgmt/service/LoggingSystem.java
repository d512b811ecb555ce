package com.privavik.subscriptionmgmt.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The activation service's log, written through java.util.logging as the server's is.
 */
public class LoggingSystem {

    private static final Logger LOGGER = Logger.getLogger("com.privavik.subscriptionmgmt");

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void error(String message, Throwable t) {
        LOGGER.log(Level.SEVERE, message, t);
    }
}
