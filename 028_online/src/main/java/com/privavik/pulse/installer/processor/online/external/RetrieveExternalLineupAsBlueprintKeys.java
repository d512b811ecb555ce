/*
 * Declares the text keys for the failures the external lineup processor can report: one general
 * key and five for specific load or validation outcomes. Each key is looked up through the
 * configuration context. Its @KeyMeta name is the string used for that lookup.
 */
package com.privavik.pulse.installer.processor.online.external;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface RetrieveExternalLineupAsBlueprintKeys extends ConsumedKeySet {
	@KeyMeta(name = "retrieve.external.lineup.as.blueprint.error.general.failure")
	public static TextKey GENERAL_ERROR = new TextKey();

	@KeyMeta(name = "retrieve.external.lineup.as.blueprint.error.file.not.found")
	public static TextKey FILE_NOT_FOUND = new TextKey();

	@KeyMeta(name = "retrieve.external.lineup.as.blueprint.error.invalid.xml")
	public static TextKey INVALID_XML = new TextKey();

	@KeyMeta(name = "retrieve.external.lineup.as.blueprint.error.incompatible.version")
	public static TextKey INCOMPATIBLE = new TextKey();

	@KeyMeta(name = "retrieve.external.lineup.as.blueprint.error.url.not.found")
	public static TextKey URL_NOT_FOUND = new TextKey();

	@KeyMeta(name = "retrieve.external.lineup.as.blueprint.error.guid.not.available")
	public static TextKey GUID_NOT_AVAILABLE = new TextKey();
}
