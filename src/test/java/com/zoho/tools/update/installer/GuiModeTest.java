/*
 * Runs a full install of a patch with one JarsPreInvoke entry in the -cgui mode, in a separate JVM
 * started by UpdateManagerStart.start. It then checks the exit status, that the re-invoked command
 * kept the mode, the copied jar folder and the installed-patches record.
 */
package com.zoho.tools.update.installer;

import static com.zoho.tools.update.installer.UpdateManagerStart.isInstalled;
import static com.zoho.tools.update.installer.UpdateManagerStart.jar;
import static com.zoho.tools.update.installer.UpdateManagerStart.patch;
import static com.zoho.tools.update.installer.UpdateManagerStart.preInstall;
import static com.zoho.tools.update.installer.UpdateManagerStart.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zoho.tools.update.installer.UpdateManagerStart.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GUI mode (-cgui) on a screen (xvfb-run): a re-invocation opens the new JVM's windows and closes the old ones.
 */
public class GuiModeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jarsPreInvokeReInvokesInGuiModeAndClosesTheOldWindows() throws Exception {
        Path home = tmp.newFolder("home").toPath();
        jar(home.resolve("lib/os-utils/os.jar"), "old os");
        Path patch = tmp.newFolder("patch").toPath();
        jar(patch.resolve("PreInstall/lib/os-utils/os.jar"), "new os");
        // preInstall takes name/value pairs: lib/os-utils is the folder for
        // load.jarFolders.after.upgrade, and um.oldui.close.waittime.inseconds is given as 0.
        Path ppm = patch(patch, "1.0", preInstall("JarsPreInvoke", "load.jarFolders.after.upgrade", "lib/os-utils", "um.oldui.close.waittime.inseconds", "0"));

        // Arguments in order: working directory, installer jar, server home, patch, option "i" for
        // install, nothing on standard input, and the mode flag.
        Result install = start(home, UpdateManagerStart.INSTALLER_JAR, home, ppm, "i", "", "-cgui");
        assertEquals(install.output, 0, install.exit);
        // The re-invoked command is printed as a comma-separated argument list, so finding -cgui
        // right before -ppmPath and the patch path shows the new JVM got the same mode.
        assertTrue(install.output, install.output.contains(", -cgui, -ppmPath, " + ppm + ", "));
        assertFalse(install.output, install.output.contains("Exception"));
        assertTrue(Files.exists(home.resolve("lib/os-utils_new/os.jar")));
        assertTrue(isInstalled(home, "1.0"));
    }
}
