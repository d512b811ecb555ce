/*
 * Gives the client typed access to p2 fields, methods and a constructor that are not public. Three
 * reflective helpers do the work: get reads a field, set writes one and call invokes a method.
 * Each looks the member up on the declaring class it is given, makes it accessible and turns any
 * failure into an IllegalStateException. The two in-memory reset methods follow one sequence: take
 * the manager's lock, read its repositories map, then clear the repository field of the chosen
 * entries. Nothing is cached, so every call repeats the lookup.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.director.ProfileChangeRequest;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.EclipseTouchpoint;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.spi.AbstractRepository;

/**
 * Reaches p2 internals that have no public API, named Class_member. A failure to reach one (a p2
 * version without it) is thrown as an IllegalStateException.
 */
public class P2Accessor {

	/**
	 * No instances: every member is static.
	 */
	private P2Accessor() {
	}

	/**
	 * Drops every repository the manager keeps loaded in memory, so the next load reads it again.
	 */
	public static void AbstractRepositoryManager_resetInMemoryRepos(AbstractRepositoryManager<?> manager) {
		// Synchronizes on the object held in the manager's repositoryLock field, so this runs one
		// at a time with any other code that holds that same object, including the method below.
		synchronized (get(AbstractRepositoryManager.class, "repositoryLock", manager)) {
			Map<String, ?> repositories = getRepositories(manager);
			if (repositories == null)
				return;
			// Entries stay in the map and only their loaded repository is cleared, so the manager
			// still knows every location.
			for (Object info : repositories.values())
				dropRepository(info);
		}
	}

	/**
	 * Drops the loaded repositories at the given locations only.
	 */
	public static void AbstractRepositoryManager_clearSpecificInMemoryRepos(AbstractRepositoryManager<?> manager,
			Set<URI> locations) {
		synchronized (get(AbstractRepositoryManager.class, "repositoryLock", manager)) {
			Map<String, ?> repositories = getRepositories(manager);
			if (repositories == null)
				return;
			for (URI location : locations) {
				// The key comes from the manager's own getKey, so it is built the same way as the
				// keys the map was filled with, not taken from the URI as given.
				Object key = call(AbstractRepositoryManager.class, "getKey", new Class<?>[] { URI.class }, manager,
						location);
				Object info = repositories.get(key);
				// A location the manager has no entry for is skipped.
				if (info != null)
					dropRepository(info);
			}
		}
	}

	/**
	 * Forgets that the repository at location was not found, so it is tried again.
	 */
	public static void AbstractRepositoryManager_clearNotFound(AbstractRepositoryManager<?> manager, URI location) {
		call(AbstractRepositoryManager.class, "clearNotFound", new Class<?>[] { URI.class }, manager, location);
	}

	public static void AbstractRepository_setLocation(AbstractRepository<?> repository, URI location) {
		call(AbstractRepository.class, "setLocation", new Class<?>[] { URI.class }, repository, location);
	}

	public static IProfileChangeRequest IProfileChangeRequest_new(IProfile profile) {
		return new ProfileChangeRequest(profile);
	}

	public static IArtifactRepository MirrorRequest_getTarget(MirrorRequest request) {
		return (IArtifactRepository) get(MirrorRequest.class, "target", request);
	}

	public static IArtifactDescriptor MirrorRequest_getDescriptor(MirrorRequest request) {
		return (IArtifactDescriptor) get(MirrorRequest.class, "descriptor", request);
	}

	public static void MirrorRequest_setDescriptor(MirrorRequest request, IArtifactDescriptor descriptor) {
		set(MirrorRequest.class, "descriptor", request, descriptor);
	}

	/**
	 * The descriptor the request gives the artifact in its target repository.
	 */
	public static IArtifactDescriptor MirrorRequest_getDestinationDescriptor(MirrorRequest request,
			IArtifactDescriptor sourceDescriptor) {
		// The boolean parameter is always passed false here; the value is autoboxed and then
		// unboxed again by Method.invoke.
		return (IArtifactDescriptor) call(MirrorRequest.class, "getDestinationDescriptor",
				new Class<?>[] { IArtifactDescriptor.class, boolean.class }, request, sourceDescriptor, false);
	}

