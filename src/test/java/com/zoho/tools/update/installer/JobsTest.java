/*
 * End-to-end tests: each builds a scratch server home and a .ppm patch, then runs the installer in
 * a separate JVM through UpdateManagerStart.start. Option "i" installs and "u" uninstalls. Each
 * test checks the exit status, text in the merged output (including that of re-invoked JVMs),
 * files left in the home, and the version line in Patch/installed_patches.txt. The JRE tests use a
 * home from jreHome, which holds the 7za tool. They also use archives from jreArchive, whose
 * bin/java script reports a chosen version and otherwise runs the test JVM's java.
 */
package com.zoho.tools.update.installer;

import static com.zoho.tools.update.installer.UpdateManagerStart.add7za;
import static com.zoho.tools.update.installer.UpdateManagerStart.installerJar;
import static com.zoho.tools.update.installer.UpdateManagerStart.isInstalled;
import static com.zoho.tools.update.installer.UpdateManagerStart.jar;
import static com.zoho.tools.update.installer.UpdateManagerStart.jreArchive;
import static com.zoho.tools.update.installer.UpdateManagerStart.patch;
import static com.zoho.tools.update.installer.UpdateManagerStart.preInstall;
import static com.zoho.tools.update.installer.UpdateManagerStart.read;
import static com.zoho.tools.update.installer.UpdateManagerStart.start;
import static com.zoho.tools.update.installer.UpdateManagerStart.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.tools.update.installer.UpdateManagerStart.Result;
import com.zoho.tools.util.OSCheckUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job, run from the start as its users run it: the UpdateManager stand-in in a scratch server home, on a patch.
 */
public class JobsTest {

    /**
     * Given both to jreArchive and as expected_version, so the extracted JRE matches what the
     * patch asks for. The rejection test archives a different version on purpose.
     */
    private static final String NEW_JRE = "99.0.1+1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jarsPreInvokeUpgradesJarFoldersInANewJvmAndUninstallRevertsThem() throws Exception {
        Path home = tmp.newFolder("home").toPath();
        jar(home.resolve("lib/fips/fips.jar"), "old fips");
        jar(home.resolve("lib/os-utils/os.jar"), "old os");
        Path patch = tmp.newFolder("patch").toPath();
        Path newFips = jar(patch.resolve("PreInstall/lib/fips/fips.jar"), "new fips");
        jar(patch.resolve("PreInstall/lib/os-utils/os.jar"), "new os");
        // The entries run in the order given: JarsPreInvoke first, then UMPreInvoke.
        Path ppm = patch(patch, "1.0", preInstall("JarsPreInvoke", "load.jarFolders.after.upgrade", "lib/os-utils"), preInstall("UMPreInvoke"));

        // started outside the server home: the new jars are found in the home all the same
        Result install = start(tmp.getRoot().toPath(), UpdateManagerStart.INSTALLER_JAR, home, ppm, "i", "", "-c");
        // Both folders differ from the home, so fips gets a _new copy and the old os-utils jars
        // are backed up under Patch/1.0/NoContext.
        assertEquals(install.output, 0, install.exit);
        assertArrayEquals(Files.readAllBytes(newFips), Files.readAllBytes(home.resolve("lib/fips_new/fips.jar")));
        assertTrue(Files.exists(home.resolve("Patch/1.0/NoContext/lib/os-utils/os.jar")));
        // The re-invoked JVM's class path is the installer jar, target/classes, and the jar from
        // lib/os-utils_new, which is the folder named in load.jarFolders.after.upgrade.
        assertTrue(install.output, install.output.contains("-cp, " + UpdateManagerStart.INSTALLER_JAR + ":" + UpdateManagerStart.TARGET.resolve("classes") + ":" + home.resolve("lib/os-utils_new/os.jar") + ", "));
        assertTrue(install.output, install.output.contains("Returning from UMPreInvoke :: install"));
        assertTrue(isInstalled(home, "1.0"));

