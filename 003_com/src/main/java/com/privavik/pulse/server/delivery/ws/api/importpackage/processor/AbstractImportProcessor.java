/*
 * Imports one item into the versioned store, first running the processors of the dependencies it
 * names. It commits the item's marshalled model object and its extra files together as one
 * directory. processImport runs each dependency processor whose item is not already in the shared
 * imported list, then the subclass's processInternalImport, and records items in that list so they
 * are not imported again. commit validates every path, then sends a commit request whose stream
 * provider serves the files. When asked to, it also sends a second request with no files that
 * promotes the directory.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.processor;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportType;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItemProcessor;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractImportProcessor<T extends VersionedModelObject>
		implements IImportItemProcessor<T> {

	/**
	 * Does the actual import of the subclass's item; processImport calls it only after the
	 * dependencies have been handled.
	 */
	protected abstract void processInternalImport() throws Exception;

	protected abstract String getDirectoryPath();

	protected abstract APIImportType getType();

	@Override
	public void processImport() throws Exception {
		List<IImportItemProcessor<? extends VersionedModelObject>> dependencyProcessors = this
				.getImportItem().getDependencyProcessors();
		if (dependencyProcessors != null && !dependencyProcessors.isEmpty()) {
			List<IImportItem<? extends VersionedModelObject>> tempImportList = new ArrayList<IImportItem<? extends VersionedModelObject>>();
			for (IImportItemProcessor<? extends VersionedModelObject> dependency : dependencyProcessors) {
				IImportItem<? extends VersionedModelObject> dependencyItem = dependency
						.getImportItem();
				// Dependencies run in list order, and any whose item the shared list already holds
				// is skipped.
				if (!this.getSharedImportedList().contains(dependencyItem)) {
					((IImportItemProcessor<? extends VersionedModelObject>) dependency)
							.processImport();
					tempImportList
							.add((IImportItem<? extends VersionedModelObject>) dependencyItem);
				}
			}
			// The items of dependencies run in this loop join the shared list only here, so the
			// membership check above does not see tempImportList.
			this.getSharedImportedList().addAll(tempImportList);
		}
		this.processInternalImport();
		// The item is recorded only after processInternalImport returns, so an import that throws
		// leaves it out of the list.
		this.getSharedImportedList().add(this.getImportItem());
	}

	protected void commit(IImportItem<T> item, boolean promote)
			throws Exception {

		// The directory and every extra-file key are checked before anything is marshalled or
		// sent, so a bad path throws IllegalArgumentException and commits nothing.
		String directoryPath = getDirectoryPath();
		checkRelativePath(directoryPath);
		for (String extraFile : item.getExtraFiles().keySet()) {
			checkRelativePath(extraFile);
		}
		byte[] itemContents = DeliveryMarshaller.getInstance()
				.marshalToByteArray(item.getModelObject());

		// The commit runs as user "system" with current version "0.0.0", and its files come from
		// ImportItemStreamProvider.
		CommitRequest request = new CommitRequest();
		request.setAuthentication(new AuthenticationKey());
		request.getAuthentication().setUser("system");
		request.setComment("Import item commit");
		request.setCurrentVersion("0.0.0");
		request.setDirectoryPath(directoryPath);

		request.setStreamProvider(new ImportItemStreamProvider(item,
				itemContents, directoryPath, getType()));

		CommitService service = new CommitService(true, true);
		service.invokeAuthenticated(request);

		if (promote) {

			// Promotion is a separate request on the same directory with the promote and
			// build-on-promote flags set and no files, sent only after the commit has returned.
			CommitRequest promoteRequest = new CommitRequest();
			promoteRequest.setAuthentication(new AuthenticationKey());
			promoteRequest.getAuthentication().setUser("system");
			promoteRequest.setComment("Import item promote");
			promoteRequest.setCurrentVersion("0.0.0");
			promoteRequest.setPromote(new FlagValue());
			promoteRequest.setBuildOnPromote(new FlagValue());
			promoteRequest.setDirectoryPath(directoryPath);

			promoteRequest.setStreamProvider(new EmptyStreamProvider());

			service = new CommitService(true, true);
			service.invokeAuthenticated(promoteRequest);
		}

	}

	/**
	 * Rejects a path that starts with a slash or backslash, or that has a ".." segment when split
	 * on either separator. "sub/a.txt" passes, while "/x", "../x" and "a\..\b" throw
	 * IllegalArgumentException.
	 */
	private static void checkRelativePath(String path) {
		if (path.startsWith("/") || path.startsWith("\\")) {
			throw new IllegalArgumentException("Invalid import path " + path);
		}
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				throw new IllegalArgumentException("Invalid import path "
						+ path);
			}
		}
	}

	/**
	 * Used for the promote request, which carries no files; asking it for any name throws
	 * FileNotFoundException.
	 */
	private static final class EmptyStreamProvider implements
			IBinaryStreamProvider {

		@Override
		public Set<String> getStreamNames() {
			return Collections.emptySet();
		}

		@Override
		public InputStream getStreamByName(String name) throws IOException {
			throw new FileNotFoundException(name);
		}
	}

	/**
	 * Serves the commit's files: the main file under directoryPath holds the marshalled model
	 * object, and each extra file appears as directoryPath, a slash and its relative key.
	 */
	private final class ImportItemStreamProvider implements
			IBinaryStreamProvider {

		private IImportItem<T> item;
		private String directoryPath;
		private APIImportType type;
		private byte[] itemContents;

		private ImportItemStreamProvider(IImportItem<T> item,
				byte[] itemContents, String directoryPath, APIImportType type) {
			this.item = item;
			this.itemContents = itemContents;
			this.directoryPath = directoryPath;
			this.type = type;
		}

		@Override
		public Set<String> getStreamNames() {
			Set<String> result = new HashSet<String>();

			result.add(directoryPath + "/"
					+ type.getFileName());
			for (String s : item.getExtraFiles().keySet()) {
				result.add(directoryPath + "/" + s);
			}

			return result;
		}

		@Override
		public InputStream getStreamByName(String name) throws IOException {
			// Any name that ends in the type's file name gets the marshalled model object.
			if (name.endsWith(type.getFileName())) {
				return new ByteArrayInputStream(itemContents);
			} else {
				// Strips directoryPath and the slash to recover the extra-file key, so with
				// directoryPath "dir/42" the name "dir/42/sub/a.txt" gives "sub/a.txt"; a key the
				// item does not hold returns null.
				String fileRealName = name.substring(directoryPath.length() + 1);
				if (item.getExtraFiles().containsKey(fileRealName)) {
					return new ByteArrayInputStream(
							item.getExtraFiles().get(fileRealName));
				}
			}
			return null;
		}
	}

}
