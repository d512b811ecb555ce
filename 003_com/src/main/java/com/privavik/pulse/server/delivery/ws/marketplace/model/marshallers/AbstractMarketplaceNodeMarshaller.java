/*
 * Builds XML descriptions of catalog nodes for a marketplace web service response as a DOM tree
 * and writes them to a writer. A subclass creates the document in marshall() and passes each node
 * to processNode. processNode applies the filter and then appends one node element with a fixed
 * sequence of child elements. The subclass then calls printDocument, which serializes the tree and
 * closes the writer. The two URL formatters hold state: each is given a category or node just
 * before its URL is read. Image and screenshot paths that contain SDC_HOST are rewritten into
 * marketplace URLs by processURLEncoding.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model.marshallers;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCategoryCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureNodeCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNodeType;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogFilter;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.epp.internal.mpc.core.service.Category;
import org.eclipse.epp.internal.mpc.core.service.Node;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Subclasses must build a document before calling processNode, and should call printDocument once,
 * because it closes the shared writer.
 */
public abstract class AbstractMarketplaceNodeMarshaller { 
	
	/**
	 * Receives the serialized XML in printDocument and is closed there, so one instance can write
	 * only one document.
	 */
	private final Writer writer; 
	 
	/**
	 * May be null; processNode then lets through only a node whose id is SDC-NO-CATALOG.
	 */
	private final ISecureCatalogFilter filter;
	
	/**
	 * Holds state: createCategoriesElement gives it each category before reading getURL, so the
	 * URL belongs to the category set last.
	 */
	private final ISecureCategoryCatalogURLFormatter categoryFormatter;
	
	/**
	 * Given the current node in createUpdateUrlElement just before its URL is read.
	 */
	private final ISecureNodeCatalogURLFormatter updateSiteFormatter;
	
	/**
	 * Each shown subclass assigns a PackagePromoteDependencyProvider here at the start of
	 * marshall.
	 */
	protected IPackageDependencyProvider provider;
	
	public AbstractMarketplaceNodeMarshaller(Writer aWriter, 
			ISecureCatalogFilter filter, 
			ISecureCategoryCatalogURLFormatter categoryFormatter,
			ISecureNodeCatalogURLFormatter updateSiteFormatter) {
		writer = aWriter;
		this.filter = filter;
		this.categoryFormatter = categoryFormatter;
		this.updateSiteFormatter = updateSiteFormatter;
	}

	/**
	 * Implementations build the document, add nodes through processNode and finish with
	 * printDocument.
	 */
	public abstract void marshall() throws Exception;
	
	/**
	 * A node is written only when allowed. With a filter, isAllowed must return true. Without a
	 * filter, only a non-null node whose id is SDC-NO-CATALOG passes, so a null node is skipped.
	 * The order of the calls below fixes the order of child elements in the output.
	 */
	protected void processNode(ModelTransaction transaction, Element parent, SecureCatalogNode node) {
		if ((filter == null && node != null && "SDC-NO-CATALOG".equals(node.getId()))
			|| (filter != null && filter.isAllowed(node))) {
			Element nodeElem = createNodeElement(parent, node);
			createTypeElement(nodeElem, node);
			createCategoriesElement(nodeElem, node);
			createOwnerElement(nodeElem, node);
			createInstallsTotalElement(nodeElem, node);
			createInstallsRecentElement(nodeElem, node);
			createShortDescriptionElement(nodeElem, node);
			createBodyElement(nodeElem, node);
			createCreatedElement(nodeElem, node);
			createChangedElement(nodeElem, node);
			createFoundationMemberElement(nodeElem, node);
			createHomePageUrl(nodeElem, node);
			createImageElement(nodeElem, node);
			createVersionElement(nodeElem, node);
			createLicenseElement(nodeElem, node);
			createCompanyElement(nodeElem, node);
			createStatusElement(nodeElem, node);
			createEclipseVersionElement(nodeElem, node);
			createScreenShotElement(nodeElem, node);
			createSupportUrlElement(nodeElem, node);
			createUpdateUrlElement(nodeElem, node);
			createUIsElement(nodeElem, node);
			createPlatformsElement(nodeElem, node);
		}
	}
	
	/**
	 * setNode must come before getURL, because the formatter builds the URL from the node it was
	 * given last.
	 */
	protected void createUpdateUrlElement(Element parent , SecureCatalogNode node){
		Element updateUrlElement = parent.getOwnerDocument().createElement("updateurl");
		updateSiteFormatter.setNode(node);
		MaynstallElements.encodeText(updateUrlElement, updateSiteFormatter.getURL());
		parent.appendChild(updateUrlElement);
	}
	
