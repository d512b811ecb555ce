/*
 * Logging handler that writes SingleLineLogFormatter output into a gzip-compressed file, creating
 * missing parent directories first. A JVM shutdown hook closes the handler so the gzip trailer
 * gets written; a gzip stream that is never closed is left incomplete.
 */
package com.privavik.pulse2.common.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.StreamHandler;
import java.util.zip.GZIPOutputStream;

public class GZippedFileHandler extends StreamHandler {
    public GZippedFileHandler(File logFile) throws IOException {
        logFile.getParentFile().mkdirs();
        setOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(logFile))));

        setFormatter(new SingleLineLogFormatter());
        
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                GZippedFileHandler.this.close();
            }
        });
    }
}
