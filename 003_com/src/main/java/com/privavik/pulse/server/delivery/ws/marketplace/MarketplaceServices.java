/*
 * Writes a placeholder marketplace catalog reply when a package has no catalog. A single
 * hard-coded catalog node carrying the package name is marshalled by a featured-nodes marshaller
 * subclass. That subclass leaves out the update URL, UI and category elements. The XML is buffered
 * in memory before being written to the response.
 */
package com.privavik.pulse.server.delivery.ws.marketplace;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.model.marshallers.FeaturedNodesMarshaller;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.epp.internal.mpc.core.service.Node;
import org.osgi.framework.Version;
import org.w3c.dom.Element;

public class MarketplaceServices {

	/**
	 * Hands the writer, transaction, nodes and application id to the parent, with null for the
	 * remaining three arguments. Its three empty overrides leave the update URL, UI and category
	 * elements out of each node's content.
	 */
	private final static class SingleEmptyMarshaller extends
			FeaturedNodesMarshaller {

		private SingleEmptyMarshaller(ModelTransaction transaction,
				PrintWriter writer, Collection<SecureCatalogNode> nodes, String applicationId, DeliveryPackage deliveryPackage,
				BundledDeliveryPackage installer, Version version) {
			super(writer, transaction, nodes, applicationId, null, null, null );
		}

		@Override
		protected void createUpdateUrlElement(Element content, SecureCatalogNode node) {
		}

		@Override
		protected void createUIsElement(Element content, SecureCatalogNode node) {
		}

		@Override
		protected void createCategoriesElement(Element content, Node node) {
		}
	}

	public static void returnNoCatalogForPackage( HttpServletResponse resp, String packageName, String applicationId ) throws Exception, IOException {
		// A fixed id and fixed fields describe the placeholder; only the package name varies,
		// carried as the node body.
		SecureCatalogNode node = new SecureCatalogNode("SDC-NO-CATALOG");
		node.setName( "No catalog available");
		node.setOwner("secure delivery center");
		node.setBody(packageName);
		node.setCompanyname("Example Vendor Inc.");
		node.setFavorited(null);
		node.setLicense("delivered via Example Vendor's SDC");
		node.setImage( DeliveryURLService.getURLTo( WSType.PORTALEND, "/images/sdc-marketplace.png") );
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		FeaturedNodesMarshaller marshaller = new SingleEmptyMarshaller( null, pw, Collections.singleton( node ), applicationId, null, null, null );
		marshaller.marshall();
		resp.setContentType("text/xml; charset=UTF-8");
		// Encoding to UTF-8 bytes first makes the content length count bytes rather than
		// characters, matching the declared charset. A package name with non-ASCII characters
		// would otherwise give a wrong length.
		byte[] bytes = sw.toString().getBytes(StandardCharsets.UTF_8);
		resp.setContentLength( bytes.length );
		OutputStream out = resp.getOutputStream();
		out.write( bytes );
		out.flush();
	}

}