	/**
	 * The resource request that list categories may contained several category tags with
	 * the id and name attributes.
	 * In case of the node search or the node UI search response these categories
	 * should look like:
	 *  <category id="ide" name="ide"/>
	 *  <category id="javaide" name="javaide"/>
	 *  
	 * @param parent
	 * @param node
	 */
	protected void createCategoriesElement(Element parent, Node node) {
		// A null wrapper or list gives no categories element at all, while an empty list still
		// gives an empty categories element.
		if(node.getCategories() == null || node.getCategories().getCategory() == null) return;
		Element categoriesElement = parent.getOwnerDocument().createElement("categories");
		
		for (Category category : node.getCategories().getCategory()) {
			Element catElement = parent.getOwnerDocument().createElement("category");
			catElement.setAttribute("id", category.getId());
			catElement.setAttribute("name", category.getName());
			// Set the category first, because getURL reads it; a null URL leaves the url attribute
			// off.
			categoryFormatter.setCategory(category);
			String formattedURL = categoryFormatter.getURL();
			if (formattedURL != null){
				catElement.setAttribute("url", formattedURL);			
			} 
			categoriesElement.appendChild(catElement);
		}
		
		parent.appendChild(categoriesElement);
	}
	/**
	 * If the shortdescription is empty, use the body instead, and a default text
	 * if both are empty.
	 * 
	 * @param parent
	 * @param node
	 */
	private void createShortDescriptionElement(Element parent, Node node) {
		String shortdescriptionText = node.getShortdescription();
		// Null and empty strings both count as missing. For example, an empty short description
		// with body "Tools" writes "Tools".
		if (shortdescriptionText==null || shortdescriptionText.length() == 0){
			shortdescriptionText = node.getBody();
		}
		if (shortdescriptionText == null || shortdescriptionText.length() == 0){
			shortdescriptionText = "Library software available for installation.";
		}
		Element shortDescription = parent.getOwnerDocument().createElement("shortdescription");
		MaynstallElements.encodeText(shortDescription, shortdescriptionText);	
		parent.appendChild(shortDescription);
	}
	

	private Element createNodeElement(Element parent, Node node) {
		Element nodeElement = parent.getOwnerDocument().createElement("node");
		nodeElement.setAttribute("id", node.getId());
		// trim() requires a non-null name.
		nodeElement.setAttribute("name", node.getName().trim());
		
		// Every node gets the same portal root URL here, not a link specific to the node.
		nodeElement.setAttribute(
				"url", DeliveryURLService.getURLTo(
						WSType.PORTALEND, "/"));
		parent.appendChild(nodeElement);
		return nodeElement;
	}

	private void createTypeElement(Element parent, Node node) {
		// The node's type only decides whether the element appears; its text is always resource.
		if(node.getType() == null) return;
		Element typeElement = parent.getOwnerDocument().createElement("type");
		typeElement.setTextContent("resource");
		parent.appendChild(typeElement);
	}

	private void createOwnerElement(Element parent, Node node) {
		if(node.getOwner() == null)
			return;
		Element ownerElement = parent.getOwnerDocument().createElement("owner");
		ownerElement.setTextContent(node.getOwner());
		parent.appendChild(ownerElement);
	}
	/**
	 * <installstotal>1</installstotal>
	 * @param parent
	 * @param node
	 */
	private void createInstallsTotalElement(Element parent, SecureCatalogNode node) {
		Element installsTotalElement = parent.getOwnerDocument().createElement("installstotal");
		Integer installsTotal = node.getSdcAllTimeInstalls();
		// A missing count is written as 0, so null gives <installstotal>0</installstotal>.
		installsTotalElement.setTextContent(installsTotal == null ? "0" : String.valueOf(installsTotal));
		parent.appendChild(installsTotalElement);
	}

	/**
	 * <installsrecent>3</installsrecent>
	 * @param parent
	 * @param node
	 */
	private void createInstallsRecentElement(Element parent, SecureCatalogNode node) {
		Element installsRecentElement = parent.getOwnerDocument().createElement("installsrecent");
		Integer installsRecent = node.getSdcRecentInstalls();
		// Null becomes "0", as for the total count.
		installsRecentElement.setTextContent(installsRecent == null ? "0" : String.valueOf(installsRecent));
		parent.appendChild(installsRecentElement);
	}

