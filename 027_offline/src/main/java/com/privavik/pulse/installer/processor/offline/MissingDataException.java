/*
 * Checked exception that keeps the path of data that could not be found.
 */
package com.privavik.pulse.installer.processor.offline;

public class MissingDataException extends Exception {
    private static final long serialVersionUID = 1374118825312181940L;

    private final String dataPath;

    public MissingDataException (String dataPath) {
        // The message is "Could not find " plus the path, so a null path gives "Could not find
        // null".
        super ("Could not find " + dataPath);

        this.dataPath = dataPath;
    }

    public String getDataPath () {
        return dataPath;
    }

}
