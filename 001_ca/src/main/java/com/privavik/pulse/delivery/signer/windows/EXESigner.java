/*
 * Signs a Windows executable in place by running signtool.exe as a child process and turning any
 * failure into a SignerException. Before signing, perform makes sure the JVM-wide system property
 * "signtool.file" holds the tool's path. If it is unset, perform extracts a bundled registry DLL
 * to a temp file, loads it, and searches the Windows SDK registry keys for an install folder
 * containing signtool. Once found, the path stays in that property, so later calls in the same JVM
 * skip the DLL loading and the registry search. Every extracted DLL is added to the caller's temps
 * set.
 */
package com.privavik.pulse.delivery.signer.windows;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;

import com.privavik.pulse.delivery.signer.common.ProcessMonitor;
import com.privavik.pulse.delivery.signer.common.SignerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EXESigner {

    /**
     * Used only as the cause of the SignerException thrown when signtool cannot be found, so that
     * the exception carries the installation hint.
     */
    private static class Install extends Exception {
        private static final long serialVersionUID = -233673556838721116L;

        public Install(String message) {
            super(message);
        }

    }

    /**
     * Signs exe file
     */
    public File perform(File exeFile, Map<String, String> map, PrintWriter output) throws Exception {

        // Passes a fresh set, so the extracted DLL files are recorded in a set the caller never
        // sees.
        return perform(exeFile, map, new HashSet<File>(), output);
    }

    /**
     * Signs exe file
     */
    public File perform(File exeFile, Map<String, String> map, Set<File> temps, PrintWriter output) throws Exception {
        // Status lines go to output in order, each ending with a newline; nothing here flushes the
        // writer.
        updateStatus(output, "Preparing signing...");

        // locate signtool.exe through the registry unless it is already known
        if (System.getProperty("signtool.file") == null) {
            loadJRegistry(temps);
            lookupSignTool();
            // lookupSignTool sets the property only on success, so null here means no SDK subkey
            // had signtool under bin or bin/x86.
            if (System.getProperty("signtool.file") == null) {
                updateStatus(output, "SDK Signing Tool not available...");
                throw new SignerException("signtool.exe not installed on " + getHostNameForSystem(), new Install(
                        "Confirm installation of the Microsoft's Windows SDK on this system"));
            }
        }

        updateStatus(output, "Signing...");

        // The same File is returned because signtool changes the file itself rather than producing
        // a new one.
        signExe(exeFile, map);

        return exeFile;
    }

    /**
     * @return Host name
     */
    private static final String getHostNameForSystem() {
        // This fallback is kept if the lookup throws, so the error message always has a host
        // string.
        String hostname = "unknown-host";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {

        }
        return hostname;
    }

    /**
     * Send status info to user
     */
    private void updateStatus(PrintWriter output, String message) {
        output.write(message + "\n");
    }

    // finds SignTool path and sets it in system property, if can find.
    // otherwise it does not set anything
    private void lookupSignTool() {

        // Each subkey is taken as one SDK install; the first one whose folder holds signtool wins,
        // in the order the library's iterator gives.
        RegistryKey winSDK = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Microsoft SDKs\\Windows");
        if (!winSDK.exists())
            return;
        @SuppressWarnings("rawtypes")
        Iterator sdks = winSDK.subkeys();
        while (sdks.hasNext()) {
            try {
                Object object = sdks.next();
                if (!(object instanceof RegistryKey))
                    continue;
                RegistryKey sdk = (RegistryKey) object;
                // A subkey without InstallationFolder, or one that cannot be read, throws inside
                // this try, and the catch below skips to the next subkey.
                RegistryValue value = sdk.getValue("InstallationFolder");
                File installationFolder = new File(value.getStringValue());
                // For example, an InstallationFolder of C:\SDK is checked as
                // C:\SDK\bin\signtool.exe, then as C:\SDK\bin\x86\signtool.exe.
                File sign = new File(installationFolder, "bin/signtool.exe");
                if (sign.exists()) {
                    System.setProperty("signtool.file", sign.getAbsolutePath());
                    return;
                } else {
                    // try x86
                    sign = new File(installationFolder, "bin/x86/signtool.exe");
                    if (sign.exists()) {
                        System.setProperty("signtool.file", sign.getAbsolutePath());
                        return;
                    }
                }
            } catch (Exception e) {
                // not valid key
            }
        }
    }

    // Load required dll (it uses JRegistryKey.dll).
    private void loadJRegistry(Set<File> temps) throws Exception {

        URL url = getClass().getClassLoader().getResource("resources/jregistrykey.dll");
        // The first copy goes under java.io.tmpdir/sdc.i18n; createTempFile gives each copy a
        // unique name, so separate runs do not overwrite each other's DLL.
        File dll = copyToTempDirectory(url);
        try {
            temps.add(dll);

            // System.load needs an absolute path, which is why the full path of the temp copy is
            // used rather than a library name.
            System.load(dll.getAbsolutePath());
        } catch (Throwable ex) {
            // If loading fails, a second copy under %windir%\temp is tried. When
            // windir is unset, nothing more is loaded and initialization below still runs.
            dll = copyi18nLocation(url);
            if (dll != null) {
                temps.add(dll);
                System.load(dll.getAbsolutePath());
            }

        }
        // This runs after either load path, including when windir was unset and neither copy was
        // loaded.
        RegistryKey.initialize("jregistrykey");
    }

    // copy dll to known one temp dir
    private File copyi18nLocation(URL url) throws FileNotFoundException, IOException {

        String windir = System.getenv("windir");
        if (windir != null) {
            File temp = new File(windir, "temp");
            if (!temp.exists())
                temp.mkdirs();
            // The name is made of the prefix, a generated unique part, then ".dll", inside
            // %windir%\temp.
            File dll = File.createTempFile("jregistrykey", ".dll", temp);
            copy(url, dll);
            return dll;
        }
        return null;
    }

    // copy dll to temp directory.
    private File copyToTempDirectory(URL url) throws FileNotFoundException, IOException {

        // The result of mkdirs is not checked; if the folder still does not exist, createTempFile
        // throws an IOException.
        if (!getAlternateLocation().exists())
            getAlternateLocation().mkdirs();
        File dll = File.createTempFile("jregistrykey", ".dll", getAlternateLocation());
        copy(url, dll);
        return dll;
    }

    // copy content from input stream to file. Fails if can not write to disk.
    private void copy(URL resource, File dll) throws FileNotFoundException, IOException {
        // The output file is opened before the resource, and both are closed in finally blocks, so
        // an error during reading still closes the file.
        OutputStream out = new FileOutputStream(dll);
        try {
            InputStream in = resource.openStream();
            try {
                byte[] bf = new byte[32768];
                int read;

                // Copies in chunks of up to 32 KB until read returns -1 at end of stream.
                while ((read = in.read(bf)) >= 0)
                    out.write(bf, 0, read);

            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }

    private File getAlternateLocation() {
        // A fixed subfolder of the JVM temp directory, shared by every run on the same machine.
        return new File(System.getProperty("java.io.tmpdir"), "sdc.i18n/");
    }

    // Signs exeFile
    private void signExe(File exeFile, Map<String, String> map) throws SignerException, IOException, InterruptedException {

        List<String> args = new ArrayList<String>();
        args.add(System.getProperty("signtool.file"));
        args.add("sign");
        // The timestamp is optional; when the key is present, /t and the URL are added before /n.
        if (map.get("signing.windows.timestamp.url") != null) {
            args.add("/t");
            args.add(map.get("signing.windows.timestamp.url"));
        }
        args.add("/n");
        args.add(map.get("signing.windows.subject.name"));
        args.add(exeFile.getAbsolutePath());

        // The child process runs in the executable's own folder.
        ProcessMonitor pm = ProcessMonitor.launchAndMonitor(args, exeFile.getParentFile());
        pm.waitForProcessTermination();

        // An error recorded by the monitor is reported before the exit code is looked at.
        Throwable t = pm.getThrowable();
        if (t != null) {
            throw new SignerException("Can not sign application " + exeFile.getName(), t);
        }
        if (pm.getExitCode() != 0) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // For an exit code of 1, the message begins "Invalid return code signing application
            // [1]:", followed by the tool's captured output.
            pw.println("Invalid return code signing application [" + pm.getExitCode() + "]:");
            pw.print(pm.getOutput());
            pw.flush();

            IllegalArgumentException iae = new IllegalArgumentException(sw.toString());
            iae.fillInStackTrace();
            throw new SignerException("Can not sign application " + exeFile.getName(), iae);
        }
    }
}
