/*
 * Keeps the client blueprint metadata for the source profile, together with a BlueprintSource
 * value recorded alongside it, in the shared context data.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SourceProfileBlueprintMetaContextImpl extends TypedContext
        implements ISourceProfileBlueprintMetaContext {
    private static final String BLUEPRINT_META = "blueprint";
    private static final String BLUEPRINT_SRC = "source";

    @Override
    public void init(IScopedContextProvider provider, IInstallerContextData data)
            throws TypedContextInitException {
        // Only delegates to the base initialisation.
        super.init(provider, data);
    }

    /**
     * Performs no checks and always reports OK.
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public IClientBlueprintMeta getBlueprintMeta() {
        return (IClientBlueprintMeta) data.getData(BLUEPRINT_META);
    }

    public BlueprintSource getBlueprintSource() {
        return (BlueprintSource) data.getData(BLUEPRINT_SRC);
    }

    /**
     * Writes both keys in one call, so the metadata and its source change as a pair; no other
     * method here writes either key.
     */
    public void setBlueprintMeta(IClientBlueprintMeta clientBlueprintMeta,
            BlueprintSource source) {
        data.setData(BLUEPRINT_META, clientBlueprintMeta);
        data.setData(BLUEPRINT_SRC, source);
    }
}
