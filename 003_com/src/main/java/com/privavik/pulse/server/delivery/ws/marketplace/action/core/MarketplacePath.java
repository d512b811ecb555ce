/*
 * Runtime annotation giving an action class its path patterns and managed flag.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.action.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MarketplacePath {
	String[] path();
	boolean managed();
}
