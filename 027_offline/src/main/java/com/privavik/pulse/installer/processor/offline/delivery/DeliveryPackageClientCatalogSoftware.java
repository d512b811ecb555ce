/*
 * Catalog software entry whose title, description and image all come from one component branding
 * record. With no branding it returns empty strings and a null image. Image bytes are read through
 * IInstallerDataSourceContext from the package/ area. Read errors are reported to
 * IUnexpectedErrorContext instead of being thrown.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageComponentBranding;
import com.privavik.pulse.installer.model.delivery.BundledSizedImage;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeliveryPackageClientCatalogSoftware extends ClientCatalogSoftware {

	private final String softwareID;
	private final BundledDeliveryPackageComponentBranding branding;
	private final IScopedContextProvider contextProvider;

	public DeliveryPackageClientCatalogSoftware(String id, BundledDeliveryPackageComponentBranding selected,IScopedContextProvider cprovider) {
		super(id);
		this.softwareID = id;
		this.branding = selected;
		this.contextProvider = cprovider;
	}

	@Override
	public byte[] getImage() {
		if (branding == null)
			return null;

		// Takes the last image in its set's order, so the branding must have at least one image.
		BundledSizedImage image = branding.getImages().last();
		String imagePath = image.getPath();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// An image path icons/app.png is read as package/icons/app.png.
			NamedInputStream in = contextProvider.getContext(
					IInstallerDataSourceContext.class).getData(
					"package/" + imagePath);

			try {
				StreamServices.copy(in, out);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			contextProvider
					.getContext(IUnexpectedErrorContext.class)
					.addError(
							new Status(
									IStatus.ERROR,
									"com.privavik.pulse.installer.processor.offline",
									"Could not load image for "
											+ softwareID
											+ " at "
											+ ("package/" + imagePath), e));
		}
		return out.toByteArray();
	}

	@Override
	public String getTitle() {
		if (branding == null)
			return "";

		return branding.getTitle();
	}

	@Override
	public String getDescription() {
		if (branding == null)
			return "";

		return branding.getDescription();
	}

}
