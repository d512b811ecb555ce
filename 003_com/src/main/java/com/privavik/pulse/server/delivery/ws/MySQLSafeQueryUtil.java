package com.privavik.pulse.server.delivery.ws;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Utility class to create native queries limited to a maximum number of
 * results, using a LIMIT clause when the target database is MySQL.
 * 
 */
public class MySQLSafeQueryUtil {

    public static Query createNativeQueryWithMaxResult(EntityManager em, final String baseSQL,
            final Class<?> resultClass, final int maxResults) {

        Query q;
        // MySQL gets a literal LIMIT appended to baseSQL, so baseSQL must not already end in one.
        // Other databases use setMaxResults.
        if (isMySQL()) {
            q = em.createNativeQuery(baseSQL + " LIMIT " + maxResults, resultClass);
        } else {
            q = em.createNativeQuery(baseSQL, resultClass);
            q.setMaxResults(maxResults);
        }
        return q;
    }

    private static boolean isMySQL() {
        // Read on every call. Any value starting with "mysql", in any case, counts.
        String databaseTarget = System.getProperty("pulse.jdbc.target.database");
        if (databaseTarget == null) {
            return false;
        }
        if (databaseTarget.toLowerCase().startsWith("mysql")) {
            return true;
        }
        return false;
    }
}
