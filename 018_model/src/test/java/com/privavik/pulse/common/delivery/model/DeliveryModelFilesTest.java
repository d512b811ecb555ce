/*
 * Writes model objects through the shared DeliveryMarshaller to the paths their MetaDataPath
 * gives, reads them back, validates them and composes them into a SoftwarePack. Other tests check
 * single behaviours directly: validation messages, reload, version-range lookup, promotion
 * ordering, directory lookup, cloning and strict schema checks. JUnit gives each test a fresh data
 * folder. The schema tests also write an XSD beside the compiled test classes, or into a copied
 * class directory, before unmarshalling with the strict flag.
 */
package com.privavik.pulse.common.delivery.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageTargetPlatform;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.metavc.Directory;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IncludeIf;
import com.privavik.pulse.common.delivery.model.pack.MirrorMapping;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionLicenseGroup;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.pack.Visibility;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeGlobalMapping;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * Writes the delivery model's files where their @MetaDataPath puts them and reads them back as
 * the server's model transaction does: unmarshal each file, check validate(), and compose the
 * pack versions and packages into their SoftwarePack.
 */
class DeliveryModelFilesTest {

	/**
	 * JUnit creates and removes this folder for every test, and fileFor resolves every model path
	 * under it.
	 */
	@TempDir
	File data;

	private final DeliveryMarshaller marshaller = DeliveryMarshaller.getInstance();

	/**
	 * Builds base/ids.../name from the type's MetaDataPath. The reading loop below relies on
	 * SoftwarePackVersion resolving to packs/<id>/<version>/pack.xml, so
	 * fileFor(SoftwarePackVersion.class, "demo", "1.0.0") lands in data/packs/demo/1.0.0/pack.xml.
	 */
	private File fileFor(Class<?> type, String... ids) {
		// A type without the annotation gets null here, and the next line then throws
		// NullPointerException.
		MetaDataPath path = type.getAnnotation(MetaDataPath.class);
		File folder = new File(data, path.base());
		// The ids nest in the order given, each one a deeper folder.
		for (String id : ids)
			folder = new File(folder, id);
		return new File(folder, path.name());
	}

	/**
	 * The titles and the license.group parameter embed the version text, so later assertions can
	 * tell which of the two versions the pack took each value from.
	 */
	private SoftwarePackVersion packVersion(String version) {
		SoftwarePackVersion result = new SoftwarePackVersion();
		result.setId("demo");
		result.setVersion(new Version(version));
		SoftwarePackVersionBranding branding = new SoftwarePackVersionBranding();
		branding.setTitle("Demo " + version);
		result.setBranding(branding);
		ExposedIU iu = new ExposedIU();
		iu.setInstallableUnitId("org.demo.feature.group");
		iu.setTitle("Demo feature " + version);
		ExposedCategory category = new ExposedCategory();
		category.setName("Tools");
		category.getExposedIUs().add(iu);
		result.setExposed(new TreeSet<ExposedCategory>(Arrays.asList(category)));
		SoftwarePackVersionLicenseGroup license = new SoftwarePackVersionLicenseGroup();
		license.setId("std");
		// The map must be set before getParameters().put, which would otherwise act on null.
		license.setParameters(new TreeMap<String, String>());
		license.getParameters().put("license.group", "group-" + version);
		result.setLicenses(new TreeSet<SoftwarePackVersionLicenseGroup>(Arrays.asList(license)));
		return result;
	}