	public static IStatus MirrorRequest_extractRootCause(MirrorRequest request, IStatus status) {
		// Invoked with a null target, which reflection accepts only for a static method; the
		// request parameter takes no part in the call.
		return (IStatus) call(MirrorRequest.class, "extractRootCause", new Class<?>[] { IStatus.class }, null, status);
	}

	public static URI[] ProvisioningContext_getMetadataRepositories(ProvisioningContext context) {
		// Returns the context's own array, not a copy, so writing to its elements changes the
		// context.
		return (URI[]) get(ProvisioningContext.class, "metadataRepositories", context);
	}

	public static URI[] ProvisioningContext_getArtifactRepositories(ProvisioningContext context) {
		return (URI[]) get(ProvisioningContext.class, "artifactRepositories", context);
	}

	public static Operand[] ProvisioningPlan_getOperands(IProvisioningPlan plan) {
		// A plan that is not a ProvisioningPlan fails here with a ClassCastException, not with the
		// IllegalStateException the reflective helpers throw.
		return ((ProvisioningPlan) plan).getOperands();
	}

	/**
	 * The composite's own list of children; CompositeArtifactRepository_ChildInfo_new makes its
	 * elements.
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> CompositeArtifactRepository_getLoadedRepositories(CompositeArtifactRepository repository) {
		// The list returned is the composite's field itself, so adding or removing elements
		// changes the composite.
		return (List<Object>) get(CompositeArtifactRepository.class, "loadedRepos", repository);
	}

	public static Object CompositeArtifactRepository_ChildInfo_new(IArtifactRepository child) {
		try {
			// The nested class is loaded by its binary name, Outer$ChildInfo, through the
			// composite's own class loader and initialized; its constructor taking the child
			// repository is then made accessible.
			Constructor<?> constructor = Class.forName(CompositeArtifactRepository.class.getName() + "$ChildInfo", true,
					CompositeArtifactRepository.class.getClassLoader()).getDeclaredConstructor(IArtifactRepository.class);
			constructor.setAccessible(true);
			return constructor.newInstance(child);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to reach CompositeArtifactRepository.ChildInfo", e);
		}
	}

	/**
	 * The eclipse touchpoint's framework manipulator for the profile.
	 */
	public static Object EclipseTouchpoint_getManipulator(IProvisioningAgent agent, IProfile profile) {
		// Null target: getManipulator is invoked as a static method.
		return call(EclipseTouchpoint.class, "getManipulator", new Class<?>[] { IProvisioningAgent.class, IProfile.class },
				null, agent, profile);
	}

	/**
	 * The manager's RepositoryInfo by location key; null until the manager has read its list.
	 */
	private static Map<String, ?> getRepositories(AbstractRepositoryManager<?> manager) {
		return (Map<String, ?>) get(AbstractRepositoryManager.class, "repositories", manager);
	}

	/**
	 * Clears a RepositoryInfo's soft reference to the loaded repository.
	 */
	private static void dropRepository(Object repositoryInfo) {
		set(repositoryInfo.getClass(), "repository", repositoryInfo, null);
	}

	/**
	 * getDeclaredField finds only fields declared by type itself, not inherited ones, so type must
	 * be the declaring class. A missing field, a wrong target or any other failure becomes an
	 * IllegalStateException with the cause kept.
	 */
	private static Object get(Class<?> type, String name, Object target) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read " + type.getName() + "." + name, e);
		}
	}

	/**
	 * Same lookup as get; a value of the wrong type makes Field.set throw
	 * IllegalArgumentException, which is wrapped as well.
	 */
	private static void set(Class<?> type, String name, Object target, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to set " + type.getName() + "." + name, e);
		}
	}

	/**
	 * parameterTypes must match the declared signature exactly, with primitives given as, for
	 * example, boolean.class. An exception thrown by the invoked method itself arrives as an
	 * InvocationTargetException and is wrapped too, so callers see every failure as an
	 * IllegalStateException.
	 */
	private static Object call(Class<?> type, String name, Class<?>[] parameterTypes, Object target, Object... arguments) {
		try {
			Method method = type.getDeclaredMethod(name, parameterTypes);
			method.setAccessible(true);
			return method.invoke(target, arguments);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to call " + type.getName() + "." + name, e);
		}
	}
}
