/*
 * Batches model objects for writing to local files. Callers queue objects, and a background system
 * job marshals each one to bytes and writes it through a cancellable stream, then reschedules
 * itself while more objects keep arriving. The queue list is also the lock for both the queue and
 * the scheduled flag. A shutdown hook flushes whatever is still queued when the JVM exits.
 */
package com.privavik.pulse.client.metavc;

import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DelayedPersistJob extends Job {

	private List<VersionedModelObject> toPersist = new ArrayList<>();

	private boolean scheduled = false;

	public DelayedPersistJob() {
		super("delayed-model-persist");
		setSystem(true);

		Runtime.getRuntime().addShutdownHook(new PersistOnShutdown());
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			persistNow();
		} finally {
			// Objects added while this run was writing are handled by a follow-up run 500 ms
			// later; the flag tells addForPersist whether a run is already pending.
			synchronized (toPersist) {
				if (!toPersist.isEmpty()) {
					scheduled = true;
					schedule(500);
				} else {
					scheduled = false;
				}
			}
		}
		return Status.OK_STATUS;
	}

	protected void persistNow() {
		List<VersionedModelObject> temp;
		synchronized (toPersist) {
			// Copy and clear under the lock so callers can keep queueing while the slow file
			// writes run unlocked.
			temp = new ArrayList<>(toPersist);
			toPersist.clear();
		}
		for (VersionedModelObject object : temp) {
			try {
				final byte[] content;
				object.lock();
				try {
					content = DeliveryMarshaller.getInstance().marshalToByteArray(object);
					object.clearRecentlyTouched();
					object.markPersisting();
				} finally {
					object.unlock();
				}
				// The object lock is already released here, so file I/O never holds it; the bytes
				// were captured while it was held.
				CancellableOutputStream os = DataService.getInstance().getOutputStreamToLocalFile(object.getRoot(),
						getNameOf(object));
				boolean ok = false;
				try {
					os.write(content);
					os.close();
					ok = true;
				} finally {
					// If write or close throws, the stream is cancelled rather than left open. The
					// exception then reaches the catch below and is logged, and the loop moves on
					// without re-queueing this object.
					if (!ok) {
						os.cancel();
					}
				}

				object.clearPersisting();

			} catch (Exception e) {
				Logger.getLogger(DelayedPersistJob.class.getName()).log(Level.WARNING,
						"Unexpected error persisting model object: " + object, e);
			}
		}
	}

	/**
	 * A class without the MetaDataPath annotation causes a NullPointerException, which persistNow
	 * catches and logs.
	 */
	private IPath getNameOf(VersionedModelObject object) {
		return new Path(object.getClass().getAnnotation(MetaDataPath.class).name());
	}

	public void addForPersist(VersionedModelObject object) {
		synchronized (toPersist) {
			if (!toPersist.contains(object)) {
				toPersist.add(object);
				if (!scheduled) {
					schedule(500);
				}
			}
		}
	}

	public boolean removeIfScheduled(VersionedModelObject object) {
		synchronized (toPersist) {
			return toPersist.remove(object);
		}
	}

	private class PersistOnShutdown extends Thread {
		@Override
		public void run() {
			persistNow();
		}
	}

}
