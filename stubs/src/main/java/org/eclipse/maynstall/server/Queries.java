// Stand-in for the Maynstall control server (see ControlServer): the named model queries.
package org.eclipse.maynstall.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The server-side queries of the model classes (ModelContext.execute), computed from the stored
 * objects.
 */
public class Queries {

	static final String REALM = "com.privavik.pulse2.model.Realm";

	static List<Element> run(ActionCall call, String type, String method, List<String> args) throws Exception {
		DataStore store = call.getServer().getStore();
		List<Element> result = new ArrayList<Element>();
		if (REALM.equals(type) && "getVisibleRealms".equals(method)) {
			// the realms users.xml lists for the signed-in user
			Element user = store.getUser(call.requireUser());
			List<String> ids = Arrays.asList(user.getAttribute("realms").trim().split("[\\s,]+"));
			for (Element realm : store.all(REALM)) {
				if (ids.contains(DataStore.attribute(realm, "Id")))
					result.add(realm);
			}
			return result;
		}
		if (REALM.equals(type) && "getRealmCatalogsForRealm".equals(method)) {
			// the catalogs of the realm with that RealmId
			for (Element catalog : store.all("com.privavik.pulse2.model.RealmCatalog")) {
				for (Element realm : store.references(catalog, "Realm")) {
					if (args.get(0).equals(DataStore.attribute(realm, "RealmId")))
						result.add(catalog);
				}
			}
			return result;
		}
		throw new ActionFault("org.eclipse.maynstall.server.UnknownQueryException", "No query " + method + " of " + type);
	}
}
