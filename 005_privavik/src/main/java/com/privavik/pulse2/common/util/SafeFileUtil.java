package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.FileNotFoundException;

public class SafeFileUtil {

    public static void safeRename(File file, File file2) throws FileNotFoundException {
        if (file == null)
            throw new NullPointerException("File to rename from is null");
        if (file2 == null)
            throw new NullPointerException("File to rename to is null");
        
        // retry a few times to defend against transient failures
        boolean renamed = false;
        for (int i = 3; i -- > 0;) {
            if (file.renameTo(file2)) {
                renamed = true;
                break;
            }
            try {
                Thread.sleep(333);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (!renamed && (file.exists() || !file2.exists()))
            throw new FileNotFoundException("Could not rename [" + file.getAbsolutePath() + "] to [" + file2.getAbsolutePath() + "]");
    }

}
