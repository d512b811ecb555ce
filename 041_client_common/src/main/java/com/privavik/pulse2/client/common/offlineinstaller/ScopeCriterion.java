/*
 * Matches a request by its first "scope" child element. The element's type attribute must equal
 * the criterion's type. Each of realm_id, blueprint_id, userId and product must equal the
 * criterion's value, or be absent where the criterion holds null. The factory methods start from a
 * type-only scope and add the ids that kind of scope carries; the setters let a no-argument
 * instance be configured the same way.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * Matches a property request (getScopedProperties) for one scope: the request's scope element
 * has the scope's type and the ids that scope is sent with (realm_id, blueprint_id, userId,
 * product).
 */
public class ScopeCriterion implements IMaynstallRequestMatchCriterion {

	private String type;
	private String realmId;
	private String blueprintId;
	private String userId;
	private String product;

	public ScopeCriterion() {
	}

	public static ScopeCriterion createGeneralScope(String type) {
		ScopeCriterion criterion = new ScopeCriterion();
		criterion.type = type;
		return criterion;
	}

	public static ScopeCriterion createRealmScope(String type, String realmId) {
		ScopeCriterion criterion = createGeneralScope(type);
		criterion.realmId = realmId;
		return criterion;
	}

	public static ScopeCriterion createBlueprintScope(String type, String blueprintId) {
		ScopeCriterion criterion = createGeneralScope(type);
		criterion.blueprintId = blueprintId;
		return criterion;
	}

	public static ScopeCriterion createUserScope(String type, String userId) {
		ScopeCriterion criterion = createGeneralScope(type);
		criterion.userId = userId;
		return criterion;
	}

	/**
	 * Both product and blueprintId are set, so a matching scope must carry both attributes with
	 * these values and no realm_id or userId.
	 */
	public static ScopeCriterion createInstallerScope(String type, String product, String blueprintId) {
		ScopeCriterion criterion = createGeneralScope(type);
		criterion.product = product;
		criterion.blueprintId = blueprintId;
		return criterion;
	}

	public boolean isMatch(Element requestData) {
		Element scope = MaynstallElements.findFirstChild(requestData, "scope");
		// For example, createRealmScope("realm", "7") matches a scope with type "realm" and
		// realm_id "7", but not one that also carries userId, because null fields require the
		// attribute to be absent. type must be set before this call, since it is dereferenced
		// directly.
		return scope != null && type.equals(scope.getAttribute("type")) && same(scope, "realm_id", realmId)
				&& same(scope, "blueprint_id", blueprintId) && same(scope, "userId", userId) && same(scope, "product", product);
	}

	/**
	 * A null value means the attribute must be missing, which keeps a general scope from matching
	 * a narrower one.
	 */
	private static boolean same(Element scope, String attribute, String value) {
		return value == null ? !scope.hasAttribute(attribute) : value.equals(scope.getAttribute(attribute));
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRealmId() {
		return realmId;
	}

	public void setRealmId(String realmId) {
		this.realmId = realmId;
	}

	public String getBlueprintId() {
		return blueprintId;
	}

	public void setBlueprintId(String blueprintId) {
		this.blueprintId = blueprintId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}
}
