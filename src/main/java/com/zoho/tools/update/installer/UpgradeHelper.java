/*
 * Decides whether the installer jar running in this JVM must be replaced by a newer copy shipped
 * in a patch, and if so builds and starts a second JVM that continues the install with that copy
 * on its classpath. isInstallerJarModified compares the manifest version of the installer jar
 * found on the current classpath with the "_new" copy under the patch backup's PreInstall folder,
 * and stores that copy's path in a static field that getNewUMInstallerJarPath later returns.
 * getReInvokePatchInstallCommands turns the running UpdateManager's state into a java command
 * line: a rewritten classpath, the current JVM arguments and the UpdateManager options.
 * executeProcess then runs that command, closes the old GUI or exits, and waits for the child. The
 * remaining helpers handle Windows quoting, jar folder scans, pre/post class lookups and reading
 * inf.xml from a patch archive.
 */
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.ApplyPatch;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManager;
import com.adventnet.tools.update.installer.UpdateManagerUI;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.OSCheckUtil;
import com.zoho.update.state.StateKeeper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This file contains helper methods for Upgrade changes of UpdateManager Installer jar.
 *
 */
public class UpgradeHelper {

    private static final Logger LOGGER = Logger.getLogger(UpgradeHelper.class.getName());
    /**
     * The jar file name of the UpdateManager jar.
     */
    private static final String INSTALLER_JAR_NAME = "AdventNetUpdateManagerInstaller.jar";

    /**
     * The name of newUMInstallerJAR.
     */
    private static final String NEW_UM_INSTALLER_JAR_NAME = "AdventNetUpdateManagerInstaller.jar_new";

    /**
     * Shared state written on every call to isInstallerJarModified, even when the file it names
     * does not exist; it stays null until that method has run once.
     */
    private static Path newUMInstallerJarPath;

    /**
     * This method finds the UpdateManager installer jar from the JVM's classpath.
     *
     * @param prop Properties of UpdateManager
     * @return {@link File} of the installer jar, or {@code null} if it is not in the classpath
     */
    public static File getExistingUMInstallerJarPath(Properties prop) {
        // Reads the classpath the JVM was launched with (java.class.path) through the runtime
        // MXBean, not the entries of any class loader.
        RuntimeMXBean rmb = ManagementFactory.getRuntimeMXBean();
        String existingClasspath = rmb.getClassPath();
        for (String jarFileInClassPath : existingClasspath.split(File.pathSeparator)) {
            // This is a substring test, so an entry ending in NEW_UM_INSTALLER_JAR_NAME also
            // matches; the first matching entry in classpath order is returned.
            if (jarFileInClassPath.contains(INSTALLER_JAR_NAME)) {
                return Paths.get(jarFileInClassPath).toFile();
            }
        }
        return null;
    }

    /**
     * Checks whether UpdateManager Installer jar has been modified or not.
     *
     * @param prop Properties of UpdateManager
     * @return true if the new jar has a higher version than the existing one
     */
    public static boolean isInstallerJarModified(Properties prop) {
        boolean isUpgradeable = false;
        String patchBackupDir = getPatchBackupDir(prop);
        File existingUMInstallerJar = getExistingUMInstallerJarPath(prop);
        String jarPath = prop.getProperty("jarpath", "lib");
        // For example home /opt/app, patchversion 1.2, context ctx and no jarpath give
        // /opt/app/Patch/1.2/ctx/PreInstall/lib/ followed by NEW_UM_INSTALLER_JAR_NAME.
        newUMInstallerJarPath = Paths.get(patchBackupDir, "PreInstall", jarPath, NEW_UM_INSTALLER_JAR_NAME);

        File newUMInstallerJar = newUMInstallerJarPath.toFile();

        // If either jar is missing the version checks are skipped entirely and the method returns
        // false without throwing.
        if (existingUMInstallerJar != null && existingUMInstallerJar.exists() && newUMInstallerJar.exists()) {
            boolean isFilesDiffer = FileUtil.isFilesDiffer(existingUMInstallerJar, newUMInstallerJar);
            int existingVersion = getUpdateManagerVersion(existingUMInstallerJar);
            int latestVersion = getUpdateManagerVersion(newUMInstallerJar);
            LOGGER.log(Level.INFO, "Existing version is {0}. Latest version in PPM is {1}", new Object[]{existingVersion, latestVersion});
            // Traces: existing 2040 and new 2045 returns true; new 2020 throws; new 2030 with
            // existing 2040 only logs. A new jar without a readable version gives -1, which is
            // below 2025 and throws unless the existing jar is lower still. Because the
            // higher-version branch comes first, a new value below 2025 is still accepted when the
            // existing one is even lower.
            if (latestVersion > existingVersion) {
                LOGGER.log(Level.INFO, "UpdateManager Installer Jar needs upgrade");
                isUpgradeable = true;
            } else if (latestVersion < 2025) {
                LOGGER.log(Level.SEVERE, "Version cannot be less than 2025. UpdateManager Installer jar might be tampered.");
                throw new IllegalStateException("Version cannot be less than 2025. UpdateManager Installer jar might be tampered.");
            } else if (latestVersion < existingVersion) {
                LOGGER.log(Level.INFO, "Already latest version present in installation, so skipping the UpdateManager upgrade.");
            }
            // Equal versions with identical bytes fall through and return false; equal versions
            // with differing bytes throw. This check runs even after the higher-version branch,
            // but that branch implies unequal versions.
            if (isFilesDiffer && latestVersion == existingVersion) {
                LOGGER.log(Level.SEVERE, "Version cannot be same with Jar diff. UpdateManager Installer jar might be tampered.");
                throw new IllegalStateException("Version cannot be same with Jar diff. UpdateManager Installer jar might be tampered.");
            }
        }
        return isUpgradeable;
    }

