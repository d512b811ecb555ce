/*
 * Turns an external lineup file, read from a local path or downloaded, into a transient client
 * blueprint and publishes it to the installer contexts. runWithErrorHandling loads and parses the
 * XML, checks its compatibility attribute, and asks the server through getBlueprintID whether the
 * lineup's GUID may be used. It then maps known child elements into blueprint elements and
 * supported platforms. Each expected failure records a message through setFailure and returns a
 * jump to external-lineup-not-available. On success, source and bundled installable units are set
 * empty and version and product-name overrides are written to the configuration.
 */
package com.privavik.pulse.installer.processor.online.external;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IAlternateSupportedPlatformsContext;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IBundledInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IExternalLineupLocationContext;
import com.privavik.pulse.installer.context.base.ISourceArtifactsContext;
import com.privavik.pulse.installer.context.base.ISourceProfileBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.ISourceProfileInstallableUnitsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MLinuxSupportedPlatform;
import com.privavik.pulse.installer.model.MMacSupportedPlatform;
import com.privavik.pulse.installer.model.MSupportedPlatforms;
import com.privavik.pulse.installer.model.MWindowsSupportedPlatform;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every early return in runWithErrorHandling happens before any provided context is written, so a
 * rejected lineup leaves those contexts untouched by this processor.
 */
@ContextConsumer({ IExternalLineupLocationContext.class,
		IConfigurationContext.class })
@ContextProvider({ ISourceProfileBlueprintMetaContext.class,
		ISourceProfileInstallableUnitsContext.class,
		ISourceArtifactsContext.class, IBundledBlueprintMetaContext.class,
		IAlternateSupportedPlatformsContext.class,
		IBundledInstallableUnitsContext.class })
