package com.privavik.pulse.installer.delegate;

import java.io.Serializable;

/**
 * Signal engine installation failure and rollback of the transient changes.
 */
public class UndoTermination extends Termination implements Serializable {

	private static final long serialVersionUID = 8037673372080880741L;

}
