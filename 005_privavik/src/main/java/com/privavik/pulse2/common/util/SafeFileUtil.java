/*
 * Renames a file with up to three renameTo attempts, sleeping 333 ms after each failure, including
 * the last. Failure is reported only when the source still exists or the target is absent. A
 * rename that took effect even though renameTo returned false is therefore accepted. An interrupt
 * stops the retries early, and the final check still decides the outcome.
 */
package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.FileNotFoundException;

public class SafeFileUtil {

    public static void safeRename(File source, File target) throws FileNotFoundException {
        if (source == null)
            throw new NullPointerException("File to rename from is null");
        if (target == null)
            throw new NullPointerException("File to rename to is null");
        
        // retry a few times to defend against transient failures
        boolean renamed = false;
        for (int i = 3; i -- > 0;) {
            if (source.renameTo(target)) {
                renamed = true;
                break;
            }
            try {
                Thread.sleep(333);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (!renamed && (source.exists() || !target.exists()))
            throw new FileNotFoundException("Could not rename [" + source.getAbsolutePath() + "] to [" + target.getAbsolutePath() + "]");
    }

}
