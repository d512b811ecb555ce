/*
 * Writes installer XML into a temporary directory and reads it with both the unvalidated parser
 * from ModelParserFactory and ValidatedModelMarshaller. Each pair of models is marshalled to XML
 * through the Castor mapping and the two strings must match. The instance test also needs the
 * included texts file beside the installer, since the installer names it by a bare relative src. A
 * last test shows where each parser stops on a bad file and what its exception carries. Spot
 * checks of a few values on each model make two equally empty models fail too.
 */
package com.privavik.pulse.installer.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse.installer.model.parser.IModelParser;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.model.parser.ModelParserFactory;
import com.privavik.pulse.installer.model.parser.internal.MInstallerDefinitionDeserializer;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plain DOM parser and the Castor parser read the same installer files into the same model.
 */
class ModelParsersTest {

	/**
	 * Touches most element kinds an instance can hold. Its undo-sequence names the sequence undo,
	 * which only texts.xml defines, and its include pulls that file in, so the test counts two
	 * sequences: install from here and undo from the include.
	 */
	private static final String INSTANCE = """
			<installer-instance sequence="install" undo-sequence="undo" container="pulse.gui" public-version="1.0">
			  <unattended container="pulse.console" sequence="install"><console/></unattended>
			  <include src="texts.xml"/>
			  <runtime-settings>
			    <install-directory name="%install.dir"/>
			    <locator name="locator.txt" from-server="true"/>
			    <pulse-server url="https://delivery.example/pulse/"/>
			    <content-control control-type="REGISTERED" expiration="1700000000000"/>
			  </runtime-settings>
			  <sequence id="install" key-scope="main"><step name="%step.welcome">
			    <run id="welcome" module="pulse.welcome">
			      <processor id="init.base"><on id="fatal-error" action="jump" sequence="undo"/></processor>
			      <on id="cancel" action="jump" sequence="undo"/>
			    </run></step></sequence>
			  <optional-software id="extras" default-preset="all">
			    <preset id="all" title="%preset.all" icon="%preset.icon"><preset-software id="git" required="true"/>
			      <customizations><include-category id="tools"/></customizations></preset>
			    <category id="tools" title="%cat.tools"><category-software id="git"/></category>
			  </optional-software>
			  <iu-display-categories><display-category id="dc" pattern="org.*" title="%dc" image="%dc.img"
			    visibility-threshold="%dc.t" pattern-weight="1" display-weight="2"/></iu-display-categories>
			  <available-profiles><eclipse-version id="4.30"><pulse-profile id="java" title="Java" image="%java.img"
			    description="For Java"/></eclipse-version></available-profiles>
			  <configuration><applicability><global/></applicability><text key="title">Installer</text>
			    <boolean key="show" value="true"/></configuration>
			  <profile>
			    <blueprint><blueprint-from-catalog id="bp1"><software inclusion="required">
			      <requirement namespace="org.eclipse.equinox.p2.iu" name="org.example" range="[1.0,2.0)"/>
			      <updatesite url="https://updates.example/"/></software>
			      <shortcut-primary description="Start"><arguments>-clean</arguments><icon os="win32" src="app.ico"/></shortcut-primary>
			    </blueprint-from-catalog></blueprint>
			    <uninstaller name="Uninstall" sequence="uninstall"><shortcut name="Remove" description="Remove it"/>
			      <unattended sequence="uninstall"/></uninstaller>
			    <supported-platforms><linux arch="x86_64"/><windows arch="x86_64"/></supported-platforms>
			  </profile>
			</installer-instance>
			""";

	/**
	 * Supplies a global configuration that merges into the installer's and a second one for the
	 * de_DE locale. The title key appears twice, once unscoped and once in scope main; the test
	 * reads the unscoped value and expects ${who} back unexpanded.
	 */
	private static final String TEXTS = """
			<installer-include>
			  <configuration><applicability><global/></applicability>
			    <text key="title">Hello ${who}</text><text key="title" scopes="main">Main title</text>
			    <image key="logo" src="images/logo.png"/>
			    <imageset key="icons"><image src="images/a.png"/><image src="images/b.png"/></imageset>
			    <integer key="width" value="640"/><rectangle key="bounds" value="1,2,3,4"/>
			  </configuration>
			  <configuration><applicability><locale language="de" country="DE"/></applicability>
			    <text key="title">Hallo</text></configuration>
			  <sequence id="undo"><step name="undo"><run id="undo" module="pulse.undo"/></step></sequence>
			</installer-include>
			""";

