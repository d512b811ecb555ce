/*
 * Runs the step that decides where the external lineup comes from. It first resets the version and
 * product-name overrides and refreshes the title. On the first attempt it takes the location from
 * the first file the container was opened with, or else from the oneinstall.lineup.location system
 * property or environment variable. A location that parses is stored in the context, and the page
 * is skipped for any non-file URI or for a file that exists. Otherwise the page is shown, the
 * first common processor is started in the background, and the module blocks until the page
 * finishes.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IExternalLineupLocationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IReentrantProcessor;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.URIUtil;

@ContextConsumer( { IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class })
@ContextProvider(IExternalLineupLocationContext.class)
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(WelcomeExternalLineupKeys.class)
public class WelcomeExternalLineupModule extends Module {

	public SequenceResult run(RunDirection dir) {
		final IGUIContainer container = getContextProvider()
				.getContainer(IGUIContainer.class);
		final IExternalLineupLocationContext context = getContextProvider()
				.getContext(IExternalLineupLocationContext.class);

		// The page is built before the automatic check because its constructor registers it as an
		// open-file listener; when the page is skipped, unregister removes it again.
		final WelcomeExternalLineupPage page = new WelcomeExternalLineupPage(
				container);
		
		IConfigurationContext ctx = getContextProvider()
			.getContext(IConfigurationContext.class);
		// The three overrides are set to null before updateTitle, so the refreshed title is built
		// after the reset.
		ctx.setOverrideValue("public.version", null);
		ctx.setOverrideValue("internal.version", null);
		ctx.setOverrideValue("product.name", null);
		container.updateTitle();
		
		// The tried flag is set only after a location parses as a URI; when none is found or it
		// fails to parse, the next run looks again.
		if (!context.hasTriedAutomaticLocation()) {
			// Check if we're being opened with a .oneinstall file being passed in. If so, do not show the welcome page 
			String location = null;
			Collection<File> files = getContextProvider().getContainer(IGUIContainer.class).getOpenFiles();
			if (files != null) {
				// Only the first opened file is used, converted to an unencoded URI string.
				File initialFile = files.iterator().next();
				location = URIUtil.toUnencodedString(initialFile.toURI());
			}
			if (location == null) {
				// The system property wins; the environment variable of the same name is only its
				// fallback.
				location = System.getProperty("oneinstall.lineup.location", System.getenv("oneinstall.lineup.location"));	
			}
			
			if (location != null) {
				try {
					URI locationURI = URIUtil.fromString(location);
					context.setExternalLineupLocation(locationURI);
					context.setTriedAutomaticLocation(true);
					context.setFailedLocationCheck(false, null);

					// Non-file URIs skip the page without any reachability check, and file URIs
					// skip it only when their path exists. A missing local file falls through to
					// the page, which pre-fills the location already stored above.
					if (!URIUtil.isFileURI(locationURI)
							|| new File(locationURI.getPath()).exists()) {
						page.unregister();
						return SequenceResult.createNext();
					}
				} catch (URISyntaxException ex) {
					// An unparsable location is only logged, and the page is then shown.
					InstallLog.install().log(Level.WARNING,
							"Specified oneinstall location is not a valid URI: "
									+ location);
				}
			}
		}


		container.showPage(page);

		// run the first common processor, if it still needs to run
		List<Processor> commonProcessors = getCommonProcessors();
		// Only the first common processor is started: a reentrant one runs only if it still needs
		// to run, and any other kind always runs.
		if (commonProcessors != null && !commonProcessors.isEmpty()) {
			Processor processor = commonProcessors.iterator().next();
			if (processor instanceof IReentrantProcessor) {
				if (((IReentrantProcessor) processor).needsToRun()) {
					container.runInBackground(processor);
				}
			} else {
				container.runInBackground(processor);
			}
		}

		
		
		
		// Blocks until the shown page completes and returns the result the page produced.
		return container.waitForModule();
	}
}