	@Test
	void packPackageAndRuntimeFilesRoundTrip() throws Exception {
		// Two versions are written. 2.0.0 is the one the package references and the one expected
		// as latest.
		for (String version : new String[] { "1.0.0", "2.0.0" })
			marshaller.marshalToFile(packVersion(version), fileFor(SoftwarePackVersion.class, "demo", version));

		DeliveryPackage written = new DeliveryPackage();
		written.setId("pkg");
		DeliveryPackageBranding branding = new DeliveryPackageBranding();
		branding.setTitle("Demo package");
		written.setBranding(branding);
		DeliveryPackageReferencedPack primary = new DeliveryPackageReferencedPack();
		primary.setId("demo");
		DeliveryPackagePackVersions versions = new DeliveryPackagePackVersions();
		versions.setVersions(new TreeSet<IDValue>(Arrays.asList(new IDValue("2.0.0"))));
		primary.setVersions(versions);
		written.setPrimaryPack(primary);
		written.setProperty("-Xmx", "1024m");
		DeliveryPackageTargetPlatform platform = new DeliveryPackageTargetPlatform();
		platform.setOs("linux");
		platform.setWs("gtk");
		platform.setArch("x86_64");
		written.setTargetPlatforms(new TreeSet<DeliveryPackageTargetPlatform>(Arrays.asList(platform)));
		marshaller.marshalToFile(written, fileFor(DeliveryPackage.class, "pkg"));

		ServerRuntime runtime = new ServerRuntime();
		runtime.setDeploymentQualifier("test-deployment");
		MirrorMapping mapping = new MirrorMapping();
		// This URL is never contacted by the test; only its text is checked after the round trip.
		mapping.setUrl("http://127.0.0.1:1/mirror/");
		mapping.setEnabled(true);
		mapping.setPrefixOnly(true);
		ServerRuntimeGlobalMapping globalMapping = new ServerRuntimeGlobalMapping();
		globalMapping.setPackMirrorMapping(mapping);
		runtime.setGlobalMapping(globalMapping);
		// With no ids, the runtime file sits directly under its base folder.
		marshaller.marshalToFile(runtime, fileFor(ServerRuntime.class));

		SoftwarePack pack = new SoftwarePack();
		// listFiles gives no guaranteed order, so the assertions rely on SoftwarePack's own
		// sorting and not on the order in which the versions are added.
		for (File versionFolder : new File(data, "packs/demo").listFiles()) {
			// false skips the strict schema check; the byte-array test below shows that true
			// enables it.
			SoftwarePackVersion version = marshaller.unmarshalFromFile(SoftwarePackVersion.class,
					new File(versionFolder, "pack.xml"), false);
			assertTrue(version.validate().isOK());
			// Each version must be accepted, since the pack's id comes from matching versions; a
			// refused child fails the test here.
			assertTrue(pack.addCompositeChildIfParentMatches(version));
		}
		DeliveryPackage read = marshaller.unmarshalFromFile(DeliveryPackage.class, fileFor(DeliveryPackage.class, "pkg"), false);
		assertTrue(read.validate().isOK());
		assertTrue(pack.addCompositeChildIfParentMatches(read));

		assertEquals(2, pack.getVersions().size());
		// Latest is 2.0.0, and the pack's branding title follows that latest version.
		assertEquals(new Version("2.0.0"), pack.getLatestVersion().getVersion());
		assertEquals("Demo 2.0.0", pack.getBranding().getTitle());
		assertEquals("Demo feature 2.0.0", pack.getLatestVersion().getAllExposedIUs().first().getTitle());
		// first() yields 1.0.0, so the pack keeps its versions in ascending order.
		assertEquals("group-1.0.0", pack.getVersions().first().getLicenseById("std").getParameter("license.group"));
		// The package read from disk must be the one composed into the pack, compared with equals.
		assertEquals(read, pack.getPackages().first());
		assertEquals("1024m", read.getProperty("-Xmx"));
		assertEquals("2.0.0", read.getPrimaryPack().getVersions().getVersions().first().getId());
		assertEquals("x86_64", read.getTargetPlatforms().first().getArch());

		ServerRuntime readRuntime = marshaller.unmarshalFromFile(ServerRuntime.class, fileFor(ServerRuntime.class), false);
		assertEquals("test-deployment", readRuntime.getDeploymentQualifier());
		MirrorMapping readMapping = readRuntime.getGlobalMapping().getPackMirrorMapping();
		assertEquals("http://127.0.0.1:1/mirror/", readMapping.getUrl());
		assertTrue(readMapping.isEnabled() && readMapping.isPrefixOnly());
	}

	@Test
	void packageWithoutPrimaryPackIsRefusedWithTheModelsMessage() throws Exception {
		File file = fileFor(DeliveryPackage.class, "broken");
		file.getParentFile().mkdirs();
		// Hand-written XML without a primary pack element. Unmarshalling must still succeed so
		// that validate() can report the problem.
		Files.write(file.toPath(), "<package id=\"broken\"><branding title=\"Broken\"/></package>"
				.getBytes(StandardCharsets.UTF_8));

		DeliveryPackage read = marshaller.unmarshalFromFile(DeliveryPackage.class, file, false);

		assertNull(read.getPrimaryPack());
		IStatus status = read.validate();
		assertEquals(IStatus.ERROR, status.getSeverity());
		// The exact message text is asserted, so rewording it in the model breaks this test.
		assertEquals("Object [DeliveryPackage] can not be loaded, as it is missing reference [primaryPack]",
				status.getMessage());
	}

