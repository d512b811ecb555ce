/*
 * Builds the blueprint metadata the installer carries the first time it is asked for, then keeps
 * it in the context data; a value already stored there is returned as is. getBlueprintMeta reads
 * the stored value and, when there is none, calls createFromInstaller. That method reads the
 * installer instance and configuration contexts through contextProvider, so both must be available
 * by then. It turns the model into branding, update-site and required-capability elements and
 * hands them to ClientBlueprintServices.newTransientBlueprint.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.model.MBlueprintFromInstaller;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MRequirement;
import com.privavik.pulse.installer.model.MSoftware;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.net.URI;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The blueprint the installer carries. Unless a processor sets another, it is the installer's
 * blueprint-from-installer as a transient blueprint: its title as branding, each requirement of
 * its software as a required capability (from the software's first update site) and the update
 * sites themselves. Null when the installer names no such blueprint.
 */
@ContextConsumer({ IInstallerInstanceContext.class, IConfigurationContext.class })
public class BundledBlueprintMetaContextImpl extends TypedContext implements IBundledBlueprintMetaContext {

	// Key under which both the lazily built metadata and a value passed to setBlueprintMeta are
	// stored.
	private static final String META = "bundled_blueprint_meta";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	// A stored value wins over the installer's blueprint. A null build result is not stored, so
	// with no blueprint-from-installer every call walks the installer model again. Likewise,
	// storing null through setBlueprintMeta makes the next call build from the installer.
	public IClientBlueprintMeta getBlueprintMeta() {
		IClientBlueprintMeta meta = (IClientBlueprintMeta) data.getData(META);
		if (meta == null) {
			try {
				meta = createFromInstaller();
			} catch (ParserConfigurationException e) {
				// A parser that cannot be configured becomes an unchecked failure, so callers
				// handle no checked exception.
				throw new IllegalStateException(e);
			}
			if (meta != null) {
				data.setData(META, meta);
			}
		}
		return meta;
	}

	public void setBlueprintMeta(IClientBlueprintMeta blueprintMeta) {
		data.setData(META, blueprintMeta);
	}

	private IClientBlueprintMeta createFromInstaller() throws ParserConfigurationException {
		MInstallerInstance installer = contextProvider.getContext(IInstallerInstanceContext.class).getInstallerInstance();
		// If any link from profile through blueprint to blueprint-from-installer is missing, there
		// is nothing to build and the caller gets null.
		if (installer.getProfile() == null || installer.getProfile().getBlueprint() == null
				|| installer.getProfile().getBlueprint().getBlueprintFromInstaller() == null) {
			return null;
		}
		MBlueprintFromInstaller blueprint = installer.getProfile().getBlueprint().getBlueprintFromInstaller();
		// The empty DOM document serves only to create the branding element that
		// ClientBlueprintBranding reads through fromXML.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// TreeSet orders the elements by their natural ordering, so every element must be
		// comparable with the others, and two that compare as equal are kept once.
		SortedSet<Object> elements = new TreeSet<Object>();
		// The title is passed through TextKey.resolve and then looked up in the configuration
		// context; a blueprint without a title yields null here.
		String title = blueprint.getTitle() == null ? null
				: contextProvider.getContext(IConfigurationContext.class).get(TextKey.resolve(blueprint.getTitle()));
		Element brandingElement = document.createElement("branding");
		if (title != null) {
			// the title names the installation, its shortcut and its profile's description
			brandingElement.setAttribute("title", title);
			brandingElement.setAttribute("description", title);
			brandingElement.setAttribute("shortcut-name", title);
		}
		// Branding is always added, even without a title; in that case it is read from an element
		// that carries no attributes.
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.fromXML(brandingElement);
		elements.add(branding);
		if (blueprint.getSoftware() != null) {
			for (MSoftware software : blueprint.getSoftware()) {
				// site is reset for each software entry, so a requirement only ever points at an
				// update site of its own software, or at null when none of that software's sites
				// has a URL.
				URI site = null;
				if (software.getUpdateSites() != null) {
					for (MUpdateSite updateSite : software.getUpdateSites()) {
						// Sites without a URL are skipped. For example, with sites null, A and B,
						// both A and B become update-site elements and every requirement of that
						// software gets A.
						if (updateSite.getUrl() == null) {
							continue;
						}
						ClientBlueprintUpdateSite element = new ClientBlueprintUpdateSite();
						element.setUpdateSite(updateSite.getUrl());
						element.setArtifacts(true);
						element.setMetadata(true);
						elements.add(element);
						if (site == null) {
							// URI.create throws IllegalArgumentException for a URL string that is
							// not a valid URI, which aborts the whole build.
							site = URI.create(updateSite.getUrl());
						}
					}
				}
				if (software.getRequirements() != null) {
					for (MRequirement requirement : software.getRequirements()) {
						ClientBlueprintRequiredCapability element = new ClientBlueprintRequiredCapability();
						element.setNamespace(requirement.getNamespace());
						element.setName(requirement.getName());
						element.setOmniRange(requirement.getRange() == null ? VersionRange.emptyRange
								: VersionRange.create(requirement.getRange()));
						// The sites loop runs before the requirements loop, so the first usable
						// site is known even when it is listed after sites without a URL.
						element.setUpdateSiteURI(site);
						elements.add(element);
					}
				}
			}
		}
		// The blueprint ID is preferred; the GUID is used only when no ID is set.
		String id = blueprint.getBlueprintID() != null ? blueprint.getBlueprintID() : blueprint.getGuid();
		return ClientBlueprintServices.newTransientBlueprint(id, elements);
	}
}