	/**
	 * A definition whose root carries no sequence attribute and whose only sequence is install;
	 * its test reads it both as a definition and as an instance.
	 */
	private static final String DEFINITION = """
			<installer-definition>
			  <build-settings><resource-root path="resources"/>
			    <signing alias="pulse" keystore="keys.jks" password="secret" jar-signer="bin/jarsigner"/></build-settings>
			  <parameters><param name="internal.version">1.0.0</param></parameters>
			  <installer-target name="windows" sequence="install" container="pulse.gui">
			    <output-directory path="out"/>
			    <native-installer name="setup"><bundle-artifacts><updatesite directory="repo"/><include pattern="*.jar"/>
			      </bundle-artifacts></native-installer>
			    <installer-build><capabilities><resolution/></capabilities><inclusion><catalog/></inclusion>
			      <extensions><requirement name="ext" namespace="n" range="1.0.0"/></extensions></installer-build>
			    <disconnected/>
			  </installer-target>
			  <sequence id="install"><step name="%step"><run id="r" module="pulse.welcome"/></step></sequence>
			  <configuration><applicability><global/></applicability><text key="title">Product</text></configuration>
			  <install-definition>
			    <profile><blueprint><blueprint-from-installer guid="g-1" blueprint="bp" title="Product">
			      <lineup><artifacts src="lineup"/><product-file path="product.xml"/><in-product-update-services/></lineup>
			      <footprint unpacked-size="1024"><contents id="c1" src="files" path="."><chmod path="bin/run" mode="755"/>
			        </contents></footprint>
			      <hosted-at><updatesite url="https://host.example/"/></hosted-at>
			    </blueprint-from-installer></blueprint>
			    <profile-settings><workspace-directory name="%ws"/></profile-settings>
			    <jre-from-blueprint><architecture-preference mode="prefer-64"/></jre-from-blueprint></profile>
			    <explorer><bundle-artifacts/></explorer>
			    <eclipse-plugin><eclipse-target version="4.30"><plugin-from-installer/></eclipse-target></eclipse-plugin>
			  </install-definition>
			</installer-definition>
			""";

	/**
	 * JUnit makes a fresh directory for each test, so files written by one test are never seen by
	 * another.
	 */
	@TempDir
	Path dir;

	/**
	 * The model as XML through the Castor mapping, so two models can be compared whole.
	 */
	private static String xml(Object model) throws Exception {
		Mapping mapping = new Mapping();
		// The mapping is loaded on each call, from castor.xml in the package of
		// MInstallerDefinition; the strings match only as far as this mapping covers the model, so
		// fields outside it are not compared.
		mapping.loadMapping(MInstallerDefinition.class.getResource("castor.xml"));
		StringWriter out = new StringWriter();
		// Castor writes through a StAX stream writer that fills the StringWriter.
		Marshaller marshaller = new Marshaller(XMLOutputFactory.newInstance().createXMLStreamWriter(out));
		marshaller.setMapping(mapping);
		marshaller.marshal(model);
		return out.toString();
	}

	/**
	 * Writes the text as UTF-8 into the temporary directory, replacing any file of that name, and
	 * returns it as a File for the parsers.
	 */
	private File write(String name, String contents) throws Exception {
		return Files.writeString(dir.resolve(name), contents).toFile();
	}

	@Test
	void instanceReadsAlikeWithBothParsers() throws Exception {
		File installer = write("installer.xml", INSTANCE);
		// Only written, never passed on: the parsers reach it through the include in
		// installer.xml, so it must exist before either unmarshal call.
		write("texts.xml", TEXTS);

		MInstallerInstance plain = ModelParserFactory.newUnvalidatedParser().unmarshalInstance(installer);
		MInstallerInstance validated = ValidatedModelMarshaller.getInstance().unmarshalInstance(installer);

		// Comparing the whole marshalled XML catches any difference the spot checks below skip.
		assertEquals(xml(plain), xml(validated));
		for (MInstallerInstance instance : new MInstallerInstance[] { plain, validated }) {
			assertEquals("install", instance.getPrimarySequence());
			// from-server="true" on the locator makes it server based.
			assertTrue(instance.getRuntimeSettings().getLocator().isServerBased());
			// Two sequences: install from the installer and undo from the include.
			assertEquals(2, instance.getSequences().size());
			// The included file's global configuration merges into the installer's own: its
			// title replaces the installer's, the installer's boolean stays.
			MConfiguration global = instance.getConfiguration().first();
			// Two configurations remain after the merge, the global one and the de_DE one; the
			// include's global one adds no third.
			assertEquals(2, instance.getConfiguration().size());
			// Only the unscoped title is taken; the one scoped to main is not among these values.
			MText title = (MText) global.getUnscopedKeyedValues("title").iterator().next();
			assertEquals("Hello ${who}", title.getValue());
			assertEquals(Boolean.TRUE, global.getBooleans().first().getValue());
			// The icons image set keeps both its images, a.png and b.png.
			assertEquals(2, global.getImageSets().first().getImages().size());
			// Language de and country DE come back joined as de_DE, on the last configuration.
			assertEquals("de_DE", instance.getConfiguration().last().getLocaleString());
		}
	}

