/*
 * Extends the JRE update step so that, when the installer jar was modified, the relaunch uses the
 * new installer jar. If the existing installer reports a version below 2025, a um2025.st marker is
 * left in the patch backup dir. Revert runs the parent revert first, and when the marker exists it
 * removes the instance config and keystore files from home/conf and then deletes the marker.
 */
package com.zoho.tools.update.installer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UMAndJREUpdator extends JREUpdator {
    private static final Logger LOG = Logger.getLogger(UMAndJREUpdator.class.getName());

    @Override
    protected List<String> getReInvokePatchInstallCommandsWithNewJRE(Properties props, Path newJavaPath) {
        boolean isInstallerJarModified = UpgradeHelper.isInstallerJarModified(props);
        if (isInstallerJarModified) {
            String patchBackupDir = UpgradeHelper.getPatchBackupDir(props);
            int version = -1;
            try {
                File existingUMInstallerJar = UpgradeHelper.getExistingUMInstallerJarPath(props);
                // An existing installer that lacks getUpdateManagerVersion raises
                // NoSuchMethodError, which leaves version at -1 and so takes the marker path
                // below.
                version = UpgradeHelper.getUpdateManagerVersion(existingUMInstallerJar);
            } catch (NoSuchMethodError noSuchMethodError) {
                // version will be -1
                LOG.log(Level.WARNING, "Method UpgradeUtil.getUpdateManagerVersion not found. Hence assuming less than 2025.");
            }
            LOG.log(Level.INFO, "Old Update Manager Version :: {0}", version);
            if (version < 2025) {
                LOG.log(Level.INFO, "Old version is less than 2025. Creating touch file for revert.");
                File touchFile = new File(patchBackupDir + File.separator + "um2025.st");
                try {
                    // A failure to create the marker is only logged, and the relaunch command is
                    // still returned.
                    LOG.log(Level.INFO, "Creating touch file {0} :: {1}", new Object[]{touchFile, touchFile.createNewFile()});
                } catch (IOException e) {
                    LOG.log(Level.SEVERE, e.getMessage(), e);
                }
            }
            return UpgradeHelper.getReInvokePatchInstallCommands(props, UpgradeHelper.getNewUMInstallerJarPath(), newJavaPath, getClass().getName());
        } else {
            return super.getReInvokePatchInstallCommandsWithNewJRE(props, newJavaPath);
        }
    }

    @Override
    public int revert(Properties props) {
        // The parent revert runs first, and its result is returned unchanged whatever the cleanup
        // below does.
        int retVal = super.revert(props);
        String patchBackupDir = UpgradeHelper.getPatchBackupDir(props);
        File touchFile = new File(patchBackupDir + File.separator + "um2025.st");
        if (touchFile.exists()) {
            LOG.log(Level.INFO, "Cleaning up instance files");
            String confDir = props.getProperty("home") + File.separator + "conf";
            File instanceConfig = new File(confDir + File.separator + "um_instance.config");
            File keyStore = new File(confDir + File.separator + "manageengine.keystore");
            File intellicuKeystore = new File(confDir + File.separator + "delta_agent.keystore");
            if (instanceConfig.exists()) {
                LOG.log(Level.INFO, "Deleting {0} :: {1}", new Object[]{instanceConfig, instanceConfig.delete()});
            }
            if (keyStore.exists()) {
                LOG.log(Level.INFO, "Deleting {0} :: {1}", new Object[]{keyStore, keyStore.delete()});
            }
            if (intellicuKeystore.exists()) {
                LOG.log(Level.INFO, "Deleting intellicu {0} :: {1}", new Object[]{intellicuKeystore, intellicuKeystore.delete()});
            }
            // The marker is deleted last, so a later revert does not repeat the cleanup.
            LOG.log(Level.INFO, "Deleting {0} :: {1}", new Object[]{touchFile, touchFile.delete()});
        }
        return retVal;
    }
}
