package com.privavik.pulse2.client.common.launcher;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The server's answer to a sign-in (the login action, also when registering):
 * {@code <response username><user id email is_anonymous/>
 * <invite_blueprint><blueprint id><initial_extra_software id/></blueprint></invite_blueprint>
 * <direct_launch_blueprint>...</direct_launch_blueprint></response>}: the signed-in user, and the
 * blueprint an accepted invitation or a direct launch names with the software it starts with.
 */
public class LoginResponse {

	/**
	 * The user a sign-in opened the session for.
	 */
	public static class User {

		private final int id;
		private final String email;
		private final boolean anonymous;

		public User(int id, String email, boolean anonymous) {
			this.id = id;
			this.email = email;
			this.anonymous = anonymous;
		}

		public int getId() {
			return id;
		}

		public String getEmail() {
			return email;
		}

		public boolean isAnonymous() {
			return anonymous;
		}
	}

	private User user;
	private String inviteBlueprintID;
	private final Set<Integer> inviteInitialSoftwareIds = new LinkedHashSet<Integer>();
	private String directLaunchBlueprintOriginalID;
	private final Set<Integer> directInitialSoftwareIds = new LinkedHashSet<Integer>();

	/**
	 * Reads a login reply. A reply without a user is refused (as a registration or a login that
	 * was not taken), unless the sign-in was the anonymous one, whose user is then the anonymous
	 * user (-1).
	 */
	public static LoginResponse fromLoginActionResponse(MaynstallActionResponse actionResponse, boolean registering,
			boolean anonymous) throws IOException {
		Element response = actionResponse.getResponseData();
		if (response == null)
			throw new IOException((registering ? "Registration" : "Login") + " answered without a response");
		LoginResponse result = new LoginResponse();
		Element user = child(response, "user");
		if (user != null) {
			String email = user.hasAttribute("email") ? user.getAttribute("email") : response.getAttribute("username");
			result.user = new User(Integer.parseInt(user.getAttribute("id")), email,
					Boolean.parseBoolean(user.getAttribute("is_anonymous")));
		} else if (anonymous) {
			result.user = new User(-1, response.getAttribute("username"), true);
		} else {
			throw new IOException((registering ? "Registration" : "Login") + " of " + response.getAttribute("username")
					+ " was not accepted: the server named no user");
		}
		result.inviteBlueprintID = readBlueprint(child(response, "invite_blueprint"), result.inviteInitialSoftwareIds);
		result.directLaunchBlueprintOriginalID = readBlueprint(child(response, "direct_launch_blueprint"),
				result.directInitialSoftwareIds);
		return result;
	}

	/** The id of the blueprint element within holder, its initial_extra_software ids into software. */
	private static String readBlueprint(Element holder, Set<Integer> software) {
		Element blueprint = holder == null ? null : child(holder, "blueprint");
		if (blueprint == null)
			return null;
		for (Node node = blueprint.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && "initial_extra_software".equals(node.getNodeName()))
				software.add(Integer.valueOf(((Element) node).getAttribute("id")));
		return blueprint.getAttribute("id");
	}

	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && name.equals(node.getNodeName()))
				return (Element) node;
		return null;
	}

	public User getUser() {
		return user;
	}

	/** The blueprint of the invitation the sign-in accepted, null when none. */
	public String getInviteBlueprintID() {
		return inviteBlueprintID;
	}

	public Set<Integer> getInviteInitialSoftwareIds() {
		return Collections.unmodifiableSet(inviteInitialSoftwareIds);
	}

	/** The blueprint the installer was started to install directly, null when none. */
	public String getDirectLaunchBlueprintOriginalID() {
		return directLaunchBlueprintOriginalID;
	}

	public Set<Integer> getDirectInitialSoftwareIds() {
		return Collections.unmodifiableSet(directInitialSoftwareIds);
	}
}
