/*
 * Round-trips an offline index: the test builds one content entry and two action entries, marshals
 * them with Castor through the shipped mapping file, zips the XML as index.xml with one cached
 * response, then reads the zip back through OfflineInstallerBundleService to check the entries,
 * their match criteria and the response stream.
 */
package com.privavik.pulse2.tools.brandinstalls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.offlineinstaller.IMaynstallRequestMatchCriterion;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineContentEntry;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMaynstallEntry;
import com.privavik.pulse2.client.common.offlineinstaller.RootLevelAttributeMatchCriterion;
import com.privavik.pulse2.client.common.offlineinstaller.ScopeCriterion;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.common.util.MaynstallElements;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.XMLContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The offline index the branded installers write (resources/offline-index-mapping.xml) is the one
 * an offline installer reads its cached responses from.
 */
class OfflineIndexTest {

	@TempDir
	Path dir;

	@Test
	void writtenIndexIsRead() throws Exception {
		OfflineRepositoryIndex index = new OfflineRepositoryIndex();
		// Both sets are sorted by a single key, so two entries with the same URI, or with the same
		// action, would collapse into one.
		TreeSet<OfflineContentEntry> contents = new TreeSet<>(Comparator.comparing(OfflineContentEntry::getUri));
		OfflineContentEntry content = new OfflineContentEntry(URI.create("http://example.com/site/content.jar"));
		content.setLocation("0123");
		content.setState(OfflineContentEntry.State.AVAILABLE);
		contents.add(content);
		index.setContents(contents);
		TreeSet<OfflineMaynstallEntry> entries = new TreeSet<>(Comparator.comparing(OfflineMaynstallEntry::getAction));
		entries.add(new OfflineMaynstallEntry("getScopedProperties", "actionresponse/abc",
				Set.<IMaynstallRequestMatchCriterion>of(ScopeCriterion.createInstallerScope("INSTALLER", "X", null))));
		entries.add(new OfflineMaynstallEntry("retrieveBlueprintDefinition", "actionresponse/def",
				Set.<IMaynstallRequestMatchCriterion>of(new RootLevelAttributeMatchCriterion("blueprint_id", "rb-1"))));
		index.setMaynstallEntries(entries);

		Mapping mapping = new Mapping(getClass().getClassLoader());
		// The mapping path is relative, so it resolves against the working directory and the test
		// must run from the directory that contains 035_brandinstalls.
		mapping.loadMapping(new File("035_brandinstalls/resources/offline-index-mapping.xml").toURI().toURL());
		XMLContext context = new XMLContext();
		context.addMapping(mapping);
		Marshaller marshaller = context.createMarshaller();
		StringWriter xml = new StringWriter();
		// as the tools write it, through the JDK's SAX writer: the test's JVM does not open the JDK's
		// serializer to Castor as pulsecli does
		TransformerHandler writer = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		// The marshaller emits SAX events into the transformer handler, which serializes them into
		// the string writer.
		writer.setResult(new StreamResult(xml));
		marshaller.setContentHandler(writer);
		marshaller.marshal(index);

		Path bundle = dir.resolve("install-content.bin");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(bundle))) {
			// Only actionresponse/abc gets a stored response; the def entry is indexed without
			// one, and only the abc stream is opened below.
			zip.putNextEntry(new ZipEntry("index.xml"));
			zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("actionresponse/abc"));
			zip.write("<pulse><response/></pulse>".getBytes(StandardCharsets.UTF_8));
		}
		// The service locates the zip through this system property, so it is set before
		// getInstance and cleared in finally so later tests in the same JVM do not see it.
		System.setProperty(OfflineInstallerBundleService.BUNDLE_PATH_PROPERTY, bundle.toString());
		try {
			List<OfflineMaynstallEntry> read = OfflineInstallerBundleService.getInstance().getMaynstallContentToInject();
			assertEquals(2, read.size(), xml.toString());
			// Both entries must come back with getScopedProperties first, the order the written
			// set also had, since it sorted actions alphabetically.
			OfflineMaynstallEntry properties = read.get(0);
			assertEquals("getScopedProperties", properties.getAction());
			// A request whose INSTALLER scope names product X must match the criterion built for
			// X, and changing only the product to Y must stop it matching.
			Element request = new MaynstallActionRequest().getRequestData();
			Element scope = MaynstallElements.createElement(request, "scope");
			scope.setAttribute("type", "INSTALLER");
			scope.setAttribute("product", "X");
			assertTrue(properties.getMatchCriteria().iterator().next().isMatch(request));
			scope.setAttribute("product", "Y");
			assertFalse(properties.getMatchCriteria().iterator().next().isMatch(request));
			// The entry's stream must yield the bytes zipped under its location, tying the index
			// back to the cached response.
			assertEquals("<pulse><response/></pulse>", new String(properties.openStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			System.clearProperty(OfflineInstallerBundleService.BUNDLE_PATH_PROPERTY);
		}
	}
}