	private void createBodyElement(Element parent, Node node) {
		// Example: with an empty short description, a 150-character body appears only as
		// shortdescription, while a 250-character body appears in both elements.
		if(node.getBody() == null) return;
		// a short body that already serves as the short description is omitted
		if ((node.getShortdescription()==null || node.getShortdescription().length() == 0)
				&& node.getBody().length() < 200)
			return;
		Element bodyElement = parent.getOwnerDocument().createElement("body");
		MaynstallElements.encodeText(bodyElement, node.getBody());
		parent.appendChild(bodyElement);
	}

	private void createCreatedElement(Element parent, Node node) {
		if(node.getCreated() == null) return;
		Element createdElement = parent.getOwnerDocument().createElement("created");
		// Written as the number that getTime returns for the created value.
		createdElement.setTextContent(String.valueOf(node.getCreated().getTime()));
		parent.appendChild(createdElement);
	}

	private void createChangedElement(Element parent, Node node) {
		if(node.getChanged() == null) return;
		Element changedElement = parent.getOwnerDocument().createElement("changed");
		// Same form as created: the number from getTime.
		changedElement.setTextContent(String.valueOf(node.getChanged().getTime()));
		parent.appendChild(changedElement);
	}

	private void createFoundationMemberElement(Element parent, Node node) {
		if(node.getFoundationmember() == null) return;
		Element foundationMemberElement = parent.getOwnerDocument().createElement("foundationmember");
		// Compares the string form, so only a value that prints as true gives 1 and anything else
		// gives 0.
		if ("true".equals(String.valueOf(node.getFoundationmember())))
			foundationMemberElement.setTextContent("1");
		else
			foundationMemberElement.setTextContent("0");
		parent.appendChild(foundationMemberElement);
	}

	private void createHomePageUrl(Element parent, Node node) {
		if(node.getHomepageurl() == null) return;
		Element homePageUrlElement = parent.getOwnerDocument().createElement("homepageurl");
		MaynstallElements.encodeText(homePageUrlElement,  node.getHomepageurl());
		parent.appendChild(homePageUrlElement);
	}

	private void createImageElement(Element parent, Node node) {
		String image = node.getImage();
		if(image == null) return;
		// Paths containing the SDC_HOST key become absolute marketplace URLs; other paths pass
		// through unchanged.
		String imageFilePath = processURLEncoding(image);
		Element imageElement = parent.getOwnerDocument().createElement("image");
		MaynstallElements.encodeText(imageElement, imageFilePath);
		parent.appendChild(imageElement);
	}

	private void createVersionElement(Element parent, Node node) {
		if(node.getVersion() == null) return;
		Element versionElement = parent.getOwnerDocument().createElement("version");
		versionElement.setTextContent(node.getVersion());
		parent.appendChild(versionElement);
	}

	private void createLicenseElement(Element parent, Node node) {
		if(node.getLicense() == null) return;
		Element licenseElement = parent.getOwnerDocument().createElement("license");
		licenseElement.setTextContent(node.getLicense());
		parent.appendChild(licenseElement);
	}

	private void createCompanyElement(Element parent, Node node) {
		Element companyElement = parent.getOwnerDocument().createElement("companyname");
		// Always written, with n/a when the company name is null.
		MaynstallElements.encodeText(companyElement, (node.getCompanyname() != null) ? node.getCompanyname() : "n/a" );
		parent.appendChild(companyElement);
	}

	private void createEclipseVersionElement(Element parent, Node node) {
		if(node.getEclipseversion() == null) return;
		Element eclipseElement = parent.getOwnerDocument().createElement("eclipseversion");
		MaynstallElements.encodeText(eclipseElement, node.getEclipseversion());
		parent.appendChild(eclipseElement);
	}

	private void createStatusElement(Element parent, Node node) {
		if(node.getStatus() == null) return;
		Element statusElement = parent.getOwnerDocument().createElement("status");
		statusElement.setTextContent(node.getStatus());
		parent.appendChild(statusElement);
	}

	private void createScreenShotElement(Element parent, Node node) {
		if(node.getScreenshot() == null) return;
		// Same rewriting as the image path.
		String screenShotPath = processURLEncoding(node.getScreenshot());
		Element screenShotPathElement = parent.getOwnerDocument().createElement("screenshot");
		MaynstallElements.encodeText(screenShotPathElement, screenShotPath);
		parent.appendChild(screenShotPathElement);
	}
	