	@Test
	void reloadTakesTheStoredTargetPlatformsAndInclusionMode() {
		DeliveryPackage loaded = new DeliveryPackage();
		DeliveryPackage stored = new DeliveryPackage();
		DeliveryPackageTargetPlatform platform = new DeliveryPackageTargetPlatform();
		platform.setOs("win32");
		stored.setTargetPlatforms(new TreeSet<DeliveryPackageTargetPlatform>(Arrays.asList(platform)));
		stored.setGroupsInclusionMode(GroupsInclusionMode.EXCLUDE_ITEMS_IN_SET);

		// reload copies from stored into loaded; loaded starts empty, so both checked values can
		// only come from stored.
		loaded.reload(stored);

		assertEquals("win32", loaded.getTargetPlatforms().first().getOs());
		assertEquals(GroupsInclusionMode.EXCLUDE_ITEMS_IN_SET, loaded.getGroupsInclusionMode());
	}

	@Test
	void softwareWithoutInstallableRootsHasNoRootForAnIncludedVersion() {
		IncludeIf include = new IncludeIf();
		include.setPackId("demo");
		// The range is inclusive at both ends, so 1.0.0 matches it. The result below is still
		// empty because the software has no installable roots.
		include.setVersionRange(new VersionRange("[1.0.0,2.0.0]"));
		Visibility visibility = new Visibility();
		visibility.setRootId("demo.root");
		visibility.setIncludeIfs(new TreeSet<IncludeIf>(Arrays.asList(include)));
		ExposedSoftware software = new ExposedSoftware();
		software.setVisibilities(new TreeSet<Visibility>(Arrays.asList(visibility)));

		assertEquals(0, software.getInstallableRootFor("demo", new Version("1.0.0"), "eclipse").length);
	}

	@Test
	void promotionsOfOnePackageSortWhenOneHasNoVersionYet() {
		PackagePromotion promoted = new PackagePromotion();
		promoted.setPackageID("pkg");
		promoted.setPackageVCVersion("2.0");
		PackagePromotion unversioned = new PackagePromotion();
		unversioned.setPackageID("pkg");

		// Both promotions share a package id, so the missing version is what separates them. A
		// comparison of 0 would make the TreeSet drop one of them.
		TreeSet<PackagePromotion> promotions = new TreeSet<PackagePromotion>(Arrays.asList(promoted, unversioned));

		// The promotion without a version sorts before the versioned one.
		assertEquals(Arrays.asList(unversioned, promoted), new ArrayList<PackagePromotion>(promotions));
	}

	@Test
	void fileIsFoundInTheLongerOfTwoSimilarlyNamedDirectories() {
		VCFile file = new VCFile();
		// catalog-drafts and catalog share the prefix "catalog", so a lookup by plain prefix could
		// pick the wrong directory.
		file.setVirtualPath("catalog-drafts/a.xml");
		Directory drafts = new Directory();
		drafts.setPath("catalog-drafts");
		drafts.addFile(file);
		Directory catalog = new Directory();
		catalog.setPath("catalog");
		DirectoryStructure structure = new DirectoryStructure();
		structure.addDirectory(drafts);
		structure.addDirectory(catalog);

		assertEquals(file, structure.getVCFile("catalog-drafts/a.xml"));
	}

	@Test
	void reloadTakesTheStoredDeletedStateOfADelegationPolicy() {
		DelegationPolicy loaded = new DelegationPolicy();
		DelegationPolicy stored = new DelegationPolicy();
		stored.setDeleted(true);

		loaded.reload(stored);

		assertTrue(loaded.isDeleted());
	}

	@Test
	void cloneOfAnIncludedSoftwareLeavesTheOriginalsOptionsWithTheOriginal() {
		DeliveryPackageIncludeExposedSoftware original = new DeliveryPackageIncludeExposedSoftware();
		original.addOptional(new IDValue("docs"));

		DeliveryPackageIncludeExposedSoftware copy = original.clone();

		// Each object's options must point back to their own owner. If the clone shared or
		// re-parented the original's options, one of these checks would fail.
		assertEquals(original, original.getOptional().first().getParent());
		assertEquals(copy, copy.getOptional().first().getParent());
	}

