package com.privavik.pulse.installer.context.base.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Generic reflective API accessor.
 */
public class APIAccessor {

	/**
	 * Resolves an API method by its name and expected return type.
	 * 
	 * @param baseClass
	 *            the base class for the API.
	 * @param methodName
	 *            the method name.
	 * @param returnType
	 *            the expected return type.
	 * @param params
	 *            the expected method parameter types.
	 * @return the accessor method or <code>null</code>
	 */
	protected static Method getRequiredMethod(Class<?> baseClass,
			String methodName, Class<?> returnType, Class<?>... params)
			throws SecurityException, NoSuchMethodException {
		// getDeclaredMethod sees only methods declared on baseClass itself, not inherited ones. An
		// unknown name or signature throws NoSuchMethodException.
		Method method = baseClass.getDeclaredMethod(methodName, params);
		// The return type must be exactly equal, not merely assignable. A mismatch yields null
		// rather than an exception.
		if (method.getReturnType().equals(returnType)) {
			// Made accessible so that non-public declarations can be invoked too.
			method.setAccessible(true);
			return method;
		}
		return null;
	}

	/**
	 * Invokes an accessor method.
	 * 
	 * @param method
	 *            the accessor method.
	 * @param instance
	 *            the method instance (or <code>null</code>).
	 * @param params
	 *            method parameters.
	 * @return method result
	 */
	protected static Object invokeMethod(Method method, Object instance,
			Object... params) throws InvocationTargetException {
		try {
			// An exception thrown by the target itself comes back wrapped in
			// InvocationTargetException. Argument and access problems are rethrown as the
			// unchecked FilesAPIException.
			return method.invoke(instance, params);
		} catch (IllegalArgumentException e) {
			throw new FilesAPIException(MessageFormat.format(
					"Could not invoke {0} on object {1}", method, instance) //$NON-NLS-1$
			, e);
		} catch (IllegalAccessException e) {
			throw new FilesAPIException(MessageFormat.format(
					"Could not invoke {0} on object {1}", method, instance) //$NON-NLS-1$
			, e);
		}
	}

	/**
	 * Resolves an API constructor by its parameter types.
	 * 
	 * @param msg
	 *            the status used to report errors.
	 * @param baseClass
	 *            the base class for the API.
	 * @param params
	 *            the expected constructor parameter types.
	 * @return a constructor or <code>null</code>
	 */
	protected static <E> Constructor<E> getRequiredConstructor(MultiStatus msg,
			Class<E> baseClass, Class<?>... params) {
		try {
			// Any lookup failure is merged into msg as an error and null is returned. Callers must
			// check the result or msg.
			Constructor<E> constructor = baseClass.getDeclaredConstructor(params);
			constructor.setAccessible(true);
			return constructor;
		} catch (Exception e) {
			msg.merge(new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", //$NON-NLS-1$
					MessageFormat.format("Could not find constructor {0}({1})", //$NON-NLS-1$
							baseClass.getName(), Arrays.asList(params)), e));
		}
		return null;
	}

	/**
	 * Invokes a constructor.
	 * 
	 * @param m
	 *            the constructor to invoke.
	 * @param args
	 *            constructor parameters.
	 * @return the constructed instance.
	 */
	protected static <E> E invokeConstructor(Constructor<E> m, Object... args)
			throws InvocationTargetException {
		try {
			// An exception raised inside the constructor surfaces as InvocationTargetException.
			// The other failures become FilesAPIException.
			return m.newInstance(args);
		} catch (IllegalArgumentException e) {
			throw new FilesAPIException(MessageFormat.format(
					"Could not invoke the constructor of {0}", m) //$NON-NLS-1$
			, e);
		} catch (InstantiationException e) {
			throw new FilesAPIException(MessageFormat.format(
					"Could not invoke the constructor of {0}", m) //$NON-NLS-1$
			, e);
		} catch (IllegalAccessException e) {
			throw new FilesAPIException(MessageFormat.format(
					"Could not invoke the constructor of {0}", m) //$NON-NLS-1$
			, e);
		}
	}

}