	@Test
	void definitionReadsAlikeWithBothParsers() throws Exception {
		File definition = write("definition.xml", DEFINITION);

		// The definition goes through a default DOM builder, and the deserializer is given the
		// root element directly.
		MInstallerDefinition plain = MInstallerDefinitionDeserializer.deserialize(DocumentBuilderFactory
				.newInstance().newDocumentBuilder().parse(definition).getDocumentElement());
		MInstallerDefinition validated = ValidatedModelMarshaller.getInstance().unmarshalDefinition(definition);

		assertEquals(xml(plain), xml(validated));
		// The target is found by its name attribute, windows, and its native installer's name is
		// setup.
		assertEquals("setup", validated.getTargetByName("windows").getNativeInstaller().getName());
		assertEquals("1.0.0", validated.getParameters().getParams().first().getValue());
		// unpacked-size="1024" reads back as the number 1024.
		assertEquals(1024, validated.getInstallDefinition().getProfile().getBlueprint().getBlueprintFromInstaller()
				.getFootprint().getUnpackedSize());
		// The unvalidated parser reads a definition only for what an instance takes from it.
		MInstallerInstance instance = ModelParserFactory.newUnvalidatedParser().unmarshalInstance(definition);
		// The single install sequence comes out the same whether read as part of a definition or
		// of an instance.
		assertEquals(xml(validated.getSequences().first()), xml(instance.getSequences().first()));
		// No sequence attribute on the definition's root, so the instance has no primary sequence.
		assertNull(instance.getPrimarySequence());
	}

	@Test
	void mistakesAreReportedAsEachParserChecksThem() throws Exception {
		// Both are used through IModelParser, so each check calls the same method on either.
		IModelParser plain = ModelParserFactory.newUnvalidatedParser();
		IModelParser validated = ValidatedModelMarshaller.getInstance();

		// Well-formed XML, but installer is not a root tag either parser accepts.
		File unknownRoot = write("unknown.xml", "<installer sequence=\"install\"/>");
		ModelParserException e = assertThrows(ModelParserException.class, () -> plain.unmarshalInstance(unknownRoot));
		// The plain parser's message names the tag it did not recognise.
		assertEquals("unrecognized top-level tag: installer", e.getMessage());
		e = assertThrows(ModelParserException.class, () -> validated.unmarshalInstance(unknownRoot));
		// The validated parser keeps Castor's MarshalException as the cause instead.
		assertInstanceOf(MarshalException.class, e.getCause());

		// A misspelled attribute is ignored by the plain parser and refused by the validated one,
		// which names the file.
		File misspelled = write("misspelled.xml", "<installer-instance sequense=\"install\"/>");
		// The plain parser reads no sequence from sequense and leaves the primary sequence null.
		assertNull(plain.unmarshalInstance(misspelled).getPrimarySequence());
		e = assertThrows(ModelParserException.class, () -> validated.unmarshalInstance(misspelled));
		// The message is exactly the file's URI in canonical form, so the expected value is built
		// the same way from the File.
		assertEquals(misspelled.getCanonicalFile().toURI().toString(), e.getMessage());
		assertInstanceOf(MarshalException.class, e.getCause());

		// An unclosed root is not well-formed XML; for this file only the exception type is
		// asserted for each parser.
		File broken = write("broken.xml", "<installer-instance>");
		assertThrows(ModelParserException.class, () -> plain.unmarshalInstance(broken));
		assertThrows(ModelParserException.class, () -> validated.unmarshalInstance(broken));
	}
}
