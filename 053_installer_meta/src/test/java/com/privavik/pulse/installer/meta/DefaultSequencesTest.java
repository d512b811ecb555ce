package com.privavik.pulse.installer.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MInstallerInclude;
import com.privavik.pulse.installer.model.MOnActionType;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.model.MProcessor;
import com.privavik.pulse.installer.model.MRun;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.model.MStep;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse.installer.model.parser.ModelParserFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class DefaultSequencesTest {

	/**
	 * Every module and processor the default sequences and the delivery sequences run is
	 * contributed under that id by a part's plugin.xml, and every redirect names a sequence that
	 * exists: the sequence machine stops on anything else.
	 */
	@Test
	void sequencesUseContributedModulesAndProcessorsAndExistingSequences() throws Exception {
		Set<String> contributed = new HashSet<String>();
		Pattern contribution = Pattern.compile("<(module|processor) id=\"([^\"]+)\"");
		try (Stream<Path> parts = Files.list(Path.of("."))) {
			for (Path part : (Iterable<Path>) parts::iterator) {
				for (String name : new String[] { "plugin.xml", "fragment.xml" }) {
					if (Files.isRegularFile(part.resolve(name))) {
						Matcher m = contribution.matcher(Files.readString(part.resolve(name)));
						while (m.find()) {
							contributed.add(m.group(1) + ":" + m.group(2));
						}
					}
				}
			}
		}
		// a delivery package's installer has these and 016's delivery sequences, merged after them
		List<MSequence> all = new ArrayList<MSequence>();
		for (String file : new String[] { "053_installer_meta/meta/sequences.xml", "016_installer/resources/sequences.xml",
				"016_installer/resources/sequences-unattended.xml" }) {
			all.addAll(ModelParserFactory.newUnvalidatedParser().unmarshalInclude(new File(file)).getSequences());
		}
		Set<String> sequences = new HashSet<String>();
		for (MSequence sequence : all) {
			sequences.add(sequence.getId());
		}
		assertTrue(sequences.contains("install") && sequences.contains("unattended.install"), sequences.toString());
		List<String> unknown = new ArrayList<String>();
		// a redirect back (go-back) names a run that was passed, of its sequence or one that led to it
		Set<String> runs = new HashSet<String>();
		for (MSequence sequence : all) {
			for (MStep step : sequence.getSteps()) {
				for (MRun run : step.getRuns()) {
					runs.add(run.getId());
				}
			}
		}
		for (MSequence sequence : all) {
			for (MStep step : sequence.getSteps()) {
				for (MRun run : step.getRuns()) {
					check(contributed, "module:" + run.getModule(), unknown);
					check(sequences, runs, run.getOnRedirects(), unknown);
					for (MProcessor processor : run.getProcessors()) {
						check(contributed, "processor:" + processor.getId(), unknown);
						check(sequences, runs, processor.getOnRedirects(), unknown);
					}
				}
			}
		}
		assertEquals(List.of(), unknown);
		for (String file : new String[] { "053_installer_meta/meta/configuration.xml", "016_installer/resources/configuration.xml" }) {
			assertNotNull(ModelParserFactory.newUnvalidatedParser().unmarshalInclude(new File(file)).getConfiguration(), file);
		}
	}

	/**
	 * No default text only restates its key: its value, lower-cased, is not the start of the key
	 * with its dots as spaces ("Erro" for error.title), as the pages and result files show it.
	 */
	@Test
	void noDefaultTextRestatesItsKey() throws Exception {
		List<String> restating = new ArrayList<String>();
		for (String file : new String[] { "053_installer_meta/meta/configuration.xml", "016_installer/resources/configuration.xml" }) {
			for (MConfiguration configuration : ModelParserFactory.newUnvalidatedParser().unmarshalInclude(new File(file)).getConfiguration()) {
				for (MText text : configuration.getTexts()) {
					if (text.getKey().replace('.', ' ').startsWith(text.getValue().toLowerCase())) {
						restating.add(text.getKey() + "=" + text.getValue());
					}
				}
			}
		}
		assertEquals(List.of(), restating);
	}

	private static void check(Set<String> known, String name, List<String> unknown) {
		if (!known.contains(name)) {
			unknown.add(name);
		}
	}

	private static void check(Set<String> sequences, Set<String> runs, Set<MOnRedirect> redirects, List<String> unknown) {
		if (redirects != null) {
			for (MOnRedirect redirect : redirects) {
				if (redirect.getActionType() == MOnActionType.GO_BACK) {
					check(runs, redirect.getTo(), unknown);
				} else {
					check(sequences, redirect.getSequence(), unknown);
				}
			}
		}
	}
}
