/*
 * Tests three parts of UpgradeHelper against files under a fresh temporary folder: when a new
 * installer jar counts as an upgrade, the command that re-invokes the UpdateManager on a new JRE,
 * and the exit status returned by executeProcess. Each test builds its Properties with
 * JREUpdatorTest.props over the temporary root. The jar test writes versioned jars with the
 * installerJar helper of UpdateManagerStart and checks the answer after each write.
 */
package com.zoho.tools.update.installer;

import static com.zoho.tools.update.installer.UpdateManagerStart.INSTALLER_JAR;
import static com.zoho.tools.update.installer.UpdateManagerStart.installerJar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer-jar checks and the re-invocation command of UpgradeHelper. The running UpdateManager is the
 * stand-in jar on this JVM's class path (version 2050).
 */
public class UpgradeHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installerJarIsUpgradedOnlyToAHigherVersionAndATamperedOneIsRefused() throws Exception {
        Properties props = JREUpdatorTest.props(tmp.getRoot().toPath());
        // The modification check is expected to find the new jar at this path, Patch/<patch
        // version>/<context>/PreInstall/lib, under the home these props point at.
        Path newJar = tmp.getRoot().toPath().resolve("Patch/1.0/NoContext/PreInstall/lib/AdventNetUpdateManagerInstaller.jar_new");

        // With no jar at that path there is nothing to upgrade to.
        assertFalse("no new jar", UpgradeHelper.isInstallerJarModified(props));
        installerJar(newJar, 2051);
        assertTrue(UpgradeHelper.isInstallerJarModified(props));
        // A lower version is not an upgrade and does not throw either, unlike 2020 below.
        installerJar(newJar, 2049);
        assertFalse(UpgradeHelper.isInstallerJarModified(props));
        // A byte-for-byte copy of the running jar has the same version and the same content, so it
        // is not an upgrade.
        Files.copy(INSTALLER_JAR, newJar, StandardCopyOption.REPLACE_EXISTING);
        assertFalse(UpgradeHelper.isInstallerJarModified(props));
        // 2050 is the running version but with different content, and 2020 is a much older
        // version; both must be refused with the tamper message.
        for (int tampered : new int[]{2050, 2020}) {
            installerJar(newJar, tampered);
            try {
                UpgradeHelper.isInstallerJarModified(props);
                fail("version " + tampered + " is taken");
            } catch (IllegalStateException expected) {
                assertTrue(expected.getMessage().contains("UpdateManager Installer jar might be tampered."));
            }
        }
    }

    @Test
    public void reInvokeCommandRunsTheNewJavaAndInstallerJarInTheSameMode() throws Exception {
        Properties props = JREUpdatorTest.props(tmp.getRoot().toPath());
        // The value "true" for mode is what the UpdateManager sets in GUI mode, so the command
        // must carry -cgui.
        props.setProperty("mode", "true");
        // A relative path that is never created; the command only names it.
        Path newJar = Paths.get("new", "AdventNetUpdateManagerInstaller.jar_new");

        List<String> command = UpgradeHelper.getReInvokePatchInstallCommands(props, newJar, Paths.get("jre_new", "bin", "java"), null);
        assertEquals(Paths.get("jre_new", "bin", "java").toString(), command.get(0));
        assertEquals("-cp", command.get(1));
        // The class path must be this JVM's class path with the running installer jar replaced by
        // the new one; startsWith leaves room for entries added after it.
        assertTrue(command.get(2), command.get(2).startsWith(System.getProperty("java.class.path").replace(INSTALLER_JAR.toString(), newJar.toString())));
        assertFalse(command.get(2), command.get(2).contains(INSTALLER_JAR.toString()));
        // Compares from the main class on, so any JVM options before it do not affect the check.
        List<String> options = command.subList(command.indexOf("com.adventnet.tools.update.installer.UpdateManager"), command.size());
        assertEquals("[com.adventnet.tools.update.installer.UpdateManager, -u, conf, -h, " + tmp.getRoot() + ", -cgui]", options.subList(0, 6).toString());
        // i is the install option of the UpdateManager, as opposed to u for uninstall.
        assertEquals("i", options.get(options.indexOf("-option") + 1));
    }

    @Test
    public void executeProcessReturnsTheExitStatusUnderAContextLoaderOtherThanAUrlClassLoader() {
        // Guards the case the test is named for; if the runner set a URLClassLoader, the test
        // would not cover it.
        assertFalse(Thread.currentThread().getContextClassLoader() instanceof URLClassLoader);
        // Needs a POSIX sh; exit status 3 differs from 0 and 1, so it shows the process status is
        // passed back unchanged.
        assertEquals(3, UpgradeHelper.executeProcess(Arrays.asList("sh", "-c", "exit 3"), JREUpdatorTest.props(tmp.getRoot().toPath())));
    }
}
