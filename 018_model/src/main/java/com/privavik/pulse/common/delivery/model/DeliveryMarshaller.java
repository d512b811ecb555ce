/*
 * Serializes objects to XML and reads them back with JAXB, through one shared instance. Every
 * marshal and unmarshal path first asks newContext for a JAXBContext keyed by the object's class
 * or the expected class. newContext builds that context under a substitute thread context class
 * loader and caches it, and each call then makes its own Marshaller or Unmarshaller from it. The
 * stream and byte-array paths use UTF-8. Unmarshalling can validate against an XSD named by a
 * StrictSchema annotation on the expected type, and JAXB and schema failures surface as
 * DeliverySerializationException.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.internal.Activator;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DeliveryMarshaller {

	/**
	 * Created eagerly when the class loads; getInstance hands out this one object, so the context
	 * cache below is shared by all callers.
	 */
	private static DeliveryMarshaller instance = new DeliveryMarshaller();
	private DeliveryClassLoader classloader;

	/**
	 * Installed as the thread context class loader only while a JAXBContext is being created.
	 * Class loading, bulk resource lookup and assertion settings go straight to the wrapped
	 * loader; only the JAXB provider service file is redirected to the bundle entry obtained
	 * through Activator.
	 */
	private class DeliveryClassLoader extends ClassLoader {
		
		private ClassLoader delegate;
		
		public DeliveryClassLoader(ClassLoader cl) {
			this.delegate = cl;
		}
		
		@Override
		public Class<?> loadClass(String name) throws ClassNotFoundException {
			return delegate.loadClass(name);
		}
		
		@Override
		public URL getResource(String name) {
			// When Activator.getBundle() returns null, the lookup falls back to the wrapped
			// loader.
			if (name.equals("META-INF/services/javax.xml.bind.JAXBContext") && Activator.getBundle() != null) {
				return Activator.getBundle().getEntry(name);
			}
			return delegate.getResource(name);
		}
		
		@Override
		public Enumeration<URL> getResources(String name) throws IOException {
			return delegate.getResources(name);
		}
		
		@Override
		public InputStream getResourceAsStream(String name) {
			if (name.equals("META-INF/services/javax.xml.bind.JAXBContext")) {
				// Any exception while opening the bundle entry is logged as a warning, and the
				// lookup then falls through to the wrapped loader instead of failing.
				try {
					if (Activator.getBundle() != null) {
						return Activator.getBundle().getEntry(name).openStream();
					}
				} catch (Exception e) {
					DeliveryLog.io().log(Level.WARNING, "Unable to open JAXB context stream", e);
				}
			}
			return delegate.getResourceAsStream(name);
		}
		
		@Override
		public synchronized void setDefaultAssertionStatus(boolean enable) {
			delegate.setDefaultAssertionStatus(enable);
		}
		
		@Override
		public synchronized void setPackageAssertionStatus(String packageName,
				boolean enable) {
			delegate.setPackageAssertionStatus(packageName, enable);
		}
		
		@Override
		public synchronized void setClassAssertionStatus(String className,
				boolean enable) {
			delegate.setClassAssertionStatus(className, enable);
		}
		
		@Override
		public synchronized void clearAssertionStatus() {
			delegate.clearAssertionStatus();
		}
	}

	/**
	 * Maps a root class to its built context. Each map call is synchronized, but newContext does
	 * its get and its put as separate steps, so two threads that miss at the same time may each
	 * build a context; the map keeps the later one.
	 */
	private Map<Class<?>, JAXBContext> cachedContexts = Collections
			.synchronizedMap(new HashMap<Class<?>, JAXBContext>());

	private DeliveryMarshaller() {
		// Wraps the loader that loaded this class, so JAXB finds its classes and resources through
		// this module's loader.
		classloader = new DeliveryClassLoader(getClass().getClassLoader());
	}

	public static DeliveryMarshaller getInstance() {
		return instance;
	}

	/**
	 * Writes indented XML into the caller's writer; the byte encoding is the writer's, and the
	 * writer is left open. Each call makes a new Marshaller from the cached context.
	 */
	public <E> void marshalToUTF8Writer(E objectToSerialize, Writer writer)
			throws DeliverySerializationException {
		try {
			Class<?> objectClass = objectToSerialize.getClass();
			JAXBContext context = newContext(objectClass);

			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(objectToSerialize, writer);
		} catch (JAXBException e) {
			throw new DeliverySerializationException(e);
		}
	}

	public <E> void marshalToOutputStream(E objectToSerialize,
			OutputStream output) throws DeliverySerializationException {
		try {
			// Wraps the output in a 64 KiB buffer and a UTF-8 writer. UTF-8 is a standard charset
			// on every Java platform, so the encoding catch is not expected to run.
			marshalToUTF8Writer(objectToSerialize, new OutputStreamWriter(
					new BufferedOutputStream(output, 64 * 1024), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new DeliverySerializationException(e);
		}
	}

	public <E> byte[] marshalToByteArray(E objectToSerialize)
			throws DeliverySerializationException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		marshalToOutputStream(objectToSerialize, stream);
		return stream.toByteArray();
	}

	public <E> void marshalToFile(E objectToSerialize, File file)
			throws DeliverySerializationException {
		// A bare file name has no parent, so directory creation is skipped for it; otherwise
		// missing parent directories are created before JAXB opens the file.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}

		try {
			Class<?> objectClass = objectToSerialize.getClass();
			JAXBContext context = newContext(objectClass);
			Marshaller marshaller = context.createMarshaller();

			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(objectToSerialize, file);
		} catch (JAXBException e) {
			throw new DeliverySerializationException(e);
		}
	}

	public <E> E unmarshalFromUTF8Reader(Class<E> expectedType, Reader reader,
			boolean validate) throws DeliverySerializationException {
		// Characters are read straight from the reader, and no decoding happens here.
		return unmarshalFrom(expectedType, new InputSource(reader), validate);
	}

	public <E> E unmarshalFromByteArray(Class<E> expectedType, byte[] bytes,
			boolean validate) throws DeliverySerializationException {
		return unmarshalFromInputStream(expectedType, new ByteArrayInputStream(
				bytes), validate);
	}

	public <E> E unmarshalFromInputStream(Class<E> expectedType,
			InputStream input, boolean validate)
			throws DeliverySerializationException {
		try {
			// The bytes are decoded as UTF-8 before the parser sees them, because InputSource is
			// given a character stream; an encoding named in the XML declaration does not change
			// that.
			return unmarshalFrom(expectedType, new InputSource(
					new InputStreamReader(new BufferedInputStream(input,
							64 * 1024), "UTF-8")), validate);
		} catch (UnsupportedEncodingException e) {
			throw new DeliverySerializationException(e);
		}
	}

	private <E> E unmarshalFrom(Class<E> expectedType, InputSource input,
			boolean validate) throws DeliverySerializationException {
		try {
			// With validate false, or with no StrictSchema on expectedType, no schema is set and
			// any document the context can map is accepted.
			JAXBContext context = newContext(expectedType);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// The schema is set as in unmarshalFromFile.
			if (validate) {
				StrictSchema strictSchema = expectedType
						.getAnnotation(StrictSchema.class);
				if (strictSchema != null) {
					URL resource = expectedType.getClassLoader().getResource(
							strictSchema.resource());
					if (resource == null) {
						throw new DeliverySerializationException(
								"Unable to load the Schema Definition defined on "
										+ expectedType.getSimpleName());
					}
					// getSchemeSpecificPart decodes the URI, so file:/opt/m/schema.xsd becomes the
					// path /opt/m/schema.xsd.
					File schemaDef = new File(resource.toURI().getSchemeSpecificPart());
					if (!schemaDef.isFile()) {
						throw new DeliverySerializationException(
								"The Schema Definition defined on "
										+ expectedType.getSimpleName()
										+ " doesn't exist");
					}
					SchemaFactory sf = SchemaFactory
							.newInstance("http://www.w3.org/2001/XMLSchema");
					unmarshaller.setSchema(sf.newSchema(schemaDef));
				}
			}
			// The cast to E is unchecked; the object returned is whatever JAXB maps the root
			// element to.
			return (E) unmarshaller.unmarshal(input);

		} catch (JAXBException e) {
			throw new DeliverySerializationException(e);
		} catch (SAXException e) {
			throw new DeliverySerializationException(e);
		} catch (URISyntaxException e) {
			throw new DeliverySerializationException(e);
		}
	}

	public <E> E unmarshalFromFile(Class<E> expectedType, File file,
			boolean validate) throws DeliverySerializationException {
		E model = null;
		try {
			JAXBContext context = newContext(expectedType);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			if (validate) {
				StrictSchema strictSchema = expectedType
						.getAnnotation(StrictSchema.class);
				if (strictSchema != null) {
					// The XSD is looked up through the expected type's own class loader. Its URL,
					// decoded, must name a plain file on disk, so a resource inside an archive
					// fails the isFile check below.
					URL resource = expectedType.getClassLoader().getResource(
							strictSchema.resource());
					if (resource == null) {
						throw new DeliverySerializationException(
								"Unable to load the Schema Definition defined on "
										+ expectedType.getSimpleName());
					}
					File schemaDef = new File(resource.toURI().getSchemeSpecificPart());
					if (!schemaDef.isFile()) {
						throw new DeliverySerializationException(
								"The Schema Definition defined on "
										+ expectedType.getSimpleName()
										+ " doesn't exist");
					}
					SchemaFactory sf = SchemaFactory
							.newInstance("http://www.w3.org/2001/XMLSchema");
					Schema schema = sf.newSchema(schemaDef);
					unmarshaller.setSchema(schema);
				}
			}
			// Unmarshals directly from the file, so the parser takes the encoding from the file
			// itself rather than being forced to UTF-8.
			model = (E) unmarshaller.unmarshal(file);
		} catch (JAXBException e) {
			// Schema violations arrive as a JAXBException linked to a SAXParseException, and only
			// its message is kept in a readable error. Other JAXB failures, and any SAXException
			// raised while building the schema, are wrapped as they are.
			if (e.getLinkedException() instanceof SAXParseException)
				throw new DeliverySerializationException(
						"XML does not confirm to the XSD provided, validate the XML using your preferred XML editor: \n"
								+ e.getLinkedException().getMessage());
			throw new DeliverySerializationException(e);
		} catch (SAXException e) {
			throw new DeliverySerializationException(e);
		} catch (URISyntaxException e) {
			throw new DeliverySerializationException(e);
		}
		return model;
	}

	/**
	 * Public access to the same cached contexts that the marshal and unmarshal methods use.
	 */
	public <E> JAXBContext getContext(Class<E> objectToSerialize)
			throws JAXBException {
		return newContext(objectToSerialize);
	}

	protected <E> JAXBContext newContext(Class<E> objectToSerialize)
			throws JAXBException {
		// A cache hit returns at once, so the class loader swap below runs only when a class has
		// no context in the cache yet.
		JAXBContext context = cachedContexts.get(objectToSerialize);
		if (context != null) {
			return context;
		}
		
		ClassLoader currentThreadCl = Thread.currentThread()
				.getContextClassLoader();
		try {
			
			// JAXBContext.newInstance looks up its provider through the thread context class
			// loader, so the substitute loader is set for the length of this call only.
			Thread.currentThread().setContextClassLoader(classloader);
			context = JAXBContext.newInstance(objectToSerialize);
		} finally {
			// Restored in finally, so a failed newInstance does not leave the substitute loader on
			// the calling thread; such a failure throws before the put, and nothing is cached.
			Thread.currentThread().setContextClassLoader(currentThreadCl);
		}
		cachedContexts.put(objectToSerialize, context);
		return context;
	}
}
