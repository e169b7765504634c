/*
 * Runs as a patch pre-install step that upgrades the update-manager scripts and installer jar,
 * relaunching the patch install in a separate process when either has changed. install restores
 * backed-up JCE policy jars. It then compares the configured scripts in the home directory with
 * their copies under the backup's PreInstall folder. Touch files in the backup directory tell the
 * relaunched JVM to swap those scripts. If the old installer jar reports a version below 2025,
 * install leaves um2025.st so that revert later deletes instance config and keystore files. revert
 * also swaps changed scripts back, and both methods return 1 for success or 9 for a failed swap.
 */
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.OSCheckUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses can override copyJCEJars and appendAdditionalOptionsToInvokePPM, and the relaunch
 * command names the runtime class, so a subclass is what the child process runs.
 */
public class UMPreInvoke implements PrePostProcessInterface
{
    @Override
    public int install(Properties props)
    {
        String homeDir = props.getProperty("home");
        String patchBackupDir = UpgradeHelper.getPatchBackupDir(props);
        // The JCE copy runs on every call, including in the relaunched JVM, before any early
        // return.
        copyJCEJars(homeDir, patchBackupDir);

        boolean isInstallerJarModified = UpgradeHelper.isInstallerJarModified(props);
        // The list is computed before any swap and reused below, so in the second JVM it still
        // names the scripts that have just been swapped.
        List<String> updatedUMScripts = getUpdatedUMScripts(homeDir, Paths.get(patchBackupDir, "PreInstall").toString(), props);
        File umUpgradeTouchFile = Paths.get(patchBackupDir, "PreInstall", "upgradeUMScripts.st").toFile();
        if(!updatedUMScripts.isEmpty() && umUpgradeTouchFile.exists()) // touch file present: this is the second jvm, which replaces the um scripts
        {
            LOG.log(Level.INFO, "Deleting the created touch file that indicates second jvm to upgrade um scripts :: {0}", umUpgradeTouchFile.delete());
            props.setProperty("isInstall", "true");

            // A failed swap returns 9 at once, with no relaunch.
            if (!replaceUpdateManagerScripts(homeDir, Paths.get(patchBackupDir, "PreInstall").toString(), updatedUMScripts))
            {
                return 9;
            }
            else if (UpgradeHelper.isNewUMInstallerJarPresentInClassPath(props) || !isInstallerJarModified)
            {
                LOG.info("UpdateManager scripts upgrade completed in second jvm.");
                return 1;
            }
        }

        if (isInstallerJarModified)
        {
            // The value stays -1 when the lookup fails with NoSuchMethodError, so that case counts
            // as below 2025.
            int version = -1;
            try
            {
                File existingUMInstallerJar = UpgradeHelper.getExistingUMInstallerJarPath(props);
                version = UpgradeHelper.getUpdateManagerVersion(existingUMInstallerJar);
            }
            catch (NoSuchMethodError noSuchMethodError)
            {
                LOG.log(Level.WARNING, "Method UpgradeUtil.getUpdateManagerVersion not found. Hence assuming less than 2025.");
            }
            LOG.log(Level.INFO, "Old Update Manager Version :: {0}", version);
            if (version < 2025)
            {
                LOG.log(Level.INFO, "Old version is less than 2025. Creating touch file for revert.");
                // um2025.st sits directly in the backup directory, not under PreInstall, and is
                // the file revert checks for.
                File touchFile = new File(patchBackupDir + File.separator + "um2025.st");
                try
                {
                    // createNewFile returns false if the file already exists, and that result is
                    // only logged.
                    LOG.log(Level.INFO, "Creating touch file {0} :: {1}",new Object[]{touchFile, touchFile.createNewFile()});
                }
                catch (IOException e)
                {
                    LOG.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }

        boolean umScriptsUpgrade = false;
        // This is the first-JVM path, where creating the touch file tells the relaunched process
        // to do the swap. If creation throws, umScriptsUpgrade stays false, so changed scripts
        // alone trigger no relaunch.
        if(!updatedUMScripts.isEmpty() && !umUpgradeTouchFile.exists())
        {
            try
            {
                LOG.log(Level.INFO , "Creating touch file to indicate second jvm to upgrade um scripts :: {0}", umUpgradeTouchFile.createNewFile());
                umScriptsUpgrade = true;
            }
            catch (IOException e)
            {
                LOG.warning(e.getMessage());
            }
        }

        if (isInstallerJarModified || umScriptsUpgrade)
        {
            if (umScriptsUpgrade)
            {
                props.setProperty("isUMScriptUpgraded", "true");
            }

            // The new installer jar is used when it changed, otherwise the existing one. The
            // runtime class name makes the child process run this same pre-invoke class.
            List<String> commandList = UpgradeHelper.getReInvokePatchInstallCommands(props, isInstallerJarModified ? UpgradeHelper.getNewUMInstallerJarPath(): UpgradeHelper.getExistingUMInstallerJarPath(props).toPath(), null, this.getClass().getName());
            LOG.log(Level.INFO, "Command String before appending additional options :: {0}", commandList);
            // The hook may edit the list in place after the first log line and before execution.
            appendAdditionalOptionsToInvokePPM(commandList,props);
            LOG.log(Level.INFO, "Going to execute :: {0}", commandList);
            int returnValue = UpgradeHelper.executeProcess(commandList,props);

            // The child process's return value is handed to UpgradeHelper.halt, so the relaunching
            // path does not use the final return below for its status.
            UpgradeHelper.halt(returnValue);
        }

        LOG.info("Returning from UMPreInvoke :: install");
        return 1;
    }

    @Override
    public Object[] getFilesToModify()
    {
        // Null means no files are listed for modification.
        return null;
    }

    @Override
    public String getErrorMsg()
    {
        return "Error Occured";
    }


    /**
     * Replaces newMngDir scripts present in given updateManagerScripts list to oldMngDir.
     * @param oldMngDir directory of old manage engine sever
     * @param newMngDir directory of new manage engine sever
     * @param updateManagerScripts update manager script names
     * @return status of replacing newMngDir update manager scripts to oldMngDir
     */
    private boolean replaceUpdateManagerScripts(String oldMngDir, String newMngDir, List<String> updateManagerScripts)
    {
        try
        {
            // A null or empty list yields false, which callers turn into 9, though install only
            // calls this with a non-empty list.
            if (updateManagerScripts == null || updateManagerScripts.isEmpty())
            {
                return false;
            }
            for (String updMgr : updateManagerScripts)
            {
                File oldScript = Paths.get(oldMngDir, updMgr).toFile();
                File newScript = Paths.get(newMngDir, updMgr).toFile();

                if(Files.exists(oldScript.toPath()) && Files.exists(newScript.toPath()))
                {
                    String oldCheckSum = FileUtil.getSHA512Checksum(oldScript);
                    String newCheckSum = FileUtil.getSHA512Checksum(newScript);

                    if (oldCheckSum != null && newCheckSum != null && !oldCheckSum.equals(newCheckSum))
                    {
                        // Each changed script is swapped through temporary "_new" names in the
                        // opposite directories, then each is renamed to its original name. For
                        // example, home/bin/UpdateManager.sh (old) and
                        // PreInstall/bin/UpdateManager.sh (new) end up exchanged, so the backup
                        // keeps the old copy for revert.
                        Path destination = Paths.get(oldMngDir, updMgr + "_new");
                        Path destNew = Paths.get(newMngDir, updMgr + "_new");

                        Files.move(newScript.toPath(), destination);
                        Files.move(oldScript.toPath(), destNew);

                        // If either rename fails, the IOException is caught below and false is
                        // returned, and the files may remain under their "_new" names.
                        if (!(destination.toFile().renameTo(oldScript) && destNew.toFile().renameTo(newScript)))
                        {
                            throw new IOException("The destination "+destination+" is not renamed to source " + newScript);
                        }
                    }
                }
                else if (!Files.exists(oldScript.toPath()) && Files.exists(newScript.toPath()))
                {
                    Files.move(newScript.toPath(), oldScript.toPath());
                }
            }
            return true;
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Get updateManager script names which having updated by comparing sha512 checksum for oldMngDir and newMngDir files
     * @param oldMngDir directory of old manage engine sever
     * @param newMngDir directory of new manage engine sever
     * @param props instance update properties
     * @return updateManager script names list
     */
    private List<String> getUpdatedUMScripts(String oldMngDir, String newMngDir, Properties props)
    {
        List<String> updatedUMScripts = new ArrayList<>();
        List<String> updateManagerScripts = new ArrayList<>();
        // Both properties hold comma-separated paths with defaults, and the two lists are merged
        // before the platform filter.
        updateManagerScripts.addAll(Arrays.asList(props.getProperty("um.bat", "bin/UpdateManager.bat").split(",")));
        updateManagerScripts.addAll(Arrays.asList(props.getProperty("um.sh", "bin/UpdateManager.sh").split(",")));
        for (String updMgr : updateManagerScripts)
        {
            if(updMgr !=null && !updMgr.trim().isEmpty())
            {
                boolean isWindows = OSCheckUtil.isWindowsPlatform();
                // For example, on Windows um.sh entries such as bin/UpdateManager.sh are skipped,
                // and bin/UpdateManager.bat is kept as bin\UpdateManager.bat.
                if ((updMgr.endsWith(".sh") && isWindows) || (updMgr.endsWith(".bat") && !isWindows))
                {
                    continue;
                }
                if (isWindows)
                {
                    updMgr = updMgr.replace('/', '\\');
                }
                File oldScript = Paths.get(oldMngDir, updMgr).toFile();
                File newScript = Paths.get(newMngDir, updMgr).toFile();

                if(Files.exists(oldScript.toPath()) && Files.exists(newScript.toPath()))
                {
                    String oldCheckSum = FileUtil.getSHA512Checksum(oldScript);
                    String newCheckSum = FileUtil.getSHA512Checksum(newScript);
                    // A null checksum on either side means the script is not counted as changed.
                    if (oldCheckSum != null && newCheckSum != null && !oldCheckSum.equals(newCheckSum))
                    {
                        updatedUMScripts.add(updMgr);
                    }
                }
                else if (!Files.exists(oldScript.toPath()) && Files.exists(newScript.toPath()) && !oldScript.getName().equals("UpdateManager.sh") && !oldScript.getName().equals("UpdateManager.bat"))
                {
                    updatedUMScripts.add(updMgr);
                }
            }
        }
        return updatedUMScripts;
    }
    
    /**
     * This hook is empty by default and receives the relaunch command list before it is executed.
     */
    protected void appendAdditionalOptionsToInvokePPM(List<String> commandList,Properties props)
    {
        
    }

    @Override
    public boolean isFilesToBeBackedUp()
    {
        return false;
    }

    /**
     * Copies backed up jce jars(local_policy.jar,US_export_policy.jar) from backupDir into the jre of mgrDir.
     */
    protected void copyJCEJars(String mgrDir, String backupDir)
    {
        // No JCE copy happens when the home directory has no bundled jre folder.
        if (!Paths.get(mgrDir, "jre").toFile().isDirectory())
        {
            LOG.info("Since jre folder not exists, excluding jce jar files copy.");
            return;
        }
        String[] jarNames = new String[]{"local_policy.jar", "US_export_policy.jar"};
        String jarPath = Paths.get("jre", "lib", "security").toString();
        for (String jarName : jarNames)
        {
            Path backupJarPath = Paths.get(backupDir,"PreInstall", jarPath, jarName);
            // A missing backup jar is skipped on its own, without stopping the copy of the other
            // jar.
            if(backupJarPath.toFile().exists())
            {
                Path newPath = Paths.get(mgrDir,jarPath, jarName);
                LOG.log(Level.INFO, "Going to copy \"{0}\" to \"{1}\".", new Object[]{backupJarPath.toString(), newPath.toString()});
                FileUtil.copyFile(backupJarPath.toFile(), newPath.toFile());
            }
        }
    }

    @Override
    public int revert(Properties props)
    {
        String patchBackupDir = UpgradeHelper.getPatchBackupDir(props);
        File touchFile = new File(patchBackupDir+File.separator+"um2025.st");
        // The arguments are reversed compared with install. After an install swap, PreInstall
        // holds the old scripts, so differing checksums name the scripts to swap back.
        List<String> updatedUMScripts = getUpdatedUMScripts(Paths.get(patchBackupDir, "PreInstall").toString(), props.getProperty("home"), props);
        // The config and keystore cleanup runs only when install recorded an update manager older
        // than 2025.
        if(touchFile.exists())
        {
            LOG.log(Level.INFO, "Cleaning up instance files");
            String confDir = props.getProperty("home")+File.separator+"conf";
            File instanceConfig = new File(confDir+File.separator+"um_instance.config");
            File keyStore = new File(confDir+File.separator+"manageengine.keystore");
            File intellicuKeystore = new File(confDir+File.separator+"delta_agent.keystore");

            if(instanceConfig.exists())
            {
                LOG.log(Level.INFO, "Deleting {0} :: {1}", new Object[]{instanceConfig, instanceConfig.delete()});
            }
            if(keyStore.exists())
            {
                LOG.log(Level.INFO, "Deleting {0} :: {1}", new Object[]{keyStore, keyStore.delete()});
            }
            if(intellicuKeystore.exists())
            {
                LOG.log(Level.INFO, "Deleting intellicu {0} :: {1}", new Object[]{intellicuKeystore, intellicuKeystore.delete()});
            }

            LOG.log(Level.INFO, "Deleting {0} :: {1}", new Object[]{touchFile, touchFile.delete()});
        }
        // The script restore runs whether or not the um2025.st touch file existed, and a failure
        // returns 9.
        if(!updatedUMScripts.isEmpty())
        {
            if (!replaceUpdateManagerScripts(Paths.get(patchBackupDir, "PreInstall").toString(), props.getProperty("home"), updatedUMScripts))
            {
                return 9;
            }
        }
        return 1;
    }

    /**
     * One logger is shared by install, revert and the helpers.
     */
    private static final Logger LOG = Logger.getLogger(UMPreInvoke.class.getName());
}
