/*
 * Checks whether the server's bundled JRE meets an expected version. When it is older, the code
 * fetches a new JRE archive, extracts it into jre_new under the server home, and re-runs the patch
 * install as a child process on that new java. install drives the whole path: it probes the
 * version, finds the archive (a PreInstall bundle, a download, or a file name the user enters),
 * extracts it with a 7za binary, unpacks .pack.gz files, checks the extracted version, writes
 * touch files and starts the child run. revert writes a touch file and edits startup scripts and
 * wrapper config, so the jreCorrector scripts act on those markers at the next launch. The version
 * strings and the GUI or console mode live in instance fields that install sets and later helpers
 * read, so install must run first.
 */
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManager;
import com.adventnet.tools.update.installer.UpdateManagerUI;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.OSCheckUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

/**
 * Class for bundling JRE in server.
 */
public class JREUpdator implements PrePostProcessInterface {
    
    private static final Logger LOGGER = Logger.getLogger(JREUpdator.class.getName());
    
    /**
     * Key in the install Properties that holds the JRE version to require. When it is absent, the
     * existing version is used, so both versions are equal and the update is skipped.
     */
    private static final String EXPECTED_VERSION = "expected_version";

    /**
     * Touch-file names that revert creates in the server home. The jreCorrector script text
     * written in this class checks for them; for example, clean_new_jre leads to removing jre_new
     * and then the touch file itself. install deletes both at its start so that a marker left from
     * an earlier run isn't acted on.
     */
    private static final String CLEAN_NEW_JRE = "clean_new_jre";
    private static final String USE_OLD_JRE = "use_old_jre";
    
    /**
     * Both are set in install. validateExtractedJREVersion reads expectedVersion and getConnection
     * reads existingVersion, so each is null if those run without install having run first.
     */
    private String expectedVersion, existingVersion;
    /**
     * install overwrites this from the "mode" property. Boolean.valueOf gives true only for the
     * text "true" in any letter case, so a missing mode means console output and console input.
     */
    private boolean isPPMInvokedUsingGUI = true;
    
    /**
     * Platform flags computed once at class load. They choose path layouts (Contents/Home on Mac),
     * script types, tool names and download-link keys throughout the class.
     */
    protected static final boolean IS_WINDOWS = OSCheckUtil.isWindowsPlatform();
    protected static final boolean IS_MAC = OSCheckUtil.isMacPlatform();
    protected static final boolean IS_64BIT_ARCHITECTURE = OSCheckUtil.is64BitArchitecture();
    
    /**
     * Returns 1 when no update is needed and 9 when an exception escapes the update steps. On the
     * update path it ends by passing the child process's exit value to UpgradeHelper.halt. The
     * steps depend on their order: extraction comes before unpacking, validation comes before the
     * touch files, and jre.lock exists only while the child runs.
     */
    @Override
    public final int install(Properties prop) {
        LOGGER.log(Level.INFO, "Entering into JREUpdator :: install");
        
        String downloadlink, jreZip,
               serverHome = prop.getProperty("home");
        
        // Delete the touch files use_old_jre and clean_new_jre
        (new File(serverHome, USE_OLD_JRE)).delete();
        (new File(serverHome, CLEAN_NEW_JRE)).delete();
        
        try {
            // Runs the java binary in jre_new if that folder exists, otherwise the one in jre, and
            // parses its version. The running JVM's java.version only decides whether -fullversion
            // or -version is used and which token of the output holds the version.
            existingVersion = getJavaVersion(prop, System.getProperty("java.version"));
            
            if (isJREVersionAboveEight(System.getProperty("java.version")) && existingVersion.indexOf("-") != -1) {    // Strip the suffix from the first '-' of the version
                existingVersion = existingVersion.substring(0, existingVersion.indexOf("-"));
            }
        }
        catch (IOException | InterruptedException e) {
            LOGGER.log(Level.WARNING, "Some exception is thrown while getting the jre version. So setting the java version taken from System.getProperty ");
            existingVersion = System.getProperty("java.version");
        }
        
        LOGGER.log(Level.INFO, "Existing JRE version : {0}", existingVersion);
        
        // When the property is missing, this default gives isJREUpdated two equal strings, so the
        // whole update block is skipped.
        expectedVersion = prop.getProperty(EXPECTED_VERSION, existingVersion);
        LOGGER.log(Level.INFO, "Expected JRE version : {0}", expectedVersion);
        
        isPPMInvokedUsingGUI = Boolean.valueOf(prop.getProperty("mode"));
        
        // To validate the expected JRE version to existing JRE version
        if (!isJREUpdated(existingVersion, expectedVersion)){ // JRE is not updated
            // Entered when the existing version is older than the expected one, and also when
            // existingVersion is null or empty.
            try {
                String msg, newJreZipPath;
                
                String backupDir = UpgradeHelper.getPatchBackupDir(prop);
                // Looks for an archive shipped in the patch backup's PreInstall/jre_new folder,
                // trying .7z first and then .zip. The path comes back whether or not the file
                // exists, so the exists check below decides which branch runs.
                String bundledJREPath = getbundledJREPath(backupDir);
                
                if (new File(bundledJREPath).exists()) {    // If new JRE is found inside PreInstall folder then the value will be the path of that JRE 
                    newJreZipPath = bundledJREPath;
                }
                else {
                    // The link comes from a property keyed by OS and word size, e.g. linux_64.
                    downloadlink = getDownloadlink(prop);

                    if (downloadlink == null) {
                        msg = "Jre download link is not provided.";
                        // Each error path here shows its message in the current mode, as a dialog
                        // or a console line, and then calls UpgradeHelper.halt(1).
                        showErrorMessage(msg);
                        UpgradeHelper.halt(1);
                    }

                    // getConnection can replace the JVM-wide default HTTPS socket factory and
                    // hostname verifier. The current defaults are saved here and restored on both
                    // branches below.
                    HostnameVerifier defaultHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

                    if (!urlReachable(downloadlink)){ // If JRE url is not reachable
                        // When the link can't be reached, the user is asked to fetch the file by
                        // hand into the server home and enter its name. A cancelled dialog gives
                        // null and an empty console line gives "", and both are rejected next.
                        jreZip = getDownloadedFileName(downloadlink, prop.getProperty("home"));
                        HttpsURLConnection.setDefaultHostnameVerifier(defaultHostNameVerifier);
                        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);

                        if (jreZip == null || (jreZip!=null && jreZip.length() ==0)){
                            msg = "The provided downloaded file name is wrong. The Patch cannot be applied until the JAVA is upgraded";
                            showErrorMessage(msg);
                            UpgradeHelper.halt(1);
                        }
                    }
                    else {  //JRE Url is reachable 
                        try {
                            // download opens its own connection, so any defaults that the
                            // reachability check installed are still in effect while it runs. The
                            // finally block restores them even if the download throws.
                            jreZip = download(prop, downloadlink);
                        }
                        finally {
                            HttpsURLConnection.setDefaultHostnameVerifier(defaultHostNameVerifier);
                            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
                        }
                    }
                    // resolve returns an absolute argument unchanged, so the path from download
                    // passes through as is. A bare name typed by the user is placed in the server
                    // home.
                    newJreZipPath = Paths.get(serverHome).resolve(jreZip).toString();
                }

                if (!new File(newJreZipPath).exists()) {
                    msg = "The compressed file of latest JRE, \"" + newJreZipPath + "\" doesn't exist.";
                    showErrorMessage(msg);
                    UpgradeHelper.halt(1);
                }
                
                // Extraction replaces jre_new, and unpacking then turns the .pack.gz files inside
                // it into jars. copyFiles is a hook that does nothing in this class.
                unZip(prop, newJreZipPath);
                unPackFiles(prop);
                copyFiles();
                
                LOGGER.log(Level.INFO, "Going to delete the jre zip file :: {0}", newJreZipPath);
                
                try {
                    // The archive is deleted as soon as its contents are out. A failed delete is
                    // only logged, and the check after the child run tries once more.
                    Files.delete(Paths.get(newJreZipPath));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
                
                // Checks the java in jre_new against expectedVersion, and calls halt(1) if it
                // falls short.
                validateExtractedJREVersion(prop);
                
                // jre.lock exists only while the child install runs, and the jreCorrector script
                // text in this class skips its work while that file is present. jre_migrated in
                // the backup dir is what makes a later revert act.
                createTouchFiles(prop);
                // Blocks until the child run returns. Its exit value is the one passed to halt at
                // the end.
                int subProcessReturnValue = invokePPM(prop);
                clearTouchFile(prop);
                
                if (Files.exists(Paths.get(newJreZipPath))){
                    LOGGER.log(Level.INFO, "The jre zip file path :: {0}, isDeleted :: {1}", new Object[]{newJreZipPath, Paths.get(newJreZipPath).toFile().delete()});
                }
                
                String patchPath;

                // In GUI mode the patch path comes from the update manager's window, and otherwise
                // from the command-line path. The casts expect the GUI parent to be an InstallUI
                // whose top frame is an UpdateManagerUI.
                if (isPPMInvokedUsingGUI) {
                    InstallUI ins = (InstallUI) UpdateManagerUtil.getParent();  //No I18N
                    UpdateManagerUI uui = (UpdateManagerUI) ins.getTopFrame();
                    patchPath = uui.getPPMPath();
                } 
                else {
                    patchPath = UpdateManagerUtil.getCMDPatchPath();
                }

                // Name of the config directory handed to isPatchAppliedSuccessfully. It is "conf"
                // when the property is not set.
                String updateConfDir = prop.getProperty("updateconf.dir", "conf");
                
                LOGGER.log(Level.INFO, "Patch File Exists :: {0} for file :: {1}", new Object[]{new File(patchPath).exists(), patchPath});

                if (new File(patchPath).exists()) {
                    boolean isPatchAppliedSuccessfully = UpgradeHelper.isPatchAppliedSuccessfully(Paths.get(patchPath), updateConfDir);
                    
                    // If the child run didn't apply the patch, revert writes the touch file and
                    // script edits that jreCorrector uses at the next start.
                    if (!isPatchAppliedSuccessfully) {
                        revert(prop);
                    }
                    else {  //Delete the Patch zip file
                        try{
                            // The patch archive is deleted only for automatic-upgrade or
                            // automatic-apply runs. A manual run keeps the file.
                            if (UpdateManager.isInvokedFromAutoUpgrade() || UpdateManager.isInvokedForAutoApplyOfPatches()){
                                FileUtil.deleteFiles(new String[] {patchPath});
                            }
                        }
                        catch (IOException ioe){
                            LOGGER.severe("Problem while deleting the patch file :: " + patchPath + ". \n" + ioe.getMessage());
                            LOGGER.info("Marking the patch file \"" + patchPath + "\" for deleteOnExit.");
                            // If deletion fails now, the JVM removes the file when it exits
                            // normally.
                            new File(patchPath).deleteOnExit(); // No I18N
                        }
                    }
                }

                UpgradeHelper.halt(subProcessReturnValue);
            } 
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                // Any exception from the update steps is logged and reported as 9. This includes
                // unZip's missing 7za binary and a failed unpack.
                return 9;
            }
        }
        
