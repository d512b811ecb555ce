/*
 * On macOS, checks whether the installed delivery package's profile reports arch x86 while a cocoa
 * x86_64 platform is available, and if so takes the offer-switch branch. It first looks up the
 * package's p2 profile by GUID and publishes it in IProfileP2Context for later steps. On any other
 * OS it does nothing and continues. A missing profile throws, and describeError turns that
 * exception's message into the error description.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IAvailableArchitecturesContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.model.AbstractSupportedPlatform;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

@ContextProvider( { IProfileP2Context.class })
@ContextConsumer( { IDeliveryPackageP2AgentContext.class,
		IDeliveryPackageMetaContext.class, IAvailableArchitecturesContext.class })
@Branches(required = DeliveryOSXCheckArchitecture.OfferSwitchArchitectureBranch.class )
public class DeliveryOSXCheckArchitecture extends  ProcessorWithFatalErrorHandling {

    @Override
    protected boolean describeError(IStatus status,IUnexpectedErrorContext context) {
        // Requires the status to carry an exception. Its message, such as "Can not find the
        // installed package", becomes the simple description.
        context.setSimpleErrorDescription(status.getException().getMessage());
        return true;
    }



    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
            // Returns before any lookup, so IProfileP2Context is left unset off macOS.
            if( !Platform.OS_MACOSX.equals(Platform.getOS()) ) {
                return SequenceResult.createNext();
            }

            IProfileRegistry registry = (IProfileRegistry) getContextProvider().getContext(IDeliveryPackageP2AgentContext.class).getAgent().getService( IProfileRegistry.SERVICE_NAME);

            IProfile p = registry.getProfile(getPackageProfileId());
            if(p == null) {
                throw new IllegalArgumentException("Can not find the installed package");
            }
            // The profile is set before the arch check, so it is available whether or not the
            // branch is taken.
            getContextProvider().getContext(IProfileP2Context.class).setProfile(p);

            // Only an exact "x86" leads on. A profile already at x86_64, or one with no osgi.arch
            // entry, continues without branching.
            if( "x86".equals(getArch(p)) ) {
                if( isCocoa64Supported() ) {
                    handleOfferSwitchArch();

                }
            }



            return SequenceResult.createNext();
    }

    private void  handleOfferSwitchArch() {
        branch(new OfferSwitchArchitectureBranch());
    }

    private boolean isCocoa64Supported() {
        // Scans the whole set with no early exit. The result is true when at least one platform
        // has cocoa windowing and x86_64 arch, and false for an empty set.
        IAvailableArchitecturesContext c = getContextProvider().getContext(IAvailableArchitecturesContext.class);
        SortedSet<AbstractSupportedPlatform> available = c.getAvailablePlatforms();
        boolean is64Supported = false;
        for(AbstractSupportedPlatform p : available) {
            if(Platform.WS_COCOA.equals(p.getWs()) && "x86_64".equals(p.getArch()) ) {
                is64Supported = true;
            }
        }

        return is64Supported;
    }

    private String getArch(IProfile p) {
        // Requires the environments property to be present, and each comma-separated element to
        // contain '='. For "osgi.os=macosx,osgi.ws=cocoa,osgi.arch=x86" the map gets three entries
        // and "x86" is returned. A duplicate key keeps its last value.
        String property = p.getProperty(IProfile.PROP_ENVIRONMENTS);
        Map<String,String> environments = new HashMap<String, String>();
        for(String element : property.split(",")) {
            int eq = element.indexOf('=');
            environments.put(element.substring(0,eq), element.substring(eq+1));
        }

        return environments.get("osgi.arch");
    }

    private String getPackageProfileId() {
        IDeliveryPackageMetaContext metaContext = getContextProvider().getContext(IDeliveryPackageMetaContext.class);
        String id = metaContext.getPackage().getGUID();
        // Uses the same profile ID form as DeliveryLoadExistingPackageMetricProcessor, so both
        // steps address the same profile.
        return  "com.privavik.delivery.package.profile."  + id;
    }


    @BranchID("offer-switch")
    class OfferSwitchArchitectureBranch implements IBranch {

        @Override
        public IScopedContextProvider getContextProvider() {

            return DeliveryOSXCheckArchitecture.this.getContextProvider();
        }

    }



}
