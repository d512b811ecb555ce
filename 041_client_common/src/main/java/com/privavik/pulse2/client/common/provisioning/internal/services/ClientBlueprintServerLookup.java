package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks the server for a blueprint's definition (the retrieveBlueprintDefinition action), which
 * it answers with the blueprint's element as the client's store writes it (ClientBlueprintSnapshot).
 */
public class ClientBlueprintServerLookup {

	private ClientBlueprintServerLookup() {
	}

	/**
	 * The server's definition of the blueprint known by id, for installing it. A failed request or
	 * an answer without a blueprint is a CoreException.
	 */
	public static IClientBlueprintMeta lookupBlueprint(String id) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("retrieveBlueprintDefinition");
		request.getRequestData().setAttribute("blueprint_id", id);
		request.getRequestData().setAttribute("installingBlueprint", "true");
		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (HttpErrorResponse | IOException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		}
		Element data = response.getResponseData();
		NodeList blueprints = data == null ? null : data.getElementsByTagName(ClientBlueprintSnapshot.ELEMENT);
		if (blueprints == null || blueprints.getLength() == 0)
			throw new CoreException(new Status(IStatus.ERROR, CommonExecActivator.PLUGIN_ID,
					"The server holds no blueprint " + id));
		return ClientBlueprintSnapshot.fromXML((Element) blueprints.item(0));
	}
}
