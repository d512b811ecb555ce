/*
 * Sets a default environmental policy in the system configuration when none is set, once per
 * upgrade past the version in the check. It reads the versioned SystemConfiguration under a short
 * model transaction and takes the first stored EnvironmentalPolicy as the default. It then
 * marshals the changed configuration and submits it through CommitService as the system user,
 * followed by a second, empty commit request with the promote flag. Missing configuration,
 * defaults or policies are thrown to the caller as IllegalStateException.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Version;

public class EnvironmentalPolicyMigrationTool implements IMigrationTool {

	@Override
	public void migrate(MigrationContext context) throws Exception {
		if (context.getLastRunVersion() != null
				&& context.getLastRunVersion().compareTo(Version.parseVersion("4.4.0.v201206290850")) > 0)
			// finished the migration for the 2012u2 version
			return;
		if (context.getCurrentVersion().equals(context.getLastRunVersion()))
			// must run with a new version to execute this
			return;

		// Read under its own transaction and unlocked at once; the object is then changed outside
		// any transaction and saved only through the commit requests below.
		SystemConfiguration oldConfiguration = null;
		ModelTransaction t = ModelService.getInstance().beginTransaction();
		try {
			oldConfiguration = t.getVersioned(SystemConfiguration.class,
					"");
		} finally {
			t.unlock();
		}
		if (oldConfiguration == null)
			throw new IllegalStateException(
					"A system configuration does not exist"); //$NON-NLS-1$
		DefaultPolicies defaultPolicies = oldConfiguration
				.getDefaultPolicies();
		if (defaultPolicies == null)
			throw new IllegalStateException(
					"A system configuration with the server default values does not exist"); //$NON-NLS-1$
		IDValue environmentalDefault = defaultPolicies.getEnvironmentalPolicy();
		// A null value, a null id and an empty id all count as unset; any non-empty default leaves
		// the configuration untouched.
		if (environmentalDefault == null
				|| environmentalDefault.getId() == null
				|| environmentalDefault.getId().length() == 0) {
			EnvironmentalPolicy fromEnvironmentalPolicy = null;
			t = ModelService.getInstance().beginTransaction();
			try {
				List<EnvironmentalPolicy> currentPolicies = t
						.getAllVersioned(EnvironmentalPolicy.class);
				if (currentPolicies.isEmpty())
					throw new IllegalStateException(
							"No environmental policies found to set as the default"); //$NON-NLS-1$
				// Takes whichever policy the list yields first; no ordering is applied here.
				fromEnvironmentalPolicy = currentPolicies.iterator().next();
			} finally {
				t.unlock();
			}
			oldConfiguration.getDefaultPolicies()
					.setEnvironmentalPolicy(
							new IDValue(fromEnvironmentalPolicy.getId()));
			// The whole configuration, not just the changed field, is marshalled and sent as
			// config.xml.
			byte[] newData = DeliveryMarshaller.getInstance()
					.marshalToByteArray(oldConfiguration);
			CommitRequest request = new CommitRequest();
			request.setAuthentication(new AuthenticationKey());
			request.getAuthentication().setUser("system"); //$NON-NLS-1$
			request.setComment(
					"Auto-commit of setting default environmental policy"); //$NON-NLS-1$
			request.setCurrentVersion("0.0.0"); //$NON-NLS-1$
			request.setDirectoryPath("metavc/system-config"); //$NON-NLS-1$
			request.setStreamProvider(new EnvironmentalPolicyStreamProvider(
					newData));
			// This first request stores the new config.xml; the second request carries no streams
			// and sets the promote flag.
			new CommitService(false, false).invokeAuthenticated(request);
			// promote it
			request = new CommitRequest();
			request.setAuthentication(new AuthenticationKey());
			request.getAuthentication().setUser("system"); //$NON-NLS-1$
			request.setComment(
					"Auto-promote of setting default environmental policy"); //$NON-NLS-1$
			request.setCurrentVersion("0.0.0"); //$NON-NLS-1$
			request.setDirectoryPath("metavc/system-config"); //$NON-NLS-1$
			// With no stream names, this request sends no file content, only the promote flag.
			request.setStreamProvider(new EmptyStreamProvider());
			request.setPromote(new FlagValue());
			new CommitService(false, false).invokeAuthenticated(request);
		}
	}

	/**
	 * Offers no streams, and asking for any name fails with a FileNotFoundException carrying that
	 * name.
	 */
	private final static class EmptyStreamProvider implements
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
	 * Offers exactly one stream, metavc/system-config/config.xml, holding the marshalled bytes.
	 */
	private final class EnvironmentalPolicyStreamProvider implements
			IBinaryStreamProvider {
		private final byte[] contents;
		private final String entryName;

		private EnvironmentalPolicyStreamProvider(byte[] contents) {
			this.contents = contents;
			this.entryName = "metavc/system-config/config.xml";
		}

		@Override
		public Set<String> getStreamNames() {
			HashSet<String> streamNames = new HashSet<String>();
			streamNames.add(entryName);
			return streamNames;
		}

		@Override
		public InputStream getStreamByName(String name) throws IOException {
			if (entryName.equals(name)) {
				// A new stream is built on each call, so every read starts at the first byte; any
				// other name yields null instead of an exception.
				return new ByteArrayInputStream(contents);
			}
			return null;
		}
	}
}
