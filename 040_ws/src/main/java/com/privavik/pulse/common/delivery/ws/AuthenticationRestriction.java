/*
 * Holds one grant as two XML attributes: the action type, kept as the enum constant's name, and an
 * optional id. Keeping a string lets any type name travel unchanged, and getRestrictTypeEnum maps
 * it back to a constant whenever it is needed.
 */
package com.privavik.pulse.common.delivery.ws;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One grant of a restricted authentication key: a kind of action, optionally limited to one id
 * (e.g. a pack id). The type travels as its name, so a name this side does not know reads as
 * UNKNOWN.
 */
public class AuthenticationRestriction {

	/**
	 * AuthenticationKey never authorizes UNKNOWN, even when a restriction of that type is listed,
	 * so a grant whose name fails to map allows nothing; the enum has 28 constants.
	 */
	public enum AuthenticationRestrictionType {
		UNKNOWN,
		AUTHORIZE_ADMIN_CHANGE_PASSWORD,
		AUTHORIZE_ADMIN_CREATE,
		AUTHORIZE_ADMIN_DELETE,
		AUTHORIZE_ALERTS_RETRIEVE,
		AUTHORIZE_API_USAGE,
		AUTHORIZE_BUILD_PACKAGE,
		AUTHORIZE_COMMIT_GLOBAL,
		AUTHORIZE_COMMIT_PACKAGE,
		AUTHORIZE_EVENTS_RECEIVE,
		AUTHORIZE_FILE_UPLOAD,
		AUTHORIZE_LIBRARY_DELETE,
		AUTHORIZE_LIBRARY_IMPORT,
		AUTHORIZE_LICENSE_BUILD_TIME_RETRIEVAL,
		AUTHORIZE_LICENSE_DELETE,
		AUTHORIZE_LICENSE_IMPORT,
		AUTHORIZE_LICENSE_REVOKE,
		AUTHORIZE_PACKAGE_PUSH_NOTIFICATIONS_LIVE,
		AUTHORIZE_PACKAGE_SNAPSHOT_ADD,
		AUTHORIZE_PACKAGE_SNAPSHOT_REMOVE,
		AUTHORIZE_PACK_BUILD,
		AUTHORIZE_PACK_INSTALL,
		AUTHORIZE_PACK_UNINSTALL,
		AUTHORIZE_PUT_SETTINGS,
		AUTHORIZE_RECEIVE_METADIR,
		AUTHORIZE_REQUEST_API_TOKEN,
		AUTHORIZE_SIGNING_SERVICE,
		AUTHORIZE_UPLOAD_KEYSTORE
	}

	private String restrictType;
	private String restrictID;

	public AuthenticationRestriction() {
	}

	public AuthenticationRestriction(AuthenticationRestrictionType type) {
		this(type, null);
	}

	public AuthenticationRestriction(AuthenticationRestrictionType type, String restrictID) {
		// Stores name(), so a null type throws NullPointerException here instead of producing a
		// grant with no type.
		this.restrictType = type.name();
		this.restrictID = restrictID;
	}

	@XmlAttribute(name = "type")
	public String getRestrictType() {
		return restrictType;
	}

	public void setRestrictType(String restrictType) {
		this.restrictType = restrictType;
	}

	@XmlAttribute(name = "id")
	public String getRestrictID() {
		return restrictID;
	}

	public void setRestrictID(String restrictID) {
		this.restrictID = restrictID;
	}

	@XmlTransient
	public AuthenticationRestrictionType getRestrictTypeEnum() {
		// A null type, as the no-argument constructor leaves it, maps to UNKNOWN. The match is
		// exact and case-sensitive, so "AUTHORIZE_PACK_BUILD" maps to its constant, while
		// "authorize_pack_build" falls through to UNKNOWN after all 28 constants have been
		// scanned.
		if (restrictType != null) {
			for (AuthenticationRestrictionType type : AuthenticationRestrictionType.values()) {
				if (type.name().equals(restrictType)) {
					return type;
				}
			}
		}
		return AuthenticationRestrictionType.UNKNOWN;
	}
}
