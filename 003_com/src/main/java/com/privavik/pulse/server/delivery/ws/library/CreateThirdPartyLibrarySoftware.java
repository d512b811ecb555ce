/*
 * Creates the versioned ThirdPartyLibrarySoftware record for one library version if it is not
 * already stored, building it from the version's exposed installable units and a supplied list of
 * missing artifact descriptors. createLibrarySoftware does its work inside a ModelTransaction that
 * is unlocked in finally. A new record is marshalled to bytes and committed through CommitService
 * as a single XML stream under the library's metavc directory. A second commit then sets the
 * promote flag and sends no streams, after which a library-version-addition event is posted. An
 * existing record is returned unchanged, and no commit is made.
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.MissingArtifactDescriptor;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.api.event.LibraryVersionAdditionEvent;
import com.privavik.pulse.server.delivery.ws.eventbus.RuntimeEventBus;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

public class CreateThirdPartyLibrarySoftware {

	/**
	 * Supplies the id, which serves as both the record id and the directory name, and the exposed
	 * IUs.
	 */
	private final ThirdPartyLibraryVersion version;
	/**
	 * Stateless, so a single shared instance serves every promote commit.
	 */
	private static final IBinaryStreamProvider EMPTY_PROVIDER = new CreateThirdPartyLibrarySoftware.EmptyStreamProvider();
	/**
	 * Held by reference and attached to a newly built record.
	 */
	private List<MissingArtifactDescriptor> missingDescriptors;

	public CreateThirdPartyLibrarySoftware(
			ThirdPartyLibraryVersion version,
			List<MissingArtifactDescriptor> missingDescriptors) {
		this.version = version;
		this.missingDescriptors = missingDescriptors;
	}

	/**
	 * Returns the existing or newly committed record, or null when the first commit or any step
	 * before it fails. A failed promote commit still returns the new record, but no event is
	 * posted.
	 */
	public ThirdPartyLibrarySoftware createLibrarySoftware() {
		ThirdPartyLibrarySoftware software = null;

		ModelTransaction mtx = new ModelTransaction();
		try {
			// The lookup is keyed by the version id, so there is one record per library version.
			software = mtx.getVersioned(ThirdPartyLibrarySoftware.class,
					version.getId());
			if (null == software) {
				software = new ThirdPartyLibrarySoftware();
				software.setId(version.getId());
				// A TreeSet without a comparator requires ThirdPartyLibrarySoftwareExposedIU to be
				// Comparable; otherwise add throws ClassCastException.
				software.setExposedIU(new TreeSet<ThirdPartyLibrarySoftwareExposedIU>());
				// generate new content from version
				for (ExposedIU iu : version.getExposed()) {
					// This changes the caller's objects, because each exposed IU of the version
					// gets this version as its parent.
					iu.setParent(version);
					ThirdPartyLibrarySoftwareExposedIU exposedIU = new ThirdPartyLibrarySoftwareExposedIU();
					// Each entry starts with a fresh FlagValue for catalog availability and takes
					// the IU's installable unit id as its own id.
					exposedIU.setCatalogAvailable(new FlagValue());
					exposedIU.setId(iu.getInstallableUnitId());
					software.getExposedIU().add(exposedIU);
				}
				
				software.setMissingDescriptors(missingDescriptors);

				// Marshalling happens after every field is set, so the committed XML includes the
				// exposed IUs and the missing descriptors.
				byte[] bytes = DeliveryMarshaller.getInstance()
						.marshalToByteArray(software);

				CommitRequest commitRequest = new CommitRequest();
				// Both commits run as user system with a fresh key and start from current version
				// 0.0.0.
				commitRequest.setAuthentication(new AuthenticationKey());
				commitRequest.getAuthentication().setUser("system");
				commitRequest.setComment("Imported library");
				commitRequest.setCurrentVersion("0.0.0");
				// For id abc, the directory is metavc/thirdparty/abc and the provider's single
				// entry is metavc/thirdparty/abc/thirdpartysoftware.xml.
				commitRequest.setDirectoryPath("metavc/thirdparty/"
						+ version.getId());
				commitRequest
						.setStreamProvider(new ThirdPartyLibrarySoftwareStreamProvider(
								bytes, version.getId()));

				try {
					// A failed first commit is logged, the promote commit is skipped and null is
					// returned.
					new CommitService(false).invokeAuthenticated(commitRequest);
				} catch (Exception e) {
					DeliveryLog
							.io()
							.log(Level.WARNING,
									"Unable to auto-commit promoted package to indicate promotion should be available again",
									e);
					return null;
				}

				// The second commit targets the same directory with the promote flag and an empty
				// provider, so it adds no content. It runs only after the first commit succeeded.
				CommitRequest request = new CommitRequest();
				request.setAuthentication(new AuthenticationKey());
				request.getAuthentication().setUser("system");
				request.setComment("Imported library");
				request.setPromote(new FlagValue());
				request.setCurrentVersion("0.0.0");
				request.setDirectoryPath("metavc/thirdparty/"
						+ version.getId());
				request.setStreamProvider(EMPTY_PROVIDER);

				try {
					new CommitService(false).invokeAuthenticated(request);
					// Posted only when the promote commit returns without throwing; if the post
					// itself throws, that is logged below and the new record is still returned.
					RuntimeEventBus.getInstance().postLibraryVersionAddition(
							new LibraryVersionAdditionEvent(version));
				} catch (Exception e) {
					DeliveryLog
							.io()
							.log(Level.WARNING,
									"Unable to auto-commit promoted package to indicate promotion should be available again",
									e);
				}

			}
		} catch (Exception e) {
			// Failures are logged, not rethrown. If marshalling fails, null is returned.
			DeliveryLog.io().log(
					Level.WARNING,
					"Can not create ThirdPartyLibrarySoftware for "
							+ version.getId(), e);
			software = null;
		} finally {
			// Unlocked on every path, including the early return of null after a failed first
			// commit.
			mtx.unlock();
		}

		return software;
	}

	/**
	 * Provider with no streams: the name set is empty and any lookup throws FileNotFoundException
	 * with the requested name.
	 */
	protected static final class EmptyStreamProvider implements
			IBinaryStreamProvider {

		public Set<String> getStreamNames() {
			return Collections.emptySet();
		}

		public InputStream getStreamByName(String streamName)
				throws IOException {
			throw new FileNotFoundException(streamName);
		}

	}

	/**
	 * Serves the marshalled bytes under one entry name. Each lookup of that name returns a new
	 * stream over the same array, so it can be read more than once, and any other name yields
	 * null.
	 */
	private final class ThirdPartyLibrarySoftwareStreamProvider implements
			IBinaryStreamProvider {

		private final byte[] contents;
		private final String entryName;

		private ThirdPartyLibrarySoftwareStreamProvider(byte[] contents,
				String id) {
			this.contents = contents;
			this.entryName = "metavc/thirdparty/" + id
					+ "/thirdpartysoftware.xml";
		}

		public Set<String> getStreamNames() {
			Set<String> result = new HashSet<String>();
			result.add(entryName);
			return result;
		}

		public InputStream getStreamByName(String streamName)
				throws IOException {
			if (entryName.equals(streamName)) {
				return new ByteArrayInputStream(contents);
			} else {
				return null;
			}
		}

	}
}
