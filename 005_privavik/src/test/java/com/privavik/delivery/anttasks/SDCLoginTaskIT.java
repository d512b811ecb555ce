/*
 * Runs an Ant build file that logs in to a running delivery server, and checks one accepted login
 * and one refused login. The test writes the server's API token store into a temporary data folder
 * and starts the server on that folder. It then drives the build file twice through run: once with
 * the matching passphrase and once with a wrong one. The accepted login is read back from the
 * shared client singleton.
 */
package com.privavik.delivery.anttasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A build file loads the tasks with one taskdef of the antlib and logs in to the started server
 * with an API token; a wrong passphrase is refused with the server's message.
 */
class SDCLoginTaskIT {

    /**
     * Appended to the token, to the passphrase and to the joined hashes before each MD5 when the
     * store key is built below.
     */
    private static final String SALT = "flavor-the-mix";

    /**
     * Runs after each test, so the events service singleton is not left listening into the next
     * test.
     */
    @AfterEach
    void stopEvents() {
        EventsService.getInstance().stopListening();
    }

    /**
     * Hex MD5 of the text's UTF-8 bytes, the hash each step of the store key uses.
     */
    private static String md5(String text) throws Exception {
        return BinarySignatureService.calculateHexedMD5(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void buildFileLogsInAndAWrongPassphraseIsRefused(@TempDir Path dataDir, @TempDir Path work) throws Exception {
        // the server's API token store: MD5(tokenHash + passphraseHash + salt) = user//on=date
        Path tokens = dataDir.resolve("system-config/private/apitokens");
        Files.createDirectories(tokens.getParent());
        // Token and passphrase are each salted and hashed, and the two hex digests are joined with
        // the salt and hashed again. Only the pair of this token and "secret" gives this key, so
        // "wrong" yields a different key.
        String key = md5(md5("abcd-ef01-2345" + SALT) + md5("secret" + SALT) + SALT);
        Files.write(tokens, (key + "=builder//on=1/1/26\n").getBytes(StandardCharsets.UTF_8));

        File buildFile = work.resolve("build.xml").toFile();
        // The build file loads the tasks through the antlib resource and leaves url and passphrase
        // as properties that run fills in on each call.
        Files.write(buildFile.toPath(), ("<project name='deliver'>\n"
                + "  <taskdef resource='com/privavik/delivery/anttasks/antlib.xml'/>\n"
                + "  <target name='login'><sdclogin url='${url}' token='abcd-ef01-2345' passphrase='${passphrase}'/></target>\n"
                + "</project>\n").getBytes(StandardCharsets.UTF_8));

        // The try-with-resources closes the server process even when an assertion fails inside.
        try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
            run(buildFile, server.getURL(""), "secret");
            // The accepted login leaves its authentication on the client singleton, so the user
            // from the token store line, builder, is read there.
            assertEquals("builder", DeliveryWebServiceClient.getInstance().getAuthentication().getUser());

            // The refusal surfaces from executeTarget as a BuildException that carries the
            // server's message as its own.
            BuildException refused = assertThrows(BuildException.class, () -> run(buildFile, server.getURL(""), "wrong"));
            assertEquals("Invalid token or passphrase provided", refused.getMessage());
        }
    }

    /**
     * Each call builds a fresh Project, so no properties carry over between calls. The user
     * properties are set before configureProject, so ${url} and ${passphrase} in the build file
     * resolve to them.
     */
    private static void run(File buildFile, String url, String passphrase) {
        Project project = new Project();
        project.init();
        project.setUserProperty("url", url);
        project.setUserProperty("passphrase", passphrase);
        ProjectHelper.configureProject(project, buildFile);
        project.executeTarget("login");
    }
}