        LOGGER.log(Level.INFO, "Returning from JREValidator :: install");
        
        return 1; 
    }

    /**
     * Does nothing unless the jre_migrated marker from createTouchFiles is in the patch backup
     * dir, so it acts only after an install reached the child run. It writes one touch file,
     * refreshes the jreCorrector scripts, hooks them into the launch scripts and wrapper config,
     * and deletes the marker last. Any exception is rethrown wrapped in IllegalArgumentException.
     */
    @Override
    public int revert(Properties prprts) {
        LOGGER.log(Level.INFO, "Entering into JREUpdator :: revert");

        try{
            String backupDir = UpgradeHelper.getPatchBackupDir(prprts);
            Path jre_migrated_file_location = Paths.get(backupDir, "jre_migrated");
            File jre_migrated_file = jre_migrated_file_location.toFile();
            if (jre_migrated_file.exists()){
                String touchFileName;
                String serverHome = prprts.getProperty("home");
                String javaHome = System.getProperty("java.home");
                Path newJavaHomePath;
                
                // On Mac the java home inside jre_new is Contents/Home. This matches the layout
                // that unPackFiles and invokePPM try first.
                if (IS_MAC) {
                    newJavaHomePath = Paths.get(serverHome, "jre_new", "Contents", "Home");
                } else {
                    newJavaHomePath = Paths.get(serverHome, "jre_new");
                }
                
                // If this JVM is the one in jre_new, as in the child run, clean_new_jre is written
                // so that jre_new is removed at the next launch. Otherwise use_old_jre is written.
                // File.equals compares the path text, so both paths must have the same form, not
                // only point to the same folder.
                if (new File(javaHome).equals(newJavaHomePath.toFile())) {
                    touchFileName = CLEAN_NEW_JRE;
                }
                else {
                    touchFileName = USE_OLD_JRE;
                }
                
                File touchFile = new File(serverHome, touchFileName);
                // createNewFile leaves an existing file alone and returns false. That result is
                // not checked here.
                touchFile.createNewFile();
                
                LOGGER.log(Level.INFO, "Touch file {0} created :: [{1}]", new Object[] {touchFileName, touchFile.exists()});
                
                // Copies backup versions of the scripts into bin, or patches older copies in
                // place.
                copyJreCorrectorScripts(serverHome, backupDir);
                
                File jreCorrectorBatchFile = Paths.get(serverHome, "bin", "jreCorrector.bat").toFile();
                
                // The setCommonEnv hook is added only when the matching corrector script is in
                // bin, so the added call points at a script that exists.
                if (jreCorrectorBatchFile.exists()) {
                    updatesetCommonEnvBatchFile(serverHome);
                }

                File jreCorrectorShellFile = Paths.get(serverHome, "bin", "jreCorrector.sh").toFile();
                
                if (jreCorrectorShellFile.exists()) {
                    updatesetCommonEnvShellFile(serverHome);
                    updateUpdatemanagerShellFile(serverHome);
                }
                
                
                // The wrapper gets a single prelaunch command chosen by platform in
                // updateWrapperConfFile, so only the script for this platform is checked.
                if(IS_WINDOWS ? jreCorrectorBatchFile.exists() : jreCorrectorShellFile.exists()){
                    updateWrapperConfFile(serverHome);
                }
                
                // Deleted last, so the marker remains if any step above throws.
                Files.delete(jre_migrated_file_location);
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
        
        LOGGER.log(Level.INFO, "Returning from JREValidator :: revert");
        
        return 1;
    }
    
    /**
     * Check and copy JRE corrector scripts from backup or PreInstall directory, if exists.
     */
    private void copyJreCorrectorScripts(String serverHome, String backupDir) throws IOException{
        Path backupShellFileLocation, destinationShellFileLocation;
        File backupShellFile, destinationShellFile;
        
        // The shell and batch scripts are handled separately, each in the same way. A copy in the
        // backup dir wins first, then one under the backup's PreInstall/bin. With neither, the
        // script already in bin is patched in place if it exists.
        backupShellFileLocation = Paths.get(backupDir, "jreCorrector.sh");
        destinationShellFileLocation = Paths.get(serverHome, "bin", "jreCorrector.sh");
        
        backupShellFile = backupShellFileLocation.toFile();
        destinationShellFile = destinationShellFileLocation.toFile();
        
        if (!backupShellFile.exists()){
            backupShellFileLocation = Paths.get(backupDir, "PreInstall", "bin", "jreCorrector.sh");
            backupShellFile = backupShellFileLocation.toFile();
        }
        
        if (backupShellFile.exists()) {
            FileUtil.copyFile(backupShellFile, destinationShellFile);
        }
        else {  //Edit the jre corrector file, if needed
            if (destinationShellFile.exists()) {
                updateJreCorrectorShellFile(destinationShellFileLocation);
            }
        }
        
        Path backupBatchFileLocation, destinationBatchFileLocation;
        File backupBatchFile, destinationBatchFile;
        
        backupBatchFileLocation = Paths.get(backupDir, "jreCorrector.bat");
        destinationBatchFileLocation = Paths.get(serverHome, "bin", "jreCorrector.bat");
        
        backupBatchFile = backupBatchFileLocation.toFile();
        destinationBatchFile = destinationBatchFileLocation.toFile();
        
        if (!backupBatchFile.exists()){
            backupBatchFileLocation = Paths.get(backupDir, "PreInstall", "bin", "jreCorrector.bat");
            backupBatchFile = backupBatchFileLocation.toFile();
        }
        
        if (backupBatchFile.exists()) {
            FileUtil.copyFile(backupBatchFile, destinationBatchFile);
        }
        else {  //Edit the jre corrector file, if needed
            if (destinationBatchFile.exists()) {
                updateJreCorrectorBatchFile(destinationBatchFileLocation);
            }
        }
    }
    
    /**
     * Modifies jreCorrector Shell file if it is an older version.
     * 
     * @param destinationShellFileLocation  Existing jreCorrector Shell file location
     * @throws IOException 
     */
    private void updateJreCorrectorShellFile(Path destinationShellFileLocation) throws IOException{
        File file = destinationShellFileLocation.toFile();
        String content = readFile(file);
        
        // A script that already mentions clean_new_jre is taken as current, so the edits below run
        // at most once per file.
        if (content.contains(CLEAN_NEW_JRE)) {
            return;
        }
        
        // Edit this content in the existing file content
        StringBuilder target = new StringBuilder();
        // The text must match the old script exactly, including indentation. readFile has already
        // turned every line end into \n. If the text isn't found, replace changes nothing.
        target.append("if [ ! -f $SERVER_HOME/jre.lock ]; then\n");
        target.append("    if [ -f $SERVER_HOME/use_old_jre ]; then");

        // With the help of the target content, replace with this string builder
        StringBuilder replacement = new StringBuilder();
        // Adds a clean_new_jre branch ahead of the old use_old_jre test, which becomes an elif.
        // When both touch files exist, clean_new_jre wins.
        replacement.append("if [ ! -f $SERVER_HOME/jre.lock ]; then\n");
        replacement.append("    if [ -f $SERVER_HOME/clean_new_jre ]; then\n");
        replacement.append("        if test -d $SERVER_HOME/jre_new; then\n");
        replacement.append("            rm -rf $SERVER_HOME/jre_new\n");
        replacement.append("        fi\n");
        replacement.append("        rm -rf $SERVER_HOME/clean_new_jre\n");
        replacement.append("    elif [ -f $SERVER_HOME/use_old_jre ]; then");  //No I18N

        content = content.replace(target, replacement);

        // Second edit. The old script removed jre only inside the jre_old test. The replacement
        // removes jre first and then opens the jre_old test, whose remaining body stays as it was.
        target.setLength(0);
        target.append("        if test -d $SERVER_HOME/jre_old; then\n");
        target.append("            if test -d $SERVER_HOME/jre; then\n");
        target.append("                rm -rf $SERVER_HOME/jre\n");
        target.append("            fi\n");
        
        replacement.setLength(0);
        replacement.append("\t    if test -d $SERVER_HOME/jre; then\n");  //No I18N
        replacement.append("            rm -rf $SERVER_HOME/jre\n");  //No I18N
        replacement.append("        fi\n");  //No I18N
        replacement.append("        if test -d $SERVER_HOME/jre_old; then\n");  //No I18N

        content = content.replace(target, replacement);

        // The file is rewritten even when neither target matched. It then has \n line ends and a
        // final newline, both from readFile.
        writeIntoFile(file, content);

        LOGGER.log(Level.INFO, "{0} content has been updated.", file.getAbsolutePath());
    }
    
    /**
     * Modifies jreCorrector batch file if it is an older version.
     * 
     * @param destinationBatchFileLocation  Existing jreCorrector batch file location
     */
    private void updateJreCorrectorBatchFile(Path destinationBatchFileLocation) throws IOException{
        File file = destinationBatchFileLocation.toFile();
        String content = readFile(file);
        
        if (content.contains(CLEAN_NEW_JRE)) {
            return;
        }
        
        // Edit this content in the existing file content
        StringBuilder target = new StringBuilder();
        target.append("IF NOT EXIST \"%SERVER_HOME%\\jre.lock\" (");

        // With the help of the target content, replace with this string builder
        StringBuilder replacement = new StringBuilder();
        // The replacement keeps the jre.lock line, adds an IF for clean_new_jre, and opens an ELSE
        // ( that wraps the whole old body.
        replacement.append(target);
        replacement.append("\n");                                                              //No I18N
        replacement.append("    IF EXIST \"%SERVER_HOME%\\clean_new_jre\" (\n");               //No I18N
        replacement.append("        IF EXIST \"%SERVER_HOME%\\jre_new\" (\n");                 //No I18N
        replacement.append("            rd /S /Q \"%SERVER_HOME%\\jre_new\"\n");               //No I18N
        replacement.append("        )\n");                                                     //No I18N
        replacement.append("        DEL /Q \"%SERVER_HOME%\\clean_new_jre\"\n");               //No I18N
        replacement.append("    ) ELSE (");                                                    //No I18N

        // The ")" appended at the very end balances the added ELSE (. The nesting comes out right
        // when the jre.lock block is the last thing in the file.
        content = content.replace(target, replacement) + ")";

        target.setLength(0);
        target.append("        IF EXIST \"%SERVER_HOME%\\jre_old\" (\n");
        target.append("            IF EXIST \"%SERVER_HOME%\\jre\" (\n");
        target.append("                rd /S /Q \"%SERVER_HOME%\\jre\"\n");
        target.append("            )\n");
        
        // Same reordering as in the shell edit: jre is removed before the jre_old test rather than
        // inside it.
        replacement.setLength(0);
        replacement.append("        IF EXIST \"%SERVER_HOME%\\jre\" (\n");  //No I18N
        replacement.append("            rd /S /Q \"%SERVER_HOME%\\jre\"\n");  //No I18N
        replacement.append("        )\n");  //No I18N
        replacement.append("        IF EXIST \"%SERVER_HOME%\\jre_old\" (\n");  //No I18N

        content = content.replace(target, replacement);

        writeIntoFile(file, content);

        LOGGER.log(Level.INFO, "{0} content has been updated.", file.getAbsolutePath());
    }
    
    /**
     * Replace the given target content in the given file by the given replacement.
     * If the given id is not present in the file content, then it will be edited. Otherwise no change.
     * 
     * @param file          File to be updated.
     * @param target        Content to be replaced.
     * @param replacement   Replacement for the given target content.
     * @param idString       Unique identify string to check already updated content.
     * 
     * @throws IOException If any I/O occurs.
     */
    private void replaceFileContent(File file, String target, String replacement, String idString) throws IOException{
        if (!file.exists()) {
            // The quote is doubled because logging with parameters formats the text through
            // MessageFormat. There a single quote starts quoted text, while '' prints one
            // apostrophe.
            LOGGER.log(Level.SEVERE, "The file \"{0}\" to be edited, doesn''t exists.", file.getCanonicalPath());
            return;
        }

        String fileContent = readFile(file);
        
        // idString works as a marker: once the file contains it, the edit is skipped, so repeated
        // reverts don't stack lines. Every caller here passes "jreCorrector", which the inserted
        // text itself contains.
        if (fileContent.indexOf(idString) == -1) {
            fileContent = fileContent.replace(target, replacement);
            writeIntoFile(file, fileContent);
        }
    }
    
    /**
     * Modifies setCommonEnv batch file to call jreCorrector.bat from setCommonEnv.bat.
     * 
     * @param serverHome server's home
     */
    private void updatesetCommonEnvBatchFile(String serverHome) throws IOException{
        Path setCommonEnvBatchFilePath = Paths.get(serverHome, "bin", "setCommonEnv.bat");
        File setCommonEnvBatchFile = setCommonEnvBatchFilePath.toFile();
        if (! setCommonEnvBatchFile.exists()) return;
        
        // Two forms of the SERVER_HOME line are tried. If the first form (with %~1) is absent, the
        // second is used. If neither is in the file, the replace leaves the content unchanged.
        String target = "set SERVER_HOME=%~dp0%~1\\..";
        String fileContent = readFile(setCommonEnvBatchFile);
        
        if (fileContent.indexOf(target) == -1){
            target = "set SERVER_HOME=%~dp0%\\..";
        }
        
        // The call goes right after SERVER_HOME is set, because every path in the corrector script
        // is built on %SERVER_HOME%.
        StringBuilder replacement = new StringBuilder();
        replacement.append(target);
        replacement.append("\n\n");                                           //No I18N
        replacement.append("call \"%SERVER_HOME%\\bin\\jreCorrector.bat\"");  //No I18N
        
        replaceFileContent(setCommonEnvBatchFile, target, replacement.toString(), "jreCorrector");
    }

    /**
     * Modifies setCommonEnv shell file to call jreCorrector.sh from setCommonEnv.sh.
     * 
     * @param serverHome server's home
     */
    private void updatesetCommonEnvShellFile(String serverHome) throws IOException{
        Path setCommonEnvShellFilePath = Paths.get(serverHome, "bin", "setCommonEnv.sh");
        File setCommonEnvShellFile = setCommonEnvShellFilePath.toFile();
        if (! setCommonEnvShellFile.exists()) return;
        
        // Inserted after the export, so $SERVER_HOME is set before jreCorrector.sh is sourced with
        // ".". Sourcing runs the script in the same shell.
        String target = "export SERVER_HOME";
        
        StringBuilder replacement = new StringBuilder();
        replacement.append(target);
        replacement.append("\n\n");                                   //No I18N
        replacement.append(". $SERVER_HOME/bin/jreCorrector.sh");     //No I18N
        
        replaceFileContent(setCommonEnvShellFile, target, replacement.toString(), "jreCorrector");
    }
    
    /**
     * Add prelaunch command in wrapper.conf/wrapper_linux.conf file.
     * 
     * @param serverHome server's home
     */
    private void updateWrapperConfFile(String serverHome) throws IOException{
        Path wrapperConfFilePath = Paths.get(serverHome, "conf", "wrapper.conf");
        Path wrapperLinuxConfFilePath = Paths.get(serverHome, "conf", "wrapper_linux.conf");
        
        // The prelaunch settings go right after the "# Java Application" line. A file without that
        // line is left as it is.
        String target = "# Java Application";
        
        StringBuilder replacement = new StringBuilder();
        replacement.append(target);
        replacement.append("\n");
        if(IS_WINDOWS){
            replacement.append("wrapper.event.jvm_prelaunch.command.argv.1=..\\bin\\jreCorrector.bat"); // No I18N
        }
        else {
            replacement.append("wrapper.event.jvm_prelaunch.command.argv.1=../bin/jreCorrector.sh"); //No I18N
        }
        replacement.append("\n");
        // The wrapper holds back JVM start until the script ends, for up to 20 seconds. It then
        // continues the launch whatever exit code the script returns.
        replacement.append("wrapper.event.jvm_prelaunch.command.block=TRUE");                       //No I18N
        replacement.append("\n");
        replacement.append("wrapper.event.jvm_prelaunch.command.block.timeout=20");                 //No I18N
        replacement.append("\n");
        replacement.append("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");               //No I18N
        replacement.append("\n");
        replacement.append("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");         //No I18N

        // wrapper.conf is always passed, and replaceFileContent logs and returns if the file is
        // absent. wrapper_linux.conf is edited only when it exists.
        replaceFileContent(wrapperConfFilePath.toFile(), target, replacement.toString(), "jreCorrector");
        
        if (wrapperLinuxConfFilePath.toFile().exists()){
            replaceFileContent(wrapperLinuxConfFilePath.toFile(), target, replacement.toString(), "jreCorrector");
        }
    }
    /*
     * Add a call to jreCorrector.sh after the DIRNAME line of UpdateManager.sh
     */
    private void updateUpdatemanagerShellFile(String serverHome) throws IOException{
        File correctorFile = Paths.get(serverHome, "bin", "jreCorrector.sh").toFile();  //No I18N
        
        if (!correctorFile.exists()) return;
        
        Path updateManagerShellFilePath = Paths.get(serverHome, "bin", "UpdateManager.sh");  //No I18N
        
        String target = "DIRNAME=`dirname $0`";
        
        StringBuilder replacement = new StringBuilder();
        replacement.append(target);
        replacement.append("\n\n");                                   //No I18N
        // The path ./jreCorrector.sh is resolved against the shell's current directory, not the
        // directory held in DIRNAME.
        replacement.append(". ./jreCorrector.sh");                    //No I18N
        
        replaceFileContent(updateManagerShellFilePath.toFile(), target, replacement.toString(), "jreCorrector");
    }
    
    /** Read the contents of f */
    private String readFile(File f) throws IOException {
        // Reads with the platform default charset and rejoins the lines with \n, whatever the
        // original line ends were, adding one after the last line too. For example, "a\r\nb" comes
        // back as "a\nb\n".
        StringBuilder content = new StringBuilder();
        BufferedReader br = null;
        FileReader fr = null;

        try {
            fr = new FileReader(f);
            br = new BufferedReader(fr);
            String line = br.readLine();

            while (line != null) {
                content.append(line).append("\n");
                line = br.readLine();
            }
        }
        finally {
            // Closing br also closes fr, so the second close has no further effect.
            if (br != null) br.close();
            if (fr != null) fr.close();
        }
        return content.toString();
    }
    
    /** Write the given string into file */
    private void writeIntoFile(File f, String content) throws IOException {
        FileWriter fw = null;
        BufferedWriter bw = null;
        
        try {
            // FileWriter truncates the file and writes with the platform default charset.
            fw = new FileWriter(f);
            bw = new BufferedWriter(fw);
            bw.write(content);
        }
        finally {
            if (bw != null) bw.close();
            if(fw != null) fw.close();
        }
    }
    
    /**
     * Hook that runs after unpacking and before the archive is deleted. A subclass can place extra
     * files into jre_new here.
     */
    protected void copyFiles() throws IOException {
        // Additional step can be added as part of the inheritance
    }
    /**
     * Unpack all the .pack.gz files in the extracted jre and making them as jars.
     */
    protected void unPackFiles(Properties prop) throws IOException, InterruptedException {

        // Finds jre_new's bin folder (Contents/Home/bin on Mac when present, bin otherwise) and
        // takes unpack200 from it. It then gathers every .pack.gz under the JRE home and converts
        // each one. If none are found, nothing runs and no progress is reported.
        String serverHome = prop.getProperty("home");
        Path newJreHomeBinPath;
        
        if(IS_MAC){
            newJreHomeBinPath = Paths.get(serverHome, "jre_new", "Contents", "Home", "bin");
            if(!newJreHomeBinPath.toFile().exists()){
                newJreHomeBinPath = Paths.get(serverHome, "jre_new", "bin");
            }
        }
        else{
            newJreHomeBinPath = Paths.get(serverHome, "jre_new", "bin");
        }
        
        Path unPackToolPath = Paths.get(newJreHomeBinPath.toString(), "unpack200" + (IS_WINDOWS ? ".exe" : ""));
        File unPackTool = unPackToolPath.toFile();
        // newJre is the JRE home, the parent of bin, so the search also covers lib and the other
        // folders.
        File newJre = newJreHomeBinPath.getParent().toFile();

        List<File> packedFiles = new ArrayList<>();
        addPackedFile(packedFiles, newJre);

        if (!packedFiles.isEmpty()) {
            showStatus("UnPacking packed files.", Boolean.TRUE);
            for (File packedFile : packedFiles) {
                unPackFile(unPackTool, packedFile);
            }
        }
    }

    /**
     * Add all the .pack.gz files in the given folder including its subfolder.
     */
    private void addPackedFile(List<File> packedFiles, File srcDir) {
        if (srcDir.exists() && srcDir.isDirectory()) {
            // Depth-first search. The order of files is whatever listFiles returns.
            for (File file : srcDir.listFiles()) {
                if (file.isDirectory()) {
                    addPackedFile(packedFiles, file);
                } else if (file.getName().endsWith(".pack.gz")) {
                    packedFiles.add(file);
                }
            }
        }
    }

    /**
     * Unpack the gz file.
     */
    private void unPackFile(File unPackTool, File unPackFile) throws IOException, InterruptedException {
        String jarName = unPackFile.getName();
        // The jar name is the text before the first dot plus .jar. For example, rt.pack.gz becomes
        // rt.jar in the same folder.
        jarName = jarName.substring(0, jarName.indexOf(".")) + ".jar";  // No I18N
        
        File jarFile = Paths.get(unPackFile.getParent(), jarName).toFile();

        LOGGER.log(Level.INFO, "Going to unpack :: {0}", unPackFile.getCanonicalPath());
        Process p;
        List<String> commands = new ArrayList<>();
        commands.add(unPackTool.getCanonicalPath());
        // -J passes -mx200M to the tool's own JVM as its heap limit, and -r removes the .pack.gz
        // after unpacking.
        commands.add("-J-mx200M");  //No I18N
        commands.add("-r");         //No I18N
        commands.add(unPackFile.getCanonicalPath());
        commands.add(jarFile.getCanonicalPath());
        LOGGER.log(Level.INFO, "Going to execute :: {0}", commands);
        
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        p = processBuilder.start();

        try {
            UpgradeHelper.dumpProcess(p, false);
            p.waitFor();

            // A non-zero exit becomes an IOException that leaves install's update steps, and
            // install reports it as 9.
            if (p.exitValue() != 0) {
                throw new IOException("Problem while unpacking " + unPackFile.getCanonicalPath());
            }
        } finally {
            p.destroy();

            // Deletes the packed file if -r left it, whether or not unpacking succeeded. A failed
            // delete is only logged.
            if (unPackFile.exists() && !unPackFile.delete()) {
                LOGGER.log(Level.SEVERE, "Can't able to delete unPackFile :: {0}", unPackFile.getCanonicalPath());
            }
        }

    }
    
    /**
     * Create touch file i.e. jre.lock to the server home directory and another touch file to the Patch specific directory i.e. jre_migrated.
     * @throws IOException 
     */
    protected void createTouchFiles(Properties p) throws IOException {
        // The two markers have separate roles. jre.lock sits in the server home only for the child
        // run, and jre_migrated in the patch backup dir tells revert that a migration happened.
        // The createNewFile results aren't checked, so a file that already exists doesn't fail the
        // call.
        String homeDir = p.getProperty("home");
        Path fileLocation = Paths.get(homeDir, "jre.lock");
        File f = fileLocation.toFile();
        LOGGER.log(Level.INFO, "Going to create jre.lock file.");
        f.createNewFile();
        
        String backupDir = UpgradeHelper.getPatchBackupDir(p);
        Path jre_migrated_file_location = Paths.get(backupDir, "jre_migrated");
        File jre_migrated_file = jre_migrated_file_location.toFile();
        LOGGER.log(Level.INFO, "Going to create jre_migrated file.");
        jre_migrated_file.createNewFile();
    }
    
    /**
     * Removes only jre.lock. jre_migrated stays for revert to find and delete.
     */
    protected void clearTouchFile(Properties p) throws IOException {
        String homeDir = p.getProperty("home");
        Path fileLocation = Paths.get(homeDir, "jre.lock");
        File f = fileLocation.toFile();
        LOGGER.log(Level.INFO, "Going to delete jre.lock file.");
        if (!f.delete()) {
            LOGGER.log(Level.INFO, "Can't able to delete \"{0}\" file.", new String[]{f.getCanonicalPath()});
        }
    }

    /**
     * Builds the relaunch command around jre_new's java, using Contents/Home/bin/java on Mac when
     * it exists and bin/java otherwise. Subclasses can add options, and the exit value from
     * UpgradeHelper.executeProcess is returned.
     */
    protected int invokePPM(Properties p) throws IOException, InterruptedException {
        
        String homeDir = p.getProperty("home");
        Path javaPath;
        
        if (IS_MAC) {
            javaPath = Paths.get(homeDir, "jre_new", "Contents", "Home", "bin", "java");
            if (!javaPath.toFile().exists()) {
                javaPath = Paths.get(homeDir, "jre_new", "bin", "java");
            }
        }
        else {
            javaPath = Paths.get(homeDir, "jre_new", "bin", "java");
        }
        
        List<String> reInvokePatchInstallCommands = getReInvokePatchInstallCommandsWithNewJRE(p, javaPath);
        LOGGER.log(Level.INFO, "Command String before appending aditional options :: {0}", reInvokePatchInstallCommands);
        
        appendAdditionalOptionsToInvokePPM(reInvokePatchInstallCommands, p);
        
        LOGGER.log(Level.INFO, "Going to execute :: {0}", reInvokePatchInstallCommands);
        showStatus("Invoked PPM with extracted jre.", Boolean.TRUE);
        
        return UpgradeHelper.executeProcess(reInvokePatchInstallCommands, p);
    }
    
    /**
     * To get the process to re invoke UpdateManager's patch installation command.
     */
    protected List<String> getReInvokePatchInstallCommandsWithNewJRE(Properties p, Path newJavaPath) {
        // getClass() gives the runtime class, so a subclass passes its own name.
        return UpgradeHelper.getReInvokePatchInstallCommands(p, null, newJavaPath, getClass().getName());
    }
    
    /**
     * Hook for subclasses to append additional options to the command that re-invokes PPM.
     */
    protected void appendAdditionalOptionsToInvokePPM(List<String> commandList, Properties p) {}

    /**
     * True means no update is needed. That holds when the strings match, or when neither the major
     * check nor the update check finds existing older than expected. A newer existing version
     * counts as updated; for example, existing 1.8.0_60 against expected 1.8.0_51 needs nothing. A
     * null or empty existing version returns false, which forces the update path.
     */
    private boolean isJREUpdated(String existingVersion, String expectedVersion){
        
        if (existingVersion == null || existingVersion.isEmpty()){
            LOGGER.log(Level.SEVERE, "Given version of JRE cannot be null or empty");
            return false;
        }
        
        // Example: expected 11.0.2_9 becomes 11.0.2+9, the + form that getUpdateVersion splits for
        // versions above eight.
        if(isJREVersionAboveEight(expectedVersion) && (expectedVersion.indexOf("_") != -1)){ // JDK 9 onwards, (_) is replaced by (+) in JRE Version
            expectedVersion = expectedVersion.replace("_", "+");
        }
        
        // Example: existing 1.8.0_45 against expected 1.8.0_51. The major pass sees 1 = 1 and 8 =
        // 8 and returns false. The update pass gets minor 0 on both sides, then 45 < 51, so it
        // returns true and the JRE counts as not updated.
        if (!existingVersion.equals(expectedVersion)) {
            return !isVersionChanged(existingVersion, expectedVersion, true)
                    && !isVersionChanged(existingVersion, expectedVersion, false);
        }
        
        return true;
    }
    
    private boolean isJREVersionAboveEight(String version){
        
        if (version == null || version.trim().isEmpty()) {
            return false;
        }
        
        // Reads only the first dot token. 1.8.0_45 gives 1, which is not above eight, and 11.0.2
        // gives 11. A first token that is not a whole number makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(version.split("\\.")[0]) > 8;
    }
    
    /**
     * Returns true only if existing is older than expected at the chosen level. The major level
     * compares the first two dot tokens as numbers and stops at the first difference; for example,
     * 1.8 against 11.0 is older at once since 1 < 11. The other level runs only when those two
     * tokens are equal as text, and it needs a third token on both sides, or indexing throws.
     */
    private boolean isVersionChanged(String existingVersion, String expectedVersion, boolean isMajor) {
        String[] existing = existingVersion.split("\\.");
        String[] expected = expectedVersion.split("\\.");
        
        if (isMajor) {
            for (int i = 0; i < 2; i++) {
                if (Integer.parseInt(existing[i]) < Integer.parseInt(expected[i])) {
                    return true;
                }
                if (Integer.parseInt(existing[i]) > Integer.parseInt(expected[i])) {
                    return false;
                }
            }
        }
        else if (existing[0].equals(expected[0]) && existing[1].equals(expected[1])) {
            int existingMinorVersion, expectedMinorVersion, existingUpdateVersion, expectedUpdateVersion;
            // The minor number is the third token before any _ or +. The update number is taken
            // from the whole string after the _ or +. For example, 11.0.2+9 gives minor 2 and
            // update 9.
            existingMinorVersion = getUpdateVersion(existing[2], false);
            expectedMinorVersion = getUpdateVersion(expected[2], false);

            existingUpdateVersion = getUpdateVersion(existingVersion, true);
            expectedUpdateVersion = getUpdateVersion(expectedVersion, true);

            // A lower minor number decides the result on its own. Equal minor numbers pass the
            // decision to the update numbers. A higher minor number falls through to false.
            if (existingMinorVersion < expectedMinorVersion) {
                return true;
            }
            else if (existingMinorVersion == expectedMinorVersion) {
                return existingUpdateVersion < expectedUpdateVersion;
            }
        }
        
        return false;
    }
    
    private int getUpdateVersion(String version, boolean returnUpdateVersion) {
        
        // When the text has a _ or +, the flag picks the part before it (0) or after it (1):
        // ("0_45", false) gives 0 and ("1.8.0_45", true) gives 45. Without either sign, the whole
        // text is parsed as the minor number and the update number is 0, so 11.0.2 has update 0.
        int index = returnUpdateVersion ? 1 : 0;

        if (version.indexOf("_") != -1) {
            return Integer.parseInt(version.split("_")[index]);
        }
        else if ((version.indexOf("+") != -1)) {
            return Integer.parseInt(version.split("\\+")[index]);
        }
        else {
            return returnUpdateVersion ? 0 : Integer.parseInt(version);
        }
    }
    
    private String getbundledJREPath(String backUpDir) throws IOException {
        // Example: on 64-bit Linux the file is backupDir/PreInstall/jre_new/jre_lin_64.7z, and
        // jre_lin_64.zip when the .7z is missing. The canonical path is returned even when neither
        // file exists.
        String os = IS_WINDOWS ? "win" : IS_MAC ? "mac" : "lin";
        Path bundledJREPath = Paths.get(backUpDir, "PreInstall", "jre_new", "jre_" + os + "_" + (IS_64BIT_ARCHITECTURE ? "64" : "32") + ".7z");
        File bundledJRE = bundledJREPath.toFile();
        
        if (!bundledJRE.exists()){
            bundledJREPath = Paths.get(bundledJREPath.toString().replace(".7z", ".zip"));
            bundledJRE = bundledJREPath.toFile();
        }
        return bundledJRE.getCanonicalPath();
    }

    /**
     * Applies the same suffix trimming and comparison that install uses for the existing JRE, this
     * time to jre_new's java. On a mismatch jre_new is deleted before halting, so an unsuitable
     * archive leaves no extracted folder behind.
     */
    protected void validateExtractedJREVersion(Properties p) throws Exception {
        showStatus("Validating extracted jre.", Boolean.TRUE);
        
        // expectedVersion is passed as the hint, so the probe flag matches the version being
        // installed. jre_new exists at this point, so its java is the one that runs.
        String extractedJREVersion = getExtractedJREVersion(p);

        /**
         * Removes the suffix from the first '-' of the jre version
         */
        if (isJREVersionAboveEight(extractedJREVersion) && extractedJREVersion.indexOf("-") != -1) {
            extractedJREVersion = extractedJREVersion.substring(0, extractedJREVersion.indexOf("-"));
        }

        if (!isJREUpdated(extractedJREVersion, expectedVersion)) {
            StringBuilder builder = new StringBuilder("The extracted JRE version \"");
            builder.append(extractedJREVersion);
            builder.append("\" is not compatible to expected version \"");
            builder.append(expectedVersion);
            builder.append("\". Please provide proper link in inf.xml and re-apply the patch.");
            String errormsg = builder.toString();
            showErrorMessage(errormsg);
            Path extractedFolder = Paths.get(p.getProperty("home"), "jre_new");
            FileUtil.deleteFiles(new String[]{extractedFolder.toString()});
            UpgradeHelper.halt(1);
        }
    }

    private String getExtractedJREVersion(Properties p) throws IOException, InterruptedException {
        return getJavaVersion(p, expectedVersion);
    }

    private String getJavaVersion(Properties p, String javaVersion) throws IOException, InterruptedException {
        Process proc;
        List<String> commandList = new ArrayList<>();
        
        // The hint decides both the flag and which token of the first output line is taken.
        boolean isJREVersionAboveEight = isJREVersionAboveEight(javaVersion);
        
        boolean isJRENewPresent =  Files.exists(Paths.get(p.getProperty("home"), "jre_new"));
        
        Path javaPath;
        if(IS_MAC){
            javaPath = Paths.get(p.getProperty("home"), isJRENewPresent ? "jre_new" : "jre", "Contents", "Home", "bin", "java");
            if(!javaPath.toFile().exists()){
                javaPath = Paths.get(p.getProperty("home"), isJRENewPresent ? "jre_new" : "jre", "bin", "java");
            }
        }
        else{
            javaPath = Paths.get(p.getProperty("home"), isJRENewPresent ? "jre_new" : "jre", "bin", "java");
        }
        
        commandList.add(javaPath.toString());
        if(isJREVersionAboveEight){
            commandList.add("-fullversion");
        }
        else{
            commandList.add("-version");
        }

        LOGGER.log(Level.INFO, "Going to execute :: {0}", commandList);
        ProcessBuilder processBuilder = new ProcessBuilder(commandList);
        proc = processBuilder.start();
        
        BufferedReader br = null;
        InputStreamReader isr = null;
        InputStream is = null;
        String line, version = null;

        try {
            // Waits for the process to exit before reading standard error, where java prints its
            // version for both flags.
            proc.waitFor();
            is = proc.getErrorStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);

            if ((line = br.readLine()) != null) {
                // With quotes, the text between the first pair of quotes in the chosen token is
                // kept. A line like java version "1.8.0_45" gives 1.8.0_45 from token 2, and
                // openjdk full version "11.0.2+9" gives 11.0.2+9 from token 3. If stderr has no
                // line, null is returned.
                version = line.contains("\"") ? line.split(" ")[isJREVersionAboveEight ? 3 : 2].split("\"")[1] // To get the java version(1.7.0_45 or 9.0.1) between double quotes
                                              : line.split(" ")[isJREVersionAboveEight ? 3 : 2];   // Version is not quoted, so take the token as it is
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (br != null) {
                br.close();
            }
            proc.destroy();
        }

        return version;
    }

    private String getDownloadedFileName(String downloadLink, String homeDir) throws IOException {
        StringBuilder message = new StringBuilder();
        message.append("Either net connection not available nor Firewall proxy doesn't allow to download the file.");
        message.append("\n Please download \"");
        message.append(downloadLink);
        message.append("\" at \"");
        message.append(new File(homeDir).getCanonicalPath());
        message.append("\" directory and provide the downloaded file name");

        // In GUI mode an input dialog is shown, which returns null when cancelled. Console mode
        // prints the message without a newline and reads one trimmed line.
        if (isPPMInvokedUsingGUI) {
            return JOptionPane.showInputDialog(UpdateManagerUtil.getParent(), message.toString());
        }
        else {
            message.append(" : ");
            ConsoleOut.println("");
            ConsoleOut.print(message.toString());
            return getInput();
        }
    }

    /**
     * Reads a line from the console.
     */
    private String getInput() {
        String input = "";

        try {
            InputStreamReader in = new InputStreamReader(System.in);
            BufferedReader br = new BufferedReader(in);
            input = br.readLine().trim();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }

        return input;
    }

    private String getDownloadlink(Properties p){
        String os = IS_WINDOWS ? "windows" : IS_MAC ? "mac" : "linux";
        // The key is the OS name plus word size, e.g. windows_64, mac_32 or linux_64. The result
        // is null when the property is missing, and install treats that as an error.
        String key = os + (IS_64BIT_ARCHITECTURE ? "_64" : "_32");
        return p.getProperty(key);
    }

    // Change Permission recursively by creating a shell script
    private void changePermissionOfFile(String homeDir, File binaryFile) throws IOException, InterruptedException {
        // Writes a one-line script, "chmod -R 755 <path>", into ext.sh in the server home, runs it
        // with sh from that folder, and deletes it after a zero exit. The path is quoted only when
        // it holds a space, because the shell parses the line. A non-zero exit throws IOException
        // and leaves ext.sh in place.
        List<String> commands = new ArrayList<>();
        commands.add("chmod");
        commands.add("-R");
        commands.add("755");

        String filePath = binaryFile.getCanonicalPath();
        if (filePath.contains(" ")) {   // Path has space
            commands.add("\"" + filePath + "\"");
        }
        else{
            commands.add(filePath);
        }

        // Any leftover ext.sh is deleted first, so the new file starts empty and holds only this
        // command.
        Path extFilePath = Paths.get(homeDir, "ext.sh");
        File extFile = extFilePath.toFile();
        if (extFile.exists()) {
            Files.delete(extFilePath);
        }
        LOGGER.log(Level.INFO, "Writing comman to ext.sh file ::: {0}", commands);
        RandomAccessFile f = new RandomAccessFile(extFile.getAbsolutePath(), "rw");
        if (extFile.length() != 0) {
            f.seek(extFile.length());
            f.write(System.getProperty("line.separator").getBytes());
        }

        for (String cmd : commands) {
            f.write(cmd.getBytes());
            f.write(" ".getBytes());

        }
        f.close();

        LOGGER.log(Level.INFO,"Executing all commands in ext.sh ");
        List<String> extCmdList = new ArrayList<>();
        extCmdList.add("sh");
        extCmdList.add(extFile.getAbsolutePath());
        LOGGER.log(Level.INFO, "Command to be executed ::: {0}", extCmdList);
        ProcessBuilder processBuilder = new ProcessBuilder(extCmdList);
        processBuilder.directory(new File(homeDir));

        // Each showStatus call with true adds one percent. A single unZip on Linux or Mac
        // therefore moves the bar three steps: one here for the 7za binary, one in unZip, and one
        // here again for jre_new.
        showStatus("Extracting new jre zip.", Boolean.TRUE);
        
        Process p = processBuilder.start();

        try {
            UpgradeHelper.dumpProcess(p, false);

            p.waitFor();

            if (p.exitValue() != 0) {
                throw new IOException("Problem while executing ext.sh script file.");
            }
        } finally {
            p.destroy();
        }

        Files.delete(extFilePath);
    }

    /**
     * The tool path comes from a per-OS property or a default under tools/archiver. It is looked
     * up first under home/Patch/<patchversion>/<context>/PreInstall and then under the server
     * home. The second result is returned whether it exists or not, and unZip checks it.
     */
    private Path get7zaPath(Properties props) throws IOException {
        String expected7zaPath;
        
        if (IS_WINDOWS) {
            expected7zaPath = props.getProperty("tools.7zip.win.path", "tools/archiver/7za.exe");
        }
        else if (IS_MAC) {
            expected7zaPath = props.getProperty("tools.7zip.mac.path", "tools/archiver/7za_mac");
        }
        else {
            expected7zaPath = props.getProperty("tools.7zip.lin.path", "tools/archiver/7za" + (IS_64BIT_ARCHITECTURE ? "_64" : ""));
        }
        
        String homeDir = props.getProperty("home");
        Path backUpDir = Paths.get(homeDir, "Patch", props.getProperty("patchversion"), props.getProperty("context"), "PreInstall");
        Path _7zaFilePath = getExpected7zaFileLocation(backUpDir.toString(), expected7zaPath);
        
        File _7zaFile = _7zaFilePath.toFile();
        
        if (! _7zaFile.exists()){
            _7zaFilePath = getExpected7zaFileLocation(homeDir, expected7zaPath);
        }
        
        return _7zaFilePath;
    }

    /**
     * A second layout split by OS and arch folder, e.g. tools/archiver/linux/x86-64/7zzs, resolved
     * against the server home. The same property names as in get7zaPath override it.
     */
    private Path get7zipPath(Properties props) {
        String arch = IS_64BIT_ARCHITECTURE ? "x86-64" : "x86";
        String sevenZiplocation;
        
        if (IS_WINDOWS) {
            sevenZiplocation = props.getProperty("tools.7zip.win.path", "tools/archiver/windows/" + arch + "/7za.exe");
        }
        else if (IS_MAC) {
            sevenZiplocation = props.getProperty("tools.7zip.mac.path", "tools/archiver/mac/7zz");
        }
        else {
            sevenZiplocation = props.getProperty("tools.7zip.lin.path", "tools/archiver/linux/" + arch + "/7zzs");
        }
        
        return Paths.get(props.getProperty("home")).resolve(sevenZiplocation);
    }
    
    /**
     * On 64-bit Linux or Mac, a missing binary falls back to its name without the suffix: 7za_64
     * drops three characters to give 7za, and on Mac 7za_mac drops four to give 7za. The fallback
     * is returned without an exists check. On Windows and 32-bit systems the path stays as given.
     */
    private Path getExpected7zaFileLocation(String directory, String binaryFilePath) throws IOException{
        Path expectedFilePath = Paths.get(directory, binaryFilePath);
        File _7zaFile = expectedFilePath.toFile();
        /**
         * If the system architecture is 64 bit & if 64 bit based archielve file not present, then use 32 bit based archieve file.
         */
        if (!_7zaFile.exists() && (!IS_WINDOWS && IS_64BIT_ARCHITECTURE)){
            String fileName = _7zaFile.getName();
            if(IS_MAC){
                fileName = fileName.substring(0, fileName.length() - 4);
            }
            else {
                fileName = fileName.substring(0, fileName.length() - 3);
            }
            expectedFilePath = Paths.get(_7zaFile.getParentFile().getCanonicalPath(), fileName);
        }
        
        return expectedFilePath;
    }
    
    // Uncompress the zip file
    protected void unZip(Properties prop, String zipFilePath) throws Exception {

        // Extracts the archive into home/jre_new with a 7za binary and lifts a JRE nested one
        // folder deep up into jre_new. On Linux and Mac it also makes the tool and the extracted
        // tree executable.
        Process p;
        
        String homeDir = prop.getProperty("home");

        Path outputFolderPath = Paths.get(homeDir, "jre_new");
        File jreNewFolder = outputFolderPath.toFile();

        // jre_new is cleared first so that files from an earlier run can't mix with the new JRE.
        if (jreNewFolder.exists()) {
            FileUtil.deleteFiles(new String[]{outputFolderPath.toString()});
            LOGGER.log(Level.INFO,"{0} deleted :: [{1}]", new Object[]{jreNewFolder, !jreNewFolder.exists()});
        }
        
        // A name typed without an extension gets .zip; for example, jre_lin_64 becomes
        // jre_lin_64.zip. Names ending in .7z or .zip are kept as they are.
        if(! (zipFilePath.endsWith(".7z") || zipFilePath.endsWith(".zip"))){
            zipFilePath = zipFilePath.concat(".zip");
        }
        
        Path _7zaFilePath = get7zaPath(prop); // Will return the path specified in the properties
        
        // Falls back to the second layout. Extraction stops with FileNotFoundException only if
        // both binaries are missing.
        if(! _7zaFilePath.toFile().exists()){
            _7zaFilePath = get7zipPath(prop);   // Will return the 7zip path to support unzip operation.
            if(! _7zaFilePath.toFile().exists()){
                throw new FileNotFoundException("7za binary file [" + _7zaFilePath + "] not exists.");
            }
        }
        
        File _7zaFile = _7zaFilePath.toFile();
        File zipFile = new File(zipFilePath);
        File destDir = jreNewFolder;
        
        LOGGER.log(Level.INFO, "7za binary file path :: {0}", _7zaFile.getCanonicalPath());
        LOGGER.log(Level.INFO, "new_jre.7z/zip file path :: {0}", zipFile.getCanonicalPath());
        LOGGER.log(Level.INFO, "To be extracted at :: {0}", destDir.getCanonicalPath());

        // Change permission of the 7za file for Linux & Mac to execute the file
        if (!IS_WINDOWS) {
            changePermissionOfFile(homeDir, _7zaFile);
        }

        // Command with arguments to unzip the file
        List<String> commands = new ArrayList<>();
        commands.add(_7zaFile.getCanonicalPath());
        commands.add("x");  // No I18N
        commands.add(zipFile.getCanonicalPath());
        // x extracts with full paths, and -o takes the output folder joined to it with no space.
        commands.add("-o" + destDir.getCanonicalPath());    // No I18N

        showStatus("Extracting new jre zip.", Boolean.TRUE);

        ProcessBuilder builder = new ProcessBuilder(commands);
        p = builder.start();

        try {
            UpgradeHelper.dumpProcess(p, false);

            p.waitFor();    // Waits for unzip operation
        } finally {
            p.destroy();
        }
        
        /**
         * Some jre zip file are inside another directory, so that the extracted jre will be inside jre_new folder in the server home.
         * To avoid this problem, check the content of jre_new folder and its content.
         * If LICENSE, bin or (on Mac) Contents is inside a sub folder,
         * then move all content of that sub folder to jre_new folder.
         */
        boolean isJreBundledInsideSomeFolder = true;
        
        // A JRE home is recognised by a top-level LICENSE file, a bin folder, or on Mac a Contents
        // folder. If any of these sits at the top of jre_new, the layout is already right.
        for (File content : destDir.listFiles()) {
            if(content.getName().equals("LICENSE") || content.getName().equals("bin") || (IS_MAC && content.getName().equals("Contents"))){
                isJreBundledInsideSomeFolder = false;
                break;
            }
        }
        
        if (isJreBundledInsideSomeFolder) {
            // Only the first directory found is checked. If it holds one of those markers, its
            // contents are moved up into jre_new; otherwise nothing moves. For example, an archive
            // whose root is a single folder holding bin ends up with jre_new/bin.
            for (File content : destDir.listFiles()){
                if(content.isDirectory()){
                    for (File subContent : content.listFiles()){
                        if (subContent.getName().equals("LICENSE") || subContent.getName().equals("bin") || (IS_MAC && subContent.getName().equals("Contents"))){
                            LOGGER.log(Level.INFO, "Going to move \"{0}\" to \"{1}\".", new String[]{content.getCanonicalPath(), destDir.getCanonicalPath()});                            
                            FileUtil.moveDirectory(content, destDir);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        /**
         * After extracting the jre zip file, again changing the permissions of the file recursively for
         * Linux & Mac. Else some contents inside the extracted jre cannot be execute.  
         */
        if (!IS_WINDOWS) {
            // Runs chmod -R 755 over the whole of jre_new.
            changePermissionOfFile(homeDir, destDir);
        }
    }

    /**
     * Returns true only for a 200 response. Any exception, including a timeout after the 5-second
     * connect limit, gives false, and the connection is disconnected in every case.
     */
    private boolean urlReachable(String urlString) {
        HttpURLConnection huc = null;

        try {
            showStatus("Checking whether jre url is reachable.", Boolean.FALSE);

            huc = getConnection(urlString);

            huc.connect();

            return huc.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (huc != null) {
                huc.disconnect();
            }
        }
    }
    
    private HttpURLConnection getConnection(String urlString) throws Exception {
        HttpURLConnection connection;
        URL jreUrl = new URL(urlString);
        
        // The FIPS branch is chosen from the provider name of a fresh SecureRandom.
        boolean isFIPS = new SecureRandom().getProvider().getName().equals("BCFIPS");
        // Only https links probed while the existing JRE is 8 or older and the BCFIPS provider is
        // active take this branch. All other links use a plain connection.
        if (urlString.startsWith("https://") && !isJREVersionAboveEight(existingVersion) && isFIPS) {
            // Create a trust manager that validates certificate chains with the default trust store
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // The wrapping trust manager forwards every check to the first trust manager from the
            // default store. The hostname verifier forwards to the verifier that was the default
            // before. Both are installed JVM-wide, which is why install saves and restores the
            // defaults.
            final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkServerTrusted(chain, authType);
                }
            } };

            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            HostnameVerifier hnv = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return defaultHostnameVerifier.verify(hostname, sslSession);
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(hnv);

            // NO_PROXY bypasses any configured proxy for this check.
            connection = (HttpsURLConnection) jreUrl.openConnection(Proxy.NO_PROXY);
        }
        else {
            connection = (HttpURLConnection) jreUrl.openConnection(Proxy.NO_PROXY);
        }

        // Sets only a connect timeout of 5000 ms; no read timeout is set.
        connection.setConnectTimeout(5000);
        
        return connection;
    }
    
    private String download(Properties prop, String address) throws IOException {
        String serverHome = prop.getProperty("home");

        // The file takes the name after the link's last slash; for example, .../jre_lin_64.7z is
        // saved as home/jre_lin_64.7z. A link with no slash, or one that ends in a slash, throws
        // IOException.
        int lastSlashIndex = address.lastIndexOf('/');
        if (!(lastSlashIndex >= 0 && lastSlashIndex < address.length() - 1)) {
            throw new IOException("Could not figure out local file name for " + address);
        }

        Path localFilePath = Paths.get(serverHome, address.substring(lastSlashIndex + 1));
        File localFile = localFilePath.toFile();

        // The canonical path must start with the server home's canonical path. A name that climbs
        // out with .. is therefore refused before any bytes are written.
        if (!localFile.getCanonicalPath().startsWith(Paths.get(serverHome).toFile().getCanonicalPath())) {
            throw new IOException("Downloading file path is trying to access content present outside the server home." + localFile.getCanonicalPath());
        }

        OutputStream fos = null;
        OutputStream out = null;
        InputStream in = null;
        HttpURLConnection hurlc = null;

        showStatus("Downloading \"" + address + "\" file.", Boolean.TRUE);

        try {
            URL url = new URL(address);
            fos = new FileOutputStream(localFile);
            out = new BufferedOutputStream(fos);

        
            // Opened with the JVM's default proxy selection and whatever HTTPS defaults are
            // current at this point. install restores those defaults only after this method
            // returns.
            hurlc = (HttpURLConnection) url.openConnection();

            in = hurlc.getInputStream();
            byte[] buffer = new byte[1024];
            int numRead;
            long numWritten = 0;

            // Copies in 1 KB chunks until the stream ends. The byte total is only logged.
            while ((numRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
                numWritten += numRead;
            }
            LOGGER.log(Level.INFO, "Downloaded {0} of size {1} bytes.", new Object[]{localFilePath.toString(), numWritten});
        } finally {
            if (in != null) {
                in.close();
            }
            if (hurlc != null) {
                hurlc.disconnect();
            }
            if (out != null) {
                out.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return localFilePath.toString();
    }

    protected void showStatus(String msg,boolean changeProgressBarStatus) {
        
        String status = "Upgrading bundled JRE";
        int currentProgressBarStatus;
        
        try {
        	// An older update manager jar lacks this method and throws NoSuchMethodError. The bar
        	// then counts from 0.
        	currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
        }
        catch (NoSuchMethodError nsm) {
        	LOGGER.warning("Using older Updatemanager build jar.");
        	currentProgressBarStatus = 0;
        }
        
        // A true flag moves the bar one step past the current percentage. A false flag only
        // updates the message.
        int newProgressBarStatus = currentProgressBarStatus + (changeProgressBarStatus ? 1 : 0);
        
        if (isPPMInvokedUsingGUI) {
            UpdateManagerUtil.updateInstallUIProgress(newProgressBarStatus, msg, status);
        }
        else {
            UpdateManagerUtil.updateProgress(newProgressBarStatus, msg, status);
        }
    }
    
    /**
     * Shows a dialog in GUI mode and a console line otherwise. It doesn't stop the run itself;
     * callers do that by calling halt.
     */
    private void showErrorMessage(String message){
        if (isPPMInvokedUsingGUI){
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, "Error", JOptionPane.ERROR_MESSAGE);
        }
        else{
            ConsoleOut.println(message);
        }
    }
    
    /**
     * Returns null, so no files are listed for modification.
     */
    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "Error Occured...";
    }
}
