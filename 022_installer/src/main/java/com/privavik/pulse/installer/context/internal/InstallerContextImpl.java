/*
 * Holds one shared string-keyed data map and a registry of typed-context implementation classes
 * read from the extension registry. Callers get scoped providers from scopedContext, and each
 * provider's getContext goes to getContextForScope. That method checks that the requesting scope
 * declares the wanted interface through its annotations. It then reuses or creates one instance
 * per interface, and parent-aware contexts are wrapped once per provider. Each created context
 * gets its own provider and a view of the shared map whose keys are prefixed with its interface
 * name. Branch contexts share the data and the class registry but build fresh instances.
 */
package com.privavik.pulse.installer.context.internal;

import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IDynamicKeyScopes;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IParentAwareTypedContext;
import com.privavik.pulse.installer.context.IRawDataContextProvider;
import com.privavik.pulse.installer.context.IScopeKeysOverrideable;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.exception.InvalidTypedContextException;
import com.privavik.pulse.installer.exception.NoTypedContextException;
import com.privavik.pulse.installer.exception.SelfNotPermittedForWrapperException;
import com.privavik.pulse.installer.exception.UndeclaredTypedContextException;
import com.privavik.pulse.installer.exception.WrongContainerTypeException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.module.Module;

import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class InstallerContextImpl implements IBaseContextProvider, IRawDataContextProvider {

	/**
	 * Implementation classes loaded at construction. A branch shares this set by reference. It is
	 * a HashSet, so when several classes implement one interface the order in which they are tried
	 * is unspecified.
	 */
	protected Set<Class<? extends ITypedContext>> availableContexts;
	/**
	 * Keyed by the requested interface. One instance can sit under several keys once it has been
	 * found through a super-interface. Branches start with an empty map, so they create their own
	 * instances over the same data.
	 */
	protected Map<Class<? extends ITypedContext>, ITypedContext> instantiatedContexts = new HashMap<Class<? extends ITypedContext>, ITypedContext>();
	/**
	 * Backing store for every typed context's values under prefixed keys. It is shared by
	 * reference with branches and with contexts built from another provider's map.
	 */
	protected final Map<String, Object> data;
	private final ISequenceMachine machine;
	
	private IContainer container;

	public InstallerContextImpl(ISequenceMachine machine) {
		this.machine = machine;
		// A TreeMap keeps keys sorted, so logDataTo prints them in key order.
		data = new TreeMap<String, Object>();
		loadMappingsFromExtensionRegistry();
	}

	public InstallerContextImpl(ISequenceMachine machine, IScopedContextProvider toParse) {
		this.machine = machine;
		// toParse must be one of the inner providers, or the cast fails. The new instance reuses
		// that provider's map rather than copying it.
		data = ((AbstractInstallerContext) toParse).getData();
		loadMappingsFromExtensionRegistry();
	}

	public InstallerContextImpl(ISequenceMachine machine, Map<String, Object> data) {
		this.machine = machine;
		this.data = data;
		loadMappingsFromExtensionRegistry();
	}

	/**
	 * The extension registry is not read again here. The data map and class set are shared, but
	 * the instance cache starts empty.
	 */
	public InstallerContextImpl(InstallerContextImpl parent, IContainer container,
			ISequenceMachine machine) {
		this.machine = machine;
		this.data = parent.data;
		this.availableContexts = parent.availableContexts;
		this.container = container;
	}
	
	public ISequenceMachine getSequenceMachine() {
		return machine;
	}

	private void loadMappingsFromExtensionRegistry() {
		availableContexts = new HashSet<Class<? extends ITypedContext>>();
		// A contribution whose class cannot be loaded is logged and skipped, so it only drops that
		// one class.
		for (IConfigurationElement el : Platform
				.getExtensionRegistry()
				.getConfigurationElementsFor(
						"com.privavik.pulse.installer.common.typedContext")) { //$NON-NLS-1$
			try {
				availableContexts.add((Class<? extends ITypedContext>) Platform
						.getBundle(el.getContributor().getName()).loadClass(
								el.getAttribute("class"))); //$NON-NLS-1$
			} catch (Exception e) {
				InstallLog
						.extensions()
						.log(Level.WARNING,
								"Unable to find " + el.getAttribute("class") + " from " + el.getContributor().getName(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								e);
			}
		}
	}

	/**
	 * Synchronized on this instance, so lookups and creation from all providers of this context
	 * run one at a time. The lock is reentrant, which lets a context's init request other
	 * contexts.
	 */
	protected synchronized <E extends ITypedContext> E getContextForScope(
			Class<E> clazz, Object scope, AbstractInstallerContext scopeImpl, String[] keyScopes,
			IContainer container, ISequenceMachine machine) {
		// Only interfaces can be requested. A concrete class throws before any lookup.
		if (clazz.isInterface() == false) {
			throw new InvalidTypedContextException(clazz.getName());
		}
		boolean foundDeclared = false;
		Class<?> scopeClass = scope.getClass();

		// Each of the three annotation kinds is checked, and a declaration through any one of them
		// is enough.
		foundDeclared |= validateContextDeclaration(scopeClass,
				ContextConsumer.class, clazz);
		foundDeclared |= validateContextDeclaration(scopeClass,
				ContextOptionalConsumer.class, clazz);
		foundDeclared |= validateContextDeclaration(scopeClass,
				ContextProvider.class, clazz);

		if (!foundDeclared) {
			throw new UndeclaredTypedContextException(clazz.getName()
					+ " is not declared on " + scopeClass.getName()); //$NON-NLS-1$
		}

		if (instantiatedContexts.containsKey(clazz)) {
			return wrapIfNeeded(clazz, (E) instantiatedContexts.get(clazz), scopeImpl);
		}

		// see if it already exists as another inherited type
		for (ITypedContext context : instantiatedContexts.values()) {
			if (clazz.isInstance(context)) {
				instantiatedContexts.put(clazz, context);
				return wrapIfNeeded(clazz, (E) context, scopeImpl);
			}
		}

		// time to create
		Exception lastException = null;
		
		// The first registered class that is assignable, can be instantiated and inits without
		// error wins. A failure moves on to the next candidate.
		for (Class<? extends ITypedContext> ctxClazz : availableContexts) {
			if (clazz.isAssignableFrom(ctxClazz)) {
				try {
					ITypedContext created = ctxClazz.newInstance();
					// Caching happens before init, so a lookup for the same interface on this
					// thread during init finds the instance that is still being set up.
					instantiatedContexts.put(clazz, created);

					// The new context's provider uses the context itself as the scope, so its own
					// annotations govern what it may request. It reuses the caller's key scopes,
					// container and machine.
					created
							.init(
									new ContextScopedInstallerContext(created, keyScopes, container, machine),
									new InstallerContextDataProvider(this, makePrefix(clazz)));

					return wrapIfNeeded(clazz, (E) created, scopeImpl);
				} catch (Exception e) {
					InstallLog
							.extensions()
							.log(
								Level.WARNING,
								"Unable to instantiate " + ctxClazz.getName(), //$NON-NLS-1$
								e);
					// Every key pointing at the failed instance is removed, including
					// super-interface keys added during its init.
					ITypedContext broken = instantiatedContexts.remove(clazz);
					if (broken != null) {
						instantiatedContexts.values().removeAll(Collections.singleton(broken));
					}
					lastException = e;
				}
			}
		}

		// The cause is the last creation failure, or null when no registered class implemented the
		// interface.
		throw new NoTypedContextException(clazz.getName(), lastException);
	}

	/**
	 * A parent-aware context gets one wrapper per provider and interface, cached in that
	 * provider's wrappers map. A wrapper that is the base itself is rejected.
	 */
	private <E extends ITypedContext> E wrapIfNeeded(Class<E> clazz, E base, AbstractInstallerContext scopeImpl) {
		if (base instanceof IParentAwareTypedContext) {
			synchronized (scopeImpl.wrappers) {
				ITypedContext wrapper = scopeImpl.wrappers.get(clazz);
				if (wrapper != null) {
					return (E) wrapper;
				}
				
				wrapper = ((IParentAwareTypedContext) base).wrapWithParentContext(scopeImpl);
				if (wrapper == base) {
					throw new SelfNotPermittedForWrapperException();
				}
				scopeImpl.wrappers.put(clazz, wrapper);
				
				return (E) wrapper;
			}
		} else {
			return base;
		}
	}
	
	/**
	 * True when any class named by this annotation on the scope's type hierarchy leads to ctx.
	 */
	private boolean validateContextDeclaration(Class<?> scope,
			Class<? extends Annotation> annotationType,
			Class<? extends ITypedContext> ctx) {
		for (Class<? extends ITypedContext> clazz : findAllAnnotations(scope,
				annotationType)) {
			if (hasDeclaredContext(ctx, clazz)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * value() is read by reflection, so any annotation with a Class array value works here.
	 */
	private Set<Class<? extends ITypedContext>> findAllAnnotations(
			Class<?> scope, Class<? extends Annotation> annotationType) {
		Method value;
		try {
			value = annotationType.getMethod("value");
		} catch (Exception e) {
			throw new IllegalArgumentException(annotationType.getName()
					+ " does not declare value()");
		}

		List<Class<?>> pending = new ArrayList<Class<?>>();
		pending.add(scope);

		Set<Class<?>> seen = new HashSet<Class<?>>();

		Set<Class<? extends ITypedContext>> foundClasses = new HashSet<Class<? extends ITypedContext>>();
		while (!pending.isEmpty()) {
			// This walks the type breadth-first over superclasses and interfaces. Types are marked
			// seen only when taken off the queue, so a type reached by two paths can be visited
			// twice. The result set removes the duplicates.
			Class<?> current = pending.remove(0);
			seen.add(current);
			if (current.getSuperclass() != null
					&& !seen.contains(current.getSuperclass())) {
				pending.add(current.getSuperclass());
			}

			if (current.getInterfaces() != null) {
				for (Class<?> iface : current.getInterfaces()) {
					if (!seen.contains(iface)) {
						pending.add(iface);
					}
				}
			}

			Annotation a = current.getAnnotation(annotationType);
			if (a != null) {
				Class<? extends ITypedContext>[] refs;
				try {
					refs = ((Class<? extends ITypedContext>[]) value.invoke(a));
				} catch (Exception e1) {
					throw new IllegalArgumentException(annotationType.getName()
							+ " could not have value() invoked", e1);
				}
				
				// A null value array adds nothing.
				if (refs != null) {
					foundClasses.addAll(Arrays.asList(refs));
				}
			}
		}

		return foundClasses;
	}

	/**
	 * Same walk as findAllAnnotations, but it returns the annotation instances found on each type.
	 */
	private <E extends Annotation> Set<E> findAnnotations(
			Class<?> scope, Class<E> annotationType) {
		List<Class<?>> pending = new ArrayList<Class<?>>();
		pending.add(scope);

		Set<Class<?>> seen = new HashSet<Class<?>>();

		Set<E> foundAnnotations = new HashSet<E>();
		
		while (!pending.isEmpty()) {
			Class<?> current = pending.remove(0);
			seen.add(current);
			if (current.getSuperclass() != null
					&& !seen.contains(current.getSuperclass())) {
				pending.add(current.getSuperclass());
			}

			if (current.getInterfaces() != null) {
				for (Class<?> iface : current.getInterfaces()) {
					if (!seen.contains(iface)) {
						pending.add(iface);
					}
				}
			}

			E a = current.getAnnotation(annotationType);
			if (a != null) {
				foundAnnotations.add(a);
			}
		}

		return foundAnnotations;
	}

	private boolean hasDeclaredContext(Class<? extends ITypedContext> ctx,
			Class<? extends ITypedContext> consumer) {
		List<Class<? extends ITypedContext>> pending = new ArrayList<Class<? extends ITypedContext>>();
		pending.add(consumer);

		Set<Class<? extends ITypedContext>> seen = new HashSet<Class<? extends ITypedContext>>();
		while (!pending.isEmpty()) {
			Class<? extends ITypedContext> d = pending.remove(0);
			if (d.equals(ctx)) {
				return true;
			}

			seen.add(d);
			ContextConsumer annotation = d
					.getAnnotation(ContextConsumer.class);
			if (annotation != null) {
				for (Class<? extends ITypedContext> refd : annotation.value()) {
					if (!seen.contains(refd)) {
						pending.add(refd);
					}
				}
			}

			ContextOptionalConsumer oannotation = d
					.getAnnotation(ContextOptionalConsumer.class);
			if (oannotation != null) {
				for (Class<? extends ITypedContext> refd : oannotation.value()) {
					if (!seen.contains(refd)) {
						pending.add(refd);
					}
				}
			}
		}

		return false;
	}

	private <E> String makePrefix(Class<E> clazz) {
		// For a.b.IFoo this gives "a.b.ifoo.", so key "agent" is stored as "a.b.ifoo.agent".
		return clazz.getName().toLowerCase() + "."; //$NON-NLS-1$
	}
	
	public void setContainer(IContainer container) {
		this.container = container;
	}
	
	/**
	 * Returns the stored container without the type and declaration checks that the scoped
	 * providers make.
	 */
	public <E extends IContainer> E getContainer(Class<E> containerType) {
		return (E) container;
	}
	
	/**
	 * A new provider is made per call, so its wrapper cache is empty. It takes the container held
	 * at the moment of the call.
	 */
	public IScopedContextProvider scopedContext(IContextScope scopeObject, String[] keyScopes) {
		return new CallerScopedInstallerContext(scopeObject, keyScopes, container, machine);
	}
	
	@Override
	public void logDataTo(PrintStream stream) {
		// Locks the shared map while printing. A value whose toString throws is shown as the
		// exception instead of ending the dump.
		synchronized (data) {
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				String toShow;
				try {
					Object val = entry.getValue();
					if (val != null) {
						toShow = '[' + val.toString() + ']';
					} else {
						toShow = "null";
					}
				} catch (Throwable t) {
					toShow = "ex: " + t.toString();
				}
				stream.println("-- " + entry.getKey() + " = " + toShow);
			}
		}
	}

	public Map<String, Object> getData() {
		return data;
	}
	
	/**
	 * Per-provider state: wrapper cache, container and machine. setContainer here changes only
	 * this provider.
	 */
	private abstract class AbstractInstallerContext implements IScopedContextProvider, IDynamicKeyScopes {
		protected Map<Class<? extends ITypedContext>, ITypedContext> wrappers = new HashMap<Class<? extends ITypedContext>, ITypedContext>();
		protected IContainer container;
		protected ISequenceMachine sequenceMachine;
		
		protected AbstractInstallerContext(IContainer container, ISequenceMachine machine) {
			this.container = container;
			this.sequenceMachine = machine;
		}

		@Override
		public void setContainer(IContainer container) {
			this.container = container;
		}
		
		@Override
		public ISequenceMachine getSequenceMachine() {
			return sequenceMachine;
		}
		
		@Override
		public <E extends IContainer> E getContainer(Class<E> containerType) {
			// A null container fails isInstance, and the message then reports "null".
			if (!containerType.isInstance(container)) {
				throw new WrongContainerTypeException(containerType.getSimpleName() + " expected; actual is " + (container == null ? "null" : container.getClass().getSimpleName()));
			}
			
			validateContainerDeclaration(containerType);
			
			return (E) container;
		}

		@Override
		public IScopedContextProvider scopedContext(
				IContextScope scopeObject, String[] keyScopes) {
			// Nested scopes come from the outer instance and take its container, not one set on
			// this provider.
			return InstallerContextImpl.this.scopedContext(scopeObject, keyScopes);
		}
		
		/**
		 * No check by default; only the caller-scoped provider checks declarations.
		 */
		protected void validateContainerDeclaration(Class<? extends IContainer> containerType) {
			
		}
		
		public Map<String, Object> getData() {
			return data;
		}
	}
	
	/**
	 * Provider for a caller object, such as a module, whose annotations decide which contexts and
	 * containers it may request.
	 */
	private final class CallerScopedInstallerContext extends AbstractInstallerContext implements
			IScopeKeysOverrideable, IRawDataContextProvider {

		private String[] keyScopes;
		private IContextScope activeScope;

		public CallerScopedInstallerContext(
				IContextScope scope, String[] keyScopes, IContainer container, ISequenceMachine machine) {
			super(container, machine);
			activeScope = scope;
			this.keyScopes = keyScopes;
		}

		@Override
		public <E extends ITypedContext> E getContext(Class<E> clazz) {
			return InstallerContextImpl.this.getContextForScope(clazz,
					activeScope, this, keyScopes, container, sequenceMachine);
		}

		@Override
		protected void validateContainerDeclaration(
				Class<? extends IContainer> containerType) {
			// validate consistency if possible
			if (containerType.equals(IContainer.class)) {
				// just an interface, can't possibly have conflict
				return;
			}
			
			// Only Module scopes are checked, and the declared type must equal the request
			// exactly. With @ContainerConsumer(IFooContainer), a request for IFooContainer or
			// IContainer passes, but one for IBarContainer throws.
			if (Module.class.isInstance(activeScope)) {
				ContainerConsumer annotation = activeScope.getClass().getAnnotation(ContainerConsumer.class);
				if (annotation == null || annotation.value() == null) {
					throw new WrongContainerTypeException(containerType.getSimpleName() + " requested, but no @ContainerConsumer declared on " + 
				activeScope.getClass().getSimpleName());
				}
				
				if (!annotation.value().equals(containerType)) {
					throw new WrongContainerTypeException(containerType.getSimpleName() + " requested, but declared as " + 
							annotation.value() + " on " + activeScope.getClass().getSimpleName());					
				}
			}
		}

		public <E extends Annotation> Set<E> getAnnotationsOnScope(
				Class<E> clazz) {
			return InstallerContextImpl.this.findAnnotations(
					activeScope.getClass(), clazz);
		}

		public String[] getKeyScopes() {
			return keyScopes;
		}

		public void setKeyScopes(String[] keyScopes) {
			// Affects only later getContext calls. Contexts that were already created keep the
			// array they were given.
			this.keyScopes = keyScopes;
		}

		@Override
		public void logDataTo(PrintStream stream) {
			InstallerContextImpl.this.logDataTo(stream);
		}

		@Override
		public IBaseContextProvider branchContext(IBranch branch, IContainer newContainer, ISequenceMachine machine) {
			// The branch shares this instance's data and class registry but gets a new container
			// and machine.
			return new InstallerContextImpl(InstallerContextImpl.this, newContainer, machine);
		}
	}

	/**
	 * Provider handed to each created typed context. Requests are checked against that context
	 * class's annotations, and containers get no declaration check.
	 */
	private final class ContextScopedInstallerContext extends AbstractInstallerContext implements
			IScopeKeysOverrideable, IRawDataContextProvider {

		private String[] keyScopes;
		private ITypedContext contextImpl;

		public ContextScopedInstallerContext(
				ITypedContext contextImpl, String[] keyScopes, IContainer container, ISequenceMachine machine) {
			super(container, machine);
			this.contextImpl = contextImpl;
			this.keyScopes = keyScopes;
		}

		@Override
		public <E extends ITypedContext> E getContext(Class<E> clazz) {
			return InstallerContextImpl.this.getContextForScope(clazz,
					contextImpl, this, keyScopes, container, sequenceMachine);
		}

		public <E extends Annotation> Set<E> getAnnotationsOnScope(
				Class<E> clazz) {
			return InstallerContextImpl.this.findAnnotations(
					contextImpl.getClass(), clazz);
		}

		public String[] getKeyScopes() {
			return keyScopes;
		}

		public void setKeyScopes(String[] keyScopes) {
			this.keyScopes = keyScopes;
		}

		@Override
		public void logDataTo(PrintStream stream) {
			InstallerContextImpl.this.logDataTo(stream);
		}

		@Override
		public IBaseContextProvider branchContext(IBranch branch, IContainer newContainer, ISequenceMachine machine) {
			throw new IllegalStateException("Branching not supported from within contexts");
		}
	}

	/**
	 * Prefixed view of the shared map given to one typed context. Each call prepends the
	 * interface-derived prefix to the key.
	 */
	private static final class InstallerContextDataProvider implements
			IInstallerContextData {
		private final InstallerContextImpl context;
		private final String prefix;

		private InstallerContextDataProvider(InstallerContextImpl context,
				String prefix) {
			this.context = context;
			this.prefix = prefix;
		}

		public Object getData(String key) {
			return context.data.get(prefix + key);
		}

		/**
		 * An absent key, or one mapped to null, returns defaultValue.
		 */
		public Object getData(String key, Object defaultValue) {
			Object base = context.data.get(prefix + key);
			if (base != null) {
				return base;
			} else {
				return defaultValue;
			}
		}

		public void setData(String key, Object value) {
			// Storing null removes the key, so hasData returns false afterwards.
			if (value == null) {
				context.data.remove(prefix + key);
			} else {
				context.data.put(prefix + key, value);
			}
		}

		public void removeData(String key) {
			context.data.remove(prefix + key);
		}

		public boolean hasData(String key) {
			return context.data.containsKey(prefix + key);
		}
	}
}
