/*
 * Wraps a spawned process so that, when it stops without stopProcess having been called, a new one
 * is spawned from the same request after the request's respawn delay. A listener on the current
 * delegate routes its stop event to delegateProcessStopped, which marks the event, forwards it to
 * this object's own listeners and schedules this Job. run then spawns the replacement and attaches
 * a fresh listener to it. The getters read whichever delegate is current, and
 * processExplicitlyStopped is the state that stopProcess and the stop handling share.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.api.DeliveryServerServices;
import com.privavik.pulse.server.delivery.api.ISpawnedProcessStopListener;
import com.privavik.pulse.server.delivery.api.SpawnProcessRequest;
import com.privavik.pulse.server.delivery.api.SpawnedProcess;
import com.privavik.pulse.server.delivery.api.event.SpawnedProcessStoppedEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RespawningProcess extends Job implements SpawnedProcess {
	
	public RespawningProcess(SpawnProcessRequest request, SpawnedProcess delegate) {
		super("Respawn " + delegate.getProcessName());
		this.delegate = delegate;
		this.stopListeners = new ArrayList<>();
		// Without this listener, a stop of the first process would neither reach this object's
		// listeners nor trigger a respawn.
		this.delegate.addStopListener(new RespawningStopListener());
		this.request = request;
	}
	
	private class RespawningStopListener implements ISpawnedProcessStopListener {

		@Override
		public void processStopped(SpawnedProcessStoppedEvent event) {
			delegateProcessStopped(event);
		}
		
	}

	private SpawnedProcess delegate;
	private SpawnProcessRequest request;
	private List<ISpawnedProcessStopListener> stopListeners;
	private boolean processExplicitlyStopped = false;
	
	protected void delegateProcessStopped(SpawnedProcessStoppedEvent event) {
		// Expected and respawn are always opposites here: an explicit stop gives expected=true,
		// respawn=false, and any other stop gives expected=false, respawn=true.
		event.setExpected(processExplicitlyStopped);
		event.setRespawn(!processExplicitlyStopped);
		//delegate stop events to the clients
		List<ISpawnedProcessStopListener> listeners;
		// Copy under the lock and call the listeners outside it, so a listener may add or remove
		// listeners during dispatch without a ConcurrentModificationException.
		synchronized (stopListeners) {
			listeners = new ArrayList<>(stopListeners);
		}
		for(ISpawnedProcessStopListener listener : listeners) {
			listener.processStopped(event);
		}
		//schedule a respawn
		if(event.isRespawn()) {
			processExplicitlyStopped = false;
			// Job.schedule takes the delay in milliseconds, after which run executes on a
			// background thread.
			schedule(request.getMonitoringRespawnDelay());
		}
	}
	

	@Override
	public String getProcessName() {
		return delegate.getProcessName();
	}

	@Override
	public List<String> getCommand() {
		return delegate.getCommand();
	}

	@Override
	public long getStartedAt() {
		return delegate.getStartedAt();
	}

	@Override
	public long getUptime() {
		return delegate.getUptime();
	}

	@Override
	public boolean isRunning() {
		return delegate.isRunning();
	}

	@Override
	public int getExitValue() {
		return delegate.getExitValue();
	}

	@Override
	public void stopProcess() {
		// Set before stopping the delegate so the stop event that follows counts as expected. A
		// respawn still waiting for its delay is cancelled.
		processExplicitlyStopped = true;
		cancel();
		delegate.stopProcess();
	}

	@Override
	public File getWorkingDirectory() {
		return delegate.getWorkingDirectory();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		//respawn the process
		try {
			// The new process replaces delegate, so later getters and stopProcess act on it; if
			// the process manager is of another class, the cast fails and the catch below handles
			// it.
			delegate = ((DefaultServerProcessManager) DeliveryServerServices.getInstance().getProcessManager()).spawnProcessInternal(request);
			delegate.addStopListener(new RespawningStopListener());
		}
		catch(Exception e) {
			// On failure delegate still holds the stopped process and gets no new listener, so no
			// further respawn follows from it.
			DeliveryLog.io().log(Level.SEVERE, "Could not respawn process " + delegate.getProcessName());
		}
		return Status.OK_STATUS;
	}

	@Override
	public void addStopListener(ISpawnedProcessStopListener listener) {
		synchronized (stopListeners) {
			stopListeners.add(listener);
		}
	}
	
	public void removeStopListener(ISpawnedProcessStopListener listener) {
		synchronized (stopListeners) {
			stopListeners.remove(listener);
		}
	}

}
