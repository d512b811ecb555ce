package com.privavik.pulse.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the participants to tell when the server stops, and tells them, lowest weight first. A
 * participant that fails does not keep the others from being told.
 */
public class ShutdownService {

	private static final ShutdownService instance = new ShutdownService();

	private final List<IShutdownParticipant> participants = new ArrayList<IShutdownParticipant>();

	/**
	 * The process stopping (e.g. the server killed by its service manager) also tells the
	 * participants.
	 */
	private ShutdownService() {
		Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "Shutdown participants"));
	}

	public static ShutdownService getInstance() {
		return instance;
	}

	public synchronized void addShutdownParticipant(IShutdownParticipant participant) {
		participants.add(participant);
	}

	/**
	 * Tells each participant once; participants added later wait for the next shutdown.
	 */
	public void shutdown() {
		List<IShutdownParticipant> stopping;
		synchronized (this) {
			stopping = new ArrayList<IShutdownParticipant>(participants);
			participants.clear();
		}
		Collections.sort(stopping, new Comparator<IShutdownParticipant>() {
			public int compare(IShutdownParticipant p1, IShutdownParticipant p2) {
				return Integer.compare(p1.getWeight(), p2.getWeight());
			}
		});
		for (IShutdownParticipant participant : stopping) {
			try {
				participant.stopped();
			} catch (Throwable t) {
				Logger.getLogger(ShutdownService.class.getName()).log(Level.SEVERE,
						"Failure during shutdown of " + participant, t);
			}
		}
	}
}
