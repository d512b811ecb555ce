/*
 * Reads and writes installer model XML through Castor, using one XMLContext that is built on first
 * use from the castor.xml mapping on the class path. Every write goes through doMarshal and every
 * read through doUnmarshal, which rejects unknown attributes and elements. The File and URI read
 * methods seed the root's include list with the start file. Each pass then takes one include,
 * parses it once, hands its configurations a resource provider and merges it into the root, until
 * the list is empty, so any includes that merging places there are read too. unmarshalAll repeats
 * this over several start files and returns either a definition or an include.
 */
package com.privavik.pulse.installer.validation;

import com.privavik.pulse.installer.model.IInstallerMeta;
import com.privavik.pulse.installer.model.MBuildSettings;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MInclude;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInclude;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MPathValued;
import com.privavik.pulse.installer.model.parser.IModelParser;
import com.privavik.pulse.installer.model.parser.ModelParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.XMLContext;
import org.xml.sax.InputSource;

/**
 * Castor-based reader and writer for installer model files, following their includes.
 * 
 */
public class ValidatedModelMarshaller implements IModelParser {

	/**
	 * Created eagerly; the constructor is private, so callers obtain the parser only through
	 * getInstance.
	 */
	private static final ValidatedModelMarshaller instance = new ValidatedModelMarshaller();

	public static final ValidatedModelMarshaller getInstance() {
		return instance;
	}

	/**
	 * Null until the first read or write; after that getContext returns this same context every
	 * time.
	 */
	private XMLContext contextInstance;

	private ValidatedModelMarshaller() {
	}

	public void marshalInstance(MInstallerInstance instance, Writer output)
			throws MarshalException, ValidationException, IOException,
			MappingException {
		doMarshal(instance, output);
	}

	/**
	 * Writes any mapped model object to output through a StAX writer and marks the root element
	 * with the schema location; output is flushed but not closed, so the caller still owns it.
	 */
	private void doMarshal(Object instance, Writer output)
			throws IOException, MappingException, MarshalException,
			ValidationException {
		XMLContext context = getContext();
		Marshaller marshaller = context.createMarshaller();
		marshaller
				.setNoNamespaceSchemaLocation("http://downloads.installer.example/downloads/products/oneinstall/installer.xsd");
		// Castor's Writer serializer needs a JDK-internal class Java 17 no longer exports.
		XMLStreamWriter writer;
		try {
			writer = XMLOutputFactory.newInstance().createXMLStreamWriter(output);
		} catch (XMLStreamException e) {
			// StAX setup failures are wrapped so callers see the IOException they already handle
			// for other write errors.
			throw new IOException(e);
		}
		marshaller.setXmlStreamWriter(writer);
		marshaller.marshal(instance);
		// Flushed here because neither the stream writer nor output is closed in this method, so
		// buffered XML could otherwise stay unwritten.
		output.flush();
	}

	public void marshalDefinition(MInstallerDefinition definition,
			Writer output) throws MarshalException, ValidationException,
			IOException, MappingException {
		doMarshal(definition, output);
	}
	
	public void marshalInclude(MInstallerInclude include, Writer output)
			throws MarshalException, ValidationException, IOException,
			MappingException {
		doMarshal(include, output);
	}
	
	public void marshalMeta(IInstallerMeta meta, Writer output)
			throws MarshalException, ValidationException, IOException,
			MappingException {
		doMarshal(meta, output);
	}

