/*
 * Unit tests for JarsPreInvoke on a scratch home, with the patch already laid out under
 * Patch/1.0/NoContext/PreInstall. They show which jar folders install copies to a "<folder>_new"
 * sibling, meaning folders present in both the home and the patch whose contents differ. The
 * changed folders are backed up under the patch folder, and revert removes the copies. The second
 * and third tests set no upgrade.jars.folders, yet lib/os-utils is still handled.
 */
package com.zoho.tools.update.installer;

import static com.zoho.tools.update.installer.UpdateManagerStart.jar;
import static com.zoho.tools.update.installer.UpdateManagerStart.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jar-folder diffs that JarsPreInvoke's install and revert rest on.
 */
public class JarsPreInvokeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installCopiesOnlyChangedFoldersAndRevertDropsTheCopies() throws Exception {
        Path home = tmp.getRoot().toPath();
        // This is where install looks for the new jar folders, relative to the home.
        Path preInstall = home.resolve("Patch/1.0/NoContext/PreInstall");
        // fips exists only in the patch, so there is nothing in the server to upgrade.
        jar(preInstall.resolve("lib/fips/fips.jar"), "fips");
        // The jars have identical content, so lib/os-utils is unchanged and gets no copy.
        jar(home.resolve("lib/os-utils/os.jar"), "same");
        jar(preInstall.resolve("lib/os-utils/os.jar"), "same");
        jar(home.resolve("lib/extra/a.jar"), "a");
        jar(home.resolve("lib/kept/k.jar"), "k");
        // a.jar matches, but the patch adds sub/b.jar, so lib/extra counts as changed. lib/kept
        // exists only in the home.
        jar(preInstall.resolve("lib/extra/a.jar"), "a");
        Path added = jar(preInstall.resolve("lib/extra/sub/b.jar"), "b");
        Properties props = JREUpdatorTest.props(home);
        // A comma-separated list of the folders to compare, relative to the home.
        props.setProperty("upgrade.jars.folders", "lib/fips,lib/os-utils,lib/extra,lib/kept");

        assertEquals(1, new JarsPreInvoke().install(props));
        assertFalse("no fips in the server: left out", Files.exists(home.resolve("lib/fips_new")));
        assertFalse("unchanged", Files.exists(home.resolve("lib/os-utils_new")));
        // The copy takes the patch's whole folder, nested subfolders included.
        assertArrayEquals(Files.readAllBytes(added), Files.readAllBytes(home.resolve("lib/extra_new/sub/b.jar")));
        // The home's current jars of a changed folder are kept under Patch/1.0/NoContext with the
        // same relative path.
        assertTrue("backed up", Files.exists(home.resolve("Patch/1.0/NoContext/lib/extra/a.jar")));

        // Revert removes extra_new and leaves lib/extra in place.
        assertEquals(1, new JarsPreInvoke().revert(props));
        assertFalse(Files.exists(home.resolve("lib/extra_new")));
        assertTrue(Files.exists(home.resolve("lib/extra/a.jar")));
        // A folder the patch doesn't touch gets no _delete marker.
        assertFalse("not in the patch: not marked for deletion", Files.exists(home.resolve("lib/kept_delete")));
    }

    @Test
    public void installFirstClearsAFolderLeftForDeletion() throws Exception {
        Path home = tmp.getRoot().toPath();
        jar(home.resolve("lib/os-utils/os.jar"), "old");
        jar(home.resolve("lib/os-utils_new/stale.jar"), "stale");
        // A leftover state from an earlier run: an os-utils_delete marker file and an os-utils_new
        // folder holding a jar that is not in the patch.
        write(home.resolve("lib/os-utils_delete"), "");
        jar(home.resolve("Patch/1.0/NoContext/PreInstall/lib/os-utils/os.jar"), "new");

        assertEquals(1, new JarsPreInvoke().install(JREUpdatorTest.props(home)));
        // Install removes the marker and the stale copy before copying the new folder, so no stale
        // jar survives in os-utils_new.
        assertFalse(Files.exists(home.resolve("lib/os-utils_delete")));
        assertFalse(Files.exists(home.resolve("lib/os-utils_new/stale.jar")));
        assertTrue(Files.exists(home.resolve("lib/os-utils_new/os.jar")));
    }

    @Test
    public void installReplacesTheCopyOfAnEarlierTry() throws Exception {
        Path home = tmp.getRoot().toPath();
        jar(home.resolve("lib/os-utils/os.jar"), "old");
        jar(home.resolve("lib/os-utils_new/os.jar"), "stale");
        // An earlier os-utils_new with other content already exists. Install must overwrite it
        // with the patch's jar rather than keep it.
        Path newJar = jar(home.resolve("Patch/1.0/NoContext/PreInstall/lib/os-utils/os.jar"), "new");

        assertEquals(1, new JarsPreInvoke().install(JREUpdatorTest.props(home)));
        assertArrayEquals(Files.readAllBytes(newJar), Files.readAllBytes(home.resolve("lib/os-utils_new/os.jar")));
    }
}
