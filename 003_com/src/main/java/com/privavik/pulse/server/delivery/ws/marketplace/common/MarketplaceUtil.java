/*
 * Reads a marketplace XML file into the library's model and returns the first node in it. The file
 * is decoded as UTF-8 and parsed by a namespace-aware SAX parser with external entities turned
 * off, which feeds an Unmarshaller whose resulting model must be a Marketplace.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.epp.internal.mpc.core.service.Marketplace;
import org.eclipse.epp.internal.mpc.core.service.Node;
import org.eclipse.epp.internal.mpc.core.service.xml.Unmarshaller;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MarketplaceUtil {
	public static Node readMarketplacefile(File marketPlaceFile) throws Exception {
		Unmarshaller unmarshaller = new Unmarshaller();
		Node node = null;
		InputStream inputStream = new FileInputStream(marketPlaceFile);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// Do not resolve external entities from the parsed file
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser;

		parser = factory.newSAXParser();

		XMLReader xmlReader = parser.getXMLReader();
		xmlReader.setContentHandler(unmarshaller);
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(
					new BufferedInputStream(inputStream),
					"UTF-8");
			xmlReader.parse(new InputSource(inputStreamReader));
		} finally {
			// The file stream is closed after parsing, whether the parse succeeds or throws.
			if (inputStream != null) {
				inputStream.close();
			}
		}

		Object model = unmarshaller.getModel();
		// A parse that yields no model throws IllegalStateException, and a model of any other type
		// fails the cast below.
		if (model == null) {
			throw new IllegalStateException();
		}
		Marketplace mpc = (Marketplace) model;

		// Returns null when the marketplace has no nodes; a node that is returned always has its
		// favorited flag cleared.
		if (mpc != null && mpc.getNode() != null && !mpc.getNode().isEmpty()) {
			node = mpc.getNode().get(0);
		}
		
		if(node != null){
			node.setFavorited(null);
		}
		return node;
	}
}
