package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;
import com.zoho.update.state.StateKeeper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

/**
 * Stand-in for the ManageEngine UpdateManager, the host that loads the pre-install classes of a patch.
 * <pre>
 * java -cp AdventNetUpdateManagerInstaller.jar:&lt;project jar&gt; com.adventnet.tools.update.installer.UpdateManager
 *      -u conf -h &lt;home&gt; -c|-cgui -ppmPath &lt;patch.ppm&gt; -option i|u
 * </pre>
 * It installs (i) or uninstalls (u) the patch: it runs the patch's pre-install classes, records the patch
 * as installed with {@link ApplyPatch}, then runs its post-install classes. It copies no other patch file.
 */
public class UpdateManager {

    private static final Map<String, String> OPTIONS = new HashMap<>();
    private static final Properties PRODUCT_STATS = new Properties();
    private static final UpdateState UPDATE_STATE = new UpdateState();
    private static String home;

    /**
     * What the UpdateManager is doing at the moment.
     */
    public static class UpdateState {

        private String currentPrePostClassInProgress;

        /**
         * @return the inf.xml entry of the pre-install or post-install class that runs now
         */
        public String getCurrentPrePostClassInProgress() {
            return currentPrePostClassInProgress;
        }
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            boolean isFlag = args[i].equals("-c") || args[i].equals("-cgui") || args[i].equals("-au") || args[i].equals("-a");
            OPTIONS.put(args[i], isFlag ? "true" : args[++i]);
        }
        System.exit(run());
    }

    private static int run() throws Exception {
        home = new File(option("-h", ".")).getCanonicalPath();
        String confDir = option("-u", "conf");
        String ppmPath = OPTIONS.get("-ppmPath");
        boolean isGUI = OPTIONS.containsKey("-cgui");
        XmlData xmlData;
        try (ZipFile patch = new ZipFile(ppmPath)) {
            xmlData = new XmlParser(patch.getInputStream(patch.getEntry("inf.xml"))).getXmlData();
        }
        String context = xmlData.getContextTable().containsKey("NoContext") ? "NoContext" : getSubProductName(confDir);
        UpdateData updateData = (UpdateData) xmlData.getContextTable().get(context);
        if (!OPTIONS.containsKey("-skip.prevalidation") && updateData == null) {
            ConsoleOut.println("The patch " + ppmPath + " is not meant for " + context + ".");
            return 1;
        }
        PRODUCT_STATS.setProperty("prevalidation.completed", "true");
        if (OPTIONS.containsKey("-migrationStates")) {
            StateKeeper.readFromFile(OPTIONS.get("-migrationStates"));
        }
        Path patchDir = Paths.get(home, "Patch", xmlData.getPatchVersion());
        boolean isInstall = option("-option", "i").equals("i");
        if (isInstall && !Files.exists(patchDir.resolve("inf.xml"))) {
            extract(ppmPath, patchDir, context);
        }
        UpdateManagerUtil.setInstallation(home, ppmPath, xmlData, isGUI ? openInstallUI(ppmPath) : null);

        Properties props = new Properties();
        props.setProperty("home", home);
        props.setProperty("patchversion", xmlData.getPatchVersion());
        props.setProperty("context", context);
        props.setProperty("mode", String.valueOf(isGUI));
        props.setProperty("updateconf.dir", confDir);
        ApplyPatch applyPatch = new ApplyPatch(new ArrayList<>(Collections.singletonList(context)), home, xmlData.getPatchVersion(), null, false, null);
        Object[] preInstall = updateData.getPreInstallArray();
        if (!isInstall) {
            boolean isReverted = true;
            for (int i = preInstall.length - 4; i >= 0; i -= 4) {
                isReverted &= load((String) preInstall[i], ppmPath).revert(classProps(props, preInstall[i + 1])) == 1;
            }
            applyPatch.uninstall();
            ConsoleOut.println(isReverted ? "Patch " + xmlData.getPatchVersion() + " uninstalled." : "Patch uninstall failed.");
            return isReverted ? 0 : 1;
        }
        String completed = OPTIONS.get("-alreadyCompletedPrePostClassName");
        Object[] postInstall = updateData.getPostInstallArray();
        if (indexAfter(postInstall, completed) == 0) {
            if (!runClasses(preInstall, completed, props, ppmPath)) {
                return 1;
            }
            applyPatch.install();
        }
        if (!runClasses(postInstall, completed, props, ppmPath)) {
            return 1;
        }
        ConsoleOut.println("Patch " + xmlData.getPatchVersion() + " installed.");
        return 0;
    }

    /**
     * Installs the classes listed after the completed one (all of them if it is not listed);
     * on a failure reverts those run, newest first.
     */
    private static boolean runClasses(Object[] classes, String completed, Properties props, String ppmPath) throws Exception {
        List<PrePostProcessInterface> run = new ArrayList<>();
        List<Properties> runProps = new ArrayList<>();
        for (int i = indexAfter(classes, completed); i < classes.length; i += 4) {
            UPDATE_STATE.currentPrePostClassInProgress = (String) classes[i];
            PrePostProcessInterface clazz = load((String) classes[i], ppmPath);
            run.add(0, clazz);
            runProps.add(0, classProps(props, classes[i + 1]));
            if (clazz.install(runProps.get(0)) != 1) {
                for (int j = 0; j < run.size(); j++) {
                    run.get(j).revert(runProps.get(j));
                }
                ConsoleOut.println(clazz.getErrorMsg());
                return false;
            }
            StateKeeper.setState((String) classes[i], "completed");
        }
        return true;
    }

    /**
     * @return the index of the class listed after the given one, or 0 if it is not listed
     */
    private static int indexAfter(Object[] classes, String classEntry) {
        for (int i = 0; i < classes.length; i += 4) {
            if (classes[i].equals(classEntry)) {
                return i + 4;
            }
        }
        return 0;
    }

    private static Properties classProps(Properties props, Object classProps) {
        Properties merged = new Properties();
        merged.putAll((Properties) classProps);
        merged.putAll(props);
        return merged;
    }

    /**
     * Creates the class through a loader over the patch file, set as the thread's context class loader.
     */
    private static PrePostProcessInterface load(String classEntry, String ppmPath) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(ppmPath).toURI().toURL()}, UpdateManager.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        String className = classEntry.replaceAll("\\.class$", "").replace('/', '.');
        return (PrePostProcessInterface) loader.loadClass(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Extracts inf.xml to the patch folder and the rest of the patch to its context folder.
     */
    private static void extract(String ppmPath, Path patchDir, String context) throws IOException {
        Files.createDirectories(patchDir.resolve(context));
        try (ZipFile patch = new ZipFile(ppmPath)) {
            Enumeration<? extends ZipEntry> entries = patch.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = entry.getName().equals("inf.xml") ? patchDir.resolve("inf.xml") : patchDir.resolve(context).resolve(entry.getName()).normalize();
                if (!target.startsWith(patchDir)) {
                    throw new IOException("The patch entry " + entry.getName() + " lies outside " + patchDir);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = patch.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    private static InstallUI openInstallUI(final String ppmPath) throws Exception {
        final InstallUI[] installUI = new InstallUI[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                installUI[0] = new InstallUI(new UpdateManagerUI(ppmPath));
            }
        });
        return installUI[0];
    }

    private static String option(String name, String defaultValue) {
        return OPTIONS.containsKey(name) ? OPTIONS.get(name) : defaultValue;
    }

    public static boolean isInvokedFromAutoUpgrade() {
        return OPTIONS.containsKey("-au");
    }

    public static boolean isInvokedForAutoApplyOfPatches() {
        return OPTIONS.containsKey("-a");
    }

    public static String getPatchPath() {
        return OPTIONS.get("-ppmPath");
    }

    public static String getReadmeVersion() {
        return OPTIONS.get("-readmeVersion");
    }

    public static String getReadmeEdition() {
        return OPTIONS.get("-readmeEdition");
    }

    public static String patchesCompatibilityVerifierImplementationClass() {
        return OPTIONS.get("-pcv");
    }

    public static int getSuccessfullyAppliedPatchesCount() {
        return Integer.parseInt(option("-alreadyAppliedPatchesCount", "0"));
    }

    public static String getProductStat(String name) {
        return PRODUCT_STATS.getProperty(name);
    }

    public static UpdateState getUpdateState() {
        return UPDATE_STATE;
    }

    /**
     * @return the sub product this server is, the subproduct entry of product.conf in the update conf folder
     */
    public static String getSubProductName(String updateConfDir) {
        Properties product = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(home).resolve(updateConfDir).resolve("product.conf"))) {
            product.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("The sub product cannot be read from " + updateConfDir, e);
        }
        return product.getProperty("subproduct");
    }
}
