/*
 * Fans server lifecycle and package events out to two sets of listeners: those registered through
 * addListener and those contributed through the extension registry. Each dispatch method first
 * initializes the event with the server context and services, then walks a ListenersIterator. That
 * iterator yields a snapshot of the registered listeners and then, once, freshly created extension
 * listeners. A failing listener is logged and skipped, so one bad implementor never blocks the
 * rest or reaches the caller. postServerStartup must run first for shutdown dispatch to happen,
 * because it registers the shutdown participant that later calls preServerShutDown.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.service.IShutdownParticipant;
import com.privavik.pulse.common.service.ShutdownService;
import com.privavik.pulse.server.delivery.api.AbstractEventBusListener;
import com.privavik.pulse.server.delivery.api.DeliveryServerContext;
import com.privavik.pulse.server.delivery.api.DeliveryServerServices;
import com.privavik.pulse.server.delivery.api.event.ContributeToBundledDeliveryPackageEvent;
import com.privavik.pulse.server.delivery.api.event.ContributeToPackageRuntimeConfigurationEvent;
import com.privavik.pulse.server.delivery.api.event.ImpactedPackagesStagedForPromotionEvent;
import com.privavik.pulse.server.delivery.api.event.LibraryVersionAdditionEvent;
import com.privavik.pulse.server.delivery.api.event.LibraryVersionsRemovalEvent;
import com.privavik.pulse.server.delivery.api.event.ModelObjectPromoteEvent;
import com.privavik.pulse.server.delivery.api.event.PackVersionAdditionEvent;
import com.privavik.pulse.server.delivery.api.event.PackVersionRemovalEvent;
import com.privavik.pulse.server.delivery.api.event.ServerShutdownEvent;
import com.privavik.pulse.server.delivery.api.event.ServerStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Process-wide singleton created during class initialization; obtain it through getInstance.
 */
public class RuntimeEventBus extends AbstractEventBusListener {
	
	public static RuntimeEventBus getInstance() {
		return instance;
	}

	/**
	 * Guarded by the same lock that listeners() takes for its snapshot, so a registration never
	 * races with the copy.
	 */
	public void addListener(AbstractEventBusListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(AbstractEventBusListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void postServerStartup(ServerStartedEvent e) {
		// Registered before dispatch, so the shutdown event is sent even if a startup listener
		// fails; each call adds another participant.
		ShutdownService.getInstance().addShutdownParticipant(new ShutdownEventListener());
		// init hands the event the context and services captured when the bus was built, before
		// any listener sees it.
		e.init(sessionContext, services);
		for (Iterator<AbstractEventBusListener> iterator = listeners(); iterator.hasNext();) {
			AbstractEventBusListener listener = iterator.next();
			try {
				listener.postServerStartup(e);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.SEVERE,
						"Failure during post server startup event dispatch: eventBusListener implementor "
								+ listener.getClass().getName() + " failed", t);
			}
		}
	}

	@Override
	public void preServerShutDown(ServerShutdownEvent e) {
		e.init(sessionContext, services);
		for (Iterator<AbstractEventBusListener> iterator = listeners(); iterator.hasNext();) {
			AbstractEventBusListener listener = iterator.next();
			try {
				listener.preServerShutDown(e);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.SEVERE,
						"Failure during pre server shutdown event dispatch: eventBusListener implementor "
								+ listener.getClass().getName() + " failed", t);
			}
		}
	}

