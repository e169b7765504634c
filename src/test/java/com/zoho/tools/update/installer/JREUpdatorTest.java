/*
 * Unit tests for JREUpdator that run on a scratch home with no child process. The private version
 * check is reached by reflection. The revert is run against hand-written scripts and wrapper
 * confs, and the files are compared byte for byte afterwards. The revert only acts once the
 * jre_migrated marker exists under Patch/<patchversion>/<context>. The props built here are shared
 * with JarsPreInvokeTest.
 */
package com.zoho.tools.update.installer;

import static com.zoho.tools.update.installer.UpdateManagerStart.read;
import static com.zoho.tools.update.installer.UpdateManagerStart.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules JREUpdator's install and revert rest on: the JRE version comparison and the revert's edits.
 */
public class JREUpdatorTest {

    /**
     * The jreCorrector.sh the revert starts from: if there is no jre.lock and there is a
     * use_old_jre flag, it swaps jre_old in for jre. It has no clean_new_jre branch, so the revert
     * must add one.
     */
    private static final String OLD_JRE_CORRECTOR = "if [ ! -f $SERVER_HOME/jre.lock ]; then\n"
            + "    if [ -f $SERVER_HOME/use_old_jre ]; then\n"
            + "        if test -d $SERVER_HOME/jre_old; then\n"
            + "            if test -d $SERVER_HOME/jre; then\n"
            + "                rm -rf $SERVER_HOME/jre\n"
            + "            fi\n"
            + "            mv $SERVER_HOME/jre_old $SERVER_HOME/jre\n"
            + "        fi\n"
            + "    fi\n"
            + "fi\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Looks the private method up by its two String parameters and calls it on a fresh JREUpdator.
     * The assertions below show it returns true when the existing version is at least the expected
     * one.
     */
    private static boolean isJREUpdated(String existingVersion, String expectedVersion) throws Exception {
        Method isJREUpdated = JREUpdator.class.getDeclaredMethod("isJREUpdated", String.class, String.class);
        isJREUpdated.setAccessible(true);
        return (Boolean) isJREUpdated.invoke(new JREUpdator(), existingVersion, expectedVersion);
    }

    @Test
    public void jreVersionComparison() throws Exception {
        // Equal versions count as updated.
        assertTrue(isJREUpdated("1.8.0_301", "1.8.0_301"));
        assertFalse("older update", isJREUpdated("1.8.0_292", "1.8.0_301"));
        assertTrue("newer update", isJREUpdated("1.8.0_311", "1.8.0_301"));
        // Major version 8 is below 11, even though its update number 311 is larger.
        assertFalse("older major", isJREUpdated("1.8.0_311", "11.0.10+9"));
        assertFalse("older minor", isJREUpdated("11.0.2+9", "11.0.10+9"));
        assertFalse("older build", isJREUpdated("11.0.10+7", "11.0.10+9"));
        // "11.0.10_9" is read like "11.0.10+9", so the versions are equal and the check is true.
        assertTrue("from JDK 9 on, _ stands for +", isJREUpdated("11.0.10+9", "11.0.10_9"));
        // An empty existing version never counts as updated.
        assertFalse("no version", isJREUpdated("", "11.0.10+9"));
    }

