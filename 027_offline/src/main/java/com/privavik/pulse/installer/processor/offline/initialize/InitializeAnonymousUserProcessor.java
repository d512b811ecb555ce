/*
 * Records a fixed user ID for an anonymous user in the user context.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextProvider(IUserContext.class)
public class InitializeAnonymousUserProcessor extends Processor {
	/**
	 * CheckPersistedLicensesProcessor uses the user ID as its property key, so this ID looks up
	 * key "-1".
	 */
	private static final int ANONYMOUS_USER_ID = -1;

	public SequenceResult run(IProgressMonitor monitor) {
		getContextProvider().getContext(IUserContext.class).setUserID(
				ANONYMOUS_USER_ID);
		return SequenceResult.createNext();
	}

}
