/*
 * Decides which optional software the unattended install selects and records it in the selected
 * optional software context. If the installer instance defines exactly one preset with null
 * customizations, that preset is forced and marked uncustomized, and the software.preset and
 * software.preset.additional settings are ignored. Otherwise the software IDs of the named preset
 * are merged with those comma-separated additional IDs that are bundled into the installer, and
 * the resulting set is passed to setSoftwareIDs. describeError maps the thrown exception type to a
 * configured description.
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
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.model.MPresetSoftware;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Reads the preset and additional software IDs and registers them as the selected software.
 * A single preset without customizations is selected automatically instead.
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
    UnattendedCheckChosenOptionalSoftwarePresetKeys.class,
    UnattendedFailureKeys.class
})
public class UnattendedCheckChosenOptionalSoftwarePresetProcessor extends ProcessorWithFatalErrorHandling {

    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
		// get the custom optional software definition that may or may not be used by the installer
    	MOptionalSoftware optionalSoftware = getContextProvider().getContext( IInstallerInstanceContext.class ).getInstallerInstance().getOptionalSoftware();
    	
    	// if the optional software is auto-assigned, then disregard preset ID and additional software specifications
    	// otherwise, look them up as usual
    	if ( hasOptionalSoftware( optionalSoftware ) && isAutoAssignedPreset( optionalSoftware ) ) {
    		// isAutoAssignedPreset has confirmed the preset collection holds exactly one entry, so
    		// next() cannot run past the end.
    		MPreset preset = optionalSoftware.getPresets().iterator().next();
    		getContextProvider().getContext( ISelectedOptionalSoftwareContext.class ).setPreset( preset, ISelectedOptionalSoftwareContext.ResetSoftwareOnPresetChange.FORCE );
    		getContextProvider().getContext( ISelectedOptionalSoftwareContext.class ).setCustomized( false );
    	} else {
    	    
    	    // validate installer properties
    	    
    		IUnattendedSettingsContext settings = getContextProvider().getContext( IUnattendedSettingsContext.class );
    		
    		// A set, so an ID named both by the preset and in the additional list is kept once.
    		// For example, preset software {a,b} plus additional "b,c" gives {a,b,c} when c is
    		// bundled.
    		Set<String> softwareIDs = new HashSet<String>();
    		
            String presetID = settings.getSetting( "software.preset" );
    		// An absent or empty preset ID skips the preset lookup entirely, and only the
    		// additional IDs then contribute.
    		if ( presetID != null && presetID.length() > 0 ) {
    			MPreset selectedPreset = null;
    			if ( optionalSoftware != null && optionalSoftware.getPresets() != null && !optionalSoftware.getPresets().isEmpty() ) {
    				selectedPreset = optionalSoftware.getPresetByID( presetID );
    			}
    			// An unknown preset ID, or any ID when the installer defines no presets, is fatal:
    			// it is logged and thrown as an invalid setting. Unknown additional IDs, by
    			// contrast, are only skipped.
    			if ( selectedPreset == null ) {
    				String message = MessageFormat.format( "Optional software preset ({0}) with id [{1}] does not exist", "software.preset", presetID );
    				InstallLog.install().warning( message );
    				throw new UnattendedInvalidSettingException( "software.preset", message );
    			}

                // A preset whose software is null contributes no IDs but is still accepted.
                if ( selectedPreset.getSoftware() != null ) {
                    for ( MPresetSoftware softwareItem : selectedPreset.getSoftware() ) {
                        softwareIDs.add( softwareItem.getId() );
                    }
                }
            }
    		
    		String additionalSoftwareIDs = settings.getSetting( "software.preset.additional" );
    		if ( additionalSoftwareIDs != null && additionalSoftwareIDs.length() > 0 ) {
                IBundledSoftwareContext bundledSoftware = getContextProvider().getContext( IBundledSoftwareContext.class );
	            // split(",") keeps leading and interior empty pieces for input like ",a,,b", and
	            // these are skipped below. Pieces are not trimmed, so "a, b" looks up " b".
	            for ( String id : additionalSoftwareIDs.split( "," ) ) {
	                if ( id.length() == 0 ) {
	                    continue;
	                }
	                // IDs not bundled into the installer are logged and dropped rather than
	                // failing the step.
	                if ( bundledSoftware.getSoftware( id ) == null ) {
	                    InstallLog.install().warning( MessageFormat.format( "Additional optional software ({0}) with id [{1}] is not bundled into the installer; skipping", "software.additional", id ) );
	                    continue;
	                }
                    softwareIDs.add( id );
	            }
	        }

			// register setting into selected software context
            getContextProvider().getContext( ISelectedOptionalSoftwareContext.class ).setSoftwareIDs( softwareIDs );
    	}
		
		return SequenceResult.createNext();
    }

    // True only for a non-null definition with at least one preset or at least one category; null
    // collections count as empty.
    private boolean hasOptionalSoftware( MOptionalSoftware optionalSoftware ) {
        if ( optionalSoftware == null ) {
            return false;
        }
        if ( optionalSoftware.getPresets() != null && !optionalSoftware.getPresets().isEmpty() ) {
            return true;
        }
        if ( optionalSoftware.getCategories() != null && !optionalSoftware.getCategories().isEmpty() ) {
            return true;
        }
        return false;
    }

    // Requires a non-null optionalSoftware. Returns true only when there is exactly one preset and
    // its customizations are null, so an empty but non-null customizations value does not count as
    // automatic.
    private boolean isAutoAssignedPreset( MOptionalSoftware optionalSoftware ) {
        // a single preset without customizations is assigned automatically
        if ( optionalSoftware.getPresets() != null && optionalSoftware.getPresets().size() == 1 ) {
            MPreset preset = optionalSoftware.getPresets().iterator().next();
            if ( preset.getCustomizations() == null ) {
                return true;    // this is an automatic mapping
            }
        }
        return false;
    }

    // Missing and invalid setting exceptions get the shared failure texts, and any other exception
    // falls back to this step's own key; every branch returns true.
    protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
        Throwable exception = status.getException();
        if ( exception instanceof UnattendedMissingSettingException ) {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedFailureKeys.MISSING_SETTING_ERROR_DESCRIPTION ) );
            return true;
        } else if ( exception instanceof UnattendedInvalidSettingException ) {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedFailureKeys.INVALID_SETTING_ERROR_DESCRIPTION ) );
            return true;
        } else {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedCheckChosenOptionalSoftwarePresetKeys.ERROR_DESCRIPTION ) );
            return true;
        }
    }


}