    /**
     * Checks whether the newUMInstallerJar exists in the classpath.
     *
     * @param prop Properties of UpdateManager
     * @return true if the jar is in the classpath
     */
    public static boolean isNewUMInstallerJarPresentInClassPath(Properties prop) {
        LOGGER.log(Level.INFO, "Checking if newUMInstallerJar is present in classpath");
        boolean isInstallerJarPresentInClassPath = false;
        RuntimeMXBean rmb = ManagementFactory.getRuntimeMXBean();
        String existingClasspath = rmb.getClassPath();
        // The loop does not stop at the first match, and each match logs the whole classpath
        // string rather than the single entry.
        for (String jarFileInClassPath : existingClasspath.split(File.pathSeparator)) {
            if (jarFileInClassPath.contains(NEW_UM_INSTALLER_JAR_NAME)) {
                LOGGER.log(Level.INFO, "newUMInstaller Jar {0} found in class path", existingClasspath);
                isInstallerJarPresentInClassPath = true;
            }
        }
        return isInstallerJarPresentInClassPath;
    }

    /**
     * Returns the backup directory of the patch.
     *
     * @param prop Properties of UpdateManager
     * @return String value of the patch backup path
     */
    public static String getPatchBackupDir(Properties prop) {
        String serverHome = prop.getProperty("home");
        String currentVersion = prop.getProperty("patchversion");
        String contextDir = prop.getProperty("context");
        // Gives home/Patch/patchversion/context. Paths.get throws NullPointerException when home
        // is unset, and also when patchversion or context is unset.
        Path backupDir = Paths.get(serverHome, "Patch", currentVersion, contextDir);
        return backupDir.toString();
    }