	@Override
	public void postPackVersionAddition(PackVersionAdditionEvent e) {
		e.init(sessionContext, services);
		for (Iterator<AbstractEventBusListener> iterator = listeners(); iterator.hasNext();) {
			AbstractEventBusListener listener = iterator.next();
			try {
				listener.postPackVersionAddition(e);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.SEVERE,
						"Failure during post pack version addition event dispatch: eventBusListener implementor "
								+ listener.getClass().getName() + " failed", t);
			}
		}
	}

	/**
	 * Same pattern as above: each listener is isolated by its own try block and gets the already
	 * initialized event.
	 */
	@Override
	public void prePackVersionRemoval(PackVersionRemovalEvent e) {
		e.init(sessionContext, services);
		for (Iterator<AbstractEventBusListener> iterator = listeners(); iterator.hasNext();) {
			AbstractEventBusListener listener = iterator.next();
			try {
				listener.prePackVersionRemoval(e);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.SEVERE,
						"Failure during pre pack version removal event dispatch: eventBusListener implementor "
								+ listener.getClass().getName() + " failed", t);
			}
		}
	}

	@Override
	public void postLibraryVersionAddition(LibraryVersionAdditionEvent e) {
		e.init(sessionContext, services);
		for (Iterator<AbstractEventBusListener> iterator = listeners(); iterator.hasNext();) {
			AbstractEventBusListener listener = iterator.next();
			try {
				listener.postLibraryVersionAddition(e);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.SEVERE,
						"Failure during post library version addition event dispatch: eventBusListener implementor "
								+ listener.getClass().getName() + " failed", t);
			}
		}
	}

	@Override
	public void preLibraryVersionsRemoval(LibraryVersionsRemovalEvent e) {
		e.init(sessionContext, services);
		for (Iterator<AbstractEventBusListener> iterator = listeners(); iterator.hasNext();) {
			AbstractEventBusListener listener = iterator.next();
			try {
				listener.preLibraryVersionsRemoval(e);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.SEVERE,
						"Failure during pre library version removal event dispatch: eventBusListener implementor "
								+ listener.getClass().getName() + " failed", t);
			}
		}
	}

	@Override
	public void postImpactedPackagesStagedForPromotion(ImpactedPackagesStagedForPromotionEvent e) {
		e.init(sessionContext, services);
		for (Iterator<AbstractEventBusListener> iterator = listeners(); iterator.hasNext();) {
			AbstractEventBusListener listener = iterator.next();
			try {
				listener.postImpactedPackagesStagedForPromotion(e);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.SEVERE,
						"Failure during post impacted packages staged for promotion event dispatch: eventBusListener implementor "
								+ listener.getClass().getName() + " failed", t);
			}
		}
	}

	@Override
	public void postModelObjectPromote(ModelObjectPromoteEvent e) {
		e.init(sessionContext, services);
		for (Iterator<AbstractEventBusListener> iterator = listeners(); iterator.hasNext();) {
			AbstractEventBusListener listener = iterator.next();
			try {
				listener.postModelObjectPromote(e);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.SEVERE,
						"Failure during post impacted packages staged for promotion event dispatch: eventBusListener implementor "
								+ listener.getClass().getName() + " failed", t);
			}
		}
	}

	/**
	 * Every listener receives the same event object, so whatever an earlier listener records on it
	 * is present when the next one is called.
	 */
	@Override
	public void contributeToBundledDeliveryPackage(ContributeToBundledDeliveryPackageEvent e) {
		e.init(sessionContext, services);
		for (Iterator<AbstractEventBusListener> iterator = listeners(); iterator.hasNext();) {
			AbstractEventBusListener listener = iterator.next();
			try {
				listener.contributeToBundledDeliveryPackage(e);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.SEVERE,
						"Failure during post impacted packages staged for promotion event dispatch: eventBusListener implementor "
								+ listener.getClass().getName() + " failed", t);
			}
		}
	}

	@Override
	public void contributeToPackageRuntimeConfiguration(ContributeToPackageRuntimeConfigurationEvent e) {
		e.init(sessionContext, services);
		for (Iterator<AbstractEventBusListener> iterator = listeners(); iterator.hasNext();) {
			AbstractEventBusListener listener = iterator.next();
			try {
				listener.contributeToPackageRuntimeConfiguration(e);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.SEVERE,
						"Failure during post impacted packages staged for promotion event dispatch: eventBusListener implementor "
								+ listener.getClass().getName() + " failed", t);
			}
		}
	}

	/**
	 * Only the snapshot copy is made under the lock; the listeners themselves are called with no
	 * lock held, so they may register or remove listeners safely.
	 */
	private Iterator<AbstractEventBusListener> listeners() {
		synchronized (listeners) {
			return new ListenersIterator(listeners);
		}
	}

	public class ListenersIterator implements Iterator<AbstractEventBusListener> {

		public ListenersIterator(Collection<AbstractEventBusListener> internal) {
			// Copying makes later addListener or removeListener calls invisible to an iteration
			// already in progress.
			delegate = new ArrayList<>(internal).iterator();
		}

		/**
		 * Ensures the extension registry is read at most once per iteration.
		 */
		private boolean readExtensionsWhenDone = true;

		private Iterator<AbstractEventBusListener> delegate;

		@Override
		public boolean hasNext() {
			// When the registered snapshot runs out, the iterator switches to the extension
			// listeners. For example, with two registered listeners and one contribution, it
			// yields registered, registered, then extension, then stops.
			if (!delegate.hasNext() && readExtensionsWhenDone) {
				readExtensionsWhenDone = false;
				delegate = readEventBusContributions().iterator();
			}
			return delegate.hasNext();
		}

		@Override
		public AbstractEventBusListener next() {
			// Calling hasNext here lets next alone trigger the switch to extension listeners.
			if (!hasNext())
				throw new NoSuchElementException();
			return delegate.next();
		}

		@Override
		public void remove() {
			// Removal through the iterator is refused; use removeListener instead.
			throw new IllegalStateException("Not supported on event bus listener iterator");
		}

	}

	/**
	 * Declared after the other static members, but it is the only static field, so construction
	 * order is not affected.
	 */
	private static final RuntimeEventBus instance = new RuntimeEventBus();

	/**
	 * Captured once at construction; every later dispatch uses this same services object.
	 */
	private DeliveryServerServices services = DeliveryServerServices.getInstance();

	private DeliveryServerContext sessionContext = services.getContext();

	/**
	 * Holds only listeners added through addListener; extension listeners are never stored here.
	 */
	private List<AbstractEventBusListener> listeners = new ArrayList<>();

	/**
	 * Runs on every dispatch, and createExecutableExtension builds a new instance each time, so
	 * extension listeners keep no state from one event to the next.
	 */
	private List<AbstractEventBusListener> readEventBusContributions() {
		IConfigurationElement[] elements = Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.privavik.pulse.server.delivery.api.eventBusListener");
		List<AbstractEventBusListener> result = new ArrayList<>();
		for (IConfigurationElement element : elements) {
			// Elements with any other name under this extension point are ignored.
			if (element.getName().equals("eventBusListener")) {
				try {
					AbstractEventBusListener listener = (AbstractEventBusListener) element
							.createExecutableExtension("class");
					result.add(listener);
				} catch (Throwable t) {
					// A contribution that cannot be instantiated or cast is logged and left out,
					// so the other listeners still receive the event.
					DeliveryLog.io().log(Level.SEVERE,
							"Failure creating eventBusListener implementor " + element.getAttribute("class"), t);
				}
			}
		}
		return result;
	}

	/**
	 * Bridges the shutdown service to the bus, turning its stopped callback into a
	 * preServerShutDown dispatch with a new event.
	 */
	protected class ShutdownEventListener implements IShutdownParticipant {

		@Override
		public void stopped() {
			preServerShutDown(new ServerShutdownEvent());
		}

		@Override
		public int getWeight() {
			// The weight returned to ShutdownService for this participant.
			return 10;
		}

	}
}
