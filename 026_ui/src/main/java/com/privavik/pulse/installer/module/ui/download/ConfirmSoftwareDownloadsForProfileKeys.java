/*
 * Declares the configuration keys for the profile download confirmation: the page title and
 * message, an integer visibility threshold, and the image and title of its single category. Each
 * KeyMeta gives the configuration name the key is read by.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ConfirmSoftwareDownloadsForProfileKeys extends ConsumedKeySet {

	@KeyMeta(name="confirm.software.download.for.profile.title")
	public final TextKey TITLE = new TextKey();
	
	@KeyMeta(name="confirm.software.download.for.profile.message")
	public final TextKey MESSAGE = new TextKey();
	
	/**
	 * The module multiplies this value by 1024 before handing it to the category wrapper.
	 */
	@KeyMeta(name="confirm.software.download.for.profile.visibility.threshold.kilobytes")
	public final IntegerKey VISIBILITY_THRESHOLD = new IntegerKey();
	
	@KeyMeta(name="confirm.software.download.for.profile.category.image")
	public final ImageKey CATEGORY_IMAGE = new ImageKey();
	
	@KeyMeta(name="confirm.software.download.for.profile.category.title")
	public final TextKey CATEGORY_TITLE = new TextKey();
}
