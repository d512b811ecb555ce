// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

import java.util.List;
import java.util.Map;

/**
 * Progress and questions of a patch run.
 */
public interface UpdaterUI {

	void startProcess(String title);

	void setProgress(int percentage);

	void setProgressIndeterminate();

	void setStatus(String status);

	void showError(Throwable e);

	void checkCancelled() throws OperationCancelledException;

	Map<String, ValidationResult.Option> askUser(List<ValidationResult> validationResults) throws OperationCancelledException;
}
