/*
 * Generates signed license packs for a fixed set of servers, each given as "label|host:port". For
 * every entry, main makes a fresh RSA key pair and calls the build methods, which write
 * license.xml files into per-license folders under the host directory's work subfolder. Each of
 * those folders is packed into a jar, signed by the shared JarSignerTools and written through
 * XOROutputStream as a top-level .secure.license file. The host directory's top-level files are
 * then packed the same way into one .licensepack, and the host directory is removed unless dev
 * mode is on. JarSignerTools must be initialized before any packing, and all packing goes through
 * compressSignAndEncode, which retries failures.
 */
package com.privavik.subscriptionmgmt.util;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicensePackEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.license.XOROutputStream;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.tools.site.internal.JarSignerTools;
import com.privavik.subscriptionmgmt.core.LicenseGenerator;
import com.privavik.subscriptionmgmt.core.ProductInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Hex;

public class BundleLicenseTool {

    /**
     * Wiped recursively at the start of main, so anything already in it is lost; every pack and
     * host directory is created beneath it.
     */
    private static final String TARGET_DIRECTORY = System.getProperty("target.directory", "/Users/developer/Downloads/Licenses");
    /**
     * Only used to locate the keystore, as PKITesting/keystore.jks under this directory.
     */
    private static final String DEV_WORKSPACE = System.getProperty("dev.workspace", "/Users/developer/Development/pulse-head-e36/");
    /**
     * Has no default, so it is null unless the property is set; only the exact string "true" keeps
     * host directories after packing.
     */
    private static final String DEV_MODE = System.getProperty("build.dev.version");
    /**
     * Only its first character reaches the key computation, so the default gives 'Y'; an empty
     * value would make charAt(0) throw.
     */
    private static final String MAINTENANCE = System.getProperty("maintenance", "Y");
    /**
     * The timestamp server the signatures are stamped by (e.g. one on this machine); none when unset.
     */
    private static final String TIMESTAMP_SERVER = System.getProperty("timestamp.server");

