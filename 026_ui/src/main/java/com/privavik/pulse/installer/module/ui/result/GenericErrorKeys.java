/*
 * Declares the image and title keys for the details, resume and retry options shared by the error
 * pages, plus the label placed beside the problem text.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface GenericErrorKeys extends ConsumedKeySet {

	/**
	 * Each option has an image key followed by a title key, and the text describing an option
	 * comes from the module's own key set.
	 */
	@KeyMeta( name="generic.error.details.image" )
	ImageKey DETAILS_IMAGE = new ImageKey( );

	@KeyMeta( name="generic.error.details.title" )
	TextKey DETAILS_TITLE = new TextKey( );

	@KeyMeta( name="generic.error.resume.image" )
	ImageKey RESUME_IMAGE = new ImageKey( );

	@KeyMeta( name="generic.error.resume.title" )
	TextKey RESUME_TITLE = new TextKey( );

	@KeyMeta( name="generic.error.retry.image" )
	ImageKey RETRY_IMAGE = new ImageKey( );

	@KeyMeta( name="generic.error.retry.title" )
	TextKey RETRY_TITLE = new TextKey( );
	
	@KeyMeta( name="generic.error.problem.label" )
	TextKey ERROR_LABEL = new TextKey( );
}
