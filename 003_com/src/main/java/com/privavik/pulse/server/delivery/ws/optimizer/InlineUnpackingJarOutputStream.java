/*
 * Writes a jar whose ".pack.gz" entries are renamed without that suffix and have their bytes
 * passed through UnpackingOutputStream before reaching the real jar. The inherited JarOutputStream
 * is pointed at a discarding stream, and each write, entry and close call is redirected either to
 * realJarOut or, while the current entry needs it, to unpackingStream. Callers follow the usual
 * ZipOutputStream order: putNextEntry, writes, then closeEntry or the next putNextEntry, and
 * finally finish or close. The shared UnpackRecursionFlag is marked whenever a packed entry is
 * seen.
 */
package com.privavik.pulse.server.delivery.ws.optimizer;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse2.common.util.NoCloseOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Jar output stream that writes entries to a real jar, unpacking any
 * ".pack.gz" entries on the fly under their name without that suffix.
 */
public class InlineUnpackingJarOutputStream extends JarOutputStream {

    /**
     * Non-null only while the current entry's bytes are diverted: an unpacking stream for packed
     * entries or a discarding one for duplicate entries.
     */
    private OutputStream unpackingStream = null;
    private final JarOutputStream realJarOut;
    private UnpackRecursionFlag recursionFlag;

    public InlineUnpackingJarOutputStream(OutputStream jarOut,
            UnpackRecursionFlag recursionFlag)
            throws java.io.IOException {
        // The superclass writes into a discarding stream, so only realJarOut produces output.
        super(new NullOutputStream());
        this.recursionFlag = recursionFlag;
        realJarOut = new JarOutputStream(jarOut);
        updateForJava17();
    }

    @Override
    public void putNextEntry(ZipEntry ze) throws IOException {
        // Closing the previous diverted stream first lets it finish writing its data into the
        // previous entry before realJarOut moves on.
        if (unpackingStream != null) {
            unpackingStream.close();
            unpackingStream = null;
        }
        if (ze.getName().endsWith(".pack.gz")) {
            recursionFlag.markRecursed();
            String realName = ze.getName();
            // Drops the 8-character suffix, e.g. "lib/a.jar.pack.gz" becomes "lib/a.jar". Comment,
            // extra data and time are copied; size and CRC are left for realJarOut to compute.
            realName = realName.substring(0, realName.length() - 8);
            ZipEntry fixedEntry = new ZipEntry(realName);
            if (ze.getComment() != null)
                fixedEntry.setComment(ze.getComment());
            if (ze.getExtra() != null)
                fixedEntry.setExtra(ze.getExtra());
            // -1 means the time was never set.
            if (ze.getTime() != -1)
                fixedEntry.setTime(ze.getTime());
            try {
                realJarOut.putNextEntry(fixedEntry);
                unpackingStream = new UnpackingOutputStream(
                        new NoCloseOutputStream(realJarOut), recursionFlag);
            } catch (ZipException ex) {
                DeliveryLog
                        .io()
                        .log(Level.WARNING,
                                "Jar has duplicate entries of " + realName
                                        + " when unpacked; ignoring extra entries.");
                unpackingStream = new NullOutputStream();
            }
        } else {
            try {
                realJarOut.putNextEntry(ze);
            } catch (ZipException ex) {
                DeliveryLog.io().log(
                        Level.WARNING,
                        "Jar has duplicate entries of " + ze.getName()
                                + "; ignoring extra entries.");
                // Same handling for an ordinary entry: the repeated entry's bytes go nowhere until
                // the next entry starts.
                unpackingStream = new NullOutputStream();
            }
        }
    }

    @Override
    public void closeEntry() throws IOException {
        if (unpackingStream != null) {
            unpackingStream.close();
            unpackingStream = null;
        }
        // Runs after the diverted stream is closed, so its bytes land inside this entry.
        realJarOut.closeEntry();
    }

    @Override
    public synchronized void write(byte[] b, int off, int len)
            throws IOException {
        // Each write overload routes the same way: to the diverted stream when one is set,
        // otherwise straight to the current entry of realJarOut.
        if (unpackingStream != null)
            unpackingStream.write(b, off, len);
        else
            realJarOut.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        if (unpackingStream != null)
            unpackingStream.write(b);
        else
            realJarOut.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        if (unpackingStream != null)
            unpackingStream.write(b);
        else
            realJarOut.write(b);
    }

    @Override
    public void flush() throws IOException {
        if (unpackingStream != null)
            unpackingStream.flush();
        else
            realJarOut.flush();
    }

    /**
     * finish and close both end any diverted entry before completing realJarOut; close also closes
     * the stream given to the constructor.
     */
    @Override
    public void finish() throws IOException {
        if (unpackingStream != null) {
            unpackingStream.close();
            unpackingStream = null;
        }
        realJarOut.finish();
    }

    @Override
    public void close() throws IOException {
        if (unpackingStream != null) {
            unpackingStream.close();
            unpackingStream = null;
        }
        realJarOut.close();
    }

    /**
     * Archive-level settings go to realJarOut, since the inherited stream's output is discarded.
     */
    @Override
    public void setComment(String comment) {
        realJarOut.setComment(comment);
    }

    @Override
    public void setMethod(int level) {
        realJarOut.setMethod(level);
    }

    @Override
    public void setLevel(int level) {
        realJarOut.setLevel(level);
    }

    /**
     * Acts only on JVMs that have java.util.zip.ZipCoder: it reads ZipOutputStream's private field
     * zc from realJarOut and sets that coder's isUTF8 field to false. If the class is missing it
     * returns silently; any reflection failure, such as a missing field or denied access, is
     * logged as a warning and the stream keeps its default coder.
     */
    private void updateForJava17() {
        Class zipCoder = null;

        try {
            // try known full name
            zipCoder = Class.forName("java.util.zip.ZipCoder");
        } catch (Exception e) {
            // ignore, class not found
        }

        if (zipCoder == null)
            return;

        // running in a jvm with ZipCoder: turn off its UTF-8 flag on the
        // output jar's coder
        try {
            Field zcField = ZipOutputStream.class.getDeclaredField("zc");
            zcField.setAccessible(true);
            Object zipCoderClass = zcField.get(realJarOut);
            Field isUtf8 = zipCoder.getDeclaredField("isUTF8");
            isUtf8.setAccessible(true);
            isUtf8.set(zipCoderClass, new Boolean(false));
        } catch (Exception e) {
            // just log the error and continue
            DeliveryLog
                    .io()
                    .log(Level.WARNING,
                            "Unable to override charset encoding for output Jars",
                            e);
        }
    }

    /**
     * Discards every byte; serves as the superclass sink and drops the data of duplicate entries.
     * close and flush keep OutputStream's no-op behaviour.
     */
    private static final class NullOutputStream extends OutputStream {

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // do nothing
        }

        @Override
        public void write(int b) throws IOException {
            // do nothing
        }

        @Override
        public void write(byte[] b) throws IOException {
            // do nothing
        }

    }

}