    /**
     * Returns the UpdateManager version from the jar File's Manifest.
     *
     * @param jarFilePath UpdateManager Jar File
     * @return Integer value of Version.
     */
    public static int getUpdateManagerVersion(File jarFilePath) {
        // try-with-resources closes the JarFile on every path, including the early -1 return.
        try (JarFile jarFile = new JarFile(jarFilePath)) {
            String version = jarFile
                    .getManifest()
                    .getMainAttributes()
                    .getValue("UpdateManager-Version");
            // A jar without an UpdateManager-Version attribute gives -1, the same value as a read
            // failure. Callers compare against thresholds such as 2025, 2038 and 2043, so -1
            // always counts as the oldest version.
            if (version == null) {
                return -1;
            }
            // Only IOException is caught here; a non-numeric attribute value makes
            // Integer.parseInt throw NumberFormatException to the caller.
            return Integer.parseInt(version);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * This method returns the path of new UMInstaller Jar if it exists
     * @return {@link Path} of new UMInstaller Jar
     *         or {@code null}
     */
    public static Path getNewUMInstallerJarPath() {
        // Returns whatever isInstallerJarModified last computed, whether or not that file exists,
        // or null if that method has not run.
        return newUMInstallerJarPath;
    }

    /**
     * Constructs the updateManager command to Re-Invoke with proper classpath for post upgrade of old updateManager installer Jar.
     *
     * @param p                                    Properties of Update Manager
     * @param newUMInstallerJarPath                path of the newUMInstallerJar
     * @param newJavaPath                          Java executable path used to re-invoke the patch install procedure.
     * @param alreadyCompletedPrePostClassName     The name of the preinstall/postinstall class that has been completed .
     * @return List                                Command to Post Upgrade
     */
    public static List<String> getReInvokePatchInstallCommands(Properties p, Path newUMInstallerJarPath, Path newJavaPath, String alreadyCompletedPrePostClassName) {

        String homeDir = p.getProperty("home");
        String updateConfDir = p.getProperty("updateconf.dir", "conf");
        // The mode property is "true" for the GUI and anything else for the console.
        boolean isGui = Boolean.parseBoolean(p.getProperty("mode"));
        // isUMScriptUpgraded turns on the Windows quoting done by getQuote and the outer quote
        // pair around the whole command.
        boolean isUMScriptsUpgraded = Boolean.parseBoolean(p.getProperty("isUMScriptUpgraded", "false"));
        List<String> commandList = new ArrayList<>();

        Path javaPath;
        if (newJavaPath != null) {
            javaPath = newJavaPath;
        } else {
            // Without an explicit Java path, the child uses the java launcher of the JVM running
            // this code.
            javaPath = Paths.get(System.getProperty("java.home"), "bin", "java");
        }
        // In console mode with upgraded scripts and a Windows home containing whitespace, an extra
        // opening quote goes before the java path. The matching closing quote is appended later to
        // the last argument (the completed class name or the skip.prevalidation value), so the
        // single string that executeProcess hands to cmd /c is wrapped as a whole.
        commandList.add((((!isGui) && isUMScriptsUpgraded) && containsSpaceInWindows(homeDir) ? "\"" : "") + getQuote(isGui, javaPath.toString(), isUMScriptsUpgraded));
        commandList.add("-cp");
        RuntimeMXBean rmb = ManagementFactory.getRuntimeMXBean();
        // With a new jar, the classpath is rebuilt. Entries under folders listed for loading are
        // dropped, the installer jar entry is swapped for the new jar, and every jar under each
        // home/<folder>_new is appended.
        if (newUMInstallerJarPath != null) {
            StringBuilder newClassPath = new StringBuilder();
            List<String> jarsForLoading = getJarFoldersForLoading(p);
            for (String jarFile : rmb.getClassPath().split(File.pathSeparator)) {
                // For example, with load.jarFolders.after.upgrade=lib/ext and home/lib/ext_new
                // present, any entry containing lib/ext (lib\ext on Windows) is left out here.
                if (!isContains(jarFile, jarsForLoading)) {
                    if (newClassPath.length() != 0) {
                        newClassPath.append(File.pathSeparatorChar);
                    }
                    // The substring test also matches an entry already ending in the "_new" name,
                    // and that entry is replaced by the given path too.
                    if (jarFile.contains(INSTALLER_JAR_NAME)) {
                        jarFile = newUMInstallerJarPath.toString();
                    }
                    newClassPath.append(getQuote(isGui, jarFile, isUMScriptsUpgraded));
                }
            }

            // The replacement jars come from a recursive scan of home/<folder>_new, in the order
            // File.listFiles returns them.
            for (String jarFolder : jarsForLoading) {
                List<String> jars = getJarFiles(Paths.get(homeDir, jarFolder + "_new"));
                for (String jar : jars) {
                    newClassPath.append(File.pathSeparatorChar);
                    newClassPath.append(getQuote(isGui, jar, isUMScriptsUpgraded));
                }
            }
            commandList.add(newClassPath.toString());
        } else {
            // Without a new jar the current classpath is reused unchanged, quoted as one argument
            // when quoting applies.
            commandList.add(getQuote(isGui, rmb.getClassPath(), isUMScriptsUpgraded));
        }
        // Carries the launching JVM's options, such as -Xmx or -D settings, into the child,
        // quoting each one separately.
        List<String> argList = new ArrayList<>(rmb.getInputArguments());
        for (int i = 0; i < argList.size(); i++) {
            String argCommand = argList.get(i);
            argList.set(i, getQuote(isGui, argCommand, isUMScriptsUpgraded));
        }
        LOGGER.log(Level.INFO, "Formatted command list :: {0}", argList);
        commandList.addAll(argList);

        commandList.add("com.adventnet.tools.update.installer.UpdateManager");
        commandList.add("-u");
        commandList.add(getQuote(isGui, updateConfDir, isUMScriptsUpgraded));
        commandList.add("-h");
        commandList.add(getQuote(isGui, homeDir, isUMScriptsUpgraded));

        boolean autoUpgrade = false;
        boolean autoApply = false;
        // If the loaded UpdateManager class lacks these methods, NoSuchMethodError leaves both
        // flags false, so the command later falls into the plain "-option i" branch.
        try {
            autoUpgrade = UpdateManager.isInvokedFromAutoUpgrade();
            autoApply = UpdateManager.isInvokedForAutoApplyOfPatches();
        } catch (NoSuchMethodError e) {
            LOGGER.log(Level.WARNING, " {0} .Reason :: API's like UpdateManager.isInvokedFromAutoUpgrade() and UpdateManager.isInvokedForAutoApplyOfPatches() were introduced from UPDATE_MANAGER_2021 version, " + "when trying to upgrade from version less than UPDATE_MANAGER_2021 this NSM error will occur.", e.getMessage());
        }
        String patchPath;
        if (isGui) {
            commandList.add("-cgui");
        } else {
            commandList.add("-c");
        }
        // getPatchPath may be absent from the loaded UpdateManager class. The patch path then
        // comes from the GUI frame in GUI mode, or from the command-line helper in console mode.
        try {
            patchPath = UpdateManager.getPatchPath();
        } catch (NoSuchMethodError e) {
            LOGGER.log(Level.WARNING, " {0} .Reason :: #UpdateManager.getPatchPath() was introduced from UPDATE_MANAGER_2021 version, " + "when trying to upgrade from version less than UPDATE_MANAGER_2021 this NSM error will occur.", e.getMessage());
            if (isGui) {
                InstallUI ins = ((InstallUI) UpdateManagerUtil.getParent());
                UpdateManagerUI uui = (UpdateManagerUI) ins.getTopFrame();
                patchPath = uui.getPPMPath();
            } else {
                patchPath = UpdateManagerUtil.getCMDPatchPath();
            }
        }
        // This is the version of the installer jar currently on the classpath, not of the new jar.
        long updateManagerVersion = getUpdateManagerVersion(getExistingUMInstallerJarPath(p));
        // Readme options are passed only for versions from 2043 on, excluding 2100: 2045 passes
        // them, while 2040 and 2100 do not. Each option is added only when its value is non-null.
        if (updateManagerVersion >= 2043 && updateManagerVersion != 2100) {
            String readmeVersion = UpdateManager.getReadmeVersion();
            String readmeEdition = UpdateManager.getReadmeEdition();
            if (readmeVersion != null) {
                commandList.add("-readmeVersion");
                commandList.add(readmeVersion);
            }
            if (readmeEdition != null) {
                commandList.add("-readmeEdition");
                commandList.add(readmeEdition);
            }
        }
        // From version 2039 on, migration states held by StateKeeper go to the child through a
        // file in the patch backup dir. An existing file is reused without being rewritten, and a
        // write failure aborts building the command with a RuntimeException.
        if (updateManagerVersion > 2038) {
            if (StateKeeper.isStatesSet()) {
                Path migrationState = Paths.get(getPatchBackupDir(p), "migrationStates.ser");
                if (!Files.exists(migrationState)) {
                    try {
                        StateKeeper.writeToFile(migrationState.toString());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                commandList.add("-migrationStates");
                commandList.add(getQuote(isGui, migrationState.toString(), isUMScriptsUpgraded));
            }
        }

        commandList.add("-ppmPath");
        commandList.add(getQuote(isGui, patchPath, isUMScriptsUpgraded));
        // Without auto upgrade or auto apply, the re-invoked UpdateManager goes straight to the install option.
        if (!autoUpgrade && !autoApply) {
            // "i" selects the install option directly in the re-invoked UpdateManager.
            commandList.add("-option");
            commandList.add("i");
        } else {
            // Auto-upgrade adds -au and the compatibility verifier class after -pcv, and
            // auto-apply adds -a. Either mode also passes the count of patches applied so far, so
            // the child can continue from it.
            try {
                if (autoUpgrade) {
                    commandList.add("-au");
                    commandList.add("-pcv");
                    commandList.add(UpdateManager.patchesCompatibilityVerifierImplementationClass());
                }
                if (autoApply) {
                    commandList.add("-a");
                }
                commandList.add("-alreadyAppliedPatchesCount");
                commandList.add("" + UpdateManager.getSuccessfullyAppliedPatchesCount());
            } catch (NoSuchMethodError nsm) {
                LOGGER.log(Level.WARNING, " {0} .Reason :: API's like UpdateManager.patchesCompatibilityVerifierImplementationClass() and UpdateManager.getSuccessfullyAppliedPatchesCount() were introduced from UPDATE_MANAGER_2021 version, " + "when trying to upgrade from version less than UPDATE_MANAGER_2021.", nsm.getMessage());
            }
        }

        try {
            // Lets the child skip prevalidation when this run has already recorded it as
            // completed.
            if (Boolean.parseBoolean(UpdateManager.getProductStat("prevalidation.completed"))) {
                commandList.add("-skip.prevalidation");
                commandList.add("true");
            }
            // Without upgraded scripts, the class currently in progress is passed to the child as
            // already completed.
            if (isUMScriptsUpgraded == false) {
                commandList.add("-alreadyCompletedPrePostClassName");
                commandList.add(UpdateManager.getUpdateState().getCurrentPrePostClassInProgress());
            } else {
                // With upgraded scripts, the pre-install class listed before the current one is
                // passed instead. For classes A, B, C with C in progress, B is passed. With A in
                // progress the lookup gives null and nothing is added.
                String classBeforeUMPreInvoke = getClassBeforeUMPreInvoke(UpdateManager.getUpdateState().getCurrentPrePostClassInProgress(), p.getProperty("context"));
                if (classBeforeUMPreInvoke != null) {
                    if (!classBeforeUMPreInvoke.equals(UpdateManager.getUpdateState().getCurrentPrePostClassInProgress())) {
                        commandList.add("-alreadyCompletedPrePostClassName");
                        // This trailing quote closes the opening quote placed before the java
                        // path.
                        commandList.add(classBeforeUMPreInvoke + ((!isGui && containsSpaceInWindows(homeDir)) ? "\"" : ""));
                    }
                }
            }
            // Without a completed class argument, the skip.prevalidation value is the last argument and carries the closing quote.
            if (isUMScriptsUpgraded && !commandList.contains("-alreadyCompletedPrePostClassName")) {
                int listIndex = commandList.indexOf("-skip.prevalidation");
                if (listIndex != -1) {
                    commandList.set(listIndex + 1, "true" + ((!isGui && containsSpaceInWindows(homeDir)) ? "\"" : ""));
                }
            }

        } catch (NoSuchMethodError nsm) {
            LOGGER.log(Level.WARNING, "NoSuchMethodError : {0}", nsm.getMessage());
        }
        // Fallback when no completed class was added and the caller named one. The name is looked
        // up in Patch/<version>/inf.xml, one level above the backup dir, and passed in the
        // spelling used there.
        if (commandList.contains("-alreadyCompletedPrePostClassName") == false && alreadyCompletedPrePostClassName != null) {
            String classNameEntryInInfXml = null;
            Path infXmlFilePath = Paths.get(getPatchBackupDir(p), "..", "inf.xml");
            XmlData infXmlData = (new XmlParser(infXmlFilePath.toString())).getXmlData();
            Object context = p.getProperty("context");
            UpdateData ud = (UpdateData) infXmlData.getContextTable().get(context);
            // The pre/post install arrays hold four values per class, and the class name is the
            // first of each group, hence the step of 4.
            Object[] preInstallClasses = ud.getPreInstallArray();
            if (preInstallClasses.length != 0) {
                for (int i = 0; i < preInstallClasses.length; i += 4) {
                    String className = (String) preInstallClasses[i];
                    // Compared as binary names, so an entry such as com/x/Pre.class matches a
                    // caller value of com.x.Pre.
                    className = convertToBinaryName(className);
                    if (className.equals(alreadyCompletedPrePostClassName)) {
                        classNameEntryInInfXml = (String) preInstallClasses[i];
                        break;
                    }
                }
            }
            // Post-install classes are searched only when no pre-install class matched.
            if (classNameEntryInInfXml == null) {
                Object[] postInstallClasses = ud.getPostInstallArray();
                if (postInstallClasses.length != 0) {
                    for (int i = 0; i < postInstallClasses.length; i += 4) {
                        String className = (String) postInstallClasses[i];
                        className = convertToBinaryName(className);
                        if (className.equals(alreadyCompletedPrePostClassName)) {
                            classNameEntryInInfXml = (String) postInstallClasses[i];
                            break;
                        }
                    }
                }
            }
            if (classNameEntryInInfXml != null) {
                if (isUMScriptsUpgraded == false) {
                    commandList.add("-alreadyCompletedPrePostClassName");
                    commandList.add(classNameEntryInInfXml);
                } else {
                    // Same rule as above: with upgraded scripts, the preceding pre-install class
                    // is passed, and only when it differs from the matched one.
                    String classBeforeUMPreInvoke = getClassBeforeUMPreInvoke(classNameEntryInInfXml, p.getProperty("context"));
                    if (classBeforeUMPreInvoke != null) {
                        if (!classBeforeUMPreInvoke.equals(classNameEntryInInfXml)) {
                            commandList.add("-alreadyCompletedPrePostClassName");
                            commandList.add(classBeforeUMPreInvoke);
                        }
                    }
                }
            }

        }
        return commandList;
    }

    /**
     * Checks if the given jar entry is present in the list of jar entries passed.
     * @param jarFile jarFile path to be verified
     * @param jarsForLoading jars entries to be verified from
     *
     * @return {@code true} if jar path present in jars list
     *         or {@code false}
     */
    static boolean isContains(String jarFile, List<String> jarsForLoading) {
        for (String jar : jarsForLoading) {
            // Folder names are written with "/" in the property, but Windows classpath entries use
            // backslashes, so they are converted before matching.
            if (OSCheckUtil.isWindowsPlatform()) {
                jar = jar.replace("/", "\\");
            }
            // Substring match: a folder "lib" matches any entry containing "lib" anywhere in its
            // path.
            if (jarFile.contains(jar)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns list of jar files from a folder.
     * @param folder folder to iterate
     * 
     * @return {@link List} of jar paths available in a folder
     */
    private static List<String> getJarFiles(Path folder) {
        List<String> jarFiles = new ArrayList<>();
        // listFiles returns null for a missing folder or a non-directory, which gives an empty
        // list instead of an exception.
        File[] fileList = folder.toFile().listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    // Recurses into subfolders, so jars at any depth are collected; only names
                    // ending in ".jar" are kept.
                    jarFiles.addAll(getJarFiles(file.toPath()));
                } else {
                    if (file.getName().endsWith(".jar")) {
                        jarFiles.add(file.toPath().toString());
                    }
                }
            }

        }
        return jarFiles;
    }

    /**
     * Lists the jar folders named in load.jarFolders.after.upgrade whose "_new" folder exists under home.
     * These are used for class loading after the upgrade of the old update manager jars.
     * @param properties Properties of UpdateManager
     * @return {@link List} of jar folder for class loading
     *         or empty {@code List}
     */
    static List<String> getJarFoldersForLoading(Properties properties) {
        List<String> jarFolderList = new ArrayList<>();
        if (properties.containsKey("load.jarFolders.after.upgrade")) {
            String jarFolderString = properties.getProperty("load.jarFolders.after.upgrade");
            if (jarFolderString != null && !jarFolderString.trim().isEmpty()) {
                // Entries are used exactly as written, without trimming, so "lib, ext" checks for
                // a folder named " ext_new".
                String[] jarFolders = jarFolderString.split(",");
                if (jarFolders != null) {
                    for (String jar : jarFolders) {
                        // A folder is kept only when home/<folder>_new exists on disk at the time
                        // of the call.
                        if (Files.exists(Paths.get(properties.getProperty("home"), jar + "_new"))) {
                            jarFolderList.add(jar);
                        }
                    }
                }
            }
        }
        return jarFolderList;
    }

    /**
     * Returns the pre-install class listed just before the given one,
     * or the last listed class if the given one is not found.
     */
    private static String getClassBeforeUMPreInvoke(String currentPrePostClassInProgress, String context) {
        String className = null;
        // Uses the patch data already loaded by UpdateManagerUtil, not inf.xml on disk; without
        // it, or without an entry for the context, the result is null.
        XmlData xmlData = UpdateManagerUtil.getXmlData();
        if (xmlData != null) {
            UpdateData updateData = (UpdateData) xmlData.getContextTable().get(context);
            if (updateData != null) {
                Object[] preInstallArray = updateData.getPreInstallArray();
                if (preInstallArray != null && preInstallArray.length != 0) {
                    // Walks the class names in steps of 4 and remembers the last one seen. For
                    // names A, B, C: B in progress gives A, A gives null, and an unknown name
                    // gives C. Names are compared exactly, with no binary-name conversion.
                    for (int i = 0; i < preInstallArray.length; i += 4) {
                        String preInstallClass = (String) preInstallArray[i];
                        if (preInstallClass.equals(currentPrePostClassInProgress)) {
                            return className;
                        } else {
                            className = preInstallClass;
                        }
                    }
                }
            }
        }
        return className;
    }

    private static String getQuote(boolean isGui, String path, boolean isUMScriptsUpgraded) {
        // Wraps the value in quotes only in console mode on Windows with upgraded scripts and
        // whitespace in the value. For example, C:\Program Files\app becomes "C:\Program
        // Files\app".
        if ((!isGui) && containsSpaceInWindows(path) && isUMScriptsUpgraded) {
            return "\"" + path + "\"";
        }
        return path;
    }

    private static boolean containsSpaceInWindows(String path) {
        if (OSCheckUtil.isWindowsPlatform() && path != null && !(path.trim().isEmpty())) {
            // True when the trimmed value contains any whitespace character; outside Windows, and
            // for null or blank values, the result is always false.
            return !path.trim().matches("\\S+");
        } else {
            return false;
        }

    }

    /**
     * Converts name of class to binary name
     * @param className name of class to convert
     * 
     * @return converted class name
     */
    private static String convertToBinaryName(String className) {
        // 6 is the length of ".class". For example, com/a/B.class becomes com.a.B and com\a\B
        // becomes com.a.B.
        if (className.endsWith(".class")) {
            className = className.substring(0, className.length() - 6);
        }
        if (className.contains("/")) {
            className = className.replaceAll("/", ".");
        }
        if (className.contains("\\")) {
            // replaceAll takes a regex, so the four-backslash literal matches one backslash.
            className = className.replaceAll("\\\\", ".");
        }
        return className;
    }

    /**
     * Runs the command built by getReInvokePatchInstallCommands and returns the child's exit code.
     * In console mode on Windows with upgraded scripts, the arguments are joined with spaces and
     * run as one cmd /c string; otherwise they go to ProcessBuilder as separate arguments.
     */
    public static int executeProcess(List<String> executeCommands, Properties p) {
        boolean isUMScriptsUpgraded = Boolean.parseBoolean(p.getProperty("isUMScriptUpgraded", "false"));
        List<String> commands = new ArrayList<>();
        boolean mode = Boolean.parseBoolean(p.getProperty("mode"));
        StringBuilder commandToString = null;
        if (isUMScriptsUpgraded && (mode == false) && OSCheckUtil.isWindowsPlatform()) {
            commands.add("cmd");
            commands.add("/c");
            commandToString = new StringBuilder();
            for (String command : executeCommands) {
                commandToString.append(command).append(" ");
            }
        }
        if (commandToString != null) {
            commands.add(commandToString.toString().trim());
        } else {
            commands.addAll(executeCommands);
        }
        LOGGER.log(Level.INFO, "Going to execute :: {0}", commands);
        Process proc = null;
        int returnValue = 0;
        Map<String, Integer> javaVersion = getJavaVersion();
        ProcessBuilder pb = new ProcessBuilder(commands);
        // An unreadable version counts as supported. Otherwise: majors above 8 yes, 7 from update
        // 60, and 8 with any update or update 0 with build 110 or later. For example, 1.8.0_45-b14
        // is supported and 1.7.0_55-b13 is not.
        boolean isInheritIOSupported = javaVersion.isEmpty() ? true : javaVersion.get("majorVersion") > 8 || (javaVersion.get("majorVersion") == 7 && javaVersion.get("updateVersion") >= 60) || (javaVersion.get("majorVersion") == 8 && ((javaVersion.get("updateVersion") == 0 && javaVersion.get("buildVersion") >= 110) || (javaVersion.get("updateVersion") > 0)));
        // Outside Windows the child always shares this console. On Windows without inheritIO
        // support, dumpProcess drains the child's output streams on separate threads so they do
        // not fill up.
        if (!IS_WINDOWS || isInheritIOSupported) {
            pb = pb.inheritIO();
        }
        try {
            proc = pb.start();
            if (IS_WINDOWS && !isInheritIOSupported) {
                UpgradeHelper.dumpProcess(proc, true);
            }
            // With upgraded scripts the parent JVM exits right after spawning the child, so the
            // method never returns in that case.
            if (isUMScriptsUpgraded) {
                ConsoleOut.println("As the updateManager scripts are upgraded, the process is spawned. Press \"Enter\" or \"Ctrl+C\" to exit after upgrade process is completed.");
                LOGGER.log(Level.INFO, "As process is spawned in cmd for upgrading scripts, going to exit parent jvm");
                System.exit(0);
            }
            if (Boolean.parseBoolean(p.getProperty("mode"))) {
                // In GUI mode a background thread waits this many seconds (default 3) and then
                // closes the old window while the child starts.
                final int sleepTimeInSeconds = Integer.parseInt(p.getProperty("um.oldui.close.waittime.inseconds", "3"));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(sleepTimeInSeconds * 1000);
                            // Special case for installed version 2032 under auto-apply. If the
                            // pre/post class in progress is a UMPreInvoke, the old JVM exits at
                            // once instead of only closing its window.
                            if(getUpdateManagerVersion(getExistingUMInstallerJarPath(p)) == 2032 && UpdateManager.isInvokedForAutoApplyOfPatches()) {
                                try{
                                    String prePostClassInProgress = UpdateManager.getUpdateState().getCurrentPrePostClassInProgress();
                                    if(prePostClassInProgress != null) {
                                        try {
                                            // UMPreInvoke is loaded through the context loader
                                            // first, so the instanceof check below refers to the
                                            // same class.
                                            Thread.currentThread().getContextClassLoader().loadClass(UMPreInvoke.class.getName());
                                            Object prePostClassInstance = Thread.currentThread().getContextClassLoader().loadClass(UpgradeHelper.convertToBinaryName(prePostClassInProgress)).getDeclaredConstructor().newInstance();
                                            if (prePostClassInstance instanceof UMPreInvoke) {
                                                LOGGER.log(Level.INFO, "As the Existing UM version is 2032 and UMPreInvoke is invoked via AutoApply, old UM is exited to restrict post apply actions of AutoApplyPatches from executing");
                                                System.exit(0);
                                            }
                                        } catch (InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException | ClassNotFoundException | NoClassDefFoundError e) {
                                            LOGGER.log(Level.SEVERE, e.getMessage(), e);
                                        }
                                    }
                                } catch(NoSuchMethodError nsm) {
                                    LOGGER.log(Level.SEVERE, nsm.getMessage(), nsm);
                                }
                            }
                            disposeTheUI();
                        } catch (InterruptedException ie) {
                            LOGGER.log(Level.SEVERE, ie.getMessage(), ie);
                        }
                    }
                }, "ClosingOldUI").start();
            }
            // Closing the context URLClassLoader releases its open jar files while the child runs;
            // classes already loaded stay usable.
            ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();
            if (currentContextClassLoader instanceof URLClassLoader) {
                try {
                    ((URLClassLoader) currentContextClassLoader).close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            // Blocks until the child ends; its exit code becomes the return value.
            returnValue = proc.waitFor();
        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (proc != null) {
                // Runs on normal and exceptional exits; the value from exitValue here is the one
                // returned.
                proc.destroy();
                returnValue = proc.exitValue();
            }
        }
        return returnValue;
    }

    private static Map<String, Integer> getJavaVersion() {
        Map<String, Integer> javaVersionMap = new HashMap<>();
        try {
            // Splits on ".", "_" and "-b". For example, 1.8.0_292-b10 gives [1,8,0,292,10], read
            // as major 8, update 292, build 10, and 1.8.0-b132 gives update 0, build 132. 11.0.2
            // returns only major 11.
            String[] currentJavaVersion = System.getProperty("java.runtime.version").split("\\.|_|-b");
            int majorVersion = Integer.parseInt(currentJavaVersion[0]) > 8 ? Integer.parseInt(currentJavaVersion[0]) : Integer.parseInt(currentJavaVersion[1]);
            javaVersionMap.put("majorVersion", majorVersion);
            if (majorVersion > 8) {
                return javaVersionMap;
            }
            javaVersionMap.put("buildVersion", currentJavaVersion.length == 5 ? Integer.parseInt(currentJavaVersion[4]) : Integer.parseInt(currentJavaVersion[3]));
            javaVersionMap.put("updateVersion", currentJavaVersion.length == 5 ? Integer.parseInt(currentJavaVersion[3]) : Integer.parseInt(currentJavaVersion[2]));
        } catch (Exception e) {
            // Any parse failure gives an empty map, which executeProcess treats as inheritIO being
            // supported.
            return Collections.emptyMap();
        }
        return javaVersionMap;
    }
    /**
     * Evaluated once at class initialization; containsSpaceInWindows and isContains query the
     * platform on each call instead.
     */
    private static final boolean IS_WINDOWS = OSCheckUtil.isWindowsPlatform();

    /**
     * Drains one child stream line by line until it ends, either printing each line to the console
     * or logging it.
     */
    private static class ProcessWriter extends Thread {

        BufferedReader br;
        boolean printInConsole;

        public ProcessWriter(BufferedReader br, boolean printInConsole) {
            this.br = br;
            this.printInConsole = printInConsole;
        }

        @Override
        public void run() {
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    if (printInConsole) {
                        // Each console line is printed with a leading CRLF instead of a trailing
                        // line break.
                        ConsoleOut.print("\r\n" + line);
                    } else {
                        LOGGER.info(line);
                    }
                }
            } catch (IOException ioe) {
                LOGGER.severe(ioe.getMessage());
            }
        }
    }
    
