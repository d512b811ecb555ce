/*
 * Writes one catalog node as an XML document whose marketplace root holds the node element
 * directly, with no wrapper or count. The node still goes through the filter in processNode, so a
 * rejected node gives an empty marketplace element. printDocument closes the given writer, so one
 * instance writes once.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model.marshallers;

import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCategoryCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureNodeCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogFilter;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.promote.PackagePromoteDependencyProvider;

import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 1 node marshaller
 */
public class NodeNodeMarketplaceMarshaller extends AbstractMarketplaceNodeMarshaller {

	private final SecureCatalogNode node;

	private final ModelTransaction transaction;

	/**
	 * Unlike the multi-node marshaller, the transaction comes first here.
	 */
	public NodeNodeMarketplaceMarshaller(ModelTransaction transaction,
			PrintWriter writer, SecureCatalogNode node, 
			ISecureCategoryCatalogURLFormatter categoryFormatter,
			ISecureCatalogFilter filter,
			ISecureNodeCatalogURLFormatter updateSiteFormatter) {
		super(writer, filter, categoryFormatter, updateSiteFormatter);
		this.transaction = transaction;
		this.node = node;
	}

	@Override
	public void marshall() throws Exception {
		try {
			// Set before the node is processed.
			provider = new PackagePromoteDependencyProvider(transaction);
			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().newDocument();

			Element marketplaceElement = doc.createElement("marketplace");
			doc.appendChild(marketplaceElement);

			// With a null filter, only a node whose id is SDC-NO-CATALOG is written.
			processNode(transaction, marketplaceElement, node);
			printDocument(doc);
		} catch (Exception e) {
			throw e;
		}
	}

}
