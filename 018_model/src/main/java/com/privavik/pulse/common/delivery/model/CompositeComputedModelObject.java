package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * Describes a group of model objects which are grouped together. Meant to compose/decompose
 * a set of higher level model objects (for example a full platform/repo delivery). 
 * Extends ModelObject instead of VersionedModelObject since it could be a fully computed set. 
 */
public abstract class CompositeComputedModelObject extends ModelObject implements
		IVersionedModelObjectListener<VersionedModelObject>, IImmutableModelObjectListener<ImmutableModelObject> {

	// The types of the children composing this model object.
	private Class<? extends ModelObject> [] childClasses;
	
	// Listeners for model changes.
	private List<IVersionedModelObjectListener<VersionedModelObject>> versionedListeners;
	private List<IImmutableModelObjectListener<ImmutableModelObject>> immutableListeners;
	
	/**
	 * Always throws. Subclasses must chain to the varargs constructor, because only that one
	 * creates the listener lists.
	 */
	@Deprecated
	public CompositeComputedModelObject() {
		throw new IllegalStateException("Can not be called directly");
	}
	
	/**
	 * Create a new composite containing children of the given types.
	 * @param childClasses the types of the children.
	 */
	public CompositeComputedModelObject(Class<? extends ModelObject> ... childClasses) {
		// These are plain ArrayLists. Listeners must not be added or removed while a forwarding
		// loop below is iterating them.
		this.versionedListeners = new ArrayList<IVersionedModelObjectListener<VersionedModelObject>>();
		this.immutableListeners = new ArrayList<IImmutableModelObjectListener<ImmutableModelObject>>();
		// The array is stored as given, and getChildClasses returns this same array.
		this.childClasses = childClasses;
	}
	
	/**
	 * Adds the child if and only if the composit parent matches the given child. 
	 * @param child
	 * @return true if the object was composed
	 */
	public final boolean addCompositeChildIfParentMatches(ModelObject child) {
		// Listener registration happens only after the subclass accepts the child, so rejected
		// children never notify this composite. A child that is both versioned and immutable gets
		// both registrations.
		boolean result = addChildIfParentMatches(child);
		if (result && child instanceof VersionedModelObject)
			((VersionedModelObject)child).addVersionedModelObjectListener(this);
		if (result && child instanceof ImmutableModelObject)
			((ImmutableModelObject)child).addImmutableModelObjectListener(this);
		return result;
	}
	
	/**
	 * Internal method for adding the child and returning true if successful.
	 * @param child
	 * @return true if the child has been added
	 */
	protected abstract boolean addChildIfParentMatches(ModelObject child);
	
	/**
	 * Removes the child if and only if the composite parent contains that given child.
	 * @param child
	 * @return true if this child should be dereferenced from the parent
	 */
	public boolean removeCompositeChildIfNeeded(ModelObject child) {
		// Listeners are detached only when the subclass reports the child as removed. This mirrors
		// the add path.
		boolean result = removeChildIfNeeded(child); 
		if (result && child instanceof VersionedModelObject)
			((VersionedModelObject)child).removeVersionedModelObjectListener(this);
		if (result && child instanceof ImmutableModelObject)
			((ImmutableModelObject)child).removeImmutableModelObjectListener(this);
		return result;
	}
	
	/**
	 * 	Internal method for removing the child and returning true if successful.
	 * @param child
	 * @return
	 */
	protected abstract boolean removeChildIfNeeded(ModelObject child);
	
	/**
	 * Check whether the composite parent is empty or not. 
	 * @return
	 */
	public abstract boolean isEmptyComposite();
	
	/**
	 * Get the classes associated with this composite (can be more than one).
	 * @return
	 */
	public Class<? extends ModelObject> [] getChildClasses() {
		return childClasses;
	}
	
	/**
	 * Forwards child events to this composite's own listeners, passing the child rather than this
	 * composite as the source. A listener that throws is reported, and the remaining listeners are
	 * still notified.
	 */
	public void modelUpdated(VersionedModelObject modelObject, ModelObject ... updatedSubComponents) {
		for (IVersionedModelObjectListener<VersionedModelObject> listener : versionedListeners) {
			try {
				listener.modelUpdated(modelObject, updatedSubComponents);
			} catch (Exception e) {
				DeliveryErrorService.getDefault().handle(2, 0,
					"Unexpected exception notifying of model updated on "+this, e, DeliveryErrorService.ErrorKind.IO);
			}
		}
	}
	
	public void postLoad() {	
		
	}
	
	public void modelAdded(VersionedModelObject modelObject) {
		for (IVersionedModelObjectListener<VersionedModelObject> listener : versionedListeners) {
			try {
				listener.modelAdded(modelObject);
			} catch (Exception e) {
				DeliveryErrorService.getDefault().handle(2, 0,
					"Unexpected exception notifying of model added on "+this, e, DeliveryErrorService.ErrorKind.IO);
			}
		}
	}
	
	/**
	 * Immutable-child events reach only the immutable listeners, and versioned events reach only
	 * the versioned ones.
	 */
	public void modelReceivedInboundChanges(ImmutableModelObject modelObject) {
		for (IImmutableModelObjectListener<ImmutableModelObject> listener : immutableListeners) {
			try {
				listener.modelReceivedInboundChanges(modelObject);
			} catch (Exception e) {
				DeliveryErrorService.getDefault().handle(2, 0,
					"Unexpected exception notifying of model added on "+this, e, DeliveryErrorService.ErrorKind.IO);
			}
		}
	}
	
	public void modelReceivedInboundChanges(VersionedModelObject modelObject) {
		for (IVersionedModelObjectListener<VersionedModelObject> listener : versionedListeners) {
			try {
				listener.modelReceivedInboundChanges(modelObject);
			} catch (Exception e) {
				DeliveryErrorService.getDefault().handle(2, 0,
					"Unexpected exception notifying of model added on "+this, e, DeliveryErrorService.ErrorKind.IO);
			}
		}
	}
	
	public void modelCommitted(VersionedModelObject modelObject) {
		for (IVersionedModelObjectListener<VersionedModelObject> listener : versionedListeners) {
			try {
				listener.modelCommitted(modelObject);
			} catch (Exception e) {
				DeliveryErrorService.getDefault().handle(2, 0,
					"Unexpected exception notifying of model committed on "+this, e, DeliveryErrorService.ErrorKind.IO);
			}
		}
	}
	
	public void modelPromoted(VersionedModelObject modelObject) {
		for (IVersionedModelObjectListener<VersionedModelObject> listener : versionedListeners) {
			try {
				listener.modelPromoted(modelObject);
			} catch (Exception e) {
				DeliveryErrorService.getDefault().handle(2, 0,
					"Unexpected exception notifying of model committed on "+this, e, DeliveryErrorService.ErrorKind.IO);
			}
		}
	}
	
	/**
	 * Add a listener for versioned object.
	 * @param listener
	 */
	public void addVersionedModelObjectListener(IVersionedModelObjectListener<VersionedModelObject> listener) {
		// Duplicates are allowed, so a listener added twice receives each event twice. Removal
		// drops one occurrence.
		versionedListeners.add(listener);
	}
	
	/**
	 * Removes a listener for versioned object.
	 * @param listener
	 */
	public void removeVersionedModelObjectListener(IVersionedModelObjectListener<VersionedModelObject> listener) {
		versionedListeners.remove(listener);
	}
	
	/**
	 * Add a listener for immutable object.
	 * @param listener
	 */
	public void addImmutableModelObjectListener(IImmutableModelObjectListener<ImmutableModelObject> listener) {
		immutableListeners.add(listener);
	}
	
	/**
	 * Removes a listener for immutable object.
	 * @param listener
	 */
	public void removeImmutableModelObjectListener(IImmutableModelObjectListener<ImmutableModelObject> listener) {
		immutableListeners.remove(listener);
	}
	
	/**
	 * Remove the given child from this composite set.
	 * @param set
	 * @param modelObject
	 * @return
	 */
	protected <T extends ModelObject> boolean safeSortedSetRemove(SortedSet<T> set, ModelObject modelObject) {
		// Locks on the set itself. Code that changes the set must lock the same object to be
		// excluded while this runs. The match uses equals rather than the set's ordering, and only
		// the first match is removed.
		synchronized (set) {
			for (Iterator<T> iterator = set.iterator(); iterator.hasNext();) {
				T object = iterator.next();
				if (modelObject.equals(object)) {
					iterator.remove();
					return true;
				}
			}		
		}
		return false;
	}
}
