/*
 * Writes a collection of catalog nodes as one XML document. A marketplace root holds a single
 * wrapper element whose name the caller chooses. The wrapper carries a count attribute and one
 * child for each node that passes the filter. marshall() builds the tree through the inherited
 * processNode and writes it with printDocument, which closes the writer, so each instance marshals
 * once.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model.marshallers;

import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCategoryCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureNodeCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogFilter;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.promote.PackagePromoteDependencyProvider;

import java.io.Writer;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * marshals multiple nodes
 */
public class FeaturedNodesMarshaller extends
		AbstractMarketplaceNodeMarshaller {
	
	private final Collection<SecureCatalogNode> nodes; 
	
	/**
	 * Used as an element name, so it must be a valid XML name or createElement fails.
	 */
	private final String firstNodeName; 
	
	private ModelTransaction transaction;
 
	public FeaturedNodesMarshaller(Writer writer, ModelTransaction transaction, Collection<SecureCatalogNode> nodes, String firstNodeName, 
			ISecureCategoryCatalogURLFormatter categoryFormatter, ISecureCatalogFilter filter, ISecureNodeCatalogURLFormatter updateSiteFormatter) {
		super(writer, filter, categoryFormatter, updateSiteFormatter);
		this.transaction = transaction;
		this.nodes = nodes;
		this.firstNodeName = firstNodeName;
	}

	@Override
	public void marshall() throws Exception {
		try {
			// Set before any node is processed.
			provider = new PackagePromoteDependencyProvider(transaction);
			
			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().newDocument();

			Element marketplaceElement = doc.createElement("marketplace");
			doc.appendChild(marketplaceElement);
			
			Element firstNode = doc.createElement(firstNodeName);
			// count is taken before filtering, so it can exceed the node children: 5 nodes with 2
			// rejected give count 5 but only 3 node elements.
			firstNode.setAttribute("count", String.valueOf(nodes.size()));
			marketplaceElement.appendChild(firstNode);
 
			// Nodes are written in the collection's iteration order.
			for (SecureCatalogNode node : nodes) {
				processNode(transaction, firstNode, node);
			}
			printDocument(doc);
		} catch (Exception e) {
			throw e;
		}
	}

}
