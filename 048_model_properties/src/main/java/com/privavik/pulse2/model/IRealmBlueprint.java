package com.privavik.pulse2.model;

import java.util.Set;

import org.eclipse.maynstall.common.type.MetaData;

/**
 * A blueprint of a realm, whatever its kind.
 */
public interface IRealmBlueprint {

	int getId();

	String getTitle();

	MetaData getDataXML();

	Realm getRealm();

	String getCatalogID();

	Set<String> getInitialExtraSoftwareIds();
}
