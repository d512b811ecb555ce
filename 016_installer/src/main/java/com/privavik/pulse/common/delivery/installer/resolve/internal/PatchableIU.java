/*
 * Wraps one p2 installable unit so that the actions in its configure and unconfigure touchpoint
 * instructions can be edited, and then rebuilds it as a separate unit whose id is the old id
 * prefixed with "patched." and whose version carries an extra qualifier. The constructor splits
 * the two instruction bodies into editable lists. The removal methods and patchSplash edit those
 * lists and set the updated flag. generatePatchChanges then writes the lists back into the copied
 * instructions and swaps the old unit for the new one in the caller's unit collection and
 * top-level requirements. Because the lists are only turned back into instruction text inside
 * generatePatchChanges, every edit has to happen before that call.
 */
package com.privavik.pulse.common.delivery.installer.resolve.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IRequirementChange;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * Each instance holds its own edit state for one unit, so one instance is needed for each unit
 * that is patched.
 */
@SuppressWarnings("restriction")
public class PatchableIU {
    
    private final IInstallableUnit iu;
    /**
     * Set by any method that removes an action or rewrites a splash action, and never reset;
     * isUpdated reports it.
     */
    private boolean updated = false;
    
    /**
     * Holds the configure body split on ";". It stays null when the unit has no configure
     * instruction, and every editing method skips a null list.
     */
    private List<String> configure;
    private List<String> unconfigure;
    /**
     * Maps each touchpoint phase name to its instruction body, merged over all touchpoint data
     * blocks; a later block with the same key overwrites an earlier one.
     */
    private final SortedMap<String, String> instructions;
    /**
     * Holds only the phases whose instruction has a non-null import attribute, so that the rebuilt
     * instructions can carry them over.
     */
    private final SortedMap<String, String> importedAttributes;
    /**
     * The version given to the patched unit; generatePatchChanges also uses it to decide which
     * dependant requirements must be rewritten.
     */
    private Version newVersion;
    
    public PatchableIU( IInstallableUnit iu, String newQualifier ) {
        this.iu = iu;
        
        // collect the new version as version plus qualifier
        org.osgi.framework.Version iuVersion = new org.osgi.framework.Version( iu.getVersion().toString() );
        // Keeps major.minor.micro and extends the qualifier. For example 1.2.3.v2010 with
        // newQualifier p1 becomes 1.2.3.v2010_p1, while 1.2.3 with no qualifier becomes 1.2.3.p1.
        newVersion = Version.parseVersion( iuVersion.getMajor() + "." + iuVersion.getMinor() + "." + iuVersion.getMicro() 
                + "." + ( ( iuVersion.getQualifier() != null && iuVersion.getQualifier().length() > 0 ) 
                                    ?  iuVersion.getQualifier() + "_" + newQualifier 
                                    :  newQualifier ) );
        
        // collect actions in touchpoint data
        instructions = new TreeMap<String, String>();
        importedAttributes = new TreeMap<String, String>();
        // The outer iterator is raw, so each element is cast to ITouchpointData.
        for( Iterator iit = iu.getTouchpointData().iterator(); iit.hasNext(); ) {
            for( Iterator<Map.Entry<String, ITouchpointInstruction>> it = ( ( ITouchpointData )iit.next() ).getInstructions().entrySet().iterator(); 
                    it.hasNext(); ) {
                Map.Entry<String, ITouchpointInstruction> instruction = it.next();
                instructions.put( instruction.getKey(), instruction.getValue().getBody() );
                if( instruction.getValue().getImportAttribute() != null ) {
                    importedAttributes.put( instruction.getKey(), instruction.getValue().getImportAttribute() );
                }
            }
        }
        if( instructions.containsKey( "configure" ) ) {
            // String.split drops trailing empty strings, so a body "a();b();" gives the two
            // entries "a()" and "b()". These are copied into an ArrayList because the fixed-size
            // list from Arrays.asList would reject the removals made later.
            configure = new ArrayList<String>(Arrays.asList( instructions.get( "configure" ).split( ";" ) ));
        }
        if( instructions.containsKey( "unconfigure" ) ) {
            unconfigure = new ArrayList<String>(Arrays.asList( instructions.get( "unconfigure" ).split( ";" ) ));
        }
    }
    
