/*
 * XML request for the metavc/commit call of the WSADMIN type, whose file contents travel beside
 * the XML rather than inside it. Scalar settings go out as attributes or elements of
 * commit-request, and the two sorted file sets go out as wrapped file lists. The stream provider
 * is excluded from marshalling and held only in memory for the IBinaryWebServiceRequest side. The
 * answer is named as CommitResponse, a subtype of BinaryWebServiceResponse.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Commits the streamed files (named by their path below the data directory) and removals as a
 * new version of directoryPath; with promote the version is promoted.
 */
@XmlRootElement(name = "commit-request")
public class CommitRequest extends AuthenticatedWebServiceRequest<BinaryWebServiceResponse> implements
		IBinaryWebServiceRequest {

	public static final WSPath PATH = new WSPath(WSType.WSADMIN, "metavc/commit");

	private String directoryPath;
	private String currentVersion;
	private String syncType;
	private String comment;
	private String originatorID;
	/**
	 * Nullable FlagValue objects rather than primitive booleans, so an unset flag is simply left
	 * out of the XML instead of being written as false.
	 */
	private FlagValue promote;
	private FlagValue buildOnPromote;
	/**
	 * Empty unless set: the server's own commits (imports, promotions) name no files.
	 */
	private SortedSet<VCFile> filesToWrite = new TreeSet<VCFile>();
	/**
	 * Starts as an empty TreeSet, like filesToWrite, so callers can add to it without calling a
	 * setter; the setters may replace either set, including with null.
	 */
	private SortedSet<VCFile> filesToRemove = new TreeSet<VCFile>();
	private IBinaryStreamProvider streamProvider;

	/**
	 * The generic argument is BinaryWebServiceResponse, so the wildcard return type is what lets
	 * this override name the CommitResponse subclass.
	 */
	@Override
	public Class<? extends BinaryWebServiceResponse> getResponseClass() {
		return CommitResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "directory-path")
	public String getDirectoryPath() {
		return directoryPath;
	}

	public void setDirectoryPath(String directoryPath) {
		this.directoryPath = directoryPath;
	}

	@XmlAttribute(name = "current-version")
	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	@XmlAttribute(name = "sync-type")
	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	@XmlElement(name = "comment")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@XmlAttribute(name = "originator-id")
	public String getOriginatorID() {
		return originatorID;
	}

	public void setOriginatorID(String originatorID) {
		this.originatorID = originatorID;
	}

	@XmlElement(name = "promote")
	public FlagValue getPromote() {
		return promote;
	}

	public void setPromote(FlagValue promote) {
		this.promote = promote;
	}

	@XmlElement(name = "build-on-promote")
	public FlagValue getBuildOnPromote() {
		return buildOnPromote;
	}

	public void setBuildOnPromote(FlagValue buildOnPromote) {
		this.buildOnPromote = buildOnPromote;
	}

	/**
	 * Written as files-to-write with one file child per entry, in the set's sorted order; an empty
	 * set gives an empty wrapper, and a file comparing equal to one already present is not added
	 * again.
	 */
	@XmlElementWrapper(name = "files-to-write")
	@XmlElement(name = "file")
	public SortedSet<VCFile> getFilesToWrite() {
		return filesToWrite;
	}

	public void setFilesToWrite(SortedSet<VCFile> filesToWrite) {
		this.filesToWrite = filesToWrite;
	}

	@XmlElementWrapper(name = "files-to-remove")
	@XmlElement(name = "file")
	public SortedSet<VCFile> getFilesToRemove() {
		return filesToRemove;
	}

	public void setFilesToRemove(SortedSet<VCFile> filesToRemove) {
		this.filesToRemove = filesToRemove;
	}

	/**
	 * Kept out of the XML by XmlTransient, so it exists only on the sending side's object and
	 * stays null after unmarshalling.
	 */
	@XmlTransient
	public IBinaryStreamProvider getStreamProvider() {
		return streamProvider;
	}

	public void setStreamProvider(IBinaryStreamProvider streamProvider) {
		this.streamProvider = streamProvider;
	}
}
