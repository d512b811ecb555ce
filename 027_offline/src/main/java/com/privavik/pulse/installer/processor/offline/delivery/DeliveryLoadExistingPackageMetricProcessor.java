/*
 * Reads the metadata.xml that a previous install of the delivery package left in its runtime
 * configuration folder. When the file parses, the result is published through
 * IDeliveryPackageExistingMetadata. The folder comes from the package's p2 profile, which is found
 * by GUID in the agent's profile registry. A missing profile, a missing file or a read failure is
 * logged as a warning and yields null. In that case the context is not set, and the sequence still
 * moves on to the next step.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageExistingMetadata;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@ContextConsumer({ IDeliveryPackageMetaContext.class,
		IDeliveryPackageP2AgentContext.class })
@ContextProvider(IDeliveryPackageExistingMetadata.class)
public class DeliveryLoadExistingPackageMetricProcessor extends
		ProcessorWithFatalErrorHandling {

	public DeliveryLoadExistingPackageMetricProcessor() {
	}

	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext context) {

		// Adds nothing to the error context and reports false.
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {

		BundledDeliveryPackage existing = getDeliveryPackage();
		// Only a successfully parsed package is stored. On null, the existing-metadata context
		// keeps whatever it held before.
		if (existing != null) {
			IDeliveryPackageExistingMetadata ctx = getContextProvider()
					.getContext(IDeliveryPackageExistingMetadata.class);
			ctx.setExistingPackageMetadata(existing);
		}

		return SequenceResult.createNext();
	}

    // The profile id is the fixed prefix plus the package GUID, built the same way as in
    // DeliveryOSXCheckArchitecture. For example, GUID "abc" gives
    // "com.privavik.delivery.package.profile.abc". Returns null when the registry has no such
    // profile. Otherwise returns <install
    // folder>/configuration/com.privavik.pulse.client.delivery.package.runtime/current/.
    public IPath getRuntimeConfigurationFolder() {
        IDeliveryPackageMetaContext context = getContextProvider().getContext(
                IDeliveryPackageMetaContext.class);
        BundledDeliveryPackage pkg = context.getPackage();
        String profileId = "com.privavik.delivery.package.profile."
                + pkg.getGUID();
        IDeliveryPackageP2AgentContext agentContext = getContextProvider()
                .getContext(IDeliveryPackageP2AgentContext.class);

        // The registry is looked up by the interface's class name, from the agent held in
        // IDeliveryPackageP2AgentContext.
        IProfileRegistry profileRegistry = (IProfileRegistry) agentContext
                .getAgent().getService(IProfileRegistry.class.getName());
        IProfile profile = profileRegistry.getProfile(profileId);
        if (profile == null) {
            return null;
        }

        String installFolder = profile
                .getProperty(IProfile.PROP_INSTALL_FOLDER);

        return new Path(installFolder)
                .append("configuration/com.privavik.pulse.client.delivery.package.runtime/current/");
    }

	public BundledDeliveryPackage getDeliveryPackage() {
		IPath deliveryConfigFolder = getRuntimeConfigurationFolder();
		if (deliveryConfigFolder == null) {
			InstallLog.io()
					.log(Level.WARNING,
							"Unable to read existing installed metadata for package as no profile found");
			return null;
		}

		// For an install folder /opt/pkg this is
		// /opt/pkg/configuration/com.privavik.pulse.client.delivery.package.runtime/current/metadata.xml.
		File metaFile = deliveryConfigFolder
				.append("metadata.xml")
				.toFile();

		if (!metaFile.exists()) {
			InstallLog
					.io()
					.log(Level.WARNING,
							"Unable to find existing installed metadata for this package as no current meta available");
			return null;
		}

		try {
			// The file is opened outside the inner try, so an open failure goes straight to the
			// outer catch with nothing to close.
			InputStream fin = new BufferedInputStream(new FileInputStream(
					metaFile));
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder b = factory.newDocumentBuilder();
				// Wrapping the stream in a UTF-8 reader makes the parser decode the file as UTF-8,
				// whatever encoding the XML declaration names.
				Document doc = b.parse(new InputSource(new InputStreamReader(
						fin, "UTF-8")));
				// The document's root element is handed to BundledDeliveryPackage.fromXML, whose
				// result becomes the return value.
				return BundledDeliveryPackage.fromXML(doc.getDocumentElement());
			} finally {
				// Runs whether parsing succeeds or fails, so the file handle is released before
				// the outer catch logs.
				fin.close();
			}
		} catch (Exception e) {
			InstallLog
					.io()
					.log(Level.WARNING,
							"Unable to read existing installed metadata for package",
							e);
			return null;
		}
	}

}