    public static void main(String[] args) throws Exception {
        File targetDir = new File(TARGET_DIRECTORY);
        delete(targetDir);
        File keystoreFile = new File(DEV_WORKSPACE, "PKITesting/keystore.jks");
        System.out.print("Enter password for keystore.jks file: ");
        // readLine returns null at end of input, and that null is what initialize then receives;
        // the typed password is echoed on the console, not masked.
        String password = new BufferedReader(new InputStreamReader(System.in)).readLine();

        JarSignerTools jarSignerTools = new JarSignerTools();
        jarSignerTools.initialize(keystoreFile, password, "Privavik", TIMESTAMP_SERVER, null);

        // Each entry is split on '|', escaped because split takes a regex; the label goes into
        // folder and pack names and the rest is host:port, so an entry without '|' fails with
        // ArrayIndexOutOfBoundsException.
        String[] servers = { "vm-user-a|10.210.109.125:1305", "user-b|host-b.example:4193", "user-a|host-a.example:4312", "user-c|192.168.1.65:5555", "user-c|192.168.1.70:4444", "user-d|host-c.example:2814", "user-e|host-d.example:2430",
                "user-f|192.168.72.172:1028", "user-g|host-a.example:13531", "user-h|host-e.example:1305", "user-f|192.168.72.158:1029", "user-f|192.168.72.137:1030", "user-a-debian|192.168.1.131:1305",
                "sdc1|host-f.example:1305", "user-a-win7|10.0.1.19:1305", "user-i|host-a.example:1212", "user-j|192.168.10.57:1305", "user-j|172.16.11.135:1306", "build|127.0.0.1:1305",
                "user-k|host-g.example:1305" };

        for (String server : servers) {
            String[] serverEntry = server.split("\\|");
            String serverURL = serverEntry[1];

            // A new pair per server: its private and public key go into that server's enablement
            // license, and the public key's hex text goes into every product activation file of
            // the same pack.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("rsa");
            KeyPair kp = kpg.generateKeyPair();
            String publicKeyBundleTest = rsaEncrypt(kp.getPublic());

            // Clean pass: a non-evaluation server license plus standard and product licenses with
            // larger seat counts, each written as a .secure.license directly into hostDir.
            File hostDir = getHostTarget(targetDir, serverEntry);
            buildServerEnablement(serverURL, "120301", hostDir, jarSignerTools, kp.getPrivate(), kp.getPublic(), false);
            buildEclipseStdEnablement(serverURL, 75, "120401", hostDir, jarSignerTools);
            buildMyEclipse(serverURL, "SP", 80, "120101", hostDir, jarSignerTools, publicKeyBundleTest);
            buildMyEclipse(serverURL, "SP", 120, "120901", hostDir, jarSignerTools, publicKeyBundleTest);
            buildMyEclipse(serverURL, "SB", 55, "120301", hostDir, jarSignerTools, publicKeyBundleTest);
            buildMyEclipse(serverURL, "SL", 18, "120301", hostDir, jarSignerTools, publicKeyBundleTest);
            buildMyEclipse(serverURL, "SS", 24, "120301", hostDir, jarSignerTools, publicKeyBundleTest);

            // With entry "x|h:1" the pack is named secure-delivery-x-h-1.clean.licensepack, placed
            // beside the host directories rather than inside them.
            File serverBundle = new File(targetDir, "secure-delivery-" + serverEntry[0] + "-" + serverURL.replace(':', '-') + ".clean.licensepack");
            // Only top-level files are packed, so the work subfolder holding the per-license
            // sources is left out.
            compressSignAndEncode(serverBundle, hostDir, jarSignerTools);
            // Must follow packing; in dev mode the directory stays, and because the next pass
            // reuses the same hostDir name, its pack would then also carry the files left from
            // this pass.
            cleanupHostTarget(hostDir);
        }

        for (String server : servers) {
            String[] serverEntry = server.split("\\|");
            String serverURL = serverEntry[1];

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("rsa");
            KeyPair kp = kpg.generateKeyPair();
            String publicKeyBundleTest = rsaEncrypt(kp.getPublic());

            File hostDir = getHostTarget(targetDir, serverEntry);
            // Evaluation pass: same hosts, evaluation flag set on the server enablement, smaller
            // seat counts, and output to .evaluation.licensepack.
            buildServerEnablement(serverURL, "120101", hostDir, jarSignerTools, kp.getPrivate(), kp.getPublic(), true);
            buildEclipseStdEnablement(serverURL, 10, "120101", hostDir, jarSignerTools);
            buildMyEclipse(serverURL, "SP", 10, "120101", hostDir, jarSignerTools, publicKeyBundleTest);
            buildMyEclipse(serverURL, "SB", 5, "120101", hostDir, jarSignerTools, publicKeyBundleTest);
            buildMyEclipse(serverURL, "SL", 5, "120101", hostDir, jarSignerTools, publicKeyBundleTest);
            buildMyEclipse(serverURL, "SS", 5, "120101", hostDir, jarSignerTools, publicKeyBundleTest);

            File serverBundle = new File(targetDir, "secure-delivery-" + serverEntry[0] + "-" + serverURL.replace(':', '-') + ".evaluation.licensepack");
            compressSignAndEncode(serverBundle, hostDir, jarSignerTools);
            cleanupHostTarget(hostDir);
        }

        String[] demoServers = {};
        for (String server : demoServers) {
            String[] serverEntry = server.split("\\|");
            String serverURL = serverEntry[1];

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("rsa");
            KeyPair kp = kpg.generateKeyPair();

            File hostDir = getHostTarget(targetDir, serverEntry);
            buildServerEnablement(serverURL, "111111", hostDir, jarSignerTools, kp.getPrivate(), kp.getPublic(), true);
            buildEclipseStdEnablement(serverURL, 20, "111111", hostDir, jarSignerTools);

            File serverBundle = new File(targetDir, "sdc-trial-" + serverEntry[0] + ".licensepack");
            compressSignAndEncode(serverBundle, hostDir, jarSignerTools);
            cleanupHostTarget(hostDir);
        }

        // Trial pass: evaluation server license, standard license and only two product licenses;
        // the pack name holds just the label, so two entries with the same label would write the
        // same file.
        String[] trialServers = { "customer-a|host-h.example:1305", "customer-b|host-i.example:1305" };
        for (String server : trialServers) {
            String[] serverEntry = server.split("\\|");
            String serverURL = serverEntry[1];

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("rsa");
            KeyPair kp = kpg.generateKeyPair();
            String publicKeyBundleTest = rsaEncrypt(kp.getPublic());

            File hostDir = getHostTarget(targetDir, serverEntry);
            buildServerEnablement(serverURL, "111225", hostDir, jarSignerTools, kp.getPrivate(), kp.getPublic(), true);
            buildEclipseStdEnablement(serverURL, 10, "111225", hostDir, jarSignerTools);
            buildMyEclipse(serverURL, "SP", 10, "111225", hostDir, jarSignerTools, publicKeyBundleTest);
            buildMyEclipse(serverURL, "SB", 5, "111225", hostDir, jarSignerTools, publicKeyBundleTest);

            File serverBundle = new File(targetDir, "sdc-trial-" + serverEntry[0] + ".licensepack");
            compressSignAndEncode(serverBundle, hostDir, jarSignerTools);
            cleanupHostTarget(hostDir);
        }
    }

