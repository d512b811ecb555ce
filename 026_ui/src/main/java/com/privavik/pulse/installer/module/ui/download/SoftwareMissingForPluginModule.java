/*
 * Shows the page that lists software a plugin needs but which could not be found. run reads the
 * installer instance's display categories and skips the module when there are none. It then takes
 * the missing requirements and checked update sites from the missing-software context.
 * createWrappers turns each category into a wrapper, hands each requirement name to the first
 * wrapper that claims it, and sorts the wrappers before giving them to the page. The sequence
 * result is whatever the container returns after the page is shown.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IMissingSoftwareContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.MDisplayCategory;
import com.privavik.pulse.installer.model.MIUDisplayCategories;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;

/**
 * Declares the key sets, contexts and container this module reads, and lists change-directory as
 * required; the page's back action jumps to that module id.
 */
@ConfigurationConsumer({ IUCategoriesKeys.class, SoftwareMissingForPluginKeys.class })
@ContextConsumer({ IConfigurationContext.class, IInstallerInstanceContext.class, IImagesContext.class,
                IShellBrandingContext.class, IMissingSoftwareContext.class })
@ContainerConsumer(IGUIContainer.class)
@ModuleOn(
                required = { "change-directory" })
public class SoftwareMissingForPluginModule extends Module {

    @Override
    public SequenceResult run( final RunDirection runDirection ) {

        final MIUDisplayCategories ius = getContextProvider()
                        .getContext( IInstallerInstanceContext.class ).getInstallerInstance()
                        .getIuDisplayCategories();

        // A null holder, a null list and an empty list all bypass the module in the current run
        // direction, so no page is shown.
        if ( ius == null || ius.getDisplayCategories() == null || ius.getDisplayCategories().isEmpty() ) {
            return bypassModule( runDirection );
        }

        final IMissingSoftwareContext missingContext = getContextProvider()
                        .getContext( IMissingSoftwareContext.class );
        final List<IRequirement> missingRequirements = missingContext.getMissingRequirements();

        final ICategoryWrapper[] categoryWrappers = createWrappers( ius, missingRequirements );

        final IGUIContainer container = getContextProvider().getContainer( IGUIContainer.class );
        final SoftwareMissingForPluginPage page = new SoftwareMissingForPluginPage( categoryWrappers,
                        SoftwareMissingForPluginKeys.TITLE, SoftwareMissingForPluginKeys.MESSAGE,
                        missingContext.getCheckedUpdateSites() );

        container.showPage( page );

        return container.waitForModule();
    }

    private ICategoryWrapper[] createWrappers( final MIUDisplayCategories ius,
                    final List<IRequirement> missingRequirements ) {
        final IConfigurationContext configurationContext = getContextProvider()
                        .getContext( IConfigurationContext.class );
        final List<ICategoryWrapper> wrappers = new ArrayList<ICategoryWrapper>();

        // Wrappers are created in the order getCategoriesForProcessing returns them. That order
        // decides which category claims a name that several patterns match.
        for ( final MDisplayCategory c : ius.getCategoriesForProcessing() ) {
            wrappers.add( new MissingSoftwareCategoryWrapper( c ) );
        }

        for ( IRequirement requirement : missingRequirements ) {
           
           // Only capability requirements have a namespace and name, so any other kind of
           // requirement is skipped and never appears on the page.
           if ( !( requirement instanceof IRequiredCapability ) )
               continue;

            String label = null;
            
            IRequiredCapability requiredCapability = (IRequiredCapability) requirement;

            // Namespace org.eclipse.equinox.p2.iu with name a.b gives the label a.b, and so does
            // osgi.bundle or any namespace ending in bundle. java.package with name org.x gives
            // java.package:org.x.
            if ( requiredCapability.getNamespace().equals( "org.eclipse.equinox.p2.iu" ) ) {
                label = requiredCapability.getName();
            } else if ( requiredCapability.getNamespace().endsWith( "bundle" ) )
                label = requiredCapability.getName();
            else {
                label = requiredCapability.getNamespace() + ":" + requiredCapability.getName();
            }

            // Matching uses the bare name, while the label shown may carry the namespace prefix.
            processIU( requiredCapability.getName(), label, wrappers );
        }

        // Sorted by ascending display weight, then by the configured text of each title key; for
        // example, weights 5 and 10 put the 5 first whatever the titles. A TreeSet keeps only one
        // of two elements that compare as 0, so wrappers with equal weight and equal title text
        // collapse into one.
        SortedSet<ICategoryWrapper> sortedWrappers = new TreeSet<ICategoryWrapper>( new Comparator<ICategoryWrapper>() {

            @Override
            public int compare( final ICategoryWrapper wrapper1, final ICategoryWrapper wrapper2 ) {
                final int weight = wrapper1.getDisplayWeight() - wrapper2.getDisplayWeight();

                if ( weight != 0 )
                    return weight;

                return configurationContext.get( wrapper1.getTitleKey() ).compareTo(
                                configurationContext.get( wrapper2.getTitleKey() ) );
            }
        } );

        sortedWrappers.addAll( wrappers );

        // Every distinct wrapper is returned, including ones that claimed nothing; whether a
        // wrapper is displayed is left to its isShown.
        return sortedWrappers.toArray( new ICategoryWrapper[sortedWrappers.size()] );
    }

    // Offers one unit to the wrappers in list order and stops at the first that claims it, so each
    // name is counted by at most one category. The length is -1 because a missing unit has no
    // known size.
    private void processIU( final String name, final String label, final List<ICategoryWrapper> wrappers ) {
        for ( final ICategoryWrapper wrapper : wrappers ) {
            if ( wrapper.process( name, label, -1 ) )
                break;
        }
    }

}
