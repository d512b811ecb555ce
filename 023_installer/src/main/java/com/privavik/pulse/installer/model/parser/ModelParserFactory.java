/*
 * Creates model parsers, preferring a validating parser that is loaded by reflection from a
 * separate OSGi bundle. newParser falls back to UnvalidatedModelParser when that bundle is absent
 * or its getInstance returns null. Any reflection failure surfaces as ModelParserException rather
 * than a fallback.
 */
package com.privavik.pulse.installer.model.parser;

import com.privavik.pulse.installer.model.parser.internal.UnvalidatedModelParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class ModelParserFactory {

	/**
	 * The private constructor blocks instantiation; all access goes through the static methods.
	 */
	private ModelParserFactory() {
		; // intentionally left blank
	}

	public static IModelParser newParser() throws ModelParserException {
		IModelParser parser = newValidatedParser();
		if (parser == null) {
			parser = newUnvalidatedParser();
		}

		return parser;
	}

	public static IModelParser newUnvalidatedParser()
			throws ModelParserException {
		return new UnvalidatedModelParser();
	}

	public static IModelParser newValidatedParser() throws ModelParserException {
		try {
			// Platform.getBundle returns null when no bundle with this symbolic name is available,
			// which is the only path to a null result before invoking.
			Bundle installerBundle = Platform
					.getBundle("com.privavik.pulse.installer.validation");
			if (installerBundle == null)
				return null;
			Class<?> validatedParserClass = installerBundle
					.loadClass("com.privavik.pulse.installer.validation.ValidatedModelMarshaller");
			// The loaded class must declare a public no-argument method named getInstance; invoke
			// is given null because that method is static.
			Method getInstanceMethod = validatedParserClass.getMethod("getInstance");

			// The returned object must implement IModelParser, or the cast throws.
			return (IModelParser) getInstanceMethod.invoke(null);
		} catch (ClassNotFoundException e) {
			// Every reflection failure is wrapped with the same message, so the detail is carried
			// only by the cause.
			throw new ModelParserException(
					"Failure loading validating parser (ValidatedModelMarshaller)",
					e);
		} catch (IllegalAccessException e) {
			throw new ModelParserException(
					"Failure loading validating parser (ValidatedModelMarshaller)",
					e);
		} catch (SecurityException e) {
			throw new ModelParserException(
					"Failure loading validating parser (ValidatedModelMarshaller)",
					e);
		} catch (NoSuchMethodException e) {
			throw new ModelParserException(
					"Failure loading validating parser (ValidatedModelMarshaller)",
					e);
		} catch (IllegalArgumentException e) {
			throw new ModelParserException(
					"Failure loading validating parser (ValidatedModelMarshaller)",
					e);
		} catch (InvocationTargetException e) {
			throw new ModelParserException(
					"Failure loading validating parser (ValidatedModelMarshaller)",
					e);
		}
	}

}
