/*
 * Reads an XML property list file into a PlistDict tree. parse loads the DOM, takes the first
 * element under the root, which must be a dict, and hands it to parseDict. parseDict pairs each
 * key element with the elements that follow it up to the next key, and parseValue recurses through
 * nested dicts and arrays, using parseValues for arrays. Because children keeps only elements,
 * whitespace between tags is ignored. Parser setup and SAX failures come out as IOException.
 */
package com.privavik.pulse2.common.plist;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an XML property list whose top value is a dict. The DOCTYPE's DTD is not fetched.
 */
public class PlistDictParser {

	public PlistDict parse(File file) throws IOException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Every external entity resolves to an empty source, so the DOCTYPE's DTD reference
			// resolves to nothing and parsing needs no network access.
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Element plist = builder.parse(file).getDocumentElement();
			// firstChild skips text nodes, so for <plist> <dict>...</dict></plist> the dict is
			// found despite the whitespace before it.
			Element dict = firstChild(plist);
			if (dict == null || !"dict".equals(dict.getTagName()))
				throw new IOException("No dict in property list " + file);
			return parseDict(dict);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException("Can not parse property list " + file, e);
		}
	}

	private PlistDict parseDict(Element dict) throws IOException {
		PlistDict result = new PlistDict();
		// entry is the key seen last. Every element after a key goes into that key's values, so a
		// key followed by two <string> elements gets two values, and isArray then reports true
		// because the size is not 1.
		PlistDictEntry entry = null;
		for (Element child : children(dict)) {
			if ("key".equals(child.getTagName())) {
				entry = new PlistDictEntry();
				entry.setKey(child.getTextContent());
				result.geDictEntries().add(entry);
			} else if (entry == null) {
				throw new IOException("Value without a key: " + child.getTagName());
			} else if ("array".equals(child.getTagName())) {
				entry.setArray(true);
				entry.getValues().addAll(parseValues(child));
			} else {
				entry.getValues().add(parseValue(child));
			}
		}
		return result;
	}

	private List<PlistValue> parseValues(Element array) throws IOException {
		List<PlistValue> values = new ArrayList<PlistValue>();
		for (Element child : children(array)) {
			values.add(parseValue(child));
		}
		return values;
	}

	private PlistValue parseValue(Element element) throws IOException {
		if ("dict".equals(element.getTagName()))
			return new PlistValue(parseDict(element));
		if ("array".equals(element.getTagName()))
			return new PlistValue(parseValues(element));
		// Any other element keeps its tag as its type and its text as its value; for <true/> the
		// text is empty.
		return new PlistValue(element.getTagName(), element.getTextContent());
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		// Only Element nodes are kept, in document order; text, comments and other nodes are
		// dropped.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element)
				children.add((Element) node);
		}
		return children;
	}

	private static Element firstChild(Element element) {
		List<Element> children = children(element);
		return children.isEmpty() ? null : children.get(0);
	}
}