	/**
	 * The resource path lies in this class's package. The tests write the XSD to that location
	 * themselves before unmarshalling.
	 */
	@StrictSchema(resource = "com/privavik/pulse/common/delivery/model/strict-note.xsd")
	@XmlRootElement(name = "note")
	public static class StrictNote {
		@XmlAttribute
		public String text;
	}

	@Test
	void byteArrayIsCheckedAgainstTheStrictSchemaWhenAskedTo() throws Exception {
		// Locates the compiled test class through its URL and writes the XSD beside it. This only
		// works when the classes live in a directory, since a jar URL cannot be turned into a
		// File.
		File xsd = new File(new File(getClass().getResource("DeliveryModelFilesTest.class").toURI()).getParentFile(), "strict-note.xsd");
		// The schema makes the text attribute required, so "<note/>" is valid XML that fails the
		// strict check.
		Files.write(xsd.toPath(), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"note\"><xs:complexType>"
				+ "<xs:attribute name=\"text\" use=\"required\"/></xs:complexType></xs:element></xs:schema>").getBytes(StandardCharsets.UTF_8));
		// The finally block deletes the XSD even when an assertion fails.
		try {
			byte[] noText = "<note/>".getBytes(StandardCharsets.UTF_8);
			// Without the strict flag, the missing attribute simply leaves the field null.
			assertNull(marshaller.unmarshalFromByteArray(StrictNote.class, noText, false).text);
			// With the strict flag, the same bytes are rejected against the schema.
			assertThrows(DeliverySerializationException.class, () -> marshaller.unmarshalFromByteArray(StrictNote.class, noText, true));
		} finally {
			xsd.delete();
		}
	}

	@Test
	void strictSchemaIsFoundInAClassesDirectoryWithASpaceInItsName() throws Exception {
		// toURI encodes the space in this folder name as %20, so a schema lookup that turned the
		// class location into a path without decoding it would miss the file.
		File classes = new File(data, "model classes");
		File folder = new File(classes, "com/privavik/pulse/common/delivery/model");
		folder.mkdirs();
		for (Class<?> type : new Class<?>[] { StrictNote.class, DeliveryModelFilesTest.class }) {
			// Strips the package prefix and its dot from the binary name. StrictNote therefore
			// becomes "DeliveryModelFilesTest$StrictNote.class".
			String classFile = type.getName().substring(type.getPackage().getName().length() + 1) + ".class";
			try (InputStream in = type.getResourceAsStream(classFile)) {
				Files.copy(in, new File(folder, classFile).toPath());
			}
		}
		Files.write(new File(folder, "strict-note.xsd").toPath(), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"note\"><xs:complexType>"
				+ "<xs:attribute name=\"text\" use=\"required\"/></xs:complexType></xs:element></xs:schema>").getBytes(StandardCharsets.UTF_8));
		File noteFile = new File(data, "note.xml");
		Files.write(noteFile.toPath(), "<note text=\"hello\"/>".getBytes(StandardCharsets.UTF_8));
		// StrictNote (with the test class that declares it) is defined from the copied class
		// files, so its schema is looked up in the directory with the space; everything else
		// comes from the test's own loader.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only the two copied classes are loaded child-first; every other class comes from
				// the parent, so the marshaller and the model classes stay shared with the test.
				if (!name.equals(StrictNote.class.getName()) && !name.equals(DeliveryModelFilesTest.class.getName()))
					return super.loadClass(name, resolve);
				// Taking the loading lock and checking findLoadedClass first avoids defining the
				// same class twice, which would throw LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		}) {
			// The returned Class differs from StrictNote.class as the test code sees it, because a
			// different loader defines it.
			Class<?> note = loader.loadClass(StrictNote.class.getName());

			// Both the byte-array path and the file path run with the strict flag, so both must
			// find the XSD in the folder with the space.
			Object fromBytes = marshaller.unmarshalFromByteArray(note, Files.readAllBytes(noteFile.toPath()), true);
			Object fromFile = marshaller.unmarshalFromFile(note, noteFile, true);

			// The field is read by reflection because casting to the test's own StrictNote would
			// throw ClassCastException across the two loaders.
			assertEquals("hello", note.getField("text").get(fromBytes));
			assertEquals("hello", note.getField("text").get(fromFile));
		}
	}
}
