// Stand-in for the Maynstall control server (see ControlServer): the actions the online installer
// (028) sends, and its support bundle upload.
package org.eclipse.maynstall.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * login (sign-in or registration, an invitation accepted with it), retrieveInvitation,
 * retrieveBlueprintDefinition, getUserBlueprints, getOneInstallLineupBlueprintID, and POST
 * /pulse/support/bundle. What they read and keep, in the data directory:
 * <ul>
 * <li>users.xml: the users (ControlServer); a user's id is its id attribute, else its place in the
 * file (1 for the first); a registration adds a user;</li>
 * <li>blueprints/&lt;id&gt;.xml: a blueprint's definition as the client's blueprint store writes it
 * ({@code <blueprint id version user realm orphaned><scope name="SHARED"><site url/>
 * <requirement namespace name range/>...</scope></blueprint>}); a realm blueprint rb-N installed
 * under a new id (rb-N-&lt;time&gt;) is kept as the signed-in user's blueprint of that id;</li>
 * <li>invitations.xml: {@code <invitations><invitation id blueprint_id inviter_display_name
 * invitee_name><invitee email/></invitation></invitations>}; a sign-in that accepts one marks it
 * accepted_by the user;</li>
 * <li>lineups.xml: {@code <lineups><lineup guid blueprint/></lineups>}, the installer guids an
 * external lineup may name here and the blueprint id its install takes;</li>
 * <li>support/&lt;n&gt;/: each uploaded support bundle (bundle.zip), its message (message.txt) and
 * its headers (upload.properties).</li>
 * </ul>
 */
public class InstallerActions {

	static void registerAll(ControlServer server) {
		server.register("login", InstallerActions::login);
		server.register("retrieveInvitation", InstallerActions::retrieveInvitation);
		server.register("retrieveBlueprintDefinition", InstallerActions::retrieveBlueprintDefinition);
		server.register("getUserBlueprints", InstallerActions::getUserBlueprints);
		server.register("getOneInstallLineupBlueprintID", InstallerActions::getOneInstallLineupBlueprintID);
	}

	/** A user's id: its id attribute, else its place in users.xml. */
	static int userId(DataStore store, String name) throws IOException {
		List<Element> users = DataStore.children(store.getUsers().getDocumentElement(), "user");
		for (int i = 0; i < users.size(); i++) {
			Element user = users.get(i);
			if (user.getAttribute("name").equals(name))
				return user.hasAttribute("id") ? Integer.parseInt(user.getAttribute("id")) : i + 1;
		}
		return -1;
	}

	/**
	 * Signs a user in (username, password RSA-encrypted), or registers one (is_registering, with
	 * display_name). With invite_id the invitation is accepted by the user and its blueprint named
	 * in the reply.
	 */
	static void login(ActionCall call) throws Exception {
		Element request = call.getRequest();
		String name = request.getAttribute("username");
		String password = CoreActions.decodePassword(call, request);
		DataStore store = call.getServer().getStore();
		Element user = store.getUser(name);
		if ("true".equals(request.getAttribute("is_registering"))) {
			if (user != null)
				throw new ActionFault(CoreActions.AUTHENTICATION_FAILED, "A user " + name + " is already registered");
			if (name.isEmpty() || password.isEmpty())
				throw new ActionFault(CoreActions.AUTHENTICATION_FAILED, "A registration needs a name and a password");
			store.addUser(name, password, request.getAttribute("display_name"));
		} else if (user == null || !user.getAttribute("password").equals(password)) {
			throw new ActionFault(CoreActions.AUTHENTICATION_FAILED, "Invalid username or password");
		}
		call.getServer().openSession(name, call);
		Element response = call.getResponse();
		response.setAttribute("username", name);
		Element userElement = call.addResponseChild("user");
		userElement.setAttribute("id", String.valueOf(userId(store, name)));
		userElement.setAttribute("email", name);
		userElement.setAttribute("is_anonymous", "false");
		String inviteId = request.getAttribute("invite_id");
		if (!inviteId.isEmpty()) {
			Element invitation = store.getInvitation(inviteId);
			if (invitation == null)
				throw new ActionFault("org.eclipse.maynstall.server.UnknownInvitationException", "No invitation " + inviteId);
			invitation.setAttribute("accepted_by", name);
			store.saveInvitations();
			Element holder = call.addResponseChild("invite_blueprint");
			Element blueprint = holder.getOwnerDocument().createElement("blueprint");
			blueprint.setAttribute("id", invitation.getAttribute("blueprint_id"));
			holder.appendChild(blueprint);
		}
	}

	/** The invitation of invite_id, with whether its invitee is a registered user. */
	static void retrieveInvitation(ActionCall call) throws Exception {
		DataStore store = call.getServer().getStore();
		Element invitation = store.getInvitation(call.getRequest().getAttribute("invite_id"));
		if (invitation == null)
			throw new ActionFault("org.eclipse.maynstall.server.UnknownInvitationException",
					"No invitation " + call.getRequest().getAttribute("invite_id"));
		Element copy = (Element) call.getResponse().getOwnerDocument().importNode(invitation, true);
		boolean registered = false;
		for (Element invitee : DataStore.children(invitation, "invitee"))
			registered |= store.getUser(invitee.getAttribute("email")) != null;
		copy.setAttribute("invitee_registered", String.valueOf(registered));
		call.getResponse().appendChild(copy);
	}