	/**
	 * Input must be non-null, since contains is called on it. Example:
	 * "SDC_HOST/popularSoftware/images/a b.png" becomes the marketplace URL for "image/software/a
	 * b.png", with the space percent-encoded.
	 */
	protected String processURLEncoding (String sitePathURLExpression) {
		if (!sitePathURLExpression.contains("SDC_HOST")) {
			return sitePathURLExpression;
		} else {
			// remove the SDC_HOST key and the character following it
			int startIndex = sitePathURLExpression.lastIndexOf("SDC_HOST") + 9;
			String sitePathURL = sitePathURLExpression
					.substring(startIndex, sitePathURLExpression.length());
			// "popularSoftware/images/" is mapped to "image/software/",
			// a leading "marketplace/" is dropped
			if (sitePathURL.startsWith("popularSoftware/images/")) {
				String subPath = sitePathURL.substring(
						"popularSoftware/images/".length(),
						sitePathURL.length());
				sitePathURL = "image/software/" + subPath;
			} else if (sitePathURL.startsWith("marketplace/")) {
				String subPath = sitePathURL.substring(
						"marketplace/".length(),
						sitePathURL.length());
				sitePathURL = subPath;
			}
			// Resolves the relative path against the MARKET service base URL.
			String result = DeliveryURLService.getURLTo(WSType.MARKET, sitePathURL);
			// replace symbols to %XX representation
			try {
				result = URIUtil.fromString(result).toASCIIString();
			} catch (Exception expt) {
				// keep the unencoded URL
			}
			// Square brackets become %5B and %5D in both the encoded URL and the unencoded
			// fallback.
			result = result.replaceAll("\\[", "%5B").replaceAll("\\]", "%5D");
			return result;
		}
	}
	
	private void createSupportUrlElement(Element parent, Node node) {
		if(node.getSupporturl() == null) return;
		Element supportUrlElement = parent.getOwnerDocument().createElement("supporturl");
		MaynstallElements.encodeText(supportUrlElement, node.getSupporturl());
		parent.appendChild(supportUrlElement);
	}

	private void createPlatformsElement(Element parent, Node node) {
		// Same rule as categories: a null wrapper or list gives no element, and an empty list
		// gives an empty platforms element.
		if(node.getPlatforms() == null || node.getPlatforms().getPlatform() == null) return;
		Element platformsElement = parent.getOwnerDocument().createElement("platforms");
		for (String platform: node.getPlatforms().getPlatform()) {
			Element platformElement = parent.getOwnerDocument().createElement("platform");
			platformElement.setTextContent(platform);
			platformsElement.appendChild(platformElement);
		}
		parent.appendChild(platformsElement);
	}

	public <E> E unmarshalFromFile(Class<E> faz, File archiveFile, boolean hasNamespase) throws Exception {
		// Delegates to the shared DeliveryMarshaller instance and passes hasNamespase on
		// unchanged.
		return DeliveryMarshaller.getInstance().unmarshalFromFile(faz, archiveFile, hasNamespase);
	}
	
	protected void createUIsElement(Element parent, SecureCatalogNode node) {
		// NO_RESULT nodes get no ius element. For other nodes the element is always appended. It
		// can be empty or partly filled when reading the IU list throws, for example when getIus()
		// returns null, because the loop's exceptions are only logged at INFO.
		if(node.getNodeType() == SecureCatalogNodeType.NO_RESULT) return;

		Element nodeIusRequirementsElement= parent.getOwnerDocument().createElement("ius");
		try {
			for(String iuID : node.getIus().getIu()) {
				Element nodeIusRequirementElement= parent.getOwnerDocument().createElement("iu");
				nodeIusRequirementElement.setTextContent(iuID);	
				nodeIusRequirementsElement.appendChild(nodeIusRequirementElement);
			}
		} catch (Exception expt) {
			Logger.getLogger(getClass().getName()).log(Level.INFO,
				 "Can not serialize node requirements", expt);
		}
		parent.appendChild(nodeIusRequirementsElement);
	}
	
	/**
	 * The whole document is serialized to a string first, so nothing reaches the writer if the
	 * transform fails. The writer is closed after the write whether or not the write succeeds.
	 */
	protected void printDocument(Document doc) throws TransformerFactoryConfigurationError, Exception {
		try { 
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets a four-space indent through an Apache-specific output property key.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			
			try {
				writer.write(sw.toString()); 
			} finally {
				writer.close();
			}
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	

}
