/*
 * Turns installer XML files or readers into model objects by parsing them to a DOM and choosing a
 * deserializer from the root tag. For an instance read from a file, the file is itself the first
 * entry in the instance's include list. Each entry taken from the list is parsed and merged into
 * the same instance. The loop ends when the list is empty. Reader overloads parse a single
 * document and do not follow includes.
 */
package com.privavik.pulse.installer.model.parser.internal;

import com.privavik.pulse.installer.model.IInstallerMeta;
import com.privavik.pulse.installer.model.MInclude;
import com.privavik.pulse.installer.model.MInstallerInclude;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.parser.IModelParser;
import com.privavik.pulse.installer.model.parser.ModelParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UnvalidatedModelParser implements IModelParser {

	@Override
	public MInstallerInstance unmarshalInstance(File file) throws ModelParserException, IOException {
		// Every include resolves against the starting file's directory, not the including file's.
		// For example, sub/a.xml naming b.xml reads rootDir/b.xml.
		File rootDir = file.getAbsoluteFile().getParentFile();
		MInstallerInstance definition = new MInstallerInstance();
		definition.setIncludes(new ArrayList<MInclude>());
		MInclude rootInclude = new MInclude();
		rootInclude.setSrc(file.getName());
		definition.getIncludes().add(rootInclude);
		// Holds canonical paths already read, so a file reached twice is parsed only once. This
		// covers cycles and different spellings such as ./x.xml.
		Set<File> processedIncludes = new HashSet<File>();
		
		// The list is read again on each pass, so entries present after a merge are also taken.
		while (definition.getIncludes() != null && !definition.getIncludes().isEmpty()) {
			MInclude include = definition.getIncludes().iterator().next();
			definition.getIncludes().remove(include);
			// Canonicalising makes equal files compare equal in processedIncludes despite
			// differing relative paths.
			File includeFile = new File(rootDir, include.getSrc()).getCanonicalFile();
			if (processedIncludes.contains(includeFile)) {
				continue;
			}
			processedIncludes.add(includeFile);

			FileReader fr = new FileReader(includeFile);
			IInstallerMeta includedDefinition = null;
			try {
				InputSource source = new InputSource(new BufferedReader(fr));
				// Gives the parser the file's URI as the base for relative references and for
				// error locations.
				source.setSystemId(includeFile.toURI().toString());
				includedDefinition = doUnmarshal(parseToDOM(source));
			} catch (SAXException e) {
				throw new ModelParserException(includeFile.getPath(), e);
			} catch (ParserConfigurationException e) {
				throw new ModelParserException(includeFile.getPath(), e);
			} finally {
				fr.close(); 
			}
			// The root file is merged the same way as its includes, into the initially empty
			// definition.
			definition.mergeWith(includedDefinition);
		}

		return definition;
	}

	@Override
	public MInstallerInstance unmarshalInstance(Reader reader) throws ModelParserException, IOException {
		try {
			// The cast means a root tag of installer-definition or installer-include here surfaces
			// as ClassCastException, not ModelParserException.
			return (MInstallerInstance) doUnmarshal(parseToDOM(new InputSource(reader)));
		} catch (SAXException e) {
			throw new ModelParserException(e);
		} catch (ParserConfigurationException e) {
			throw new ModelParserException(e);
		} finally {
			// The reader is closed even when parsing fails, so the caller gives up ownership of
			// it.
			reader.close();
		}
	}

	@Override
	public MInstallerInclude unmarshalInclude(File file) throws ModelParserException, IOException {
		FileReader fr = new FileReader(file);
		try {
			InputSource source = new InputSource(new BufferedReader(fr));
			source.setSystemId(file.toURI().toString());
			// The cast accepts only an installer-include root.
			return (MInstallerInclude) doUnmarshal(parseToDOM(source));
		} catch (SAXException e) {
			throw new ModelParserException(file.getPath(), e);
		} catch (ParserConfigurationException e) {
			throw new ModelParserException(file.getPath(), e);
		} finally {
			fr.close(); 
		}
	}
	
	@Override
	public MInstallerInclude unmarshalInclude(Reader reader) throws ModelParserException, IOException {
		try {
			return (MInstallerInclude) doUnmarshal(parseToDOM(new InputSource(reader)));
		} catch (SAXException e) {
			throw new ModelParserException(e);
		} catch (ParserConfigurationException e) {
			throw new ModelParserException(e);
		} finally {
			reader.close();
		}
	}

	/**
	 * Tag names are compared exactly and case-sensitively, so any other root tag raises
	 * ModelParserException.
	 */
	private IInstallerMeta doUnmarshal(Element rootElement)
			throws ModelParserException {		
		if (rootElement.getTagName().equals("installer-definition")) {
			return MInstallerDefinitionDeserializer.deserialize(rootElement);
		} else if (rootElement.getTagName().equals("installer-instance")) {
			return MInstallerInstanceDeserializer.deserialize(rootElement);
		} else if (rootElement.getTagName().equals("installer-include")) {
			return MInstallerIncludeDeserializer.deserialize(rootElement);
		} else {
			throw new ModelParserException("unrecognized top-level tag: " + rootElement.getTagName());
		}
	}

	/**
	 * A new factory is built for each parse, so no parser state is shared between calls.
	 */
	private Element parseToDOM(InputSource source) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// XInclude is off and entity references are not expanded, so the tree holds only the
		// document's own content.
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		// Only the root element is kept; the Document itself is dropped.
		return factory.newDocumentBuilder().parse(source).getDocumentElement();
	}
}