@ConfigurationConsumer(RetrieveExternalLineupAsBlueprintKeys.class)
@ProcessorOn(required = "external-lineup-not-available")
public class RetrieveExternalLineupAsBlueprintProcessor extends
		ProcessorWithFatalErrorHandling {

	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		// The monitor is sized at 100 units, and only the remote download takes a child of one
		// unit from it.
		SubMonitor submon = SubMonitor.convert(monitor, 100);

		IExternalLineupLocationContext lineupLocationContext = getContextProvider()
				.getContext(IExternalLineupLocationContext.class);
		// perform the download if it is a full URI, not a local URI
		InputStream contents;
		URI lineup = lineupLocationContext.getExternalLineupLocation();
		// File URIs are opened straight from their path, and any other scheme is fetched through
		// CommunicationsServices. A missing local file maps to FILE_NOT_FOUND, while any remote
		// IOException or CoreException maps to URL_NOT_FOUND.
		if (URIUtil.isFileURI(lineup)) {
			try {
				contents = new FileInputStream(new File(lineup.getPath()));
			} catch (FileNotFoundException e) {
				InstallLog
						.io()
						.log(Level.WARNING,
								"Unable to load .oneinstall file at " + lineup,
								e);
				setFailure(lineupLocationContext,
						RetrieveExternalLineupAsBlueprintKeys.FILE_NOT_FOUND);
				return createJumpResult("external-lineup-not-available");
			}
		} else {
			try {
				contents = CommunicationsServices.getContents(lineup,
						submon.newChild(1));
			} catch (IOException e) {
				InstallLog
						.io()
						.log(Level.WARNING,
								"Unable to load .oneinstall file at " + lineup,
								e);
				setFailure(lineupLocationContext,
						RetrieveExternalLineupAsBlueprintKeys.URL_NOT_FOUND);
				return createJumpResult("external-lineup-not-available");
			} catch (CoreException e) {
				// For a CoreException the log receives the wrapped cause rather than the
				// CoreException itself.
				InstallLog
						.io()
						.log(Level.WARNING,
								"Unable to load .oneinstall file at " + lineup,
								e.getCause());
				setFailure(lineupLocationContext,
						RetrieveExternalLineupAsBlueprintKeys.URL_NOT_FOUND);
				return createJumpResult("external-lineup-not-available");
			}
		}

		// parse the XML
		Document xmlDocument;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the lineup file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			xmlDocument = docBuilder.parse(contents);
		} catch (Exception e) {
			InstallLog
					.io()
					.log(Level.WARNING,
							"Unable to load .oneinstall file at " + lineup, e);
			setFailure(lineupLocationContext,
					RetrieveExternalLineupAsBlueprintKeys.INVALID_XML);
			return createJumpResult("external-lineup-not-available");
		}

		// validate lineup
		Element root = xmlDocument.getDocumentElement();
		// The attribute must be exactly the string "1". For example, "2", " 1" or an absent
		// attribute all fail and produce the INCOMPATIBLE message.
		if (!"1".equals(root.getAttribute("compatibility"))) {
			InstallLog
					.io()
					.log(Level.WARNING,
							"Unable to load .oneinstall file at "
									+ lineup
									+ "; incompatible version was ["
									+ root.getAttribute("compatibility") + "]");
			setFailure(lineupLocationContext,
					RetrieveExternalLineupAsBlueprintKeys.INCOMPATIBLE);
			return createJumpResult("external-lineup-not-available");
		}

		String publicVersion = root.getAttribute("public-version");
		String internalVersion = root.getAttribute("internal-version");
		String guid = root.getAttribute("guid");

		// Unlike the checks above, a server call that still fails after getBlueprintID's retries
		// throws out of this method instead of returning the jump result.
		String blueprintID = getBlueprintID(guid);
		if (blueprintID == null) {
			InstallLog.io().log(
					Level.WARNING,
					"Unable to load .oneinstall file at " + lineup
							+ "; GUID is not available for this deployment ["
							+ guid + "]");
			setFailure(lineupLocationContext,
					RetrieveExternalLineupAsBlueprintKeys.GUID_NOT_AVAILABLE);
			return createJumpResult("external-lineup-not-available");
		}

		// now create blueprint
		SortedSet blueprintElements = new TreeSet<>();
		// Empty sets are installed first so the getters used in the platforms branch below return
		// sets that can be added to. When the lineup has no platforms element, empty sets are
		// published.
		MSupportedPlatforms supportedPlatforms = new MSupportedPlatforms();
		supportedPlatforms.setLinuxPlatforms(new TreeSet<MLinuxSupportedPlatform>());
		supportedPlatforms.setMacPlatforms(new TreeSet<MMacSupportedPlatform>());
		supportedPlatforms.setWindowsPlatforms(new TreeSet<MWindowsSupportedPlatform>());
		Set<URI> allowedUpdateSites = new HashSet<URI>();
		NodeList elements = root.getChildNodes();
		ClientBlueprintProperties properties = null;
		// Only element children of the root are examined. Text and comment nodes are skipped, and
		// elements with unrecognized tag names are ignored.
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (!(node instanceof Element)) {
				continue;
			}
			Element element = (Element) node;
			if ("branding".equals(element.getTagName())) {
				ClientBlueprintBranding blueprintElement = new ClientBlueprintBranding();
				blueprintElement.fromXML(element);
				blueprintElements.add(blueprintElement);
			} else if ("requirement".equals(element.getTagName())) {
				ClientBlueprintRequiredCapability blueprintElement = new ClientBlueprintRequiredCapability();
				blueprintElement.fromXML(element);
				blueprintElements.add(blueprintElement);
			} else if ("site".equals(element.getTagName())) {
				ClientBlueprintUpdateSite blueprintElement = new ClientBlueprintUpdateSite();
				blueprintElement.fromXML(element);
				allowedUpdateSites.add(blueprintElement.getUpdateSiteURI());
				blueprintElements.add(blueprintElement);
			} else if ("touchpoint".equals(element.getTagName())) {
				ClientBlueprintTouchpointData blueprintElement = new ClientBlueprintTouchpointData();
				blueprintElement.fromXML(element);
				blueprintElements.add(blueprintElement);
			} else if ("workspace".equals(element.getTagName())) {
				ClientBlueprintWorkspaceConfiguration blueprintElement = new ClientBlueprintWorkspaceConfiguration();
				blueprintElement.fromXML(element);
				blueprintElements.add(blueprintElement);
			} else if ("platforms".equals(element.getTagName())) {
				NodeList platformNodes = element.getChildNodes();
				for (int j = 0; j < platformNodes.getLength(); j++) {
					// The inner loop reuses node and element, and the outer loop reassigns both at
					// its next iteration, so the overwrite does not carry over.
					node = platformNodes.item(j);
					if (!(node instanceof Element)) {
						continue;
					}
					element = (Element) node;
					if ("windows".equals(element.getTagName())) {
						MWindowsSupportedPlatform winPlatform = new MWindowsSupportedPlatform();
						winPlatform.setArch(element.getAttribute("arch"));
						supportedPlatforms.getWindowsPlatforms().add(
								winPlatform);
					} else if ("mac".equals(element.getTagName())) {
						// Mac entries carry both arch and ws attributes, while windows and linux
						// entries carry only arch.
						MMacSupportedPlatform macPlatform = new MMacSupportedPlatform();
						macPlatform.setArch(element.getAttribute("arch"));
						macPlatform.setWs(element.getAttribute("ws"));
						supportedPlatforms.getMacPlatforms().add(macPlatform);
					} else if ("linux".equals(element.getTagName())) {
						MLinuxSupportedPlatform lnxPlatform = new MLinuxSupportedPlatform();
						lnxPlatform.setArch(element.getAttribute("arch"));
						supportedPlatforms.getLinuxPlatforms().add(lnxPlatform);
					}
				}
			} else if ("properties".equals(element.getTagName())) {
				// If the lineup has several properties elements, each one is added to the set and
				// the variable keeps the last. Setting lineup.based after fromXML overrides any
				// value the file gave for it.
				properties = new ClientBlueprintProperties();
				properties.fromXML(element);
				properties.setProperty("lineup.based", "true");
				blueprintElements.add(properties);
			}
		}
		getContextProvider()
				.getContext(IAlternateSupportedPlatformsContext.class)
				.setSupportedPlatforms(supportedPlatforms);

		if (properties == null) {
			// A lineup without a properties element still gets one whose only property is
			// lineup.based.
			properties = new ClientBlueprintProperties();
			properties.setProperty("lineup.based", "true");
			blueprintElements.add(properties);
		}

		// we are ready to go, prepare blueprint
		ClientBlueprintSnapshot blueprint = (ClientBlueprintSnapshot) ClientBlueprintServices
				.newTransientBlueprint(blueprintID, blueprintElements);
		blueprint.setRealmID(-1);
		blueprint.setUserID(-1);

		// The same blueprint instance goes to both the bundled and the source-profile contexts, so
		// a later change through either one is seen by both.
		getContextProvider().getContext(
				IBundledBlueprintMetaContext.class)
				.setBlueprintMeta(blueprint);

		getContextProvider().getContext(
				ISourceProfileBlueprintMetaContext.class).setBlueprintMeta(
				blueprint, ISourceProfileBlueprintMetaContext.BlueprintSource.INSTALLER);

		// we don't need anything else
		ISourceProfileInstallableUnitsContext sourceProfileContext = getContextProvider()
				.getContext(ISourceProfileInstallableUnitsContext.class);
		// The lineup supplies only the blueprint. The source profile and the bundle get empty
		// installable-unit lists and the source profile gets no source URIs.
		sourceProfileContext
				.setInstallableUnits(new ArrayList<>());
		sourceProfileContext.setSourceURIs(new HashSet<>());

		getContextProvider().getContext(
				IBundledInstallableUnitsContext.class)
				.setInstallableUnits(new ArrayList<>());

		IConfigurationContext configuration = getContextProvider()
				.getContext(IConfigurationContext.class);
		// These override values come from root attributes read before the GUID check, and the
		// product name is taken from the blueprint's branding title.
		configuration.setOverrideValue("public.version", publicVersion);
		configuration.setOverrideValue("internal.version", internalVersion);
		configuration.setOverrideValue("product.name", blueprint.getBranding()
				.getTitle());

		return SequenceResult.createNext();
	}

	// Marks the location check as failed and attaches the localized text that the configuration
	// context returns for the given key.
	private void setFailure(IExternalLineupLocationContext context, TextKey key) {
		context.setFailedLocationCheck(true,
				getContextProvider().getContext(
						IConfigurationContext.class).get(key));
	}

	// Asks the server whether the installer GUID may be used and returns the blueprint ID it
	// assigns, or null when the server refuses. A request that throws is retried up to four
	// attempts in total, with a 250 ms pause between them. After the fourth failure the last
	// exception propagates.
	public static String getBlueprintID(String value) throws Exception {
		String machineID = PlatformServices.getInstance().getMachineFingerprint();
		// The machine fingerprint is stored in the action session before any request is sent.
		MaynstallActionServices.getInstance().getSession().put("pulse.machine.id", machineID);
		// retry the request a few times before giving up
		int count = 4;
		while (true) {
			// A fresh request is built on each attempt rather than reusing the one that failed.
			MaynstallActionRequest actionRequest = new MaynstallActionRequest();
			actionRequest.setAction("getOneInstallLineupBlueprintID");
			actionRequest.getRequestData().setAttribute("installer-guid", value);

			MaynstallActionResponse actionResponse;
			try {
				actionResponse = actionRequest.execute();
			} catch (Exception e) {
				// Trace of count: the first failure leaves 3 and sleeps, the second leaves 2, the
				// third leaves 1, and the fourth reaches 0 and rethrows. That makes three sleeps
				// and four attempts.
				if (--count == 0) {
					throw e;
				}
				Thread.sleep(250);
				continue;
			}
			Element responseElement = actionResponse.getResponseData();
			// Only an exact "true" accepts the GUID; any other value, or a missing attribute,
			// returns null and leads the caller to GUID_NOT_AVAILABLE.
			if (!"true".equals(responseElement.getAttribute("can-use-guid")))
				return null;

			// A successful response is not retried, even when it carries no blueprint-id
			// attribute.
			return responseElement.getAttribute("blueprint-id");
		}
	}

	// Gives an unexpected-error context the general failure text from the configuration and
	// returns true. The text used is the same for every status.
	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext ctx) {
		ctx.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(RetrieveExternalLineupAsBlueprintKeys.GENERAL_ERROR));
		return true;
	}
}