    /**
     * Dump the details of the process in console or log
     * @param p process to dump
     * @param printInConsole boolean value to print the details in console
     */
    public static void dumpProcess(Process p, boolean printInConsole) {
        // Standard output follows the flag, while standard error always goes to the log; both
        // threads start at once so neither pipe blocks the child.
        ProcessWriter outputWriter = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getInputStream())), printInConsole);
        ProcessWriter errorWriter = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getErrorStream())), false);
        outputWriter.start();
        errorWriter.start();
    }

    private static void disposeTheUI() {
        // Assumes the GUI setup, where the installer dialog's parent is the main UpdateManagerUI
        // frame; the frame is disposed first, then the dialog.
        InstallUI iu = ((InstallUI) UpdateManagerUtil.getParent());
        ((UpdateManagerUI) iu.getParent()).dispose();
        iu.dispose();
    }
    
    public static void halt(int status){
        // Runtime.halt stops the JVM at once without running shutdown hooks, unlike System.exit.
        Runtime.getRuntime().halt(status);
    }

    /**
     * Reads inf.xml from the patch archive and asks ApplyPatch whether that patch version is
     * already installed under the home directory.
     */
    public static boolean isPatchAppliedSuccessfully(Path patchFilePath,String updateConfDir){
        XmlData infXmlData = getinfXmlData(patchFilePath.toString());
        ArrayList contexts=new ArrayList();
        Hashtable contextTable = infXmlData.getContextTable();
        Enumeration keys = contextTable.keys();
        // If any context key equals "NoContext", only that context is checked; otherwise the
        // sub-product named by the update conf dir is checked.
        while (keys.hasMoreElements()) {
            if((keys.nextElement()).equals("NoContext")){
                contexts.add("NoContext");
            }
        }
        if(contexts.isEmpty())
        contexts.add(UpdateManager.getSubProductName(updateConfDir));
        
        ApplyPatch applyPatch = new ApplyPatch(contexts, UpdateManagerUtil.getHomeDirectory(), infXmlData.getPatchVersion(),null, false,null);
        return applyPatch.isPatchAlreadyInstalled();
    }
    /**
    * It's return the infXmlData Data from the Given patch path
    * @param patchFilePath patchFilePath to extract inf.xml
    * 
    * @return the extracted inf.xml data
    */
    public static XmlData getinfXmlData(String patchFilePath) {
        // Both the archive and the entry stream are closed by try-with-resources after parsing
        // finishes, and an IOException is rethrown wrapped in IllegalArgumentException.
        try (ZipFile patchZipFile = new ZipFile(patchFilePath)) {
            ZipEntry infEntry = patchZipFile.getEntry("inf.xml");
            try (InputStream is = patchZipFile.getInputStream(infEntry);) {
                return new XmlParser(is).getXmlData();
            }
        } catch (IOException ioe) {
            throw new IllegalArgumentException(ioe);
        }
    }
}
