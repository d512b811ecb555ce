package com.privavik.pulse.server.delivery.ws.model;

/**
 * Where services get their model transaction: each call begins a new one over the data directory,
 * which the caller unlocks when done.
 */
public class ModelService {

	private static final ModelService instance = new ModelService();

	public static ModelService getInstance() {
		return instance;
	}

	public ModelTransaction beginTransaction() {
		return new ModelTransaction();
	}
}
