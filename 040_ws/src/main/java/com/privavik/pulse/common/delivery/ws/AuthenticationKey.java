package com.privavik.pulse.common.delivery.ws;

import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.osgi.framework.Version;

/**
 * The key a server hands out at login and signs; clients send it with every authenticated request.
 * A key without restrictions (an administrator's) allows every service; a key with restrictions
 * (an API token's, a signing agent's) allows only the kinds of action they list.
 */
@XmlRootElement(name = "authentication-key")
public class AuthenticationKey {

	/**
	 * Clients at or below this version (the legacy console release) have expired, as has a request
	 * that names no client version.
	 */
	public static final Version EXPIRED_CLIENTS_VERSION = new Version("4.2.0.v201201262100");

	private String user;
	private String key;
	private long loggedInAt;
	private List<AuthenticationRestriction> restrictions;

	@XmlAttribute(name = "user")
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@XmlAttribute(name = "key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@XmlAttribute(name = "logged-in-at")
	public long getLoggedInAt() {
		return loggedInAt;
	}

	public void setLoggedInAt(long loggedInAt) {
		this.loggedInAt = loggedInAt;
	}

	/**
	 * Null for an unrestricted key.
	 */
	@XmlElementWrapper(name = "restrictions")
	@XmlElement(name = "restriction")
	public List<AuthenticationRestriction> getRestrictions() {
		return restrictions;
	}

	public void setRestrictions(List<AuthenticationRestriction> restrictions) {
		this.restrictions = restrictions;
	}

	/**
	 * Whether this key may run an action of the given type, whatever id the action concerns.
	 */
	public ClientAuthorization isAuthorized(AuthenticationRestrictionType type,
			DeliveryWebServiceRequest<?> request) {
		return isAuthorized(type, null, false, request);
	}

	/**
	 * Whether this key may run an action of the given type on the given id: a restriction of that
	 * type must name that id, or no id at all.
	 */
	public ClientAuthorization isAuthorized(AuthenticationRestrictionType type, String id,
			DeliveryWebServiceRequest<?> request) {
		return isAuthorized(type, id, true, request);
	}

	private ClientAuthorization isAuthorized(AuthenticationRestrictionType type, String id,
			boolean matchID, DeliveryWebServiceRequest<?> request) {
		Version clientVersion = request.getClientVersion();
		if (clientVersion == null || EXPIRED_CLIENTS_VERSION.compareTo(clientVersion) >= 0) {
			return ClientAuthorization.EXPIRED_CLIENT;
		}
		if (restrictions == null) {
			return ClientAuthorization.AUTHORIZED;
		}
		for (AuthenticationRestriction restriction : restrictions) {
			if (restriction.getRestrictTypeEnum() == type && type != AuthenticationRestrictionType.UNKNOWN
					&& (!matchID || restriction.getRestrictID() == null
							|| restriction.getRestrictID().equals(id))) {
				return ClientAuthorization.AUTHORIZED;
			}
		}
		return ClientAuthorization.UNAUTHORIZED;
	}
}
