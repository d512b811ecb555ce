/*
 * Lists the configuration keys that UnattendedReportResultProcessor reads to build the result
 * file. These are localized labels for the title, message, code, description and errors, the
 * result code and message themselves, and the labels for the log and support-bundle locations.
 * Keys marked required = false are flagged as optional, and the result code is the only integer
 * key.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys for unattended result reporting
 */
public interface UnattendedReportResultKeys extends ConsumedKeySet { 
	@KeyMeta(name = "unattended.display.result.title")
	TextKey TITLE = new TextKey();
	@KeyMeta(name = "unattended.display.result.message")
	TextKey MESSAGE = new TextKey();
	@KeyMeta(name = "unattended.display.result.code")
	TextKey CODE = new TextKey();
	@KeyMeta(name = "unattended.result.code", required = false)
	IntegerKey UNATTENDED_RESULT_CODE = new IntegerKey();
	@KeyMeta(name = "unattended.display.result.description")
	TextKey DESCRIPTION = new TextKey();
	@KeyMeta(name = "unattended.display.result.error")
	TextKey ERROR = new TextKey();
	@KeyMeta(name = "unattended.result.message" , required = false)
	TextKey UNATTENDED_RESULT_MESSAGE = new TextKey();
	@KeyMeta(name = "unattended.log.file.location.message" , required = false)
	TextKey UNATTENDED_LOG_LOCATION = new TextKey();
	@KeyMeta(name = "unattended.support.bundle.file.location.message" , required = false)
	TextKey UNATTENDED_SUPPORTBUNDLE_LOCATION = new TextKey();
}
