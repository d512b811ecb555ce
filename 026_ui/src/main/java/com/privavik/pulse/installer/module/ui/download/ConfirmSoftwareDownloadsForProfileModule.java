/*
 * Shows a download confirmation page with a single category that collects every pending
 * installable unit that has artifacts. run bypasses the module when there are no download operands
 * or when the wrapper does not report itself shown afterwards. Otherwise it shows the page and
 * returns the container's result. Because only one wrapper is passed, the page always uses its
 * grid layout rather than the table.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.ICalculatedInstallableUnitsSizesContext;
import com.privavik.pulse.installer.context.base.ICalculatedInstallableUnitsSizesContext.IUSize;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileDownloadOperandsContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.Map;

import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

@ConfigurationConsumer( {
		IUCategoriesKeys.class,
		ConfirmSoftwareDownloadsForProfileKeys.class
} )
@ContextConsumer( {
        IConfigurationContext.class,
        IImagesContext.class,
        IShellBrandingContext.class,
        IProfileDownloadOperandsContext.class,
        ICalculatedInstallableUnitsSizesContext.class
} )
@ContainerConsumer(IGUIContainer.class)
public class ConfirmSoftwareDownloadsForProfileModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IProfileDownloadOperandsContext iuContext = getContextProvider().getContext(IProfileDownloadOperandsContext.class);
		Operand[] operands = iuContext.getOperands();
		// A null or empty operand array means there is nothing to download, so the module is
		// skipped.
		if(operands==null || operands.length==0) {
			return bypassModule(direction);
		}
		ICalculatedInstallableUnitsSizesContext dsContext = getContextProvider().getContext(ICalculatedInstallableUnitsSizesContext.class);
		Map<IInstallableUnit, IUSize> downloadSizes = dsContext.getIUSizes();
		ICategoryWrapper wrapper = createWrapper(operands, downloadSizes);
		if(!wrapper.isShown()) {
			return bypassModule(direction);
		}
		// The page takes an array of wrappers, so the single wrapper is wrapped in a one-element
		// array.
		ICategoryWrapper[] wrappers = new ICategoryWrapper[] {
		    wrapper
		};
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(new ConfirmSoftwareDownloadsPage(wrappers, ConfirmSoftwareDownloadsForProfileKeys.TITLE, ConfirmSoftwareDownloadsForProfileKeys.MESSAGE));
		return container.waitForModule();
	}

	private ProfileCategoryWrapper createWrapper(Operand[] operands, Map<IInstallableUnit, IUSize> downloadSizes) {
        final IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		// The configured value is multiplied by 1024 below; 100 reaches the wrapper as 102400.
		int t = configuration.get(ConfirmSoftwareDownloadsForProfileKeys.VISIBILITY_THRESHOLD);
		// The regular expression ".*" matches any string.
		ProfileCategoryWrapper wrapper =  new ProfileCategoryWrapper(ConfirmSoftwareDownloadsForProfileKeys.CATEGORY_TITLE, ConfirmSoftwareDownloadsForProfileKeys.CATEGORY_IMAGE, ".*", t*1024); //$NON-NLS-1$
		for(Operand operand : operands) {
			if(!(operand instanceof InstallableUnitOperand)) {
				continue;
			}
			InstallableUnitOperand iuOperand = (InstallableUnitOperand)operand;
			IInstallableUnit iu = iuOperand.second();
			// Non-installable-unit operands, null units and units with no artifacts are skipped,
			// the same rule the plugin module uses.
			if(iu==null || iu.getArtifacts()==null || iu.getArtifacts().isEmpty()) {
				continue;
			}
			// The sizes map needs an entry for every unit reaching here, since getDownloadSize is
			// called on the value directly.
			IUSize size = downloadSizes.get(iu);
			// Unlike the plugin module, the return value is ignored because there is no other
			// wrapper to try.
			wrapper.process(iu.getId(), iu.getId(), size.getDownloadSize());
		}
		return wrapper;
	}
}
