/*
 * Declares one entry point that launches a workbench with the given sequence machine, base context
 * provider and container.
 */
package com.privavik.pulse.installer.common.rcptt;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.machine.ISequenceMachine;

public interface IRCPTTWorkbench {

   public void launchWorkbench(ISequenceMachine machine, IBaseContextProvider context, IContainer container);
}
