/*
 * Declares the text keys the download error page reads from configuration: its title and message,
 * plus one description each for the retry, details and quit options.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DownloadErrorKeys extends ConsumedKeySet {

	@KeyMeta( name = "download.error.title" )
	TextKey TITLE = new TextKey( );

	@KeyMeta( name = "download.error.message" )
	TextKey MESSAGE = new TextKey( );

	/**
	 * Used by DownloadErrorModule together with the action string "retry".
	 */
	@KeyMeta( name = "download.error.retry.description" )
	TextKey RETRY_DESCRIPTION = new TextKey( );

	@KeyMeta( name = "download.error.details.description" )
	TextKey DETAILS_DESCRIPTION = new TextKey( );

	@KeyMeta( name = "download.error.quit.description" )
	TextKey QUIT_DESCRIPTION = new TextKey( );
}
