/*
 * Collects the fields of a support upload: sender email, description, bundle path, a realm
 * blueprint ID, a title prefix, a problem overview and a report-to address.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

public interface ISupportUploadContext extends ITypedContext {
	public void setEmail(String email );
	public String getEmail();
	
	public void setDescription(String description );
	public String getDescription();
	
	public void setPathToBundle(File pathToBundle );
	public File getPathToBundle();

	/**
	 * A boxed Integer, so it can hold null, unlike an int.
	 */
	public Integer getRealmBlueprintID();
	public void setRealmBlueprintID(Integer realmBlueprintID);

	public void setTitlePrefix(String titlePrefix );
	public String getTitlePrefix();
	public void setProblemOverview(String problemOverview );
	public String getProblemOverview();
	
	public String getReportToEmail();
	public void setReportToEmail(String reportToEmail );
	
}
