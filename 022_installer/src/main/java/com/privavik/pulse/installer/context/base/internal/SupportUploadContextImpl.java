/*
 * Holds the fields of a support upload (reporter email, report-to address, description, problem
 * overview, title text, bundle path and a realm blueprint ID) in the shared context data, with one
 * string key per field. Each setter stores its value as given, and each getter casts it back to
 * the declared type. validate always returns OK, so nothing here checks that any field is present
 * or well formed.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ISupportUploadContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SupportUploadContextImpl extends TypedContext implements
        ISupportUploadContext {
    /**
     * The title prefix is stored under the plain key "title", so a title prefix and a title are
     * the same entry in the context data.
     */
    private static final String TITLE_PREFIX = "title";

    private static final String EMAIL = "email";

    private static final String DESCRIPTION = "description";

    /**
     * The bundle path is stored as a File object, not as a string.
     */
    private static final String PATH = "path";

    /**
     * Holds the realm blueprint ID as a boxed Integer, so callers can store null and the getter
     * can hand back null as well as a number.
     */
    private static final String RBID = "rbid";

    /**
     * Holds the report-to address, which is kept apart from EMAIL, so the reporter's address and
     * the address the report goes to can differ.
     */
    private static final String REPORT_TO = "reportto";
    
    private static final String PROBLEM_OVERVIEW = "problem";

    public IStatus validate() {
        return Status.OK_STATUS;
    }

    @Override
    public void setEmail(String email) {
        this.data.setData(EMAIL, email);
    }

    @Override
    public String getEmail() {
        return (String) this.data.getData(EMAIL);
    }

    @Override
    public void setDescription(String description) {
        this.data.setData(DESCRIPTION, description);
    }

    @Override
    public String getDescription() {
        return (String) this.data.getData(DESCRIPTION);
    }

    @Override
    public void setPathToBundle(File bundle) {
        this.data.setData(PATH, bundle);
    }

    @Override
    public File getPathToBundle() {
        return (File) this.data.getData(PATH);
    }

    @Override
    public Integer getRealmBlueprintID() {
        // The cast expects an Integer. An int passed to the setter is autoboxed to an Integer, so
        // this matches.
        return (Integer) this.data.getData(RBID);
    }

    @Override
    public void setRealmBlueprintID(Integer rbid) {
        this.data.setData(RBID, rbid);
    }

    @Override
    public void setTitlePrefix(String titlePrefix) {
        this.data.setData(TITLE_PREFIX, titlePrefix);
    }

    @Override
    public String getTitlePrefix() {
        return (String) this.data.getData(TITLE_PREFIX);
    }

    @Override
    public void setProblemOverview(String problemOverview) {
        this.data.setData(PROBLEM_OVERVIEW, problemOverview);
    }

    @Override
    public String getProblemOverview() {
        return (String) this.data.getData(PROBLEM_OVERVIEW);
    }

    /* (non-Javadoc)
     * @see com.privavik.pulse.installer.context.base.ISupportUploadContext#getReportToEmail()
     */
    public String getReportToEmail() {
        // Returns whatever setReportToEmail stored. A value written under "reportto" by any other
        // path must also be a String, or this cast fails.
        return (String)this.data.getData(REPORT_TO);
    }
    
    /* (non-Javadoc)
     * @see com.privavik.pulse.installer.context.base.ISupportUploadContext#setReportToEmail(java.lang.String)
     */
    public void setReportToEmail(String reportTo) {
        this.data.setData(REPORT_TO, reportTo);
    }
}
