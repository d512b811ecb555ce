/*
 * Answers an agent's request with the installer packages visible to the requesting user. It merges
 * the user's home installer descriptions with those of every group the user belongs to into one
 * sorted set. Then it turns each description that has an online installer for the requested OS
 * into a package entry, with a download URL and, when one exists, a 16x16 icon URL and checksum.
 */
package com.privavik.pulse.server.delivery.ws.sdcagent;

import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.sdcagent.SDCAgentPackage;
import com.privavik.pulse.common.delivery.ws.sdcagent.SDCAgentRequest;
import com.privavik.pulse.common.delivery.ws.sdcagent.SDCAgentResponse;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.installer.model.delivery.BundledImageSize;
import com.privavik.pulse.installer.model.delivery.BundledSizedImage;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.DeliveryWebServiceServlet;
import com.privavik.pulse.server.delivery.ws.portal.PortalHelper;

import java.util.SortedSet;
import java.util.TreeSet;

public class SDCAgentService  extends DeliveryWebServiceServlet<SDCAgentRequest,SDCAgentResponse>  {

	/** generated serial version ID */
	private static final long serialVersionUID = 3765760543310717863L;

	/**
	 * Creates sdc agent service
	 */
	public SDCAgentService() {
		super(SDCAgentRequest.class);
	}
	
	@Override
	protected SDCAgentResponse invoke(SDCAgentRequest request) throws Exception {
		SDCAgentResponse response = new SDCAgentResponse();
		
		ResolvedUser user = request.getUser();
		// A TreeSet keeps the descriptions sorted, and descriptions that compare equal, such as
		// one reached through both home and a group, are kept only once.
		SortedSet<AvailableInstallersDescription> descriptions = new TreeSet<AvailableInstallersDescription>();
		descriptions.addAll(PortalHelper.getInstance().getInstallersDescriptionsForHome(user));
		// With no user, only the home descriptions are collected and the group lookups are
		// skipped.
		if (user!=null) {
			SortedSet<String> groups = user.getMembersOfGroups();
			if (groups!=null) {
				for (String group : groups) {
					descriptions.addAll(PortalHelper.getInstance().getInstallersDescriptionsForGroup(user, group));
				}
			}
		}
		response.setPackages(processPackages(descriptions, request.getOS()));
		
		return response;
	}
	
	private SortedSet<SDCAgentPackage> processPackages(
			SortedSet<AvailableInstallersDescription> descriptions, String os) {
		SortedSet<SDCAgentPackage> packages = new TreeSet<SDCAgentPackage>();
		for (AvailableInstallersDescription description : descriptions) {
			PackagePromotionArtifact artifact = description.getInstaller(os,
					PackagePromotionArtifact.ArtifactType.ONLINE_INSTALLER);
			// A description with no online installer for this OS is left out of the response
			// entirely.
			if (artifact==null)  {
				continue;
			}
			
			SDCAgentPackage sdcap = new SDCAgentPackage();
			sdcap.setId(description.getId());
			sdcap.setTitle(description.getTitle());
			// For example, id "abc" and installer file "setup.exe" give the path
			// "/dl/package/abc/setup.exe" under the full portal URL.
			sdcap.setUrl(DeliveryURLService.getURLTo(WSType.PORTALFULL, "/dl/package/"+description.getId()+"/"+artifact.getFileName()));
			
			for (BundledSizedImage image : (SortedSet<BundledSizedImage>) (SortedSet) description.getImages()) {
				if (image.getSize().equals(BundledImageSize.SIZE_16x16)) {
					// The path is kept from its first "/" onward, so a leading segment is dropped:
					// "img/icon16.png" becomes "/icon16.png", giving
					// "/dl/package/<id>/icon16.png".
					String imagepath = image.getPath().substring(image.getPath().indexOf("/"));
					sdcap.setIconURL(DeliveryURLService.getURLTo(WSType.PORTALFULL, "/dl/package/"+description.getId()+imagepath));
					sdcap.setChecksum(image.getChecksum());
					// Only the first 16x16 image is used; without one, the icon URL and checksum
					// stay unset.
					break;
				}
			}
			
			packages.add(sdcap);
		}
		return packages;
	}

}
