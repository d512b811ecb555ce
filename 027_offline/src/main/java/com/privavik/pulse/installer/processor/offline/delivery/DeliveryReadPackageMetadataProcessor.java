/*
 * Reads package/metadata.xml from the installer data source, parses it into a
 * BundledDeliveryPackage and publishes the results into shared contexts for later steps. The
 * package goes into the meta context, and the latest version's targets for the running OS become
 * the supported-platform list. A client catalog is created only when none exists yet. One target
 * for this machine's architecture is then stored as the architecture context, and the bundled
 * blueprint is rebuilt so it also requires that target's unit at its exact version. Exceptions are
 * not caught here but thrown out of runWithErrorHandling.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IAlternateSupportedPlatformsContext;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IBundledSoftwareContext;
import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MLinuxSupportedPlatform;
import com.privavik.pulse.installer.model.MMacSupportedPlatform;
import com.privavik.pulse.installer.model.MSupportedPlatforms;
import com.privavik.pulse.installer.model.MWindowsSupportedPlatform;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionTarget;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.InputStreamReader;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads only the data source context; the five provided contexts must already be available from
 * the provider, because each one is fetched and filled in rather than created here.
 */
@ContextConsumer( IInstallerDataSourceContext.class )
@ContextProvider( { IDeliveryPackageMetaContext.class, IAlternateSupportedPlatformsContext.class, IBundledSoftwareContext.class,
        IDeliveryPackageVersionArchitectureContext.class, IBundledBlueprintMetaContext.class })
@ConfigurationConsumer( { DeliveryReadPackageMetadataKeys.class})
public class DeliveryReadPackageMetadataProcessor extends ProcessorWithFatalErrorHandling
{

    // Returns false for every status and context without inspecting either.
    @Override
    protected boolean describeError( IStatus status, IUnexpectedErrorContext context ){
        return false;
    }

