/*
 * Reads the unattended "plugin.installation.mode" setting and chooses the next step: "plugin"
 * returns createJumpResult("plugin"), while "ide" continues to the next step. A missing value or
 * any other value fails the step, and describeError turns those two exceptions into the generic
 * missing-setting and invalid-setting descriptions.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer({ IUnattendedSettingsContext.class, IConfigurationContext.class })
@ConfigurationConsumer({ UnattendedFailureKeys.class })
@ProcessorOn( required="plugin" )
public class UnattendedChoosePluginOrIDEProcessor extends ProcessorWithFatalErrorHandling {

    @Override
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
        IUnattendedSettingsContext settings = getContextProvider().getContext(IUnattendedSettingsContext.class);
        String installType = settings.getSetting("plugin.installation.mode");
        // Only null is treated as missing; an empty string reaches the next check and is rejected
        // as invalid.
        if(installType==null) {
            throw new UnattendedMissingSettingException("plugin.installation.mode","The plugin installation mode must be specified to install");
        }
        // The comparison is exact and case-sensitive, so values such as "Plugin" or " ide" are
        // rejected.
        if(!installType.equals("ide")&&!installType.equals("plugin")) {
            throw new UnattendedInvalidSettingException("plugin.installation.mode","Must be one of ide or plugin");
        }
        // After the check above, the else branch can only be reached with "ide".
        if("plugin".equals(installType)) {
           return createJumpResult("plugin"); 
        } else {
            return SequenceResult.createNext();
        }
    }
    
    protected boolean describeError( IStatus failure, IUnexpectedErrorContext errorContext ) {
        Throwable cause = failure.getException();

        if( cause instanceof UnattendedMissingSettingException ) {
            errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(
                    UnattendedFailureKeys.MISSING_SETTING_ERROR_DESCRIPTION));
            return true;
        }
        
        if( cause instanceof UnattendedInvalidSettingException ) {
            errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(
                    UnattendedFailureKeys.INVALID_SETTING_ERROR_DESCRIPTION));
            return true;
        }
        
        // Any other cause is left undescribed here and reported through the false result.
        return false;
    }
}
