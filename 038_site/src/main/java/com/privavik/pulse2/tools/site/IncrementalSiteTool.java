/*
 * Replaces installable units in a target p2 update site with newer units from a source site, but
 * only where the target's single artifact matches the source artifact in content. Signature files
 * and Bundle-Version are ignored in that comparison. reduceIncremental runs the steps in a fixed
 * order: load both sites' metadata and artifact repositories, optionally copy artifacts whose keys
 * already match, collect candidates by id, compare jar contents, and repeatedly resolve which
 * candidates other target units depend on. It then drops candidates that stay tied to other units
 * or to excluded groups and patches, and, when persisting, rewrites the target inside one metadata
 * batch. The steps share their state through instance maps that initializeVariables resets at the
 * start of each run, so one instance carries the state of one run at a time. A report is printed
 * to standard output and, optionally, to a log file.
 */
package com.privavik.pulse2.tools.site;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.tools.site.internal.Pack200Optimizer;
import com.privavik.pulse2.tools.site.internal.RemoveSigningStep;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.RawMirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.IInstallableUnitPatch;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IRequirementChange;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRunnableWithProgress;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The loadLocalMetadataRepository and loadSimpleArtifactRepository calls used by loadRepositories
 * come from AbstractSiteTool.
 */
public class IncrementalSiteTool extends AbstractSiteTool {
	
	/**
	 * Called during the scan with a source unit, its only artifact key and a local copy of that
	 * artifact; returning false withdraws the unit as a possible replacement for every target unit
	 * with the same id. The file may be a temporary unpacked copy that is deleted right after the
	 * call, so implementations must not keep it.
	 */
	public static interface IPreviousBundleValidator {
		boolean isValid(IInstallableUnit unit, IArtifactKey key, File file);
	}
	
	/**
	 * Read once when the class loads; only the exact value "true" of display.content.difference
	 * turns it on, and then the reasons recorded for kept units show the last content difference
	 * found instead of a generic phrase.
	 */
	protected static boolean USE_SPECIFIC_REASON = "true".equals(System.getProperty("display.content.difference","false"));
	
	protected LocalMetadataRepository sourceMetadataRepo;
	protected SimpleArtifactRepository sourceArtifactsRepo;
	
	protected LocalMetadataRepository targetMetadataRepo;
	protected SimpleArtifactRepository targetArtifactsRepo;
	
	/**
	 * Keyed by target unit; an entry leaves this map as soon as it is ruled out, so whatever is
	 * left at the end is what gets replaced. Being a TreeMap, it relies on installable units being
	 * comparable.
	 */
	protected Map<IInstallableUnit, EquivalenceCandidates> candidates;
	/**
	 * Artifact-less target units, such as feature groups, that require a candidate; their
	 * requirements must be rewritten at the same time as the candidates in their set.
	 */
	protected Map<IInstallableUnit, Set<EquivalenceCandidates>> groupIUsToUpdate;
	/**
	 * Target patches whose requirement changes match a candidate; each is rebuilt with retargeted
	 * ranges when its candidates are replaced.
	 */
	protected Map<IInstallableUnitPatch, Set<EquivalenceCandidates>> patchIUsToUpdate;
	
	/**
	 * Target units that stay as they are, each with the reason text shown in the report.
	 */
	protected Map<IInstallableUnit, String> unchangingIUs;
	/**
	 * Number of target candidates that had a source unit with the same id and version; they are
	 * counted for the report but not listed.
	 */
	protected int exactMatches = 0;
	
	/**
	 * Ids supplied by the caller; feature artifacts are also matched through their
	 * ".feature.group" and ".feature.jar" forms.
	 */
	private HashSet<String> excludeIUs;
	private String secondaryResultsFile;
	
