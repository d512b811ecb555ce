/*
 * Static factories that each build an InstallerContextImpl around the given sequence machine and
 * return it as an IBaseContextProvider. The three variants differ only in the extra input they
 * pass to the constructor: nothing, a source context, or a property map.
 */
package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.context.internal.InstallerContextImpl;
import com.privavik.pulse.installer.machine.ISequenceMachine;

import java.util.Map;

public class InstallerContextProvider {
    public static final IBaseContextProvider createContext(ISequenceMachine machine) {
        return new InstallerContextImpl(machine);
    }
    
    /**
     * Passes the source to the constructor after the machine, the reverse of this method's own
     * parameter order.
     */
    public static IBaseContextProvider createContextFrom(IScopedContextProvider source, ISequenceMachine machine) {
        return new InstallerContextImpl(machine, source);
    }
    
    public static IBaseContextProvider createContextForData(ISequenceMachine machine, Map<String, Object> propertyData) {
        return new InstallerContextImpl(machine, propertyData);
    }
}
