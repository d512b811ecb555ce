/*
 * Serializable base with no fields; subclasses signal how installation ends.
 */
package com.privavik.pulse.installer.delegate;

import java.io.Serializable;

public abstract class Termination implements Serializable {
	
	private static final long serialVersionUID = -3703243930030932427L;

}