        // The short overload runs in the home with the built installer jar and the -c mode.
        Result uninstall = start(home, ppm, "u");
        assertEquals(uninstall.output, 0, uninstall.exit);
        // After uninstall, fips_new is gone, os.jar sits in os-utils_old, and an os-utils_delete
        // marker is left.
        assertFalse(Files.exists(home.resolve("lib/fips_new")));
        assertTrue(Files.exists(home.resolve("lib/os-utils_old/os.jar")));
        assertTrue(Files.exists(home.resolve("lib/os-utils_delete")));
        assertFalse(isInstalled(home, "1.0"));
    }

    @Test
    public void umPreInvokeRunsTheNewInstallerJarThatSwapsTheScriptAndUninstallSwapsItBack() throws Exception {
        Path home = tmp.newFolder("home").toPath();
        write(home.resolve("bin/UpdateManager.sh"), "old script");
        write(home.resolve("conf/um_instance.config"), "instance");
        Files.createDirectories(home.resolve("jre/lib/security"));
        Path patch = tmp.newFolder("patch").toPath();
        write(patch.resolve("PreInstall/bin/UpdateManager.sh"), "new script");
        jar(patch.resolve("PreInstall/jre/lib/security/local_policy.jar"), "policy");
        // The patch ships an installer jar whose UpdateManager-Version is 2051, and the running
        // jar is given 2020. The install is run by the 2020 jar, and the expected script-upgrade
        // message comes from the second JVM.
        installerJar(patch.resolve("PreInstall/lib/AdventNetUpdateManagerInstaller.jar_new"), 2051);
        Path ppm = patch(patch, "2.0", preInstall("JarsPreInvoke"), preInstall("UMPreInvoke"));
        Path oldInstallerJar = installerJar(tmp.getRoot().toPath().resolve("old/AdventNetUpdateManagerInstaller.jar"), 2020);

        Result install = start(home, oldInstallerJar, home, ppm, "i", "", "-c");
        assertEquals(install.output, 0, install.exit);
        assertTrue(install.output, install.output.contains("UpdateManager scripts upgrade completed in second jvm."));
        // Equal first and last indices mean the JarsPreInvoke line appears at most once. So the
        // second JVM does not rerun the entry that came before UMPreInvoke.
        assertEquals("the new JVM goes on after the class before UMPreInvoke", install.output.indexOf("Going to check upgrade folder lib/fips"),
                install.output.lastIndexOf("Going to check upgrade folder lib/fips"));
        assertEquals("new script", read(home.resolve("bin/UpdateManager.sh")));
        // Besides the script, the files under the patch's PreInstall/jre/lib/security reach the
        // home's jre.
        assertTrue(Files.exists(home.resolve("jre/lib/security/local_policy.jar")));
        assertTrue(Files.exists(home.resolve("Patch/2.0/NoContext/um2025.st")));
        assertTrue(isInstalled(home, "2.0"));

        Result uninstall = start(home, oldInstallerJar, home, ppm, "u", "", "-c");
        assertEquals(uninstall.output, 0, uninstall.exit);
        assertEquals("old script", read(home.resolve("bin/UpdateManager.sh")));
        // Uninstall restores the old script and removes um_instance.config as well.
        assertFalse(Files.exists(home.resolve("conf/um_instance.config")));
        assertFalse(isInstalled(home, "2.0"));
    }

    @Test
    public void jreUpdatorInstallsTheBundledJreInANewJvmAndRevertFallsBackToTheOldJre() throws Exception {
        Path home = jreHome();
        write(home.resolve("bin/setCommonEnv.sh"), "SERVER_HOME=..\nexport SERVER_HOME\n");
        // A jreCorrector.sh that already has clean_new_jre text in it.
        write(home.resolve("bin/jreCorrector.sh"), "# clean_new_jre\n");
        Path patch = tmp.newFolder("patch").toPath();
        // jreArchive puts the JRE one folder down, in jdk/, and the zip goes in the patch's
        // PreInstall/jre_new.
        jreArchive(tmp.newFolder("jre").toPath(), patch.resolve("PreInstall/jre_new/jre_lin_64.zip"), NEW_JRE);
        Path ppm = patch(patch, "3.0", preInstall("JREUpdator", "expected_version", NEW_JRE));

        Result install = start(home, ppm, "i");
        assertEquals(install.output, 0, install.exit);
        // The new JVM is started from the unpacked home/jre_new/bin/java.
        assertTrue(install.output, install.output.contains("Going to execute :: [" + home.resolve("jre_new/bin/java") + ", -cp"));
        // Install moves the content of the jdk folder up into jre_new, so LICENSE ends up at its
        // top.
        assertTrue("the JRE found one folder down is moved up", Files.exists(home.resolve("jre_new/LICENSE")));
        assertTrue(Files.exists(home.resolve("Patch/3.0/NoContext/jre_migrated")));
        // jre.lock is gone once the install has finished.
        assertFalse(Files.exists(home.resolve("jre.lock")));
        assertTrue(isInstalled(home, "3.0"));

        Result uninstall = start(home, ppm, "u");
        assertEquals(uninstall.output, 0, uninstall.exit);
        assertTrue(Files.exists(home.resolve("use_old_jre")));
        // Uninstall adds the source line to setCommonEnv.sh, sets use_old_jre and drops the
        // jre_migrated marker.
        assertTrue(read(home.resolve("bin/setCommonEnv.sh")).contains(". $SERVER_HOME/bin/jreCorrector.sh"));
        assertFalse(Files.exists(home.resolve("Patch/3.0/NoContext/jre_migrated")));
        assertFalse(isInstalled(home, "3.0"));
    }

    @Test
    public void jreUpdatorDownloadsTheJreFromTheLinuxLink() throws Exception {
        Path home = jreHome();
        Path archive = jreArchive(tmp.newFolder("jre").toPath(), tmp.getRoot().toPath().resolve("served/jre_lin_64.zip"), NEW_JRE);
        // Port 0 takes a free port. The single context "/" answers every path with the whole
        // archive, so the link's path doesn't matter.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, Files.size(archive));
            Files.copy(archive, exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/jre/jre_lin_64.zip";
            // The patch ships no archive. Its linux_64 property carries the link, and the download
            // lands in the home as jre_lin_64.zip.
            Result install = start(home, patch(tmp.newFolder("patch").toPath(), "3.1", preInstall("JREUpdator", "expected_version", NEW_JRE, "linux_64", link)), "i");
            assertEquals(install.output, 0, install.exit);
            assertTrue(install.output, install.output.contains("Downloaded " + home.resolve("jre_lin_64.zip")));
            assertTrue(Files.exists(home.resolve("jre_new/bin/java")));
            assertTrue(isInstalled(home, "3.1"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void jreUpdatorAsksForTheDownloadedFileWhenTheLinkIsUnreachable() throws Exception {
        Path home = jreHome();
        jreArchive(tmp.newFolder("jre").toPath(), home.resolve("downloaded.zip"), NEW_JRE);
        int closedPort;
        // The port of a socket closed at once is free and unbound, so the download link should
        // fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Path ppm = patch(tmp.newFolder("patch").toPath(), "3.2", preInstall("JREUpdator", "expected_version", NEW_JRE, "linux_64", "http://127.0.0.1:" + closedPort + "/jre_lin_64.zip"));
        // Moves 7za to tools/archiver/linux/<arch>/7zzs, with the architecture folder chosen by
        // OSCheckUtil. This makes the install find the tool there.
        Path sevenZip = home.resolve("tools/archiver/linux/" + (OSCheckUtil.is64BitArchitecture() ? "x86-64" : "x86") + "/7zzs");
        Files.createDirectories(sevenZip.getParent());
        Files.move(home.resolve("tools/archiver/7za"), sevenZip);

        // When the link fails, the install reads a file name from standard input. A name that
        // doesn't exist ends the run with exit 1.
        Result missing = start(tmp.getRoot().toPath(), UpdateManagerStart.INSTALLER_JAR, home, ppm, "i", "missing.zip\n", "-c");
        assertEquals(missing.output, 1, missing.exit);
        assertTrue(missing.output, missing.output.contains("missing.zip\" doesn't exist."));

        // started outside the server home: the typed name and the 7-Zip tool are found in the home
        Result install = start(tmp.getRoot().toPath(), UpdateManagerStart.INSTALLER_JAR, home, ppm, "i", "downloaded.zip\n", "-c");
        assertEquals(install.output, 0, install.exit);
        assertTrue(install.output, install.output.contains("provide the downloaded file name : "));
        assertTrue(Files.exists(home.resolve("jre_new/bin/java")));
        assertFalse(Files.exists(home.resolve("downloaded.zip")));
        assertTrue(isInstalled(home, "3.2"));
    }

    @Test
    public void jreUpdatorRejectsAnExtractedJreOfAnotherVersion() throws Exception {
        Path home = jreHome();
        Path patch = tmp.newFolder("patch").toPath();
        // The archived java reports 11.0.1+1 while 99.0.1+1 is expected. The install fails with
        // exit 1, leaves no jre_new and records nothing.
        jreArchive(tmp.newFolder("jre").toPath(), patch.resolve("PreInstall/jre_new/jre_lin_64.zip"), "11.0.1+1");

        Result install = start(home, patch(patch, "3.3", preInstall("JREUpdator", "expected_version", NEW_JRE)), "i");
        assertEquals(install.output, 1, install.exit);
        assertTrue(install.output, install.output.contains("The extracted JRE version \"11.0.1+1\" is not compatible to expected version \"" + NEW_JRE + "\""));
        assertFalse(Files.exists(home.resolve("jre_new")));
        assertFalse(isInstalled(home, "3.3"));
    }

    @Test
    public void jreUpdatorChangesNothingOnTheExpectedVersion() throws Exception {
        Path home = tmp.newFolder("home").toPath();
        // The home's own java reports the expected version with a "-LTS-240" suffix. The home has
        // no 7za and the patch no archive, so the install succeeds without jre_new or
        // jre_migrated.
        write(home.resolve("jre/bin/java"), "#!/bin/sh\necho 'openjdk full version \"" + NEW_JRE + "-LTS-240\"' >&2\n").toFile().setExecutable(true);

        Result install = start(home, patch(tmp.newFolder("patch").toPath(), "3.4", preInstall("JREUpdator", "expected_version", NEW_JRE)), "i");
        assertEquals(install.output, 0, install.exit);
        assertFalse(Files.exists(home.resolve("jre_new")));
        assertFalse(Files.exists(home.resolve("Patch/3.4/NoContext/jre_migrated")));
        assertTrue(isInstalled(home, "3.4"));
    }

    @Test
    public void umAndJreUpdatorRunsTheNewInstallerJarOnTheNewJreAndRevertCleansTheInstance() throws Exception {
        Path home = jreHome();
        write(home.resolve("conf/um_instance.config"), "instance");
        Path patch = tmp.newFolder("patch").toPath();
        jreArchive(tmp.newFolder("jre").toPath(), patch.resolve("PreInstall/jre_new/jre_lin_64.zip"), NEW_JRE);
        installerJar(patch.resolve("PreInstall/lib/AdventNetUpdateManagerInstaller.jar_new"), 2051);
        // A single entry that does both the installer-jar swap and the JRE update.
        Path ppm = patch(patch, "4.0", preInstall("UMAndJREUpdator", "expected_version", NEW_JRE));
        Path oldInstallerJar = installerJar(tmp.getRoot().toPath().resolve("old/AdventNetUpdateManagerInstaller.jar"), 2020);

        Result install = start(home, oldInstallerJar, home, ppm, "i", "", "-c");
        assertEquals(install.output, 0, install.exit);
        // The second JVM runs the patch's jar_new on the unpacked jre_new.
        assertTrue(install.output, install.output.contains("Going to execute :: [" + home.resolve("jre_new/bin/java") + ", -cp, "
                + home.resolve("Patch/4.0/NoContext/PreInstall/lib/AdventNetUpdateManagerInstaller.jar_new")));
        assertTrue(Files.exists(home.resolve("Patch/4.0/NoContext/um2025.st")));
        assertTrue(isInstalled(home, "4.0"));

        Result uninstall = start(home, oldInstallerJar, home, ppm, "u", "", "-c");
        assertEquals(uninstall.output, 0, uninstall.exit);
        // Uninstall sets use_old_jre, removes um_instance.config and removes the um2025.st marker.
        assertTrue(Files.exists(home.resolve("use_old_jre")));
        assertFalse(Files.exists(home.resolve("conf/um_instance.config")));
        assertFalse(Files.exists(home.resolve("Patch/4.0/NoContext/um2025.st")));
    }

    /** A server home with the 7-Zip tool and no JRE of its own: the existing JRE is this JVM's. */
    private Path jreHome() throws IOException {
        Path home = tmp.newFolder("home").toPath();
        // add7za copies 7za from the PATH and throws IllegalStateException when no PATH directory
        // has it.
        add7za(home);
        return home;
    }
}
