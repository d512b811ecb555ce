package com.privavik.pulse.server.delivery.model;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.eclipse.persistence.jpa.PersistenceProvider;

/**
 * Hands out entity managers of the server's database (the persistence unit "pulse" of
 * META-INF/persistence.xml, EclipseLink over MariaDB). The system properties pulse.jdbc.url,
 * pulse.jdbc.user, pulse.jdbc.password, pulse.jdbc.driver and pulse.jdbc.target.database point it
 * at the database; the tables are created when missing.
 */
public class EntityManagerServices {

	public static final String PERSISTENCE_UNIT = "pulse"; //$NON-NLS-1$

	private static final EntityManagerServices instance = new EntityManagerServices();

	private EntityManagerFactory factory;

	private EntityManagerServices() {
	}

	public static EntityManagerServices getInstance() {
		return instance;
	}

	/**
	 * A new entity manager; the caller closes it. Throws a PersistenceException while the database
	 * cannot be reached, and tries again on the next call.
	 */
	public synchronized EntityManager createEntityManager() {
		if (factory == null) {
			factory = new PersistenceProvider().createEntityManagerFactory(PERSISTENCE_UNIT, properties());
		}
		try {
			return factory.createEntityManager();
		} catch (RuntimeException e) {
			factory.close();
			factory = null;
			throw e;
		}
	}

	private static Map<String, Object> properties() {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PersistenceUnitProperties.CLASSLOADER, EntityManagerServices.class.getClassLoader());
		put(properties, PersistenceUnitProperties.JDBC_URL, "pulse.jdbc.url"); //$NON-NLS-1$
		put(properties, PersistenceUnitProperties.JDBC_USER, "pulse.jdbc.user"); //$NON-NLS-1$
		put(properties, PersistenceUnitProperties.JDBC_PASSWORD, "pulse.jdbc.password"); //$NON-NLS-1$
		put(properties, PersistenceUnitProperties.JDBC_DRIVER, "pulse.jdbc.driver"); //$NON-NLS-1$
		put(properties, PersistenceUnitProperties.TARGET_DATABASE, "pulse.jdbc.target.database"); //$NON-NLS-1$
		return properties;
	}

	private static void put(Map<String, Object> properties, String key, String systemProperty) {
		String value = System.getProperty(systemProperty);
		if (value != null)
			properties.put(key, value);
	}
}