    @Override
    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor) throws Exception{
        IInstallerDataSourceContext dataSource = getContextProvider().getContext( IInstallerDataSourceContext.class);
        NamedInputStream data = dataSource.getData( "package/metadata.xml");
        
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        // Passing a Reader makes the parser decode the file as UTF-8 regardless of any encoding
        // named in the XML declaration.
        final Document document = builder.parse( new InputSource( new InputStreamReader( data, "UTF-8")));
        
        Element root = document.getDocumentElement();
        
        BundledDeliveryPackage newPackage = BundledDeliveryPackage.fromXML( root );
        IDeliveryPackageMetaContext metaCxt = getContextProvider().getContext( IDeliveryPackageMetaContext.class);
        // Later steps, including the shortcut builder, read the package back through this context.
        metaCxt.setPackage( newPackage);
        
        // Only the latest version is used, filtered to the running OS; the set's sort order
        // decides which target the architecture loop below falls back to.
        SortedSet<BundledDeliveryPackageVersionTarget> mainStreamPlatform = newPackage.getLatestVersion().getTargetsForOS( Platform.getOS());
         
        MSupportedPlatforms platformContainer = new MSupportedPlatforms();
        IAlternateSupportedPlatformsContext alternateSupportedPlatformsContext =  getContextProvider().getContext( IAlternateSupportedPlatformsContext.class );
        // At most one of the three OS blocks fills the container; on any other OS it stays empty
        // but is still stored in the context.
        if( "macosx".equals( Platform.getOS()) ){
            // A sorted set, so entries that compare equal collapse into one and the order follows
            // the platform type's own comparison.
            SortedSet<MMacSupportedPlatform> macSupported = new TreeSet<MMacSupportedPlatform>();
            for( BundledDeliveryPackageVersionTarget bundled: mainStreamPlatform ){
                MMacSupportedPlatform munit = new MMacSupportedPlatform();
                munit.setArch( bundled.getArch());
                munit.setWs( bundled.getWs());
                macSupported.add( munit);//sort is automatic
            }
            platformContainer.setMacPlatforms( macSupported);
        }
        
        if( "win32".equals( Platform.getOS())){
            // Windows and Linux entries carry only the architecture, while macOS entries also
            // carry the windowing system.
            SortedSet<MWindowsSupportedPlatform> windowsSupported = new TreeSet<MWindowsSupportedPlatform>();
            for( BundledDeliveryPackageVersionTarget bundled: mainStreamPlatform ){
                MWindowsSupportedPlatform munit = new MWindowsSupportedPlatform();
                munit.setArch( bundled.getArch());
                windowsSupported.add( munit);
            }
            platformContainer.setWindowsPlatforms( windowsSupported);
        }
        
        if( "linux".equals( Platform.getOS())){
            SortedSet<MLinuxSupportedPlatform> linuxSupported = new TreeSet<MLinuxSupportedPlatform>();
            for( BundledDeliveryPackageVersionTarget bundled: mainStreamPlatform ){
                MLinuxSupportedPlatform munit = new MLinuxSupportedPlatform();
                munit.setArch( bundled.getArch());
                linuxSupported.add( munit);
            }
            platformContainer.setLinuxPlatforms( linuxSupported);
        }
        
        alternateSupportedPlatformsContext.setSupportedPlatforms( platformContainer);
        
        IBundledSoftwareContext bundled = getContextProvider().getContext( IBundledSoftwareContext.class);
        // An existing catalog is kept, so running this step again does not replace it.
        if( bundled.getCatalog() == null ){
            bundled.setCatalog( new DeliveryPackageClientCatalog( newPackage, getContextProvider()));
        }
        // The package's lineup for this machine's architecture: the target the install, upgrade
        // and shortcuts read, and the root the bundled blueprint installs.
        BundledDeliveryPackageVersionTarget target = null;
        // Picks the last target whose arch equals Platform.getOSArch(), or the first in set order
        // when none matches, e.g. targets [x86, x86_64] give x86_64 on an x86_64 machine and x86
        // on an aarch64 machine.
        for( BundledDeliveryPackageVersionTarget candidate: mainStreamPlatform ){
            if( target == null || Platform.getOSArch().equals( candidate.getArch()) ){
                target = candidate;
            }
        }
        // With no target for this OS, neither the architecture context nor the blueprint is
        // changed.
        if( target != null ){
            getContextProvider().getContext( IDeliveryPackageVersionArchitectureContext.class).setArchitecture( target);
            IBundledBlueprintMetaContext blueprintContext = getContextProvider().getContext( IBundledBlueprintMetaContext.class);
            IClientBlueprintMeta blueprint = blueprintContext.getBlueprintMeta();
            // Starts from the current blueprint's merged requirements, obtained with false, plus
            // its branding when present, collected in a sorted set so elements comparing equal
            // appear once.
            SortedSet<Object> elements = new TreeSet<Object>( blueprint.getMergedRequirements( false));
            if( blueprint.getBranding() != null ){
                elements.add( blueprint.getBranding());
            }
            ClientBlueprintRequiredCapability lineup = new ClientBlueprintRequiredCapability();
            lineup.setNamespace( IInstallableUnit.NAMESPACE_IU_ID);
            lineup.setName( target.getID());
            String version = target.getVersion().getVersion().toString();
            // The range pins a single version: version 1.2.3 gives "[1.2.3,1.2.3]", so only that
            // exact build of the target unit satisfies the requirement.
            lineup.setOmniRange( VersionRange.create( "[" + version + "," + version + "]"));
            elements.add( lineup);
            // Replaces the blueprint with a transient one that keeps the old primary id, or uses
            // the package GUID when that id is null.
            blueprintContext.setBlueprintMeta( ClientBlueprintServices.newTransientBlueprint(
                    blueprint.getPrimaryID() != null ? blueprint.getPrimaryID() : newPackage.getGUID(), elements));
        }
        InstallLog.io().log( Level.INFO, "Loaded Package: " + newPackage.toString());
        return SequenceResult.createNext();
    }
}