    /**
     * Drops every action whose trimmed text starts with the given prefix, checking both the short
     * action name and the name qualified with the Eclipse touchpoint namespace. The first argument
     * applies to configure and the second to unconfigure.
     */
    public void remove(String removePrefixExact, String removePrefixConfigure) {
        removeMatches(configure, removePrefixExact);
        removeMatches(configure, "org.eclipse.equinox.p2.touchpoint.eclipse." + removePrefixExact);
        removeMatches(unconfigure, removePrefixConfigure);
        removeMatches(unconfigure, "org.eclipse.equinox.p2.touchpoint.eclipse." + removePrefixConfigure);
        cleanImportedAttribute();
    }

	/**
	 * When an edit empties a list, the import attribute for that phase is dropped, so the rebuilt
	 * instruction for that phase has an empty body and a null import.
	 */
	private void cleanImportedAttribute() {
		if( configure != null && configure.isEmpty() ) {
            importedAttributes.remove( "configure" );
        }
        if( unconfigure != null && unconfigure.isEmpty() ) {
            importedAttributes.remove( "unconfigure" );
        }
	}
    
    /**
     * The start, follower and stop arguments for each phase are passed in that order, in both
     * short and namespace-qualified forms. The fifth argument is used as the follower prefix for
     * unconfigure.
     */
    public void removeExactAndFollowingUntil(
    	String prefixStartExactConfigure, String prefixStartConfigure, String stopPrefixConfigure,
    	String prefixStartExactUnconfigure, String prefixStopUnconfigure, String stopPrefixUnconfigure
    ) {
        removeExactMatchesAndFollowing(configure, prefixStartExactConfigure, prefixStartConfigure, stopPrefixConfigure );
        removeExactMatchesAndFollowing(configure, "org.eclipse.equinox.p2.touchpoint.eclipse." + prefixStartExactConfigure, "org.eclipse.equinox.p2.touchpoint.eclipse." + prefixStartConfigure, "org.eclipse.equinox.p2.touchpoint.eclipse." + stopPrefixConfigure );
        removeExactMatchesAndFollowing(unconfigure, prefixStartExactUnconfigure, prefixStopUnconfigure, stopPrefixUnconfigure);
        removeExactMatchesAndFollowing(unconfigure, "org.eclipse.equinox.p2.touchpoint.eclipse." + prefixStartExactUnconfigure, "org.eclipse.equinox.p2.touchpoint.eclipse." + prefixStopUnconfigure, "org.eclipse.equinox.p2.touchpoint.eclipse." + stopPrefixUnconfigure);
        cleanImportedAttribute();
    }

    private void removeMatches(List<String> instructionsList, String prefix ) {
    	if (instructionsList == null) {
    		return;
    	}
    	
        for( Iterator<String> it = instructionsList.iterator(); it.hasNext(); ) {
            String action = it.next();
            // This is a prefix match on the trimmed action. A bare name such as
            // "setProgramProperty" therefore removes every action of that kind, whatever its
            // parameters.
            if( action.trim().startsWith( prefix ) ) {
                updated = true;
                it.remove();
            }
        }
    }

    /**
     * Removes each action that is exactly equal to prefixExact, together with the following
     * actions that start with prefixFollowing, until an action starts with prefixWhereStop. For
     * example, with [a(x), b(1), b(2), c(), b(3)], exact a(x), follower b and stop c, the result
     * is [c(), b(3)]. Actions that match neither the follower nor the stop prefix are kept and do
     * not end the removal run.
     */
    private void removeExactMatchesAndFollowing(List<String> instructionsList, String prefixExact, String prefixFollowing, String prefixWhereStop ) {
    	if (instructionsList == null) {
    		return;
    	}
    	
        boolean removeNext = false;
        for( Iterator<String> it = instructionsList.iterator(); it.hasNext(); ) {
            String action = it.next();
            // Only the exact match sets updated; a follower can be removed only after an exact
            // match in the same call, so the flag is already true by then.
            if( action.trim().equals( prefixExact ) ) {
                updated = true;
                it.remove();
                removeNext = true;
            } 
            else if( action.trim().startsWith( prefixWhereStop ) ) {
                removeNext = false;
            }
            else if( removeNext && action.trim().startsWith( prefixFollowing ) ) {
                it.remove();
            }
        }
    }
    
