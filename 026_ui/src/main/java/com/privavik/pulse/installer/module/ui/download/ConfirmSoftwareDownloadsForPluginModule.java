/*
 * Decides whether to show a download confirmation page that groups pending installable units by
 * display category. run bypasses the module when there are no display categories, no download
 * operands, or no wrapper ends up shown. Otherwise it builds one PluginCategoryWrapper per
 * category, hands each unit with artifacts to the first wrapper that accepts it, and sorts the
 * wrappers. It then shows the page and returns the container's result.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.ICalculatedInstallableUnitsSizesContext;
import com.privavik.pulse.installer.context.base.ICalculatedInstallableUnitsSizesContext.IUSize;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.model.MDisplayCategory;
import com.privavik.pulse.installer.model.MIUDisplayCategories;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

@ConfigurationConsumer( {
		IUCategoriesKeys.class,
		ConfirmSoftwareDownloadsForPluginKeys.class
} )
@ContextConsumer( {
        IConfigurationContext.class,
        IInstallerInstanceContext.class,
        IImagesContext.class,
        IShellBrandingContext.class,
        IProfileDownloadOperandsContext.class,
        ICalculatedInstallableUnitsSizesContext.class
} )
@ContainerConsumer(IGUIContainer.class)
public class ConfirmSoftwareDownloadsForPluginModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IInstallerInstanceContext provider = getContextProvider().getContext(IInstallerInstanceContext.class);
		MIUDisplayCategories iuDisplayCategories = provider.getInstallerInstance().getIuDisplayCategories();
		// A null holder, a null list or an empty list all mean there is nothing to group, so the
		// module is skipped.
		if(iuDisplayCategories==null || iuDisplayCategories.getDisplayCategories()==null || iuDisplayCategories.getDisplayCategories().isEmpty()) {
			return bypassModule(direction);
		}
		IProfileDownloadOperandsContext iuContext = getContextProvider().getContext(IProfileDownloadOperandsContext.class);
		Operand[] operands = iuContext.getOperands();
		if(operands==null || operands.length==0) {
			return bypassModule(direction);
		}
		ICalculatedInstallableUnitsSizesContext dsContext = getContextProvider().getContext(ICalculatedInstallableUnitsSizesContext.class);
		Map<IInstallableUnit, IUSize> downloadSizes = dsContext.getIUSizes();
		ICategoryWrapper[] wrappers = createWrappers(iuDisplayCategories, operands, downloadSizes);
		// The page is shown only if at least one wrapper reports itself shown after every unit has
		// been processed.
		if(shownWrappers(wrappers)==0) {
			return bypassModule(direction);
		}
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(new ConfirmSoftwareDownloadsPage(wrappers, ConfirmSoftwareDownloadsForPluginKeys.TITLE, ConfirmSoftwareDownloadsForPluginKeys.MESSAGE));
		// The module's sequence result is whatever the container returns for the page interaction.
		return container.waitForModule();
	}

	private ICategoryWrapper[] createWrappers(MIUDisplayCategories iuDisplayCategories, Operand[] operands, Map<IInstallableUnit, IUSize> downloadSizes) {
        final IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		List<ICategoryWrapper> categories = new ArrayList<ICategoryWrapper>();
		// List order matters: processIU gives each unit to the first wrapper in this order that
		// accepts it.
		for(MDisplayCategory category : iuDisplayCategories.getCategoriesForProcessing()) {
			// The category's threshold name is resolved to an integer key and read from
			// configuration, then multiplied by 1024. A configured 500 reaches the wrapper as
			// 512000.
			int multiplier = configuration.get(IntegerKey.resolve(category.getVisibilityThreshold()));
			ICategoryWrapper wrapper =  new PluginCategoryWrapper(category, multiplier*1024);
			categories.add(wrapper);
		}
		for(Operand operand : operands) {
			// Only installable-unit operands are considered. The unit taken is the operand's
			// second one, and units with no artifacts are skipped.
			if(!(operand instanceof InstallableUnitOperand)) {
				continue;
			}
			InstallableUnitOperand iuOperand = (InstallableUnitOperand)operand;
			IInstallableUnit iu = iuOperand.second();
			if(iu==null || iu.getArtifacts()==null || iu.getArtifacts().isEmpty()) {
				continue;
			}
			// Every unit reaching here needs an entry in the sizes map, because processIU calls
			// getDownloadSize on the value it is given.
			IUSize size = downloadSizes.get(iu);
			processIU(iu.getId(), categories, size);
		}
		// Sorts by display weight ascending, then by configured title. Weights 10 and 20 put the
		// first before the second. Two wrappers with equal weight and equal title compare as
		// equal, and the TreeSet keeps only one of them.
		SortedSet<ICategoryWrapper> sorted = new TreeSet(new Comparator<ICategoryWrapper>() {

            public int compare(ICategoryWrapper left, ICategoryWrapper right) {
                int delta = left.getDisplayWeight()-right.getDisplayWeight();
                if(delta==0) {
                    String leftLabel = configuration.get(left.getTitleKey());
                    String rightLabel = configuration.get(right.getTitleKey());
                    return leftLabel.compareTo(rightLabel);
                } else {
                    return delta;
                }
            }

		});
		sorted.addAll(categories);
		return sorted.toArray(new ICategoryWrapper[sorted.size()]);
	}

	// The unit's id is passed as both of the first two arguments. The first wrapper returning true
	// claims the unit, and later wrappers are not asked.
	private void processIU(String id, List<ICategoryWrapper> categories, IUSize size) {
		for(ICategoryWrapper wrapper : categories) {
			if(wrapper.process(id, id, size.getDownloadSize())) {
				break;
			}
		}
	}

	private int shownWrappers(ICategoryWrapper[] wrappers) {
		int result = 0;
		for(ICategoryWrapper wrapper : wrappers) {
			if(wrapper.isShown()) {
				result++;
			}
		}
		return result;
	}
}