    private static void cleanupHostTarget(File hostDir) {
        if (!"true".equals(DEV_MODE)) { // in dev mode the source files used for package creation are kept
            // Removes the whole host directory, work subfolder included.
            delete(hostDir);
        }
    }

    private static File getHostTarget(File targetDir, String[] serverEntry) {
        // Needs at least two parts; "x|h:1" maps to folder x-h-1 under targetDir, the same name in
        // every pass.
        return new File(targetDir, serverEntry[0] + '-' + serverEntry[1].replace(':', '-'));
    }

    private static void delete(File file) {
        // Depth-first, so children go first, because File.delete fails on a non-empty directory;
        // its false result is ignored, so undeletable files are skipped silently.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error, which would otherwise throw here.
            if (files != null) {
                for (File subFile : files)
                    delete(subFile);
            }
        }
        file.delete();
    }

    // hex-encodes the key's encoded form
    public static String rsaEncrypt(Key key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // Hex.encodeHex gives lowercase digits, two per byte, so a 100-byte encoding becomes 200
        // characters; no cipher is applied.
        return new String(Hex.encodeHex(key.getEncoded()));
    }

    public static void buildMyEclipse(String serverURL, String prefix, int version, String date, File targetDir, JarSignerTools jarSignerTools, String publicKeyBundleTest)
            throws Exception {
        File dir = new File(targetDir, "work");
        // Any product code other than SS, SL or SB, including SP, takes the last branch; each
        // branch adds two pack enablements and sets the group and title strings.
        ProductInfo productInfo = ProductInfo.findByModelNumber(prefix);
        Set enablements = new HashSet();
        String group;
        String email;
        if (productInfo.getProductCode().equals("SS")) {
            enablements.add(new LicensePackEnablement("myeclipse-spring-9"));
            enablements.add(new LicensePackEnablement("myeclipse-spring-10"));
            group = "MyEclipse Spring";
            email = "MyEclipse Secure Spring";
        } else if (productInfo.getProductCode().equals("SL")) {
            enablements.add(new LicensePackEnablement("myeclipse-bling-9"));
            enablements.add(new LicensePackEnablement("myeclipse-bling-10"));
            group = "MyEclipse Bling";
            email = "MyEclipse Secure Bling";
        } else if (productInfo.getProductCode().equals("SB")) {
            enablements.add(new LicensePackEnablement("myeclipse-blue-9"));
            enablements.add(new LicensePackEnablement("myeclipse-blue-10"));
            group = "MyEclipse Blue";
            email = "MyEclipse Secure Blue";
        } else {
            enablements.add(new LicensePackEnablement("myeclipse-pro-9"));
            enablements.add(new LicensePackEnablement("myeclipse-pro-10"));
            group = "MyEclipse Professional";
            email = "MyEclipse Secure Professional";
        }
        // version is really the seat count; it is turned into text and parsed back, so 80 gives 80
        // seats.
        String seatNumber = String.valueOf(version);
        String maintenanceSetting = MAINTENANCE;
        String server = "http://" + serverURL;

        // The key names the work subfolder, the activation entries and the output file
        // <key>.secure.license in targetDir, and it also serves as the license id.
        String key = LicenseGenerator.computeKey(email, productInfo, Integer.parseInt(seatNumber), maintenanceSetting.charAt(0), date);
        // Under work/<key> sit the activation source folder and the packed activation file, which
        // lands beside where license.xml will go.
        File mobileTargetFile = new File(dir, key + "/myeclipse.secure.activation");
        File mobileTargetDir = new File(dir, key + "/myeclipse.secure.activation.dir");
        mobileTargetDir.mkdirs();
        File mobileTargetSubFile = new File(mobileTargetDir, "activation.txt");
        SortedProperties sp = new SortedProperties();
        sp.setProperty("LICENSE_KEY", key);
        sp.setProperty("LICENSEE", email);
        sp.setProperty("ACTIVATION_SERVER", DeliveryURLService.getURLTo(WSType.WSEND, "myeclipse/activation"));
        sp.setProperty("ACTIVATION_PUBLIC_KEY", publicKeyBundleTest);
        sp.save(mobileTargetSubFile, "Test License Key for Secure Distribution Server");
        // Must run before the license is packed: the resulting file sits in work/<key> and is
        // packed next to license.xml, while the .dir source folder is skipped as a directory.
        compressSignAndEncode(mobileTargetFile, mobileTargetDir, jarSignerTools);
        File targetFile = new File(targetDir, key + ".secure.license");
        dir = new File(dir, key);
        dir.mkdirs();
        File subFile = new File(dir, "license.xml");
        License license = new License();
        license.setEnablements(enablements);
        // Parsed as midnight of that yyMMdd day in the default time zone, and dividing
        // milliseconds by 1000 stores epoch seconds; a malformed date throws ParseException before
        // license.xml is written.
        license.setExpiresOn(new SimpleDateFormat("yyMMdd").parse(date).getTime() / 1000);
        license.setId(key);
        license.setParameter("license.group", group);
        license.setParameter("myeclipse.license.key", key);
        license.setParameter("myeclipse.licensee", email);
        // The product id is platform code, major version and product code joined without
        // separators.
        license.setParameter("myeclipse.product.id", new StringBuilder().append(productInfo.getIDEPlatformInfo().getPlatformCode()).append(productInfo.getIDEPlatformInfo().getMajorVersion())
                .append(productInfo.getProductCode()).toString());
        license.setSeatCount(Integer.parseInt(seatNumber));
        license.setServerURL(server);
        license.setTitle(email);
        DeliveryMarshaller.getInstance().marshalToFile(license, subFile);
        compressSignAndEncode(targetFile, dir, jarSignerTools);
        System.out.println("LICENSE GENERATED: " + key);
    }

    public static void buildServerEnablement(String serverURL, String date, File targetDir, JarSignerTools jarSignerTools, PrivateKey privateKey, PublicKey publicKey, boolean evaluation)
            throws Exception {
        File dir = new File(targetDir, "work");
        String server = "http://" + serverURL;
        // For "h:1" and date D the id is server-h-1-D; evaluation only changes the file suffix and
        // the enablement flag, so the two passes write separate files.
        String id = "server-" + serverURL.replace(':', '-') + "-" + date;
        String targetName;
        if (evaluation) {
            targetName = id + ".evaluation.secure.license";
        } else {
            targetName = id + ".secure.license";
        }
        File targetFile = new File(targetDir, targetName);
        dir = new File(dir, id);
        dir.mkdirs();
        File subFile = new File(dir, "license.xml");

        License license = new License();
        Set enablements = new HashSet();
        LicenseServerEnablement serverEnablement = new LicenseServerEnablement();
        if (evaluation)
            serverEnablement.setEvaluation(true);
        enablements.add(serverEnablement);
        license.setEnablements(enablements);
        license.setExpiresOn(new SimpleDateFormat("yyMMdd").parse(date).getTime() / 1000);
        license.setId(id);
        license.setSeatCount(1);
        license.setServerURL(server);
        license.setTitle("Secure Delivery Center Enablement");

        DeliveryMarshaller.getInstance().marshalToFile(license, subFile);

        // The key pair is written as raw encoded bytes next to license.xml, so the signed pack
        // carries this server's private key.
        RSAUtil.writeAllBytes(new File(dir, "privatekey"), privateKey.getEncoded());
        RSAUtil.writeAllBytes(new File(dir, "publickey"), publicKey.getEncoded());

        compressSignAndEncode(targetFile, dir, jarSignerTools);
        System.out.println("LICENSE GENERATED: " + id);
    }

    public static void buildEclipseStdEnablement(String serverURL, int version, String date, File targetDir, JarSignerTools jarSignerTools) throws Exception {
        File dir = new File(targetDir, "work");
        String server = "http://" + serverURL;
        // The id depends only on date and seat count; the server appears only inside license.xml.
        String id = "eclipse-standard-" + date + "-" + version;
        String targetName = id + ".secure.license";
        File targetFile = new File(targetDir, targetName);
        dir = new File(dir, id);
        dir.mkdirs();
        File subFile = new File(dir, "license.xml");

        License license = new License();
        Set enablements = new HashSet();
        enablements.add(new LicensePackEnablement("eclipse-standard"));
        license.setEnablements(enablements);
        license.setExpiresOn(new SimpleDateFormat("yyMMdd").parse(date).getTime() / 1000);
        license.setId(id);
        license.setParameter("eclipse.standard.license", "true");
        license.setSeatCount(version);
        license.setServerURL(server);
        license.setTitle("Eclipse Standard Packages");

        DeliveryMarshaller.getInstance().marshalToFile(license, subFile);

        compressSignAndEncode(targetFile, dir, jarSignerTools);
        System.out.println("LICENSE GENERATED: " + id);
    }

    private static void compressSignAndEncode(File targetFile, File dir, JarSignerTools jarSignerTools) throws Exception {
        // retry starts at 5 and is checked before it is decremented, so there are up to six
        // attempts with no pause; the last exception is rethrown and earlier ones are dropped.
        int retry = 5;
        for (;;) {
            try {
                // Each attempt redoes the whole pack, sign and write, overwriting the temp files
                // and target left by a failed try.
                compressSignAndEncodeInternal(targetFile, dir, jarSignerTools);
                return;
            } catch (Exception e) {
                if (retry == 0)
                    throw e;
                retry--;
            }
        }
    }

    private static void compressSignAndEncodeInternal(File targetFile, File dir, JarSignerTools jarSignerTools) throws Exception {
        byte[] buffer = new byte[2048];
        // The temporary jars sit beside the target, never inside dir, so they are not packed
        // themselves; with target T they are T.tmp.jar and T.signed.jar.
        File compressedTargetFile = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp.jar");
        File signedJarFile = new File(targetFile.getParentFile(), targetFile.getName() + ".signed.jar");

        JarOutputStream jarOs = new JarOutputStream(new FileOutputStream(compressedTargetFile));
        try {
            // Non-recursive and flat: only regular files directly in dir become entries, named by
            // file name alone, in listFiles order; a missing dir makes listFiles return null and
            // the loop throw, which the caller retries.
            for (File file : dir.listFiles()) {
                if (file.isDirectory())
                    continue;
                JarEntry entry = new JarEntry(file.getName());
                entry.setTime(file.lastModified());
                entry.setSize(file.length());
                jarOs.putNextEntry(entry);
                FileInputStream fis = new FileInputStream(file);
                try {
                    int read;
                    while ((read = fis.read(buffer)) >= 0)
                        jarOs.write(buffer, 0, read);
                } finally {
                    fis.close();
                }
                jarOs.closeEntry();
            }
        } finally {
            jarOs.close();
        }

        // Signing reads the unsigned jar and writes a separate signed one, after which the
        // unsigned jar is no longer needed.
        jarSignerTools.signJar(compressedTargetFile, signedJarFile);
        compressedTargetFile.delete();

        // The signed jar bytes are copied through XOROutputStream into the target, replacing any
        // existing file; the 2048-byte buffer is reused from the packing step.
        XOROutputStream fos = new XOROutputStream(new FileOutputStream(targetFile));
        try {
            FileInputStream fis = new FileInputStream(signedJarFile);
            try {
                int read;
                while ((read = fis.read(buffer)) >= 0)
                    fos.write(buffer, 0, read);
            } finally {
                fis.close();
            }
        } finally {
            fos.close();
        }
        // Only reached on success; if an earlier step throws, the temp jars may remain until a
        // later attempt writes them again.
        signedJarFile.delete();
    }
}
