package com.privavik.pulse.installer.processor.offline.licenses;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IApplicableLicensesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.license.License;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads licenses from a bundled 'license.xml' and the configuration and puts them
 * into the applicable licenses context.
 * 
 */
@ContextConsumer
(
	value = {IInstallerDataSourceContext.class, IConfigurationContext.class}
)
@ContextProvider
(
	value = {IApplicableLicensesContext.class}
)
@ConfigurationConsumer
(
	LicenseKeys.class
)
public class LoadBundledProfileLicensesProcessor extends ProcessorWithFatalErrorHandling
{
	private static final String LICENSES_XML = "license.xml";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SequenceResult runWithErrorHandling(final IProgressMonitor monitor)
		throws Exception
	{
		// One unit of work, reported once the license set has been built.
		monitor.beginTask("Loading bundled profile licenses", 1);

		IInstallerDataSourceContext dataSourceContext = getContextProvider().getContext(IInstallerDataSourceContext.class);
		// license.xml is optional. A null stream leaves only the license from the configuration.
		NamedInputStream licensesStream = dataSourceContext.getData(LICENSES_XML);
		Set<License> licenses = null;
		try
		{
			if (licensesStream != null)
			{
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs.
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// A parse failure propagates out of this method; the finally block still closes
				// the stream.
				Document licensesXML = builderFactory.newDocumentBuilder().parse(licensesStream);
				licenses = getLicenses(licensesXML);
			}
			
			// Create licenses.
			if (licenses == null) {
				// getLicenses never returns null, so this runs only when there was no license.xml.
				// The configuration license is then added in every case, even if its text is null.
				licenses = new HashSet<License>();
			}

			// Get the license.
			licenses.add(getLicenseFromConfiguration());
		    
			monitor.worked(1);

			IApplicableLicensesContext context = getContextProvider().getContext(IApplicableLicensesContext.class);
			context.setApplicableLicenses(licenses);
		}
		finally
		{
			// done() and close() run whether or not loading succeeded.
			monitor.done();
			if (licensesStream != null)
			{
				licensesStream.close();
			}
		}

		return SequenceResult.createNext();
	}

	/**
	 * Gets a license from the configuration.
	 * @return License object.
	 */
	private License getLicenseFromConfiguration() {
		// The text comes from the "license.value" configuration key.
		String licenseText = getContextProvider().getContext(IConfigurationContext.class).get(LicenseKeys.LICENSE_TEXT);
		License license = new License ();
		license.setText(licenseText);
		return license;
	}

	/**
	 * Extracts a set of licenses from the XML document.
	 * @param licensesXML Licenses XML document.
	 * @return A set of extracted licenses with all their fields.
	 */
	private Set<License> getLicenses(Document licensesXML) {
		Set<License> licenses = new HashSet<License>();
        Element root = licensesXML.getDocumentElement();
        List <Element> licensesElements = tags(root, "license");
        for (Element licenseElement : licensesElements) {
        	License license = getLicense(licenseElement);
            // The uri and url attributes are null when absent; the text comes from getLicense.
            license.setUri(string(licenseElement, "uri"));
            license.setUrl(string(licenseElement, "url"));
            licenses.add(license);
        }

		return licenses;
	}

	/**
	 * Extracts a license from the element containing it.
	 * @param element XML element containing license information.
	 * @return A license extracted from the element.
	 */
	private License getLicense(Element element) {
		License license = new License();
        // getTextContent concatenates all descendant text with the tags removed.
        license.setText(contents(element));
		return license;
	}
	
    /**
     * Gets a string attribute from the element.
     * @param element Element to get attribute from.
     * @param name Name of the attribute.
     * @return Value of the attribute.
     */
    private static String string (Element element, String name) {
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        // Returns null, not the "" that getAttribute gives for a missing attribute.
        return null;
    }

    /**
     * Gets the contents of the element without all the tags.
     * @param element Element to retrieve content from.
     * @return String text representing the content.
     */
    private static String contents (Element element) {
        return element.getTextContent();
    }

	/**
	 * Find all children of element with specific name.
	 * @param element Element to search in.
	 * @param name Name of children tags to look for.
	 * @return List of found children.
	 */
	private static List <Element> tags (Element element, String name) {
		// Create a new list.
		List <Element> found = new ArrayList <Element> ();
		
		// Get all children.
		NodeList nodes = element.getChildNodes();
		
		// Walk through the nodes.
		for (int i = 0;i < nodes.getLength();i++) {
			Node childNode = nodes.item(i);
			// Only direct children of the root are matched.
			if ((childNode instanceof Element) && (((Element)childNode).getTagName().equals(name))) {
				found.add ((Element)childNode);
			}
		}
		
		return found;
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext unexpectedErrorContext) {
		// The message comes from the "license.error.description" key, and this method always
		// reports the error as described.
		unexpectedErrorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(LicenseKeys.ERROR_DESCRIPTION));
		return true;
	}
}
