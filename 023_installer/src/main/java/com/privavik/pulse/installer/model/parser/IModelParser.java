/*
 * Declares a parser that reads either an installer instance model or an include model, each from a
 * file or a reader. Failures are reported as ModelParserException for the model or IOException for
 * reading.
 */
package com.privavik.pulse.installer.model.parser;

import com.privavik.pulse.installer.model.MInstallerInclude;
import com.privavik.pulse.installer.model.MInstallerInstance;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

public interface IModelParser {

	public abstract MInstallerInstance unmarshalInstance(File modelFile)
			throws ModelParserException, IOException;

	public abstract MInstallerInstance unmarshalInstance(Reader reader)
			throws ModelParserException, IOException;

	public abstract MInstallerInclude unmarshalInclude(File modelFile)
			throws ModelParserException, IOException;

	public abstract MInstallerInclude unmarshalInclude(Reader reader)
			throws ModelParserException, IOException;

}
