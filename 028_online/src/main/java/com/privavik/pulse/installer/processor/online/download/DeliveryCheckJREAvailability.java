/*
 * Decides whether installation goes on or jumps to "not-installed-jre" when the installer is set
 * to download a JRE. If that option is unset or false, the processor continues. Otherwise it jumps
 * when the Eclipse version the package is based on fails JREVersionMatchHelper's check. It also
 * jumps when the target architecture differs from the running platform's and no system JRE of the
 * target architecture is available.
 */
package com.privavik.pulse.installer.processor.online.download;

import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IAvailableSystemJREsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.processor.offline.perform.IInstallerJREOptionsKey;
import com.privavik.pulse.installer.tools.JREVersionMatchHelper;

import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;

@ContextConsumer({IConfigurationContext.class, IProfileTargetEnvironmentContext.class, IAvailableSystemJREsContext.class, IDeliveryPackageMetaContext.class})
@ConfigurationConsumer(IInstallerJREOptionsKey.class)
@ProcessorOn(required="not-installed-jre")
public class DeliveryCheckJREAvailability extends Processor {

    @Override
    public SequenceResult run(IProgressMonitor monitor) {
        IConfigurationContext confContext = getContextProvider().getContext(IConfigurationContext.class);
        Version eclipseVersion = getContextProvider().getContext(IDeliveryPackageMetaContext.class).getPackage().getBasedOnVersion();
        // A missing option counts as false, so the processor continues unless the option is
        // explicitly true.
        boolean downloadJava = confContext.get(IInstallerJREOptionsKey.INSTALLER_DOWNLOADED_JRE) == null ? 
        		false : confContext.get(IInstallerJREOptionsKey.INSTALLER_DOWNLOADED_JRE);
        if (!downloadJava) {
        	//nothing to do
        	return SequenceResult.createNext();
        }
        
        //The downloaded JRE must suit the Eclipse version the package is based on
        if (downloadJava && !JREVersionMatchHelper.isEclipseJavaMatch(eclipseVersion)) {
            // downloadJava is always true at this point, so only the version check decides the
            // jump.
            return createJumpResult("not-installed-jre");
        }
        final IProfileTargetEnvironmentContext.Architecture javaArch = getContextProvider().getContext(IProfileTargetEnvironmentContext.class).getArchitecture();
        // Only X86 maps to the 32-bit JRE type; a null architecture or any other value maps to
        // X86_64.
        JREDescription.JREArchitecture jreArch = javaArch != null && IProfileTargetEnvironmentContext.Architecture.X86.compareTo(javaArch) == 0 ? JREDescription.JREArchitecture.X86 : JREDescription.JREArchitecture.X86_64;
        // The check only runs when the target architecture is known and differs from the JVM's;
        // for example, an x86 target on an x86_64 host needs at least one installed x86 JRE.
        if (javaArch != null && !javaArch.toOSGiString().equals(Platform.getOSArch())) {
        	SortedSet<?> jres = getContextProvider().getContext(IAvailableSystemJREsContext.class).getAvailableSystemJREs(jreArch);
        	if (jres == null || jres.isEmpty()) {
        		return createJumpResult("not-installed-jre");
        	}
        }
        return SequenceResult.createNext();
    }
    
}
