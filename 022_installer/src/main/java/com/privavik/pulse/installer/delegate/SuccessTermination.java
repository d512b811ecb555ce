package com.privavik.pulse.installer.delegate;

import java.io.Serializable;

/**
 * Signal engine installation success and disposal of transient changes.
 */
public class SuccessTermination extends Termination implements Serializable {

	private static final long serialVersionUID = 8037673372080880741L;

}