	/**
	 * The definition of blueprint_id. An id rb-N-&lt;suffix&gt; that is not kept yet is the realm
	 * blueprint rb-N installed anew: its definition under that id (the realm blueprint's among its
	 * ids), the signed-in user's, kept from then on.
	 */
	static void retrieveBlueprintDefinition(ActionCall call) throws Exception {
		String id = call.getRequest().getAttribute("blueprint_id");
		DataStore store = call.getServer().getStore();
		Element blueprint = store.getBlueprint(id);
		if (blueprint == null && id.matches("rb-\\d+-.+")) {
			String realmBlueprint = id.substring(0, id.indexOf('-', 3));
			Element source = store.getBlueprint(realmBlueprint);
			if (source != null) {
				blueprint = (Element) source.cloneNode(true);
				blueprint.setAttribute("id", id);
				String user = call.getUser();
				blueprint.setAttribute("user", String.valueOf(user == null ? -1 : userId(store, user)));
				Element represented = blueprint.getOwnerDocument().createElement("represented");
				represented.setAttribute("id", realmBlueprint);
				blueprint.insertBefore(represented, blueprint.getFirstChild());
				store.saveBlueprint(blueprint);
			}
		}
		if (blueprint == null)
			throw new ActionFault("org.eclipse.maynstall.server.UnknownBlueprintException", "No blueprint " + id);
		call.getResponse().appendChild(call.getResponse().getOwnerDocument().importNode(blueprint, true));
	}

	/**
	 * The signed-in user's blueprints of realm blueprint rb-&lt;"rb-" attribute&gt;
	 * ({@code <blueprint id title/>}); none for a call without a signed-in user.
	 */
	static void getUserBlueprints(ActionCall call) throws Exception {
		if (call.getUser() == null)
			return;
		DataStore store = call.getServer().getStore();
		String user = String.valueOf(userId(store, call.getUser()));
		String prefix = "rb-" + call.getRequest().getAttribute("rb-") + "-";
		for (Element blueprint : store.getBlueprints()) {
			if (!blueprint.getAttribute("id").startsWith(prefix) || !blueprint.getAttribute("user").equals(user))
				continue;
			Element found = call.addResponseChild("blueprint");
			found.setAttribute("id", blueprint.getAttribute("id"));
			org.w3c.dom.NodeList brandings = blueprint.getElementsByTagName("branding");
			if (brandings.getLength() > 0)
				found.setAttribute("title", ((Element) brandings.item(0)).getAttribute("title"));
		}
	}

	/**
	 * Whether an external lineup's installer-guid may be used here (can-use-guid) and the id of the
	 * blueprint its install takes (blueprint-id), from lineups.xml.
	 */
	static void getOneInstallLineupBlueprintID(ActionCall call) throws Exception {
		Element lineup = call.getServer().getStore().getLineup(call.getRequest().getAttribute("installer-guid"));
		call.getResponse().setAttribute("can-use-guid", String.valueOf(lineup != null));
		if (lineup != null)
			call.getResponse().setAttribute("blueprint-id", lineup.getAttribute("blueprint"));
	}

	/**
	 * POST /pulse/support/bundle: the body is the message (Message-Length bytes) and the bundle
	 * (Bundle-Length bytes); kept in support/&lt;n&gt; with the uploader's headers. Answers
	 * {@code <pulse><session/><response id="n"/></pulse>}.
	 */
	static void uploadSupportBundle(HttpExchange exchange, DataStore store) throws IOException {
		int messageLength = Integer.parseInt(exchange.getRequestHeaders().getFirst("Message-Length"));
		long bundleLength = Long.parseLong(exchange.getRequestHeaders().getFirst("Bundle-Length"));
		File folder = store.newSupportFolder();
		try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
			byte[] message = new byte[messageLength];
			in.readFully(message);
			Files.write(new File(folder, "message.txt").toPath(), message);
			try (OutputStream out = new FileOutputStream(new File(folder, "bundle.zip"))) {
				copy(in, out, bundleLength);
			}
		}
		Properties headers = new Properties();
		for (String name : new String[] { "Uploader-Title", "Uploader-ReportTo", "Uploader-ReplyTo", "RealmBlueprint-ID", "Pulse-ForcedUpload" }) {
			String value = exchange.getRequestHeaders().getFirst(name);
			if (value != null)
				headers.setProperty(name, value);
		}
		try (OutputStream out = new FileOutputStream(new File(folder, "upload.properties"))) {
			headers.store(out, "Support bundle upload");
		}
		byte[] reply = ("<pulse><session/><response id=\"" + folder.getName() + "\"/></pulse>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[8192];
		while (length > 0) {
			int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
			if (read < 0)
				throw new IOException("The bundle ended " + length + " bytes short");
			out.write(buffer, 0, read);
			length -= read;
		}
	}
}
