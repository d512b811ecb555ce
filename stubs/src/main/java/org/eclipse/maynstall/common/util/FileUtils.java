// Stand-in for the Maynstall library's FileUtils (org.eclipse.maynstall.common.util), which no
// registry serves; written from its callers in this code base.
package org.eclipse.maynstall.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

    /** The file's text (UTF-8), or null when it does not exist or cannot be read. */
    public static String readFile(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Replaces the file's content with the text (UTF-8). */
    public static void writeFile(String path, String content) {
        try {
            Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void copyStream(InputStream in, boolean closeIn, OutputStream out, boolean closeOut) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            if (closeIn) {
                in.close();
            }
            if (closeOut) {
                out.close();
            }
        }
    }
}