	/**
	 * The caller's excludeIUs list must not be null because it is copied into a set. With delete,
	 * replaced units and their artifacts are removed and nothing is added in their place. Without
	 * persist, the whole analysis runs and is reported, but the target is never written. copyFirst
	 * only has an effect together with persist.
	 */
	public void reduceIncremental(File targetLocation, File sourceLocation, boolean delete, 
			List<String> excludeIUs, boolean persist, boolean copyFirst, 
			IPreviousBundleValidator validator, IProgressMonitor m) 
			throws ProvisionException, IOException {
		// These totals only size the first steps; the remaining work is re-budgeted with
		// setWorkRemaining before the loop and again after it.
		SubMonitor sm = SubMonitor.convert(m, persist ? 85 : 70);

		initializeVariables();
		this.excludeIUs = new HashSet<String>(excludeIUs);
		
		loadRepositories(targetLocation, sourceLocation, sm.newChild(1));
		
		//If copy first is used while persisting, artifacts that are exact
		//matches are copied forward from the source.
		if (persist && copyFirst) {
			// This runs before scanning, so target descriptors whose keys also exist in the source
			// are replaced by the source's descriptors before any candidate is looked at.
			copyExactMatchesForward(sm.newChild(1));
		}
		
		// Scanning fills candidates and their references, and it must come first; the content
		// check then empties out the candidates whose jars differ.
		scanForPotentialCandidates(validator, sm.newChild(5));
		checkEquivalenceOfCandidates(sm.newChild(40));

		// At this moment our Target Site
		// contains equivalent candidates.
		// We need to check if we can replace them. This is
		// possible only if nothing
		// else references the target IU version, or it can be updated at the
		// same time
		// for example if feature group can be updated at the same time.

		// So we continue until we go a pass where no IUs have been replaced.
		int previousCandidateCount = -1;
		// Clearing one candidate's references can empty another candidate's reference set, which
		// changes how that candidate is judged in the next pass, so passes repeat until the count
		// of unresolved references stays the same. Because the previous count starts at -1, at
		// least two passes always run; for example, counts of 3, 1 and 1 stop after the third
		// pass.
		while (true) {
			// Work is reset on every pass so the monitor is never exhausted, however many passes
			// the loop takes.
			sm.setWorkRemaining(persist ? 30 : 15);
			int candidateCount = simplifyInterdependencies(sm.newChild(2));
			if (previousCandidateCount == candidateCount)
				break;
			previousCandidateCount = candidateCount;
		}
		
		sm.setWorkRemaining(persist ? 16 : 1);
		// Anything still referenced, or tied to an excluded group or patch, is moved to
		// unchangingIUs here, so every candidate applied below is free to change.
		removeCandidatesNotPossible(sm.newChild(1));
		
		if (persist) {
			// The runnable's removals and additions run as one batch on the target metadata
			// repository; a status of ERROR or CANCEL becomes a ProvisionException, and the report
			// below is then skipped.
			IStatus batchStatus = targetMetadataRepo.executeBatch(new ApplyChangesRunnable(delete), sm.newChild(15));
			if (batchStatus.matches(IStatus.ERROR | IStatus.CANCEL))
				throw new ProvisionException(batchStatus);
		}
		sm.done();

		dumpResults(persist, System.out);
		
		// The secondary file is created or overwritten, its parent directories are made when the
		// path has a parent, and it gets a short header before the same report.
		if (this.secondaryResultsFile != null) {
			File secondaryFile = new File(this.secondaryResultsFile);
			if (secondaryFile.getParentFile() != null) {
				secondaryFile.getParentFile().mkdirs();
			}
			PrintStream second = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(secondaryFile)));
			second.println();
			second.println("Pulse Incremental Results");
			second.println();
			second.println("Updating " + targetLocation.getAbsolutePath());
			second.println("Against " + sourceLocation.getAbsolutePath());
			try {
				dumpResults(persist, second);
			} finally {
				second.close();
			}
		}
	}
	
	
	/**
	 * The sections always appear in the same order. Excluded group ids are left out of the group
	 * listing, just as applyChangesToTarget skips them, and persist only changes the closing line.
	 */
	protected void dumpResults(boolean persist, PrintStream stream) {
		stream.println();
		stream.println("Artifacts that are equivalent and will be updated:");
		if (!candidates.isEmpty()) {
			// Each entry still present has a replacement set, because candidates without an
			// equivalent source unit were cleared and removed during the content check.
			for (EquivalenceCandidates ec : candidates.values()) {
				IInstallableUnit currentVersionIU = ec.targetIU;
				stream.println("  " + currentVersionIU.getId() + " - "
					+ currentVersionIU.getVersion() + " same as "
					+ ec.replacementIUFromSource.getVersion());
			}
		} else {
			stream.println("  no equivalent artifacts were found");
		}
		
		stream.println();
		stream.println("Artifacts that are identical between the two sites:");
		if (exactMatches > 0) {
			stream.println("  " + exactMatches + " found (not listed)");
		} else {
			stream.println("  no exact artifacts matches were found");
		}
		
		stream.println();
		stream.println("Artifacts that are new, changed or tightly required:");
		if (!unchangingIUs.isEmpty()) {
			for (Map.Entry<IInstallableUnit,String> entry : unchangingIUs.entrySet()) {
				stream.println("  " + entry.getKey().getId() + " - " +
						entry.getKey().getVersion()+ ": " + entry.getValue());
			}
		} else {
			stream.println("  no unique artifacts need to be maintained in the new target");
		}
		
		stream.println();
		stream.println("IU groups that are impacted by changes:");
		if (!groupIUsToUpdate.isEmpty()) {
			for (Map.Entry<IInstallableUnit,Set<EquivalenceCandidates>> entry : groupIUsToUpdate.entrySet()) {
				if (excludeIUs.contains(entry.getKey().getId()))
					continue; 
				stream.println("  " + entry.getKey().getId() + " - " +
					entry.getKey().getVersion() + ": " + entry.getValue().size() + " impacted children");
			}
		} else {
			stream.println("  no impacted IU groups were found");
		}
		
		stream.println();
		stream.println("IU patches that are impacted by changes:");
		if (!patchIUsToUpdate.isEmpty()) {
			for (Map.Entry<IInstallableUnitPatch,Set<EquivalenceCandidates>> entry : patchIUsToUpdate.entrySet()) {
				stream.println("  " + entry.getKey().getId() + " - " +
						entry.getKey().getVersion() + ": " + entry.getValue().size() + " impacted children");
			}
		} else {
			stream.println("  no impacted IU patches were found");
		}
		
		stream.println();
		if (persist) {
			stream.println("Changes PERSISTED to the target update site.");
			stream.println();
		} else {
			stream.println("No changes have been made to the target update site; run with --persist to make changes.");
			stream.println();
		}
	}
	
	/**
	 * Intersects all artifact keys of the two sites. For each shared key that is not excluded, it
	 * queues a raw copy of every source descriptor for that key and removes the target's
	 * descriptor. All queued copies run in a single getArtifacts call at the end, and an ERROR or
	 * CANCEL status becomes an IllegalStateException.
	 */
	private void copyExactMatchesForward(IProgressMonitor monitor) {
		Set<IArtifactKey> sourceArtifacts = this.sourceArtifactsRepo.query(
				ArtifactKeyQuery.ALL_KEYS, new NullProgressMonitor()).toSet();
		Set<IArtifactKey> targetArtifacts = this.targetArtifactsRepo.query(
				ArtifactKeyQuery.ALL_KEYS, new NullProgressMonitor()).toSet();
		Set<IArtifactKey> matches = new HashSet<IArtifactKey>(targetArtifacts);
		matches.retainAll(sourceArtifacts);
		
		List<IArtifactRequest> copyBlock = new ArrayList<IArtifactRequest>();
		
		for (IArtifactKey ak : matches) {
			// skip excluded items
			if (excludeIUs != null && excludeIUs.contains(ak.getId())) {
				continue;
			}
			// An artifact key carries the bare feature id, while the exclude list names units, so
			// feature artifacts are also checked against the group and jar unit ids.
			if (ak.getClassifier().equals("org.eclipse.update.feature")) {
				if (excludeIUs != null && excludeIUs.contains(ak.getId() + ".feature.group")) {
					continue;
				}
				if (excludeIUs != null && excludeIUs.contains(ak.getId() + ".feature.jar")) {
					continue;
				}
			}
			
			Set<IArtifactDescriptor> descriptors = this.sourceArtifactsRepo.descriptorQueryable().query(new ArtifactDescriptorQuery(ak), new NullProgressMonitor()).toSet();
			for (IArtifactDescriptor desc : descriptors) {
				// A raw mirror request copies the descriptor's stored bytes as they are, whatever
				// their format, using the agent's Transport service.
				copyBlock.add(new RawMirrorRequest(desc, desc, targetArtifactsRepo, 
					(Transport) P2Provider.getAgent().getService(Transport.class.getName())));
			}
			//remove the exact match from the destination
			targetArtifactsRepo.removeDescriptor(ak);
		}
		// The target descriptors were removed inside the loop, before this copy runs, so for each
		// shared key the target ends up with the source's descriptors.
		IStatus copyStatus = sourceArtifactsRepo.getArtifacts(copyBlock.toArray(new MirrorRequest[copyBlock.size()]), monitor);
		if (copyStatus.matches(IStatus.ERROR | IStatus.CANCEL))
			throw new IllegalStateException(copyStatus.getMessage(), copyStatus.getException());
	}


	/**
	 * Uses one unit of work per candidate, group and patch, and applies them in that order: single
	 * units first, then group requirement rewrites with their feature jars, then patches.
	 */
	private void applyChangesToTarget(boolean delete, IProgressMonitor m) throws IOException, ProvisionException {
		SubMonitor sm = SubMonitor.convert(m, candidates.size() + groupIUsToUpdate.size() + patchIUsToUpdate.size());
		
		for (EquivalenceCandidates ec : candidates.values()) {
			applyChangesForEquivalientIU(ec.targetIU, ec.replacementIUFromSource, delete, sm.newChild(1));
		}
		
		for (Map.Entry<IInstallableUnit, Set<EquivalenceCandidates>> entry : groupIUsToUpdate.entrySet()) {
			if (excludeIUs.contains(entry.getKey().getId())) {
				continue;
			}
			applyChangesForGroupIU(entry.getKey(), entry.getValue(), sm.newChild(1));
		}
		
		for (Map.Entry<IInstallableUnitPatch, Set<EquivalenceCandidates>> entry : patchIUsToUpdate.entrySet()) {
			applyChangesForPatchIU(entry.getKey(), entry.getValue(), sm.newChild(1));
		}
	}
	
	/**
	 * The scan only admits units with exactly one artifact, so the first artifact key is the
	 * unit's only key, both for the old unit in the target and for the newer one in the source.
	 */
	private void applyChangesForEquivalientIU(IInstallableUnit currentVersionIU, IInstallableUnit newerIU, boolean delete, 
			IProgressMonitor m) {
		//Remove the old version and add the new one.
		targetMetadataRepo.removeInstallableUnits(Collections.singleton(currentVersionIU));
		
		// With delete, the old unit and its artifact are removed and no replacement is added or
		// copied.
		if (!delete)
			targetMetadataRepo.addInstallableUnits(Collections.singleton(newerIU));

		targetArtifactsRepo.removeDescriptor(currentVersionIU.getArtifacts().iterator().next());
		
		if (!delete) {
			//copy the replacement artifact from the source
			Set<IArtifactRequest> copyBlock = new HashSet<IArtifactRequest>();
			
			// Every source descriptor of the newer artifact, packed or canonical, is copied raw,
			// and all of them are sent in one request batch.
			for (IArtifactDescriptor desc : sourceArtifactsRepo
					.getArtifactDescriptors(newerIU.getArtifacts().iterator().next())) {
				copyBlock.add(new RawMirrorRequest(desc, desc, targetArtifactsRepo, 
					(Transport) P2Provider.getAgent().getService(Transport.class.getName())));
			}
		
			IStatus copyStatus = sourceArtifactsRepo.getArtifacts(copyBlock.toArray(new MirrorRequest[copyBlock.size()]), m);
			if (copyStatus.matches(IStatus.ERROR | IStatus.CANCEL))
				throw new IllegalStateException(copyStatus.getMessage(), copyStatus.getException());
		}
	}
	
	/**
	 * Rebuilds the patch from the current one, copying every attribute shown except requirements
	 * and requirement changes, which are retargeted to the replacement versions. Id and version
	 * stay the same, so the old patch is removed first and the rebuilt one is added.
	 */
	private void applyChangesForPatchIU(IInstallableUnitPatch currentIU, Set<EquivalenceCandidates> valueSet, IProgressMonitor m) throws IOException, ProvisionException {
		targetMetadataRepo.removeInstallableUnits(Collections.singleton(currentIU));
		
		MetadataFactory.InstallableUnitPatchDescription patch = new MetadataFactory.InstallableUnitPatchDescription();
		if (currentIU.getTouchpointData() != null) {
			for (ITouchpointData tpd : currentIU.getTouchpointData()) {
				patch.addTouchpointData(tpd);
			}
		}
		
		// Applicability scope is copied without a null check, unlike the collections around it.
		patch.setApplicabilityScope(currentIU.getApplicabilityScope());
		if (currentIU.getProvidedCapabilities() != null) {
			patch.setCapabilities(currentIU.getProvidedCapabilities().toArray(
					new IProvidedCapability[currentIU.getProvidedCapabilities().size()]));
		}
		
		patch.setCopyright(currentIU.getCopyright());
		patch.setFilter(currentIU.getFilter());
		patch.setId(currentIU.getId());
		
		if (currentIU.getLicenses() != null) {
			patch.setLicenses(currentIU.getLicenses().toArray(
					new ILicense[currentIU.getLicenses().size()]));
		}
		
		if (currentIU.getMetaRequirements() != null) {
			patch.setMetaRequirements(currentIU.getMetaRequirements().toArray(
					new IRequirement[currentIU.getMetaRequirements().size()]));
		}
		
		if (currentIU.getProperties() != null) {
			Set<Map.Entry<String, String>> props = currentIU.getProperties().entrySet();
			for (Map.Entry<String, String> prop : props) {
				patch.setProperty(prop.getKey(), prop.getValue());
			}
		}
		// Plain requirements and requirement changes are rewritten with the same range rule, each
		// against the same set of replaced candidates.
		patch.setRequirements(tweakRequirements(currentIU.getRequirements(), valueSet));
		patch.setRequirementChanges(tweakRequirementChanges(currentIU.getRequirementsChange(), valueSet));
		patch.setSingleton(currentIU.isSingleton());
		patch.setTouchpointType(currentIU.getTouchpointType());
		patch.setUpdateDescriptor(currentIU.getUpdateDescriptor());
		patch.setVersion(currentIU.getVersion());
		patch.setLifeCycle(currentIU.getLifeCycle());
		
		IInstallableUnitPatch newIU = MetadataFactory.createInstallableUnitPatch(patch);
		targetMetadataRepo.addInstallableUnits(Collections.singleton(newIU));
	}

	/**
	 * The group's requirements are rewritten first; the rewritten unit then supplies the id and
	 * version used to find the matching feature jar unit.
	 */
	private void applyChangesForGroupIU(IInstallableUnit currentIU, Set<EquivalenceCandidates> valueSet, IProgressMonitor m) 
		throws IOException, ProvisionException {
		IInstallableUnit sourceReference = updateRequirementsForIU(currentIU, valueSet);
		updateFeatureJar(sourceReference, valueSet, m);
	}
	
	/**
	 * Builds a replacement for a group unit with the same id, version and attributes, where only
	 * the requirements that matched a replaced candidate get new ranges. The rebuilt unit is
	 * returned so the caller can work from it.
	 */
	private IInstallableUnit updateRequirementsForIU(IInstallableUnit currentIU, Set<EquivalenceCandidates> valueSet) {
		targetMetadataRepo.removeInstallableUnits(Collections.singleton(currentIU));
		
		MetadataFactory.InstallableUnitDescription desc = new MetadataFactory.InstallableUnitDescription();
		if (currentIU.getTouchpointData() != null) {
			for (ITouchpointData tpd : currentIU.getTouchpointData()) {
				desc.addTouchpointData(tpd);
			}
		}
		if (currentIU.getProvidedCapabilities() != null) {
			desc.setCapabilities(currentIU.getProvidedCapabilities().toArray(
					new IProvidedCapability[currentIU.getProvidedCapabilities().size()]));
		}
		
		desc.setCopyright(currentIU.getCopyright());
		desc.setFilter(currentIU.getFilter());
		desc.setId(currentIU.getId());
		
		if (currentIU.getLicenses() != null) {
			desc.setLicenses(currentIU.getLicenses().toArray(
					new ILicense[currentIU.getLicenses().size()]));
		}
		
		if (currentIU.getMetaRequirements() != null) {
			desc.setMetaRequirements(currentIU.getMetaRequirements().toArray(
					new IRequirement[currentIU.getMetaRequirements().size()]));
		}
		
		if (currentIU.getProperties() != null) {
			Set<Map.Entry<String, String>> props = currentIU.getProperties().entrySet();
			for (Map.Entry<String, String> prop : props) {
				desc.setProperty(prop.getKey(), prop.getValue());
			}
		}
		desc.setRequirements(tweakRequirements(currentIU.getRequirements(), valueSet));
		desc.setSingleton(currentIU.isSingleton());
		desc.setTouchpointType(currentIU.getTouchpointType());
		desc.setUpdateDescriptor(currentIU.getUpdateDescriptor());
		desc.setVersion(currentIU.getVersion());
		
		IInstallableUnit newUnit = MetadataFactory.createInstallableUnit(desc);
		targetMetadataRepo.addInstallableUnits(Collections.singleton(newUnit));
		return newUnit;
	}
	
	/**
	 * Updates the feature.jar in the feature to the new source jar.
	 * @param value
	 * @throws ProvisionException 
	 * @throws IOException 
	 */
	private void updateFeatureJar(IInstallableUnit sourceReference, Set<EquivalenceCandidates> value, IProgressMonitor m) throws IOException, ProvisionException {
		// Only feature groups have a feature jar. Dropping the trailing "group" and adding "jar"
		// turns an id like "org.acme.feature.group" into "org.acme.feature.jar", which is then
		// looked up at the group's version in the target; if no unit is found, nothing is done.
		SubMonitor sm = SubMonitor.convert(m, 3);
		if (!sourceReference.getId().endsWith(".feature.group")) {
			return;
		}

		String primaryIUId = sourceReference.getId().substring(0, sourceReference.getId().length() - 5) + "jar";
		// create a query for this IU by FullIdRange
		IQueryResult<IInstallableUnit> result = targetMetadataRepo.query(
				QueryUtil.createIUQuery(primaryIUId, sourceReference
						.getVersion()), sm.newChild(1));
		if (result.isEmpty()) {
			return;
		}

		IInstallableUnit primaryTargetIU = result.iterator().next();

		// One 16 KB buffer is shared by both copy loops below. The rebuilt jar is written to a
		// temporary file that the outer finally always deletes.
		byte[] buf = new byte[16384];
		int read = 0;

		// First we copy the old JAR so we can copy it forward
		File oldJarFile = File.createTempFile("pulse.updated.feature.",
				".jar");
		
		try {
			// The current feature jar from the target, which may be a temporary unpacked copy that
			// cleanup deletes.
			ComparableFile jarsFile = prepareFileForIU(targetArtifactsRepo, primaryTargetIU, sm.newChild(1));
			try {
				ZipFile oldJar = new ZipFile(jarsFile.file);
				try {
					ZipOutputStream newJar = new ZipOutputStream(new BufferedOutputStream(
							new FileOutputStream(oldJarFile)));
					try {
						// Directories are copied as they are, feature.xml is rewritten with new
						// plugin versions, the manifest is passed through
						// RemoveSigningStep.stripManifest, other META-INF entries such as
						// signature files are dropped, and all remaining entries are copied byte
						// for byte.
						Enumeration<? extends ZipEntry> entries = oldJar.entries();
						while (entries.hasMoreElements()) {
							ZipEntry oldEntry = (ZipEntry) entries.nextElement();
							// Names are normalised to forward slashes so feature.xml and META-INF
							// entries are recognised even when stored with backslashes.
							String entryName = oldEntry.getName().replace('\\', '/');
							if (oldEntry.isDirectory()) {
								newJar.putNextEntry(new ZipEntry(oldEntry));
								newJar.closeEntry();
							} else if ("feature.xml".equals(entryName)) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								updateFeatureXML(primaryTargetIU,
										oldJar.getInputStream(oldEntry), value, baos);
								byte[] feature = baos.toByteArray();
		
								// A fresh entry is made instead of copying the old one, so only
								// the old timestamp is carried over and the size matches the
								// rewritten bytes.
								ZipEntry featureEntry = new ZipEntry("feature.xml");
								featureEntry.setSize(feature.length);
								featureEntry.setTime(oldEntry.getTime());
		
								newJar.putNextEntry(featureEntry);
								newJar.write(feature);
								newJar.closeEntry();
							} else if (entryName.startsWith("META-INF/")) {
								if (entryName.equals("META-INF/MANIFEST.MF")) {
									// getSize can return -1 when unknown, so the buffer starts at
									// 64 KB or more.
									ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(
											(int) oldEntry.getSize(), 64 * 1024));
									RemoveSigningStep.stripManifest(oldJar.getInputStream(oldEntry), baos);
									byte[] stripped = baos.toByteArray();
									baos = null;
									
									ZipEntry featureEntry = new ZipEntry(oldEntry);
									featureEntry.setSize(stripped.length);
									// Setting the compressed size to -1 makes ZipOutputStream
									// write a data descriptor with the sizes and CRC it computes
									// itself, instead of checking the values copied from the old
									// entry.
									featureEntry.setCompressedSize(-1);
									
									newJar.putNextEntry(featureEntry);
									newJar.write(stripped);
									newJar.closeEntry();
								} else {
									// don't copy meta inf to jar
								}
							} else {
								// Each remaining entry is read fully into memory before being
								// written, so the size set on the new entry is exact.
								ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(
										(int) oldEntry.getSize(), 64 * 1024));
		
								InputStream in = oldJar.getInputStream(oldEntry);
								while ((read = in.read(buf)) >= 0) {
									baos.write(buf, 0, read);
								}
								byte[] featureFile = baos.toByteArray();
								baos = null;
		
								ZipEntry featureEntry = new ZipEntry(oldEntry);
								featureEntry.setSize(featureFile.length);
								featureEntry.setCompressedSize(-1);
		
								newJar.putNextEntry(featureEntry);
								newJar.write(featureFile);
								newJar.closeEntry();
							}
						}
					} finally {
						newJar.close();
					}
				} finally {
					oldJar.close();
				}
			} finally {
				jarsFile.cleanup();
			}
			
			// Then we update the feature.jar in the artifact repository
			targetArtifactsRepo.removeDescriptor(primaryTargetIU.getArtifacts().iterator().next());
			
			// A new descriptor for the same key is created in the target and the rebuilt jar is
			// streamed into it. If the copy fails before the end, rollback removes the new
			// descriptor again.
			IArtifactDescriptor targetDescriptor = targetArtifactsRepo.createArtifactDescriptor(primaryTargetIU.getArtifacts().iterator().next());

			boolean rollback = true;
			OutputStream newFile = targetArtifactsRepo.getOutputStream(targetDescriptor);
			try {
				try {
					InputStream source = new FileInputStream(oldJarFile);
					try {
						while ((read = source.read(buf)) >= 0) {
							newFile.write(buf, 0, read);
						}
						
						rollback = false;
					} finally {
						source.close();
					}
				} finally {
					newFile.close();
				}
			} finally {
				if (rollback) {
					targetArtifactsRepo.removeDescriptor(targetDescriptor);
				}
			}
		} finally {
			oldJarFile.delete();
		}
	}
		
	/**
	 * Updates the feature.xml to the new version
	 * @param primaryTargetIU
	 * @param inputStream
	 * @param value
	 * @param baos
	 * @throws IOException 
	 */
	private void updateFeatureXML(IInstallableUnit primaryTargetIU,
			InputStream inputStream, Set<EquivalenceCandidates> value, OutputStream baos) throws IOException {

		// Loading of external entities and external DTDs is turned off before parsing, and parse
		// or parser-setup failures are rethrown as IOException with the cause attached.
		Document document = null;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Only the direct children of the root element named "plugin" are looked at. A
			// plugin's version is set to the replacement version of any candidate whose target id
			// equals the plugin id, whatever version the plugin listed before.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(inputStream);
		} catch (SAXException e) {
			IOException io = new IOException("Unable to parse existing feature.xml file for " + primaryTargetIU);
			io.initCause(e);
			throw io;
		} catch (ParserConfigurationException e) {
			IOException io = new IOException("Unable to parse existing feature.xml file for " + primaryTargetIU);
			io.initCause(e);
			throw io;
		}

		Element documentElement = document.getDocumentElement();
		NodeList node = documentElement.getChildNodes();

		for (int i = 0; i < node.getLength(); i++) {
			Node next = node.item(i);
			if (next instanceof Element && ((Element) next).getTagName().equals("plugin")) {
				String id = ((Element) next).getAttribute("id");
				if (id != null) {
					for (EquivalenceCandidates s : value) {
						if (id.equals(s.targetIU.getId())) {
							// update the version.
							((Element) next).setAttribute("version", s.replacementIUFromSource.getVersion().toString());
						}
					}
				}
			}
		}

		// persist our changes
		DOMSource source = new DOMSource(document);
		// The edited DOM is written out with a plain identity transformer, and any failure during
		// that step is rethrown as IOException.
		StreamResult result = new StreamResult(baos);
		try {
			TransformerFactory.newInstance().newTransformer().transform(source,
				result);
		} catch (Throwable t) {
			IOException io = new IOException("Unable to recreate new feature.xml file for " + primaryTargetIU);
			io.initCause(t);
			throw io;
		}
	}
	
	/**
	 * Keeps the order of the requirements and changes only IRequiredCapability entries that match
	 * a candidate's old unit but not its replacement, using the first such candidate only. An
	 * exact range [x,x] becomes [new,new]. Otherwise, a minimum at or above the new version is
	 * lowered to it inclusively, and a maximum at or below it is raised to it inclusively. For
	 * example, [1.0.0,1.0.5) with old 1.0.2 and replacement 1.0.7 becomes [1.0.0,1.0.7].
	 */
	private IRequirement[] tweakRequirements(Collection<IRequirement> existingReqs, Set<EquivalenceCandidates> replacements) {
		List<IRequirement> newRequirements = new ArrayList<IRequirement> (existingReqs.size());
		
		for (IRequirement requirement : existingReqs) {
			if (requirement instanceof IRequiredCapability) {
				IRequiredCapability cap = (IRequiredCapability)requirement;
				for (EquivalenceCandidates oldEC : replacements) {
					IInstallableUnit iu = oldEC.replacementIUFromSource;
					if (cap.isMatch(oldEC.targetIU) && !requirement.isMatch(iu)) {
						VersionRange range;
						if (cap.getRange().getMinimum().equals(cap.getRange().getMaximum())) {
							// an exact [x,x] range stays exact
							range = new VersionRange(iu.getVersion(), true, iu.getVersion(), true);
						} else {
							range = cap.getRange();
							Version min = iu.getVersion();
							if (cap.getRange().getMinimum().compareTo(min) >= 0) {
								range = new VersionRange(iu.getVersion(), true, range.getMaximum(), range.getIncludeMaximum());
							}
							Version max = iu.getVersion();
							
							if (cap.getRange().getMaximum().compareTo(max) <= 0) {
								range = new VersionRange(range.getMinimum(), range.getIncludeMinimum(), iu.getVersion(), true);
							}
						}
						requirement = MetadataFactory.createRequirement(cap.getNamespace(), cap.getName(), range, cap.getFilter(), cap.getMin(), cap.getMax(), cap.isGreedy(), cap.getDescription());
						break;
					}
				}
			}
			newRequirements.add(requirement);
		}
		return newRequirements.toArray(new IRequirement [newRequirements.size()]);
	}

	/**
	 * Uses the same range rule as tweakRequirements, applied to the new value of each requirement
	 * change. The applyOn side is kept, and the first candidate whose old unit matches while its
	 * replacement does not decides the new range.
	 */
	private IRequirementChange[] tweakRequirementChanges(
			List<IRequirementChange> requirementsChange,
			Set<EquivalenceCandidates> replacements) {
		List<IRequirementChange> newChanges = new ArrayList<IRequirementChange> (requirementsChange.size());
		
		for (IRequirementChange requirement : requirementsChange) {
			for (EquivalenceCandidates oldEC : replacements) {
				IInstallableUnit iu = oldEC.replacementIUFromSource;
				if (requirement.newValue().isMatch(oldEC.targetIU) && !requirement.newValue().isMatch(iu)) {
					IRequiredCapability cap =  requirement.newValue();
					VersionRange range;
					if (cap.getRange().getMinimum().equals(cap.getRange().getMaximum())) {
						// an exact [x,x] range stays exact
						range = new VersionRange(iu.getVersion(), true, iu.getVersion(), true);
					} else {
						range = cap.getRange();
						Version min = iu.getVersion();
						if (cap.getRange().getMinimum().compareTo(min) >= 0) {
							range = new VersionRange(iu.getVersion(), true, range.getMaximum(), range.getIncludeMaximum());
						}
						Version max = iu.getVersion();
						
						if (cap.getRange().getMaximum().compareTo(max) <= 0) {
							range = new VersionRange(range.getMinimum(), range.getIncludeMinimum(), iu.getVersion(), true);
						}
					}
					IRequirement newRequirement = MetadataFactory.createRequirement(cap.getNamespace(), cap.getName(), range, cap.getFilter(), cap.getMin(), cap.getMax(), cap.isGreedy(), cap.getDescription());
					requirement = MetadataFactory.createRequirementChange(requirement.applyOn(), newRequirement);
					break;
				}					
			}
			newChanges.add(requirement);
		}
		
		return newChanges.toArray(new IRequirementChange[newChanges.size()]);
	}


	/**
	 * A candidate is dropped if it still has referencing target units or impacts an excluded group
	 * or patch. It is withdrawn from every group and patch set it joined, and any set it leaves
	 * empty is removed, so no group or patch is rewritten for nothing. Its reason lists the
	 * referencing ids first and then the excluded ids, for example "required tightly by a.b, c.d".
	 */
	private void removeCandidatesNotPossible(IProgressMonitor m) {
		SubMonitor sm = SubMonitor.convert(m, candidates.size());
		Iterator<Map.Entry<IInstallableUnit, EquivalenceCandidates>> iter = candidates
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<IInstallableUnit, EquivalenceCandidates> entry = iter
					.next();

			EquivalenceCandidates ec = entry.getValue();
			
			/*
			 * Collect the excluded group and patch IUs that this candidate impacts.
			 */			
			Set<String> excluded = new TreeSet<String> ();
			
			confirmNoneExcluded(ec.groupIUsImpacted, excluded);
			confirmNoneExcluded(ec.patchIUsImpacted, excluded);
			
			
			if (!ec.referencedByTargetIUs.isEmpty() || !excluded.isEmpty()) {
				for (IInstallableUnit targetFeatureUnit: ec.groupIUsImpacted) {
					Set<EquivalenceCandidates> stillNeeded = groupIUsToUpdate.get(targetFeatureUnit);
					stillNeeded.remove(ec);
					if (stillNeeded.isEmpty()) {
						groupIUsToUpdate.remove(targetFeatureUnit);
					}
				}
				
				for (IInstallableUnit targetFeatureUnit: ec.patchIUsImpacted) {
					Set<EquivalenceCandidates> stillNeeded = patchIUsToUpdate.get(targetFeatureUnit);
					stillNeeded.remove(ec);
					if (stillNeeded.isEmpty()) {
						patchIUsToUpdate.remove(targetFeatureUnit);
					}
				}
				
				//it can't be replaced. So remove it from our list
				//of candidates and don't install the newer version.
				StringBuffer reason = new StringBuffer("required tightly by ");
				boolean first = true;
				for (IInstallableUnit referencedBy : ec.referencedByTargetIUs) {
					if (!first)
						reason.append(", ");
					else
						first = false;
					reason.append(referencedBy.getId());
				}
				
				for (String filter : excluded) {
					if (!first)
						reason.append(", ");
					else
						first = false;
					reason.append(filter);
				}
				
				unchangingIUs.put(ec.targetIU, reason.toString());				
				iter.remove();
			} else {
				sm.worked(1);
			}
		}
	}

	/**
	 * Works for both group and patch sets: it adds the id of each given unit that appears in
	 * excludeIUs to the collecting set.
	 */
	private void confirmNoneExcluded(Set<IInstallableUnit> groupIUsImpacted, Set<String> excluded) {
		for (IInstallableUnit iu : groupIUsImpacted) {
			if (excludeIUs != null && excludeIUs.contains(iu.getId())) {
				excluded.add(iu.getId());
			}
		}
	}

	/**
	 * For each remaining reference, it counts how many of the referencing unit's requirements
	 * match the old unit. If the referencer will not be replaced, the replacement must match the
	 * same number of them. If the referencer is a candidate with no references left, the two
	 * replacements are compared. If it is a candidate still held back, both the old and new
	 * referencer must match, and otherwise the reference counts as skipped. Resolved references
	 * are removed. Unresolved references from artifact-less units are turned into group rewrites,
	 * and all others stay and hold the candidate back.
	 */
	private int simplifyInterdependencies(IProgressMonitor m) {
		SubMonitor sm = SubMonitor.convert(m, candidates.size());
		// Here we have our list of candidates. But let's see if maybe some of them
		// need to be "held" back. For example since its matching CUU is required by a
		// feature to continue to work.
		
		int skipped = 0;
		
		for (EquivalenceCandidates ec : candidates.values()) {

			for (Iterator<IInstallableUnit> iter = ec.referencedByTargetIUs.iterator(); iter.hasNext();) {
				IInstallableUnit referencedBy = iter.next();
				int localMatches = countMatchingRequirements(ec.targetIU, referencedBy);
				EquivalenceCandidates otherIU = candidates.get(referencedBy);
				boolean matchesAmongTwo = false;
				
				if (otherIU == null) {
					//This IU may not be replaced but maybe the newer version will work too...?
					matchesAmongTwo = matchesAmongTwo
							|| (localMatches == countMatchingRequirements(
									ec.replacementIUFromSource, referencedBy));
				} else {
					if (otherIU.referencedByTargetIUs.isEmpty()) {
						//The other IU will be replaced. So now we only need to check 
						//if our candidate IU and our replacement IU can be the same.
						matchesAmongTwo = matchesAmongTwo
								|| (localMatches == countMatchingRequirements(
										ec.replacementIUFromSource, otherIU.replacementIUFromSource));
					} else {
						//yikes. The other IU will not be replaced. Essentially we need to see that our
						//IU will work with both the older and the newer version :)
						int newerMatches = countMatchingRequirements(ec.replacementIUFromSource, referencedBy);
						// Two conditions must hold here: the replacement must satisfy the old
						// referencer as often as the old unit does, and also the referencer's
						// replacement.
						int matchesAmongNewerVersions = countMatchingRequirements(ec.replacementIUFromSource, otherIU.replacementIUFromSource);
						matchesAmongTwo = matchesAmongTwo|| (localMatches == newerMatches && localMatches == matchesAmongNewerVersions);
						
						if (!matchesAmongTwo)
							skipped++;
					}				
				}
				
				// For example, if a group requires [1.0.0,1.0.0] and the replacement is 1.0.1, the
				// counts are 1 and 0, so the group is recorded for a requirement rewrite.
				if (matchesAmongTwo) {
					iter.remove();
				} else if (referencedBy.getArtifacts() == null || referencedBy.getArtifacts().isEmpty()) {
					//Its not anything that has an artifact. So maybe it can be replaced at the same time
					//if the version matches up with our replacement version.
					Set<EquivalenceCandidates> valuesToUpdate = groupIUsToUpdate.get(referencedBy);
					if (valuesToUpdate == null) {
						valuesToUpdate = new HashSet<EquivalenceCandidates> ();
						groupIUsToUpdate.put(referencedBy, valuesToUpdate);
					}
					//remember that at the end
					ec.groupIUsImpacted.add(referencedBy);
					valuesToUpdate.add(ec);
					iter.remove();
				}
			}
			sm.worked(1);
		}
		// Only failures in the still-held-back case are counted; the loop in reduceIncremental
		// stops when this number repeats.
		return skipped;
	}
	
	/**
	 * Counts the requirements of requiredBy, plus its host requirements when it is a fragment,
	 * that the given unit satisfies. Callers compare these counts, not which requirements matched.
	 */
	private int countMatchingRequirements(IInstallableUnit replaced, IInstallableUnit requiredBy) {
		int matchesReq = 0;
		
		for (IRequirement req: requiredBy.getRequirements()) {
			if (req.isMatch(replaced)) {
				matchesReq++;
			}
		}
		
		if (requiredBy instanceof IInstallableUnitFragment) {
			IInstallableUnitFragment fragment = (IInstallableUnitFragment)requiredBy;
			for (IRequirement req : fragment.getHost()) {
				if (req.isMatch(replaced)) {
					matchesReq++;
				}
			}
		}		
		
		return matchesReq;
	}

	/**
	 * Each candidate's target jar is compared with its possible source replacements, then
	 * candidates left with no equivalent match are removed with a generic reason.
	 */
	private void checkEquivalenceOfCandidates(IProgressMonitor m) throws IOException {
		SubMonitor sm = SubMonitor.convert(m, candidates.size() + 1);	
		for (EquivalenceCandidates ec : candidates.values()) {
			compareCandidateIUs(ec, sm.newChild(1));
		}
		
		removeEmptyCandidates("contents differ from source artifacts");
		sm.worked(1);
	}
	
	/**
	 * The target file is prepared once and reused for every source candidate, which are tried in
	 * sorted order. The first equivalent one becomes the replacement and narrows the match set to
	 * itself. If none is equivalent, the set is cleared so removeEmptyCandidates drops the
	 * candidate.
	 */
	private void compareCandidateIUs(EquivalenceCandidates ec, IProgressMonitor m) throws IOException {
		SubMonitor sm = SubMonitor.convert(m, ec.candidateMatchesFromSource.size() * 2 + 1);
		ComparableFile currentFile = prepareFileForIU(targetArtifactsRepo, ec.targetIU, sm.newChild(1));
		try {
			for (IInstallableUnit replaceWith : ec.candidateMatchesFromSource) {
				String difference = areEquivalent(currentFile, replaceWith, sm.newChild(1));
				if (difference == null) {
					//set that as the first as the match.
					if (ec.candidateMatchesFromSource.size() > 1) {
						ec.candidateMatchesFromSource.clear();
						ec.candidateMatchesFromSource.add(replaceWith);
					}
					ec.replacementIUFromSource = replaceWith;
					return;
				} else if (USE_SPECIFIC_REASON) {
					ec.lastDifference = difference;
				}
			}
			
			ec.candidateMatchesFromSource.clear();
		} finally {
			currentFile.cleanup();
		}
	}

	/**
	 * Compare two files and returns if the files are equivalent or not. If the
	 * files differ the first reason is returned. returns null if equivalent.
	 * 
	 * @param target
	 * @param candidateIU
	 * @return
	 * @throws IOException
	 */
	private String areEquivalent(ComparableFile target, IInstallableUnit candidateIU, IProgressMonitor m) throws IOException {
		// If the source has neither a canonical nor a packed descriptor, the result is a
		// difference string rather than an exception.
		SubMonitor sm = SubMonitor.convert(m, 2);

		ComparableFile source;
		try {
			source = prepareFileForIU(sourceArtifactsRepo, candidateIU, sm.newChild(1));
		} catch (FileNotFoundException e) {
			return "source file not found";
		}
		
		try {
			ZipFile sourceZip = new ZipFile(source.file);
			try {
				ZipFile targetZip = new ZipFile(target.file);
				try {
					// The source zip is passed first, so in a reason, "added" lists entries
					// present in the target jar but not in the source.
					return areEquivalent(sourceZip, targetZip, sm.newChild(1));
				} finally {
					targetZip.close();
				}
			} finally {
				sourceZip.close();
			}
		} finally {
			source.cleanup();
		}
	}

	/**
	 * Returns null when equivalent, or the first difference found. Entry names, with directories
	 * and signature files left out, must be identical sets. Manifests are compared as
	 * main-attribute maps. Nested .jar and .zip entries are compared recursively. All other
	 * entries are compared by size when both sizes are known, then byte by byte, in sorted name
	 * order.
	 */
	public static String areEquivalent(ZipFile targetJar, ZipFile sourceJar, IProgressMonitor m) throws IOException {
		Map<String, ZipEntry> targetEntries = extractEntries(targetJar);
		Map<String, ZipEntry> candidateEntries = extractEntries(sourceJar);

		if (targetEntries.size() != candidateEntries.size()
				|| !targetEntries.keySet()
						.equals(candidateEntries.keySet())) {
			Set<String> newEntries = new TreeSet<String>(
					candidateEntries.keySet());
			newEntries.removeAll(targetEntries.keySet());
			Set<String> oldNotInNew = new TreeSet<String>(
					targetEntries.keySet());
			oldNotInNew.removeAll(candidateEntries.keySet());

			return "entries added " + newEntries + "; removed " + oldNotInNew;
		}

		SubMonitor sm = SubMonitor.convert(m, targetEntries.size());
		
		nextEntry: for (Map.Entry<String, ZipEntry> entry : candidateEntries
				.entrySet()) {
			String name = entry.getKey();
			ZipEntry targetEntry = targetEntries.get(name);
			ZipEntry sourceEntry = entry.getValue();

			// we know it's the manifest, so we have a different mechanism
			// check it.
			if (name.equals("META-INF/MANIFEST.MF")) {
				// for now just parse manifest and compare values
				Map<String, String> thisManifest = parseManifest(targetJar
						.getInputStream(targetEntry));
				Map<String, String> thatManifest = parseManifest(sourceJar
						.getInputStream(sourceEntry));
				// Only the main attributes go into these maps, so per-entry manifest sections take
				// no part in the comparison.
				if (!thisManifest.equals(thatManifest)) {
					Set<Map.Entry<String, String>> newManifestEntries = thatManifest
							.entrySet();
					newManifestEntries.removeAll(thisManifest.entrySet());
					// Bundle-Version is ignored when parsing, so it is never
					// reported as different.
					return "META-INF/MANIFEST.MF differs";
				}
				continue;
			}

			// Nested JARs and ZIPs are compared by their contents.
			String lcName = name.toLowerCase();
			// The suffix check ignores case; nested archives are compared with the same rules, so
			// their signature files and Bundle-Version are ignored as well.
			if (lcName.endsWith(".jar") || lcName.endsWith(".zip")) {
				String result = equivalentAsZips(
						targetJar.getInputStream(targetEntry),
						sourceJar.getInputStream(sourceEntry), sm.newChild(1));
				if (result != null) {
					return name + "'s contents differ: " + result;
				} else {
					continue;
				}
			}
			
			// getSize returns -1 when the size is unknown, so sizes are only compared when both
			// are known.
			if (targetEntry.getSize() >= 0 && sourceEntry.getSize() >= 0 && targetEntry.getSize() != sourceEntry.getSize()) {
				return name + "'s sizes differ";
			}
			
			InputStream thisIn = new BufferedInputStream(targetJar
					.getInputStream(targetEntry));
			InputStream thatIn = new BufferedInputStream(sourceJar
					.getInputStream(sourceEntry));

			int ch;
			while (-1 < (ch = thisIn.read())) {
				int candidateByte = thatIn.read();
				if (ch != candidateByte) {
					return name + "'s contents differ";
				}
			}
			sm.worked(1);
		}
		return null;
	}

	/**
	 * Returns the main attributes as strings, leaving out Bundle-Version, so two jars whose
	 * manifests differ only in that attribute compare as equal.
	 */
	private static Map<String, String> parseManifest(InputStream is) throws IOException {
		Manifest mf = new Manifest(is);
		Attributes attributes = mf.getMainAttributes();
		Map<String, String> vmParsedAttrs = new HashMap<String, String>();
		for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
			String key = entry.getKey().toString();
			if (key.equals("Bundle-Version")) {
				continue;
			}
			vmParsedAttrs.put(key, (String) entry.getValue());
		}
		
		return vmParsedAttrs;
	}
	
	/**
	 * Returns null if stream1 and stream2 are equivalent. otherwise returns a non-null
	 * reason. This copies both streams in order to compare them.
	 *  
	 * @param stream1
	 * @param stream2
	 * @return
	 * @throws IOException 
	 */
	private static String equivalentAsZips(InputStream stream1, InputStream stream2, IProgressMonitor m) throws IOException {
		
		//Create it as a temporary file
		File tempFile1 = saveToTempFile(stream1);
		// ZipFile needs a file, so both streams are saved to temporary files that are deleted in
		// the finally blocks. The second stream's archive is passed first, which only changes
		// which side the added and removed lists in a reason refer to.
		try {
			File tempFile2 = saveToTempFile(stream2);
			try {
				ZipFile zipFile1 = new ZipFile(tempFile1);
				try {
					ZipFile zipFile2 = new ZipFile(tempFile2);
					try {
						return areEquivalent(zipFile2, zipFile1, m);
					} finally {
						zipFile2.close();
					}
				} finally {
					zipFile1.close();
				}
			} finally {
				tempFile2.delete();
			}
		} finally {
			tempFile1.delete();
		}
	}

	/**
	 * Saves an input stream to a temporary file
	 * @param stream1
	 * @return
	 * @throws IOException 
	 */
	private static File saveToTempFile(InputStream stream1) throws IOException {
		// deleteOnExit is only a backstop here; the callers delete the file themselves once they
		// are done with it.
		File temp = File.createTempFile("pulse.extract.", ".zip");
		temp.deleteOnExit();
		
		FileOutputStream fos = new FileOutputStream(temp);
		try {
			byte[] buffer = new byte[65536];
			int bytesRead = 0;

			while ((bytesRead = stream1.read(buffer)) >= 0) {
				fos.write(buffer, 0, bytesRead);
			}
		} finally {
			fos.close();
		}
		
		return temp;
	}
	
	/**
	 * Returns a name-sorted map of file entries whose names are normalised to forward slashes.
	 * .SF, .RSA and .DSA files under META-INF are left out, but the manifest is kept. Two entries
	 * whose names normalise to the same string keep only the later one.
	 */
	private static Map<String, ZipEntry> extractEntries(ZipFile zipFile) {
		Map<String, ZipEntry> entries = new TreeMap<String, ZipEntry>();

		for (Enumeration<? extends ZipEntry> it = zipFile.entries(); it
				.hasMoreElements();) {
			ZipEntry e = it.nextElement();
			if (e.isDirectory()) {
				continue;
			}
			String name = e.getName().replace('\\', '/');
			// signature files are not compared
			if (name.startsWith("META-INF/") 
				&& !name.equals("META-INF/MANIFEST.MF")
				&&	(name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"))) {
				continue;
			}

			entries.put(name, e);
		}
		return entries;
	}
	
	public static ComparableFile prepareFileForIU(SimpleArtifactRepository repo, IInstallableUnit iu, IProgressMonitor m) throws IOException {
		//A compare between pack200 and non-pack200 may be needed, so use the
		//canonical form if present and otherwise unpack the packed one.
		IArtifactDescriptor nonPack= null;
		// A canonical descriptor (no format property) is returned as the repository's own file and
		// is never deleted by cleanup. Otherwise the last packed descriptor seen is unpacked
		// through Pack200Optimizer into a temporary jar, which is deleted if unpacking throws and
		// is owned by the returned object otherwise.
		for (IArtifactDescriptor each : repo.getArtifactDescriptors(iu
				.getArtifacts().iterator().next())) {
			if (isCanonical(each)) {
				return new ComparableFile(repo.getArtifactFile(each), false);
			} else if (isPacked(each)) {
				nonPack = each;
			}
		}

		if (nonPack == null) {
			throw new FileNotFoundException(
					"Could not find canonical or packed version of "
							+ iu.getArtifacts().iterator().next());
		}

		File result = File.createTempFile("pulse.unpacked.", ".jar");
		
		boolean delete = true;
		OutputStream package200Stream = new BufferedOutputStream(new FileOutputStream(result));
		try {
			Pack200Optimizer.getArtifact(repo, nonPack, package200Stream, m);
			delete = false;
		} finally {
			package200Stream.close();
			if (delete)
				result.delete();
		}
		
		return new ComparableFile(result, true);
	}
	
	/**
	 * Same rule as prepareFileForIU, applied to a single descriptor, but it returns null for a
	 * format that is neither canonical nor packed, so callers must check for null.
	 */
	public static ComparableFile prepareFileForDescriptor(SimpleArtifactRepository repo, IArtifactDescriptor descriptor, IProgressMonitor m) throws IOException {
		if (isCanonical(descriptor))
			return new ComparableFile(repo.getArtifactFile(descriptor), false);
		
		if (!isPacked(descriptor))
			return null;
		
		File result = File.createTempFile("pulse.unpacked.", ".jar");
		
		boolean delete = true;
		OutputStream package200Stream = new BufferedOutputStream(new FileOutputStream(result));
		try {
			Pack200Optimizer.getArtifact(repo, descriptor, package200Stream, m);
			delete = false;
		} finally {
			package200Stream.close();
			if (delete)
				result.delete();
		}
		
		return new ComparableFile(result, true);
	}
	
	private static boolean isPacked(IArtifactDescriptor artifact) {
		 // Descriptors with any other format value count as neither packed nor canonical.
		 return "packed".equals(artifact.getProperty("format"));
	}
	
	private static boolean isCanonical(IArtifactDescriptor artifact) {
		return artifact.getProperty("format") == null;
	}
	

	private void scanForPotentialCandidates(IPreviousBundleValidator validator, IProgressMonitor m) {
		SubMonitor sm = SubMonitor.convert(m, 2 );
		// figure out capabilities we can match against from the files
		Map<String, Set<EquivalenceCandidates>> potentialEquivalentIDIUs = new HashMap<String, Set<EquivalenceCandidates>> ();
		
		// Each non-excluded target unit with exactly one artifact becomes a candidate and is
		// grouped by id. Excluded units are recorded as unchanging, while units with zero or
		// several artifacts are skipped without being reported.
		Set<IInstallableUnit> targetIUs = targetMetadataRepo.query(QueryUtil.createIUAnyQuery(), sm.newChild(1)).toSet();
		
		for (IInstallableUnit iu : targetIUs) {
			if (excludeIUs.contains(iu.getId())) {
				unchangingIUs.put(iu, "explicitly excluded");
				continue;
			}
			if (iu.getArtifacts() == null || iu.getArtifacts().size() != 1) {
				continue;
			}
			
			EquivalenceCandidates potentialMatch = new EquivalenceCandidates(iu);
			this.candidates.put(iu, potentialMatch);
			
			Set<EquivalenceCandidates> values = potentialEquivalentIDIUs.get(iu.getId());
			if (values == null) {
				values = new HashSet<EquivalenceCandidates> ();
				potentialEquivalentIDIUs.put(iu.getId(), values);
			}
			values.add(potentialMatch);
		}

		// Then scan all the files in the site to see which ones could be
		// equivalent.
		Set<IInstallableUnit> iusWithArtifacts = sourceMetadataRepo.query(QueryUtil.createIUAnyQuery(), sm.newChild(1)).toSet();
		// A source unit with one artifact and the same id becomes a possible match for every
		// target candidate with that id, so two target versions of one id each get all of that
		// id's source units.
		for (IInstallableUnit iu : iusWithArtifacts) {
			if (iu.getArtifacts() == null || iu.getArtifacts().size() != 1) {
				continue;
			}
			
			Set<EquivalenceCandidates> values = potentialEquivalentIDIUs.get(iu.getId());
			if (values == null) {
				continue;
			}
			
			// A source unit whose file cannot be prepared is skipped, just as if the validator had
			// rejected it.
			if (validator != null) {
				ComparableFile bundle;
				try {
					bundle = prepareFileForIU(sourceArtifactsRepo, iu, new NullProgressMonitor());
				} catch (IOException e) {
					continue;
				}
				try {
					if (!validator.isValid(iu, iu.getArtifacts().iterator().next(), bundle.file)) {
						continue;
					}
				} finally {
					bundle.cleanup();
				}
			}
			
			for (EquivalenceCandidates ec : values) {
				//our confidence in these are pretty good now...
				ec.candidateMatchesFromSource.add(iu);
			}
		}
		
		// Exact version matches must be removed before empty candidates, so that a candidate whose
		// only source match was its own version is counted as an exact match instead of being
		// reported.
		removeExactMatches();
		removeEmptyCandidates("no potential matches in source");

		// Fill in what targets impact us. This is important when we have feature.jar's
		// that will need to be
		// updated at the same time.
		for (IInstallableUnit targetIU : targetIUs) {
			if (targetIU instanceof IInstallableUnitPatch) {
				IInstallableUnitPatch patch = (IInstallableUnitPatch)targetIU;
				for (IRequirementChange reqChange: patch.getRequirementsChange()) {
					for (Map.Entry<IInstallableUnit,EquivalenceCandidates> candidate : this.candidates.entrySet()) {
						if (reqChange.newValue() != null && reqChange.newValue().isMatch(candidate.getKey())) {
							//This EquivalenceCandidate is part of a given patch
							//can't replace it unless the patch is removed at the same time.
							candidate.getValue().patchIUsImpacted.add(targetIU);
							
							Set<EquivalenceCandidates> perTargetIU = patchIUsToUpdate.get(patch);
							if (perTargetIU == null) {
								perTargetIU = new HashSet<EquivalenceCandidates> ();
								patchIUsToUpdate.put(patch, perTargetIU);
							}
							perTargetIU.add(candidate.getValue());
						}
					}
				}
			} else {
				for (IRequirement req : targetIU.getRequirements()) {
					for (Map.Entry<IInstallableUnit,EquivalenceCandidates> candidate : this.candidates.entrySet()) {
						if (req.isMatch(candidate.getKey())) {
							//This EquivalenceCandidate is required by part of another IU
							//can't replace it unless the IU is removed at the same time.
							candidate.getValue().referencedByTargetIUs.add(targetIU);
						}
					}
				}
				
				if (targetIU instanceof IInstallableUnitFragment) {
					for (IRequirement req : ((IInstallableUnitFragment)targetIU).getHost()) {
						for (Map.Entry<IInstallableUnit,EquivalenceCandidates> candidate : this.candidates.entrySet()) {
							if (req.isMatch(candidate.getKey())) {
								//This EquivalenceCandidate is hosted by part of another IU
								//can't replace it unless the IU is removed at the same time.
								candidate.getValue().referencedByTargetIUs.add(targetIU);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * If any source match has the same version as the target unit, the whole candidate is dropped
	 * and only counted in exactMatches, even if it has other source matches.
	 */
	private void removeExactMatches() {
		//Before we do any work, any two IUs that have the same version can't be updated at all. 
		nextEntry: for (Iterator<Map.Entry<IInstallableUnit, EquivalenceCandidates>> iter = candidates.entrySet()
				.iterator(); iter.hasNext();) {
			Map.Entry<IInstallableUnit, EquivalenceCandidates> entry = iter
					.next();
			for (IInstallableUnit comparison : entry.getValue().candidateMatchesFromSource) {
				if (comparison.getVersion().equals(entry.getKey().getVersion())){
					iter.remove();
					exactMatches++;
					continue nextEntry;
				}
			}
		}
	}


	/**
	 * Group sets are not touched here because they are only filled later, by
	 * simplifyInterdependencies; patch sets already exist when this runs after the content check,
	 * so the candidate is withdrawn from them.
	 */
	private void removeEmptyCandidates(String reason) {
		for (Iterator<Map.Entry<IInstallableUnit, EquivalenceCandidates>> iter = candidates.entrySet()
				.iterator(); iter.hasNext();) {
			Map.Entry<IInstallableUnit, EquivalenceCandidates> entry = iter
					.next();
			if (entry.getValue().candidateMatchesFromSource.isEmpty()) {
				if (USE_SPECIFIC_REASON) {
					String specificReason = entry.getValue().lastDifference;
					if (specificReason == null) {
						specificReason = reason;
					}
					unchangingIUs.put(entry.getKey(), specificReason);
				} else {
					unchangingIUs.put(entry.getKey(), reason);
				}
				
				for (IInstallableUnit targetIU: entry.getValue().patchIUsImpacted) {
					Set<EquivalenceCandidates> values = patchIUsToUpdate.get(targetIU);
					values.remove(entry.getValue());
					
					if (values.isEmpty()) {
						patchIUsToUpdate.remove(targetIU);
					}
				}
				iter.remove();
			}
		}
	}

	/**
	 * The existence of artifacts.jar and content.jar is checked before loading. If they exist, the
	 * target repositories are marked with p2.compressed set to "true", so the repository property
	 * matches the jar form found on disk.
	 */
	private void loadRepositories(File targetLocation, File sourceLocation, IProgressMonitor m) throws ProvisionException {
		SubMonitor sm = SubMonitor.convert(m, 4);

		boolean artifactsCompress = new File(targetLocation, "artifacts.jar").exists();
		boolean contentCompressed = new File(targetLocation, "content.jar").exists();

		sourceMetadataRepo = loadLocalMetadataRepository(sourceLocation, sm
				.newChild(1));
		sourceArtifactsRepo = loadSimpleArtifactRepository(sourceLocation, sm
				.newChild(1));
		targetMetadataRepo = loadLocalMetadataRepository(targetLocation, sm
				.newChild(1));
		targetArtifactsRepo = loadSimpleArtifactRepository(targetLocation, sm
				.newChild(1));
		
		if (artifactsCompress && !"true".equals(targetArtifactsRepo.getProperties().get("p2.compressed"))) {
			targetArtifactsRepo.setProperty("p2.compressed", "true");
		}
		
		if (contentCompressed && !"true".equals(targetMetadataRepo.getProperties().get("p2.compressed"))) {
			targetMetadataRepo.setProperty("p2.compressed", "true");
		}
	}

	/**
	 * The maps are TreeMaps, so their keys must be comparable; they are recreated on every run so
	 * no state is carried over from an earlier call.
	 */
	private void initializeVariables() {
		this.candidates = new TreeMap<IInstallableUnit, EquivalenceCandidates> ();
		this.unchangingIUs = new TreeMap<IInstallableUnit, String> ();
		this.groupIUsToUpdate = new TreeMap<IInstallableUnit,Set<EquivalenceCandidates>> ();
		this.patchIUsToUpdate = new TreeMap<IInstallableUnitPatch, Set<EquivalenceCandidates>> ();
		this.exactMatches = 0;
	}

	/**
	 * A null path turns the secondary report off.
	 */
	public void setLogPath(String secondaryResults) {
		this.secondaryResultsFile = secondaryResults;
	}
	
	/**
	 * Runs applyChangesToTarget inside the metadata batch and wraps its checked exceptions in
	 * InvocationTargetException as the runnable interface requires; runtime exceptions such as
	 * failed copies pass through unchanged.
	 */
	public class ApplyChangesRunnable implements IRunnableWithProgress {

		private boolean delete;

		public ApplyChangesRunnable(boolean delete) {
			this.delete = delete;
		}

		public void run(IProgressMonitor monitor)
				throws InvocationTargetException, OperationCanceledException {
			try {
				applyChangesToTarget(delete, SubMonitor.convert(monitor));
			} catch (ProvisionException e) {
				throw new InvocationTargetException(e);
			} catch (IOException e) {
				throw new InvocationTargetException(e);
			}
		}
	}

	/**
	 * Pairs a file with whether cleanup deletes it: repository-owned files are never deleted,
	 * while temporary unpacked copies are. Callers call cleanup once they are done with the file.
	 */
	public static class ComparableFile {
		public File file;
		private boolean cleanup;
		
		protected ComparableFile(File file, boolean cleanup) {
			this.file = file;
			this.cleanup = cleanup;
		}
		
		public void cleanup() {
			if (this.cleanup)
				this.file.delete();
		}
	}

	/**
	 * Holds one target unit's progress through the steps. The sets of source matches and
	 * referencing units shrink as the steps run, the replacement is set by the content check, and
	 * the group and patch sets record what must be rewritten with it. Instances are kept in hash
	 * sets by identity.
	 */
	protected class EquivalenceCandidates {
		protected IInstallableUnit targetIU;
		protected IInstallableUnit replacementIUFromSource;
		protected Set<IInstallableUnit> referencedByTargetIUs = new HashSet<IInstallableUnit> ();
		/**
		 * Sorted, so source matches are compared in unit order and the first equivalent one wins.
		 */
		protected Set<IInstallableUnit> candidateMatchesFromSource = new TreeSet<IInstallableUnit> ();
		protected Set<IInstallableUnit> groupIUsImpacted = new HashSet<IInstallableUnit> ();
		protected Set<IInstallableUnit> patchIUsImpacted = new HashSet<IInstallableUnit> ();
		/**
		 * Only filled when USE_SPECIFIC_REASON is on; it holds the last difference found and
		 * replaces the generic reason when the candidate is dropped.
		 */
		public String lastDifference;

		public EquivalenceCandidates(IInstallableUnit targetIU) {
			this.targetIU = targetIU;
		}
	}
}