    public boolean isUpdated() {
        return updated;
    }

    /**
     * Mutates all three caller-owned arguments. It records requirement changes for dependants that
     * need them, replaces the old unit in allIUs with the patched one, and replaces the top-level
     * requirement on the old id with an exact requirement on the new one.
     */
    public void generatePatchChanges( List<IRequirement> topLevel, Collection<IInstallableUnit> allIUs, Map<IInstallableUnit, List<IRequirementChange>> dependantChanges ) {
        // new patched installable unit
        String newIUid = "patched." + iu.getId();
        
        // generate a list of changes
        for( IInstallableUnit dependantIU : allIUs ) {
            if( dependantIU.getRequirements() == null ) {
                continue; // nothing required by this, skip
            }
            for( IRequirement dependantReq : dependantIU.getRequirements() ) {
                if( ( dependantReq instanceof IRequiredCapability ) ) {
                    IRequiredCapability dependantReqCap = ( IRequiredCapability )dependantReq;
                    // requires this unit?
                    if( dependantReqCap.getNamespace().equals( "org.eclipse.equinox.p2.iu" ) 
                        && iu.getId().equals( dependantReqCap.getName() ) ) {
                        // A change is recorded only when the dependant accepted the old version
                        // but would reject the new one. For example, the range
                        // [1.2.3.v2010,1.2.3.v2010] excludes 1.2.3.v2010_p1 and so gets a change,
                        // while [1.0.0,2.0.0) includes both versions and is left as it is.
                        if( dependantReqCap.getRange().isIncluded( iu.getVersion() ) && !dependantReqCap.getRange().isIncluded( newVersion ) ) {
                            // The change list for each dependant is created lazily, so changes
                            // from several patched units can build up in the same map.
                            List<IRequirementChange> changes = dependantChanges.get( dependantIU );
                            if( changes == null ) {
                                dependantChanges.put( dependantIU, changes = new ArrayList<IRequirementChange>() );
                            }
                            
                            // The replacement requirement points to the patched id at exactly the
                            // new version, and keeps the original filter, cardinality and
                            // greediness.
                            IRequirement newReq = MetadataFactory.createRequirement( dependantReqCap.getNamespace(), 
                                newIUid, 
                                new VersionRange( newVersion, true, newVersion, true ), 
                                dependantReqCap.getFilter(), 
                                dependantReqCap.getMin(), 
                                dependantReqCap.getMax(), 
                                dependantReqCap.isGreedy()
                            );
                            
                            // apply the change
                            changes.add(  MetadataFactory.createRequirementChange( dependantReq, newReq ) );
                        }
                    }
                }
            }
        }
        
        // remove top-level reference to the old IU
        for( IRequirement topReq : topLevel ) {
            if( ( topReq instanceof IRequiredCapability ) ) {
                IRequiredCapability cap = ( IRequiredCapability )topReq;
                if( cap.getNamespace().equals( "org.eclipse.equinox.p2.iu" ) 
                    && iu.getId().equals( cap.getName() ) ) {
                    // Only the first matching top-level requirement is removed. The break leaves
                    // the loop straight away, so iteration does not continue over the list that
                    // was just changed.
                    topLevel.remove( topReq );
                    break;
                }
            } 
        }
        
        // remove old installable unit
        allIUs.remove( iu );
        
        // create new IU based on the old one
        InstallableUnitDescription description = new InstallableUnitDescription();
        if( iu.getArtifacts() != null  ) {
            description.setArtifacts( iu.getArtifacts().toArray( new IArtifactKey[ iu.getArtifacts().size() ] ) );
        }
        // All provided capabilities of the old unit are copied, including its own identity
        // capability, and an identity capability for the patched id at the new version is added.
        List<IProvidedCapability> capabilities = new ArrayList<IProvidedCapability>();
        for( IProvidedCapability cap : iu.getProvidedCapabilities() ) {
            capabilities.add( cap );
        }
        capabilities.add( MetadataFactory.createProvidedCapability( "org.eclipse.equinox.p2.iu", newIUid, newVersion ) );
        description.setCapabilities( capabilities.toArray( new IProvidedCapability[ capabilities.size() ] ) );
        description.setCopyright( iu.getCopyright() );
        description.setFilter( iu.getFilter() );
        description.setId( newIUid );
        if( iu.getLicenses() != null ) {
            description.setLicenses( iu.getLicenses().toArray( new ILicense[ iu.getLicenses().size() ] ) );
        }
        if( iu.getMetaRequirements() != null  ) {
            description.setMetaRequirements( iu.getMetaRequirements().toArray( new IRequirement[ iu.getMetaRequirements().size() ] ) );    
        }
        if( iu.getProperties() != null  ) {
            for( Iterator<Map.Entry<String, String>> it = iu.getProperties().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> prop = it.next();
                description.setProperty( prop.getKey(), prop.getValue() );
            }
        }
        if( iu.getRequirements() != null ) {
            description.setRequirements( iu.getRequirements().toArray( new IRequirement[ iu.getRequirements().size() ] ) );
        }
        description.setSingleton( iu.isSingleton() );
        description.setTouchpointType( iu.getTouchpointType() );
        // The update descriptor covers every version of the patched id from 0.0.0 up to, but not
        // including, the new version, with severity 0 and no description.
        description.setUpdateDescriptor( 
            MetadataFactory.createUpdateDescriptor( newIUid, 
                new VersionRange( Version.parseVersion( "0.0.0" ), true, newVersion, false ), 0, null )
        );
        description.setVersion( newVersion );
        
        // create new touhpoint data
        if( configure != null ) {
            StringBuffer configActions = new StringBuffer();
            for( String action : configure ) {
                // Every action is written back followed by ";". An emptied list therefore becomes
                // an empty body rather than the instruction being removed.
                configActions.append( action ).append( ";" );
            }
            instructions.put( "configure", configActions.toString() );
        }
        if( unconfigure != null ) {
            StringBuffer configActions = new StringBuffer();
            for( String action : unconfigure ) {
                configActions.append( action ).append( ";" );
            }
            instructions.put( "unconfigure", configActions.toString() );
        }
        // Every phase from the original unit is rebuilt, with its possibly edited body and with
        // its import attribute when one was recorded.
        Map<String, ITouchpointInstruction> instructionSet = new HashMap<String, ITouchpointInstruction>();
        for( Iterator<String> it = instructions.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            instructionSet.put( key, MetadataFactory.createTouchpointInstruction( instructions.get( key ),
                    importedAttributes.containsKey( key ) ? importedAttributes.get( key ) : null ) );
        }
        description.addTouchpointData( MetadataFactory.createTouchpointData( instructionSet ) );
        
        allIUs.add( MetadataFactory.createInstallableUnit( description ) );
        
        // The arguments after the range are filter null, optional false, multiple false and greedy
        // true, so the top level now requires exactly the patched unit.
        topLevel.add(  MetadataFactory.createRequirement( "org.eclipse.equinox.p2.iu",  
            newIUid,  
            new VersionRange( newVersion, true, newVersion, true ),  
            null, 
            false,  
            false,  
            true   
        ));
    }
    
