/*
 * Stages replacement of the configured jar folders for a patch and puts them back on revert. Both
 * install and revert call upgrade with the two roles swapped, and pass the direction through the
 * shared "isInstall" property. On install, a folder that differs from its PreInstall copy is
 * backed up under the patch backup dir and the new content is written beside it with a "_new"
 * suffix. Sibling "_old", "_new" and "_delete" paths act as markers that later steps act on. When
 * any folders are listed for loading, install then runs the patch install again in a child process
 * and passes its exit value to UpgradeHelper.halt.
 */
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.tools.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JarsPreInvoke implements PrePostProcessInterface {

    private static final Logger LOG = Logger.getLogger(JarsPreInvoke.class.getName());

    @Override
    public int install(Properties props) {
        String home = props.getProperty("home");
        String patchBackupDir = UpgradeHelper.getPatchBackupDir(props);
        boolean isInstallerJarModified = UpgradeHelper.isInstallerJarModified(props);
        // upgrade reads this flag to pick its direction, so it must be set before the loop runs.
        props.setProperty("isInstall", "true");
        // The list is split on commas only, with no trimming, so an entry such as " lib/x" keeps
        // its leading space.
        String[] jarsFolders = props.getProperty("upgrade.jars.folders", "lib/fips,lib/os-utils").split(",");
        for (String jarsFolder : jarsFolders) {
            try {
                LOG.log(Level.INFO, "Going to check upgrade folder {0} if diff exists", jarsFolder);
                // On install, the live folder under home is the old side and the copy under
                // backupDir/PreInstall is the new side.
                upgrade(Paths.get(home, jarsFolder).toFile(), Paths.get(patchBackupDir, "PreInstall", jarsFolder).toFile(), props);

            } catch (IOException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                // The first IOException ends the loop, so the folders after it are left
                // unprocessed.
                return 9;
            }
        }
        if (!UpgradeHelper.getJarFoldersForLoading(props).isEmpty()) {
            // When the installer jar was not modified, the existing jar path is required, and a
            // null path throws NullPointerException here rather than building a bad command.
            List<String> invokePPMCommand = UpgradeHelper.getReInvokePatchInstallCommands(props, isInstallerJarModified ? UpgradeHelper.getNewUMInstallerJarPath() : Objects.requireNonNull(UpgradeHelper.getExistingUMInstallerJarPath(props)).toPath(), null, getClass().getName());
            LOG.log(Level.INFO, "Command String before appending additional options :: {0}", invokePPMCommand);
            appendAdditionalOptionsToInvokePPM(invokePPMCommand, props);
            LOG.log(Level.INFO, "Going to execute :: {0}", invokePPMCommand);
            int returnValue = UpgradeHelper.executeProcess(invokePPMCommand, props);
            UpgradeHelper.halt(returnValue);
        }
        return 1;
    }

    @Override
    public int revert(Properties props) {
        String patchBackupDir = UpgradeHelper.getPatchBackupDir(props);
        String home = props.getProperty("home");
        props.setProperty("isInstall", "false");
        String[] jarsFolders = props.getProperty("upgrade.jars.folders", "lib/fips,lib/os-utils").split(",");
        for (String jarsFolder : jarsFolders) {
            try {
                LOG.log(Level.INFO, "Going to revert folder :: {0}", jarsFolder);
                // Revert swaps the roles, so the PreInstall copy becomes old and the live folder
                // becomes new, which sends upgrade into its non-install branch.
                upgrade(Paths.get(patchBackupDir, "PreInstall", jarsFolder).toFile(), Paths.get(home, jarsFolder).toFile(), props);
            } catch (IOException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                return 9;
            }
        }
        return 1;
    }

    @Override
    public String getErrorMsg() {
        return "Error Occurred";
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    /**
     * Hook that does nothing here; subclasses may add elements to the command list in place before
     * it is executed.
     */
    protected void appendAdditionalOptionsToInvokePPM(List<String> invokePPMCommand, Properties props) {

    }

    /**
     * Stages or restores one folder by comparing its two sides and using the sibling "_new",
     * "_old" and "_delete" paths as markers.
     */
    private void upgrade(File oldFile, File newFile, Properties props) throws IOException {
        boolean isInstall = Boolean.parseBoolean(props.getProperty("isInstall", "true"));
        if (isInstall) {
            // A missing fips folder on the live side is skipped on install, so nothing is backed
            // up or staged for it.
            if (oldFile.getName().equals("fips") && !oldFile.exists()) {
                return;
            }
        } else {
            // On revert, fips is skipped when no backup exists at the path formed by replacing
            // home with the backup dir in the live path.
            if (newFile.getName().equals("fips") && !Files.exists(Paths.get(newFile.toPath().toString().replace(props.getProperty("home"), UpgradeHelper.getPatchBackupDir(props))))) {
                return;
            }
        }
        Path oldPath = oldFile.toPath();
        Path newPath = newFile.toPath();
        Path oldPath_new = Paths.get(oldPath + "_new");
        Path oldPath_delete = Paths.get(oldPath + "_delete");
        // A leftover "_delete" file from an earlier run is cleared first: the staged "_new" is
        // removed if it exists, otherwise the live path is removed, and then the marker itself.
        if ((Files.exists(oldPath_new) || Files.exists(oldPath)) && Files.exists(oldPath_delete) && oldPath_delete.toFile().isFile() && isInstall) {
            if (oldPath_new.toFile().exists()) {
                LOG.log(Level.INFO, "Going to delete {0} as its not deleted already.", oldPath_new);
                FileUtil.deleteFiles(new String[]{oldPath_new.toString()});
            } else {
                LOG.log(Level.INFO, "Going to delete {0} as its not deleted already.", oldPath);
                FileUtil.deleteFiles(new String[]{oldPath.toString()});
            }
            Files.deleteIfExists(oldPath_delete);
        }
        if (isInstall && isFilesDifferent(oldPath.toFile(), newPath.toFile())) {
            // The backup path mirrors the live path by plain string replacement of home, so home
            // must appear in oldPath for the backup to land under the backup dir.
            Path backup = Paths.get(oldPath.toString().replace(props.getProperty("home"), UpgradeHelper.getPatchBackupDir(props)));
            copy(oldPath, backup);
            copy(newPath, oldPath_new);
        } else {
            Path backup = Paths.get(newPath.toString().replace(props.getProperty("home"), UpgradeHelper.getPatchBackupDir(props)));
            Path oldPath_old = Paths.get(newPath + "_old");
            oldPath_new = Paths.get(newPath + "_new");
            List<String> jarsForLoading = UpgradeHelper.getJarFoldersForLoading(props);
            // The backup is copied to "_old" when nothing was staged, when an "_old" already
            // exists, or when the staged path matches a folder for loading. Otherwise the stale
            // "_new" is deleted.
            if (!Files.exists(oldPath_new) || Files.exists(oldPath_old) || UpgradeHelper.isContains(oldPath_new.toString(), jarsForLoading)) {
                copy(backup, oldPath_old);
                // A "_delete" touch file is made when no backup exists but both sides do, meaning
                // the folder was added by the patch, or when a staged folder for loading is
                // present.
                if ((!Files.exists(backup) && Files.exists(newPath) && Files.exists(oldPath)) || (Files.exists(oldPath_new) && UpgradeHelper.isContains(oldPath_new.toString(), jarsForLoading))) {
                    File touchDelete = Paths.get(newPath + "_delete").toFile();
                    LOG.log(Level.INFO, "Creating touch file for deleting the file/folder in direct uninstall case :: {0}", touchDelete.createNewFile());
                }
            } else {
                FileUtil.deleteFiles(new String[]{oldPath_new.toString()});
            }
        }
    }

    /**
     * Does nothing when the source is missing, so an absent backup leaves the target untouched.
     */
    private void copy(Path originalFile, Path backupPath) throws IOException {
        if (Files.exists(originalFile)) {
            if (Files.isDirectory(originalFile)) {
                copyDirectory(originalFile.toString(), backupPath.toString());
            } else {
                // mkdirs is called on the target path itself, and its boolean result is only
                // logged.
                LOG.log(Level.INFO, "Creating directories for backup path {0} , if doesn't exits {1}", new Object[]{backupPath, backupPath.toFile().mkdirs()});
                Files.copy(originalFile, backupPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Mirrors the tree by relative path, creating each directory before its files are visited and
     * overwriting files that already exist.
     */
    private void copyDirectory(String sourceDirectoryLocation, String destinationDirectoryLocation) throws IOException {
        Path sourcePath = Paths.get(sourceDirectoryLocation);
        Path targetPath = Paths.get(destinationDirectoryLocation);
        Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(targetPath.resolve(sourcePath.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, targetPath.resolve(sourcePath.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Both sides present: compared by tree or by SHA-512. Otherwise the result is true only when
     * old is missing and new exists. For example, old present and new missing gives false.
     */
    private boolean isFilesDifferent(File oldFile, File newFile) {
        if (oldFile.exists() && newFile.exists()) {
            if (oldFile.isDirectory() && newFile.isDirectory()) {
                return isDirectoriesDifferent(oldFile.toPath(), newFile.toPath());
            }
            return !Objects.equals(FileUtil.getSHA512Checksum(oldFile), FileUtil.getSHA512Checksum(newFile));
        }
        return !oldFile.exists() && newFile.exists();
    }

    /**
     * Collects files that are missing on the other side or whose checksum differs. Empty
     * directories are never compared.
     */
    private boolean isDirectoriesDifferent(Path oldPath, Path newPath) {
        List<String> diffFiles = new ArrayList<>();
        try {
            Files.walkFileTree(oldPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    FileVisitResult result = super.visitFile(file, attrs);
                    // get the relative file name from the old path
                    Path relative = oldPath.relativize(file);
                    // construct the path for the counterpart file in the new path
                    Path fileInOther = newPath.resolve(relative);
                    if (!Files.exists(fileInOther)) {
                        diffFiles.add(fileInOther.toString());
                    } else {
                        String oldChecksum = FileUtil.getSHA512Checksum(file.toFile());
                        String newCheckSum = FileUtil.getSHA512Checksum(fileInOther.toFile());
                        assert oldChecksum != null;
                        if (!oldChecksum.equals(newCheckSum)) {
                            diffFiles.add(fileInOther.toString());
                        }
                    }
                    return result;
                }
            });
            // The second walk only looks for files present in new but absent in old, since the
            // first walk already compared the shared files.
            Files.walkFileTree(newPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    FileVisitResult result = super.visitFile(file, attrs);
                    // get the relative file name from the new path
                    Path relative = newPath.relativize(file);
                    // construct the path for the counterpart file in the old path
                    Path fileInOther = oldPath.resolve(relative);
                    if (!Files.exists(fileInOther)) {
                        diffFiles.add(fileInOther.toString());
                    }
                    return result;

                }

            });
        } catch (Exception e) {
            // Any failure during either walk is logged, and the result is based on the differences
            // found up to that point.
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        return !diffFiles.isEmpty();
    }

}
