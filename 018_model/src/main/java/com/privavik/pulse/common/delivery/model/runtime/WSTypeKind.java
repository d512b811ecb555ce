/*
 * Groups that each WSType falls into: admin, user or portal.
 */
package com.privavik.pulse.common.delivery.model.runtime;

public enum WSTypeKind {
	ADMIN, USER, PORTAL
}
