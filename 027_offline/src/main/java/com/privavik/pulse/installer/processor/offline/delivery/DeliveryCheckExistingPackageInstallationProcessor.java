/*
 * Finds the folder where a delivery package is already installed and stores it in the installation
 * folder context, or else jumps to not-installed. The registry lookup by package GUID comes first.
 * When it yields no existing directory, a directory named by the basedir override system property
 * is used instead. Only when neither gives an existing directory does the jump happen, and the
 * folder context is then left unset.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2ProfileContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer(IDeliveryPackageMetaContext.class)
@ContextProvider({ IDeliveryPackageInstallationFolderContext.class, IDeliveryPackageP2ProfileContext.class,
		IDeliveryPackageInstallationFolderContext.class })
@ProcessorOn(required = { "not-installed" })
public class DeliveryCheckExistingPackageInstallationProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected boolean describeError(IStatus errorStatus, IUnexpectedErrorContext contextToDescribe) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		BundledDeliveryPackage bdp = getContextProvider()
				.getContext(IDeliveryPackageMetaContext.class).getPackage();

		// look up the installation path of the package in the delivery registry
		File target = DeliveryCenterRegistry.getInstance().getInstallationPath(bdp.getGUID());
		// A registered path that is no longer an existing directory counts the same as no
		// registration.
		if (target == null || !target.isDirectory()) {
			Logger.getLogger(getClass().getName()).log(Level.INFO,
					"Can't find package inside the delivery registry"); //$NON-NLS-1$
			// The override replaces the registry result only if it names an existing directory;
			// otherwise the check below jumps to not-installed.
			if (System.getProperty("com.privavik.pulse.client.basedir.location.override") != null //$NON-NLS-1$
					&& new File(System.getProperty("com.privavik.pulse.client.basedir.location.override")) //$NON-NLS-1$
							.isDirectory()) {
				// honor the basedir override
				target = new File(System.getProperty("com.privavik.pulse.client.basedir.location.override")); //$NON-NLS-1$
			}
			if (target == null || !target.isDirectory()) {
				return createJumpResult("not-installed"); //$NON-NLS-1$
			}
		}

		getContextProvider()
				.getContext(IDeliveryPackageInstallationFolderContext.class).setFolder(target);

		// With a folder found, the sequence continues to the next step instead of jumping.
		return SequenceResult.createNext();
	}

}
