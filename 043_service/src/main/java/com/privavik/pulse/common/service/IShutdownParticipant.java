package com.privavik.pulse.common.service;

/**
 * Told when the server stops. Participants are told in the order of their weight, lowest first.
 */
public interface IShutdownParticipant {

	void stopped();

	int getWeight();
}