	@Override
	public MInstallerInstance unmarshalInstance(File source) throws ModelParserException, IOException {
		// Every include, the start file's own name included, is resolved against the start file's
		// directory, not against the directory of the file that names it.
		File basedir = source.getAbsoluteFile().getParentFile();

		// setup
		MInstallerInstance root = new MInstallerInstance();
		// The start file goes in as an ordinary include, so the loop reads it like any other file.
		root.setIncludes(new ArrayList<MInclude>()); // initial set
		MInclude file = new MInclude();
		file.setSrc( source.getName() );
		root.getIncludes().add(file);

		FileSystemKeyedValueProvider provider = new FileSystemKeyedValueProvider();
		// Canonical files already read; a cycle such as a.xml including b.xml including a.xml
		// stops here instead of looping, and no file is merged twice.
		Set<File> processed = new HashSet<File>();
		
		// process
		while(root.getIncludes()!=null && !root.getIncludes().isEmpty()) {
			MInclude element = root.getIncludes().iterator().next();
			// Removing the include before reading it keeps the list shrinking even when the file
			// is skipped as already seen.
			root.getIncludes().remove( element );
			// Canonicalising makes x.xml and ./x.xml count as one file in the seen set.
			File tocheck = new File( basedir, element.getSrc() ).getCanonicalFile();
			if(!processed.contains( tocheck )) {
                processed.add( tocheck );
				BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( tocheck ), "UTF-8" ) );
				IInstallerMeta unmarshalled;
				try {
					// The file URI becomes the system id, so a parse error names the real file.
					unmarshalled = (IInstallerMeta)doUnmarshal( tocheck.toURI().toString(), new BufferedReader( reader ) );
				} finally {
					reader.close();
				}
				if(unmarshalled.getConfiguration()!=null) {
					for (MConfiguration config : unmarshalled.getConfiguration()) {
						config.init( provider );
					}
				}
				// Content builds up only by merging into root; the result is the merged root,
				// never a single parsed file.
				root.mergeWith( unmarshalled );
			}
		}
		
		return root;
	}
	
	/**
	 * Parses one document with no system id, follows no includes and sets up no provider; input is
	 * not closed here.
	 */
	@Override
    public MInstallerInstance unmarshalInstance(Reader input) throws ModelParserException,
            IOException {
        return (MInstallerInstance)doUnmarshal( null, input );
    }
	
	/**
	 * Reads exactly this one file without following its includes; if the root element maps to
	 * another model type, the cast throws ClassCastException.
	 */
	@Override
	public MInstallerInclude unmarshalInclude(File source) throws ModelParserException, IOException {
		BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( source ), "UTF-8" ) );
		try {
			return (MInstallerInclude)doUnmarshal( source.toURI().toString(), reader );
		}finally {
			reader.close();
		}
	}

    @Override
    public MInstallerInclude unmarshalInclude(Reader input) throws ModelParserException,
            IOException {
        return (MInstallerInclude)doUnmarshal( null, input );
    }

	public MInstallerDefinition unmarshalDefinition(File source) throws ModelParserException, IOException {
		File basedir = source.getAbsoluteFile().getParentFile();

		// setup
		MInstallerDefinition root = new MInstallerDefinition();
		root.setIncludes(new ArrayList<MInclude>()); // initial set
		MInclude file = new MInclude();
		file.setSrc( source.getName() );
		root.getIncludes().add(file);

		FileSystemKeyedValueProvider provider = new FileSystemKeyedValueProvider();
		Set<File> processed = new HashSet<File>();
		
		// process
		while(root.getIncludes()!=null && !root.getIncludes().isEmpty()) {
			MInclude element = root.getIncludes().iterator().next();
			root.getIncludes().remove( element );
			File tocheck = new File( basedir, element.getSrc() ).getCanonicalFile();
			if(!processed.contains( tocheck )) {
                processed.add( tocheck );					
				BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( tocheck ), "UTF-8" ) );
				IInstallerMeta unmarshalled;
				try {
					unmarshalled = (IInstallerMeta)doUnmarshal( tocheck.toURI().toString(), reader );
				} finally {
					reader.close();
				}
				if(unmarshalled.getConfiguration()!=null) {
					// The provider is handed to configurations before its base is set; the init
					// call below sets the base on this same provider object.
					for (MConfiguration config : unmarshalled.getConfiguration()) {
						config.init( provider );
					}
				}
				root.mergeWith( unmarshalled );
			}
		}
		
		// After every include is merged, the build settings' resource root, resolved against the
		// start file's directory, becomes the provider's base; with no build settings or no
		// resource root the base stays unset.
		MBuildSettings buildSettings = root.getBuildSettings();
		if(buildSettings != null) {
		    MPathValued resourceRoot = buildSettings.getResourceRoot();
		    if(resourceRoot != null) {
		        provider.init(new File(basedir, resourceRoot.getPath()));
		    }
		}

		return root;
	}

	public MInstallerDefinition unmarshalDefinition(URI source) throws ModelParserException, IOException, URISyntaxException {
		// setup
		String uri_str = URIUtil.toUnencodedString(source);
		// Splits at the last slash: for file:/a/b/def.xml the base is file:/a/b and the name
		// def.xml. A string with no slash gives idx -1, and substring then throws.
		int idx = uri_str.lastIndexOf( '/' );
		URI basedir = URIUtil.fromString( uri_str.substring( 0, idx ) );
		String srcName = uri_str.substring( idx + 1 );
		
		MInstallerDefinition root = new MInstallerDefinition();
		root.setIncludes(new ArrayList<MInclude>()); // initial set
		MInclude file = new MInclude();
		file.setSrc( srcName );
		root.getIncludes().add(file);

		URISystemKeyedValueProvider provider = new URISystemKeyedValueProvider();
		// Keys are the appended URIs as they stand, with no canonicalisation like the File
		// variant.
		Set<URI> processed = new HashSet<URI>();
		
		// process
		while(root.getIncludes()!=null && !root.getIncludes().isEmpty()) {
			MInclude element = root.getIncludes().iterator().next();
			root.getIncludes().remove( element );
			URI tocheck = URIUtil.append( basedir, element.getSrc() );
			if(!processed.contains( tocheck )) {
                processed.add( tocheck );			
				// Each include is opened through its URL, so any scheme java.net.URL can open may
				// serve the files.
				BufferedReader reader = new BufferedReader( new InputStreamReader( tocheck.toURL().openStream(), "UTF-8" ) );
				IInstallerMeta unmarshalled;
				try {
					// The unencoded form is used as system id so error messages show a readable
					// location.
					unmarshalled = (IInstallerMeta)doUnmarshal( URIUtil.toUnencodedString(tocheck), reader );
				} finally {
					reader.close();
				}
				if(unmarshalled.getConfiguration()!=null) {
					for (MConfiguration config : unmarshalled.getConfiguration()) {
						config.init( provider );
					}
				}
				root.mergeWith( unmarshalled );
			}
		}
		
		MBuildSettings buildSettings = root.getBuildSettings();
		if(buildSettings != null) {
		    MPathValued resourceRoot = buildSettings.getResourceRoot();
		    if(resourceRoot != null) {
		        // The resource root is appended to the base URI, the same way includes are
		        // resolved.
		        provider.init( URIUtil.append( basedir, resourceRoot.getPath() ) );
		    }
		}

		return root;
	}

    public MInstallerDefinition unmarshalDefinition(Reader source) throws ModelParserException,
            IOException {
        return (MInstallerDefinition)doUnmarshal( null, source );
    }
	
	/**
	 * Parses one document strictly: unknown attributes or elements fail, whitespace is kept and
	 * the Castor namespace maps onto the model package. Each of the three Castor failures is
	 * rethrown as ModelParserException carrying systemid, which is null for Reader input.
	 */
	private Object doUnmarshal(String systemid, Reader align) throws ModelParserException, IOException {
		try {
			XMLContext context = getContext();
			Unmarshaller unmarshaller = context.createUnmarshaller();
			unmarshaller.setIgnoreExtraAttributes( false );
			unmarshaller.setIgnoreExtraElements( false );
			unmarshaller.setWhitespacePreserve( true );
            unmarshaller.addNamespaceToPackageMapping( "http://castor.exolab.org/", "com.privavik.pulse.installer.model" );
			InputSource input = new InputSource( align );
			input.setSystemId( systemid );
			return unmarshaller.unmarshal( input );
		} catch (MappingException e) {
			throw new ModelParserException( systemid, e );
		} catch (MarshalException e) {
			throw new ModelParserException( systemid, e );
		} catch (ValidationException e) {
			throw new ModelParserException( systemid, e );
		}
	}
	
	/**
	 * The mapping is loaded through the model classes' own class loader, so castor.xml and the
	 * mapped classes are found where the model lives. The context is cached only after loading
	 * succeeds, so a failed load is retried on the next call.
	 */
	private XMLContext getContext() throws IOException, MappingException {
		if(contextInstance!=null) return contextInstance;
		
		XMLContext context = new XMLContext();
		
		// Makes marshalled XML indented.
		context.setProperty( "org.exolab.castor.indent", "true" );
	    
	    ClassLoader loader = MInstallerDefinition.class.getClassLoader();
	    Mapping mapping = new Mapping( loader );
	    mapping.loadMapping( loader.getResource( "com/privavik/pulse/installer/model/castor.xml" ) );
	    context.addMapping( mapping );

		contextInstance = context;
		
		return context;
	}

	/**
	 * Merges several start files into one root and advances the monitor once per start file.
	 * Configurations here are given no provider.
	 */
	public IInstallerMeta unmarshalAll(File[] source, IProgressMonitor monitor) throws ModelParserException, IOException {
		final int steps = source.length;
		SubMonitor progress = SubMonitor.convert( monitor, "Unmarshalling", steps );
		
		MInstallerDefinition root = new MInstallerDefinition();
		root.setIncludes(new ArrayList<MInclude>()); // initial set
		boolean definitionFound = false;
		for (File cfg : source) {						
			// Includes are resolved against each start file's own directory.
			File basedir = cfg.getAbsoluteFile().getParentFile();
		
			// initial set
			MInclude file = new MInclude();
			file.setSrc( cfg.getName() );
			root.getIncludes().add(file);
	
			// process everything
			Set<File> processed = new HashSet<File>();
			while(root.getIncludes()!=null && !root.getIncludes().isEmpty()) {
				MInclude element = root.getIncludes().iterator().next();
				root.getIncludes().remove( element );
				File tocheck = new File( basedir, element.getSrc() ).getCanonicalFile();
				if(!processed.contains( tocheck )) {
	                processed.add( tocheck );
					BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( tocheck ), "UTF-8" ) );
					IInstallerMeta unmarshalled;
					try {
						unmarshalled = (IInstallerMeta)doUnmarshal( tocheck.toURI().toString(), reader);
						// Any file that parses as a definition, start file or include, makes the
						// result a definition.
						if(unmarshalled instanceof MInstallerDefinition) {
						    definitionFound = true;
						}
					} finally {
						reader.close();
					}
					root.mergeWith( unmarshalled );
				}
			}
			
			progress.worked( 1 );
		}
		// With no definition found, only the merged configuration and sequences are copied into a
		// new include; any other merged content is not carried over.
		if(definitionFound) return root;
		MInstallerInclude include = new MInstallerInclude();
		include.setConfiguration( root.getConfiguration() );
		include.setSequences( root.getSequences() );
		return include;
	}
}
