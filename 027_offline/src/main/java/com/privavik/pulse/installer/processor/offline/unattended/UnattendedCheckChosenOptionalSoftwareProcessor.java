/*
 * Turns the comma-separated software.additional setting into the set of selected optional software
 * IDs, keeping only IDs the bundled software context knows. When the setting is absent or empty,
 * the selected software context is left untouched. describeError maps the two setting exceptions
 * to shared texts, and any other failure gets this step's own configured description.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBundledSoftwareContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Reads the additional software IDs and registers the bundled ones as the selected software.
 */
@ContextConsumer({
    IBundledSoftwareContext.class,
    IInstallerInstanceContext.class,
    IUnattendedSettingsContext.class,
    IConfigurationContext.class
})
@ContextProvider({
    ISelectedOptionalSoftwareContext.class
})
@ConfigurationConsumer({
    UnattendedCheckChosenOptionalSoftwareKeys.class,
    UnattendedFailureKeys.class
})
public class UnattendedCheckChosenOptionalSoftwareProcessor extends ProcessorWithFatalErrorHandling {

    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
        
        IUnattendedSettingsContext settings = getContextProvider().getContext( IUnattendedSettingsContext.class );
        
        String additionalSoftwareIDs = settings.getSetting( "software.additional" );
        // An absent or empty setting skips the whole block, so setSoftwareIDs is not called and
        // any earlier selection stays as it was.
        if ( additionalSoftwareIDs != null && additionalSoftwareIDs.length() > 0 ) {
            IBundledSoftwareContext bundledSoftware = getContextProvider().getContext( IBundledSoftwareContext.class );
            // Duplicates such as "a,a" collapse to one entry.
            Set<String> softwareIDs = new HashSet<String>();
            // Leading or interior empty pieces from input like ",a,,b" are skipped below, and
            // split already drops trailing ones. Pieces are not trimmed.
            for ( String id : additionalSoftwareIDs.split( "," ) ) {
                if ( id.length() == 0 ) {
                    continue;
                }
                // An ID unknown to the bundled software context is only logged and skipped, so a
                // setting whose IDs are all unknown still registers an empty set.
                if ( bundledSoftware.getSoftware( id ) == null ) {
                    InstallLog.install().warning( MessageFormat.format( "Additional optional software ({0}) with id [{1}] is not bundled into the installer; skipping", "software.additional", id ) );
                    continue;
                }
                softwareIDs.add( id );
            }
            getContextProvider().getContext( ISelectedOptionalSoftwareContext.class ).setSoftwareIDs( softwareIDs );
        }
        return SequenceResult.createNext();
    }
    

    // Every branch returns true; exceptions other than the two setting exceptions fall back to
    // this step's own error description key.
    protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
        Throwable exception = status.getException();
        if ( exception instanceof UnattendedMissingSettingException ) {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedFailureKeys.MISSING_SETTING_ERROR_DESCRIPTION ) );
            return true;
        } else if ( exception instanceof UnattendedInvalidSettingException ) {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedFailureKeys.INVALID_SETTING_ERROR_DESCRIPTION ) );
            return true;
        } else {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedCheckChosenOptionalSoftwareKeys.ERROR_DESCRIPTION ) );
            return true;
        }
    }


}