    /**
     * Appends the latest version found in allIUs to the splash id named in splash-related actions.
     * It handles two forms: a setProgramProperty for osgi.splashPath, and a -showsplash program
     * argument followed by the argument that names the splash.
     */
    public void patchSplash( Collection<IInstallableUnit> allIUs ) {
        // fix  splash
        if( configure != null && !configure.isEmpty() ) {
            for( int i = 0; i < configure.size(); i++ ) {
                String action = configure.get( i );
                if( action.startsWith( "setProgramProperty(" ) && action.contains( "propName:osgi.splashPath" ) ) {
                    // fix splash directly
                    String programProperties[] = action.substring( 19, action.length() - 1 ).split( "," );
                    if( programProperties.length == 2 ) {
                        String splash = programProperties[ 1 ];
                        int lastSepIndex = splash.lastIndexOf( '/' );
                        // When the value has no '/', the id starts after the first ':'. For
                        // example, the value x:com.a.splash gives com.a.splash, and a value with
                        // neither character leaves this action unchanged.
                        if( lastSepIndex == -1 ) {
                            int colonIndex = splash.indexOf( ":" );
                            if( colonIndex == -1 ) {
                                continue;
                            }
                            lastSepIndex = colonIndex;
                        }
                        String splashId = splash.substring( lastSepIndex+1, splash.length() );
                        String newSplashVersion = findLatestVersionOf( splashId, allIUs );
                        if( newSplashVersion != null ) {
                            // The whole value text, not just the extracted id, gets "_" and the
                            // version appended, and the action is rebuilt in its canonical form.
                            configure.set( i, "setProgramProperty(propName:osgi.splashPath," + splash + "_" + newSplashVersion + ")" );
                            updated = true;
                        }
                    }
                } else if( action.equals( "addProgramArg(programArg:-showsplash)" ) && i+1 != configure.size() ) {
                    // fix splash indirectly via program argument
                    String addProgArgument = configure.get( i+1 );
                    // Index 25 is the length of "addProgramArg(programArg:". A length over 26
                    // leaves at least one character between that prefix and the closing
                    // parenthesis. For example, addProgramArg(programArg:com.a.splash) becomes
                    // addProgramArg(programArg:com.a.splash_1.0.0.v1) when 1.0.0.v1 is the latest
                    // com.a.splash.
                    if( addProgArgument.startsWith( "addProgramArg(programArg:" ) && addProgArgument.length() > 26 ) {
                        String targetID = addProgArgument.substring( 25, addProgArgument.length() - 1 );
                        String newSplashVersion = findLatestVersionOf( targetID, allIUs );
                        if( newSplashVersion != null ) {
                            configure.set( i+1, "addProgramArg(programArg:" + targetID + "_" + newSplashVersion + ")" );
                            updated = true;
                        }
                    }
                }
            }
        }
        // fix splash in unconfigure list
        if( unconfigure != null && !unconfigure.isEmpty() ) {
            for( int i = 0; i < unconfigure.size(); i++ ) {
                String action = unconfigure.get( i );
                if( action.equals( "removeProgramArg(programArg:-showsplash)" ) && i+1 != unconfigure.size() ) {
                    String removeProgArgument = unconfigure.get( i+1 );
                    // The same rule applies with the 28-character "removeProgramArg(programArg:"
                    // prefix, so a length over 29 means the id is not empty.
                    if( removeProgArgument.startsWith( "removeProgramArg(programArg:" ) && removeProgArgument.length() > 29 ) {
                        String targetID = removeProgArgument.substring( 28, removeProgArgument.length() - 1 );
                        String newSplashVersion = findLatestVersionOf( targetID, allIUs );
                        if( newSplashVersion != null ) {
                            unconfigure.set( i+1, "removeProgramArg(programArg:" + targetID + "_" + newSplashVersion + ")" );
                            updated = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the highest version among units whose id equals splashId, as a string, or null when
     * none matches. The loop variable hides the iu field, so inside the loop iu means each
     * candidate unit.
     */
    private String findLatestVersionOf(String splashId, Collection<IInstallableUnit> allIUs) {
        Version splashVersion = null;
        for( IInstallableUnit iu : allIUs ) {
            if( iu.getId().equals( splashId ) ) {
                if( splashVersion == null ) {
                    splashVersion = iu.getVersion();
                } else {
                    // A positive compareTo result means the candidate is newer, so equal versions
                    // keep the first one found.
                    if( iu.getVersion().compareTo( splashVersion ) >= 1 ) {
                        // current version is greater than old one, replace
                        splashVersion = iu.getVersion();
                    }
                }
            }
        }
        return splashVersion == null ? null : splashVersion.toString();
    }
    
}