    @Test
    public void revertEditsTheOldScriptsAndWrapperConfOnce() throws Exception {
        // The scratch root is used as the server home, and props points "home" at it.
        Path home = tmp.getRoot().toPath();
        write(home.resolve("bin/jreCorrector.sh"), OLD_JRE_CORRECTOR);
        write(home.resolve("bin/setCommonEnv.sh"), "SERVER_HOME=`pwd`/..\nexport SERVER_HOME\nJAVA_HOME=$SERVER_HOME/jre\n");
        write(home.resolve("bin/UpdateManager.sh"), "DIRNAME=`dirname $0`\ncd $DIRNAME\n");
        write(home.resolve("conf/wrapper.conf"), "# Java Application\nwrapper.java.mainclass=Main\n");
        write(home.resolve("conf/wrapper_linux.conf"), "# Java Application\n");
        Properties props = props(home);
        // Creating the marker is what makes the revert edit anything: the other test shows that
        // without it nothing changes.
        Path migrated = write(home.resolve("Patch/1.0/NoContext/jre_migrated"), "");

        // revert returns 1 in every case these tests cover, including the case with nothing to do.
        assertEquals(1, new JREUpdator().revert(props));
        String jreCorrector = read(home.resolve("bin/jreCorrector.sh"));
        // A clean_new_jre block handling jre_new is inserted inside the outer lock check.
        assertTrue(jreCorrector, jreCorrector.contains("    if [ -f $SERVER_HOME/clean_new_jre ]; then\n        if test -d $SERVER_HOME/jre_new; then\n"));
        // The tab-indented removal of jre now comes before jre_old is tested, so jre is removed
        // before jre_old is moved back.
        assertTrue("the old jre goes before jre_old is moved back", jreCorrector.contains("\t    if test -d $SERVER_HOME/jre; then\n            rm -rf $SERVER_HOME/jre\n        fi\n        if test -d $SERVER_HOME/jre_old; then\n"));
        // The source line for jreCorrector.sh goes after "export SERVER_HOME" with a blank line
        // before it, and before JAVA_HOME is set.
        assertEquals("SERVER_HOME=`pwd`/..\nexport SERVER_HOME\n\n. $SERVER_HOME/bin/jreCorrector.sh\nJAVA_HOME=$SERVER_HOME/jre\n", read(home.resolve("bin/setCommonEnv.sh")));
        // Here the line is inserted after DIRNAME and before the cd, and it sources
        // ./jreCorrector.sh.
        assertEquals("DIRNAME=`dirname $0`\n\n. ./jreCorrector.sh\ncd $DIRNAME\n", read(home.resolve("bin/UpdateManager.sh")));
        // The jvm_prelaunch block is inserted right after the "# Java Application" line of each
        // wrapper conf. That line is all wrapper_linux.conf holds, so the block becomes its whole
        // tail.
        String prelaunch = "# Java Application\nwrapper.event.jvm_prelaunch.command.argv.1=../bin/jreCorrector.sh\nwrapper.event.jvm_prelaunch.command.block=TRUE\n"
                + "wrapper.event.jvm_prelaunch.command.block.timeout=20\nwrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE\n"
                + "wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE\n";
        assertEquals(prelaunch + "wrapper.java.mainclass=Main\n", read(home.resolve("conf/wrapper.conf")));
        assertEquals(prelaunch, read(home.resolve("conf/wrapper_linux.conf")));
        // The revert leaves use_old_jre behind and deletes the marker it acted on.
        assertTrue(Files.exists(home.resolve("use_old_jre")));
        assertFalse(Files.exists(migrated));

        // Snapshot of four of the edited files after the first revert.
        String[] edited = {"bin/jreCorrector.sh", "bin/setCommonEnv.sh", "bin/UpdateManager.sh", "conf/wrapper.conf"};
        String[] contents = new String[edited.length];
        for (int i = 0; i < edited.length; i++) {
            contents[i] = read(home.resolve(edited[i]));
        }
        // Restoring the marker makes a second revert run again. The files must stay identical, so
        // every edit is applied at most once.
        write(migrated, "");
        assertEquals(1, new JREUpdator().revert(props));
        for (int i = 0; i < edited.length; i++) {
            assertEquals("edited once: " + edited[i], contents[i], read(home.resolve(edited[i])));
        }
    }

    @Test
    public void revertOnTheNewJreCleansItAndTakesTheShippedJreCorrector() throws Exception {
        Path home = tmp.getRoot().toPath();
        write(home.resolve("bin/jreCorrector.sh"), OLD_JRE_CORRECTOR);
        write(home.resolve("Patch/1.0/NoContext/PreInstall/bin/jreCorrector.sh"), "shipped");
        Properties props = props(home);

        // No jre_migrated marker exists yet, so the revert returns 1 and the script is left
        // untouched.
        assertEquals("nothing to revert before the JRE was migrated", 1, new JREUpdator().revert(props));
        assertEquals(OLD_JRE_CORRECTOR, read(home.resolve("bin/jreCorrector.sh")));

        write(home.resolve("Patch/1.0/NoContext/jre_migrated"), "");
        String javaHome = System.getProperty("java.home");
        // The revert is made to see itself running on home/jre_new. The real java.home is restored
        // in finally, because the property is global to the test JVM.
        System.setProperty("java.home", home.resolve("jre_new").toString());
        try {
            assertEquals(1, new JREUpdator().revert(props));
        } finally {
            System.setProperty("java.home", javaHome);
        }
        // On the new JRE the revert writes clean_new_jre instead of use_old_jre. It also replaces
        // jreCorrector.sh with the one shipped in the patch's PreInstall folder.
        assertTrue(Files.exists(home.resolve("clean_new_jre")));
        assertFalse(Files.exists(home.resolve("use_old_jre")));
        assertEquals("shipped", read(home.resolve("bin/jreCorrector.sh")));
    }

    /**
     * Keys read by both JREUpdator and JarsPreInvoke. Together, patchversion 1.0 and context
     * NoContext lead to Patch/1.0/NoContext under the home.
     */
    static Properties props(Path home) {
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        props.setProperty("patchversion", "1.0");
        props.setProperty("context", "NoContext");
        return props;
    }
}
