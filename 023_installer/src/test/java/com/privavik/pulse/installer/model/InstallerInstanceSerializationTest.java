/*
 * Builds a minimal installer instance with one sequence, one inherited step and one inherited run.
 * It writes the instance with ObjectOutputStream into memory, reads it back, and looks the step's
 * runs up by id to check they survived.
 */
package com.privavik.pulse.installer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The installer instance goes by Java serialization to a delegated (elevated) runtime, as the
 * elevation's data requests send it.
 */
class InstallerInstanceSerializationTest {

	@Test
	void sequenceWithInheritedStepsAndRunsThatInsertIsSent() throws Exception {
		// The same run object goes into both the step's runs and its insert-end's runs; Java
		// serialization writes a shared object once and restores both references to that one
		// object.
		MRunInherited run = new MRunInherited();
		run.setId("copy");
		run.setInsertEnd(new MRunInsertEnd());
		MStepInsertEnd insertEnd = new MStepInsertEnd();
		insertEnd.setRuns(new ArrayList<MRun>(Arrays.asList(run)));
		MStepInherited step = new MStepInherited();
		step.setId("install");
		step.setRuns(new ArrayList<MRun>(Arrays.asList(run)));
		step.setInsertEnd(insertEnd);
		MSequence sequence = new MSequence();
		sequence.setId("install");
		sequence.setSteps(new ArrayList<MStep>(Arrays.asList(step)));
		MInstallerInstance instance = new MInstallerInstance();
		instance.setSequences(new TreeSet<MSequence>(Arrays.asList(sequence)));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(instance);
		}
		MInstallerInstance read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (MInstallerInstance) in.readObject();
		}
		// The lookups follow the ids set above: the sequence and the step are both "install".
		List<MRun> runs = read.getSequenceByID("install").getStepByID("install").getRuns();
		assertEquals(1, runs.size());
		assertEquals("copy", runs.get(0).getId());
	}
}
