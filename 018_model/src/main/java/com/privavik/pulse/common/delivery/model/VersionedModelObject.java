/*
 * Base for model objects backed by a versioned content provider. init records the provider's root.
 * persist writes through the provider and then notifies a snapshot of the registered listeners.
 * reload lets every decorator react before the subclass copies state from a template. A
 * wait/notify lock, separate from any Java monitor, serializes work on one object across threads.
 * The touched, persisting and locked flags together tell callers whether the object may have
 * changed recently.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class VersionedModelObject extends
    FileBackedModelObject<IVersionedContentProvider> {
  private IVersionedRoot root;

  private boolean locked = false;
  private Object lockMutex = new Object();
  private List<IVersionedModelObjectListener<VersionedModelObject>> listeners = new ArrayList<IVersionedModelObjectListener<VersionedModelObject>>();

  private boolean deleted;

  private volatile boolean recentlyTouched = false;
  private boolean persisting;

  /** Default constructor */
  public VersionedModelObject() {
  }
  
  @Override
  public void init(IVersionedContentProvider contentProvider) {
    // The root is taken from the provider here, so getRoot returns null until init runs.
    super.init(contentProvider);
    this.root = contentProvider.getRoot();
  }

  public IVersionedRoot getRoot() {
    return root;
  }
  
  public abstract String getRelativeVCPathUnderBase ();
  
  @XmlAttribute
  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  /**
   * Not reentrant, so a second lock call from the same thread waits forever. Interrupts do not
   * abort the wait: the flag is remembered and restored after the lock is taken, so callers still
   * see it.
   */
  public void lock() {
    boolean interrupted = false;
    synchronized (lockMutex) {
      while (locked) {
        try {
          lockMutex.wait();
        } catch (InterruptedException ex) {
          interrupted = true;
        }
      }
      locked = true;
    }
    if (interrupted)
      Thread.currentThread().interrupt();
  }

  public void unlock() {
    synchronized (lockMutex) {
      locked = false;
      // notify wakes a single waiter, which is enough because only one thread can hold the lock at
      // a time.
      lockMutex.notify();
    }
  }

  /**
   * Marks the object touched before writing. The listeners are then copied under their own lock,
   * so a listener may add or remove listeners during notification. A listener exception is
   * reported and the remaining listeners are still called.
   */
  public void persist(ModelObject... context) {
    markRecentlyTouched();
    getContentProvider().persist(this);
    List<IVersionedModelObjectListener<VersionedModelObject>> l;
    synchronized (listeners) {
      l = new ArrayList<IVersionedModelObjectListener<VersionedModelObject>>(
          listeners);
    }
    for (IVersionedModelObjectListener<VersionedModelObject> listener : l) {
      try {
        listener.modelUpdated(this, context);
      } catch (Exception e) {
        DeliveryErrorService.getDefault().handle(
            2,
            0,
            "Unexpected exception notifying of model change on " + this, e,
            DeliveryErrorService.ErrorKind.IO);
      }
    }
  }

  public void addVersionedModelObjectListener(
      IVersionedModelObjectListener<VersionedModelObject> listener) {
    synchronized (listeners) {
      // Listeners that are equal to one already registered are ignored, so each listener is
      // notified once per persist.
      if (!listeners.contains(listener))
        listeners.add(listener);
    }
  }

  /**
   * Returns a copy, so changing it does not change the registered listeners.
   */
  public Collection<IVersionedModelObjectListener<VersionedModelObject>> getVersionedModelObjectListeners() {
    synchronized (listeners) {
      return new ArrayList<IVersionedModelObjectListener<VersionedModelObject>>(listeners);
    }
  }

  public void removeVersionedModelObjectListener(
      IVersionedModelObjectListener<VersionedModelObject> listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  /**
   * The decorators are copied first, so one that changes the decorator map during modelReloaded
   * does not break the loop. All of them are told before doReload copies the template state.
   */
  public final void reload(VersionedModelObject template) {
    for (IModelDecorator decorator : new ArrayList<>(getAllDecorators())) {
      decorator.modelReloaded();
    }
    doReload(template);
  }

  public abstract void doReload(VersionedModelObject template);

  public void clearRecentlyTouched() {
    recentlyTouched = false;
  }

  public void markRecentlyTouched() {
    recentlyTouched = true;
  }

  /**
   * True while locked, while persisting, or after persist until clearRecentlyTouched is called.
   */
  public boolean wasPotentiallyTouched() {
    return recentlyTouched || persisting || locked;
  }

  public void markPersisting() {
    persisting = true;
  }

  public void clearPersisting() {
    persisting = false;
  }

}
