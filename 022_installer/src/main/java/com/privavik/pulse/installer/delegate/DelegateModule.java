package com.privavik.pulse.installer.delegate;

import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

/**
 * Marker class to signal the processor is delegating execution to a parent
 * runtime. This module bears no activities and only created as a placeholder.
 */
public class DelegateModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		throw new IllegalArgumentException("Not directly called.");
	}

}
