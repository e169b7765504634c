package com.zoho.tools.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the UpdateManager's FileUtil: checksums, copies, deletes and moves on the real file system.
 */
public class FileUtil {

    private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

    /**
     * @return the SHA-512 checksum of the file in hex, or {@code null} when it cannot be read
     */
    public static String getSHA512Checksum(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.log(Level.WARNING, "Cannot compute checksum of {0} :: {1}", new Object[]{file, e.getMessage()});
            return null;
        }
    }

    /**
     * Copies the file, creating the destination's parent folders and replacing an existing destination.
     */
    public static void copyFile(File source, File destination) {
        try {
            Files.createDirectories(destination.getAbsoluteFile().getParentFile().toPath());
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot copy " + source + " to " + destination, e);
        }
    }

    public static boolean isFilesDiffer(File first, File second) {
        String firstChecksum = getSHA512Checksum(first);
        return firstChecksum == null || !firstChecksum.equals(getSHA512Checksum(second));
    }

    /**
     * Deletes the given files and folders, folders with all they hold.
     */
    public static void deleteFiles(String[] paths) throws IOException {
        for (String path : paths) {
            Path root = new File(path).toPath();
            if (!Files.exists(root)) {
                continue;
            }
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Moves what src holds into dest, then removes src.
     */
    public static void moveDirectory(File src, File dest) throws IOException {
        File[] contents = src.listFiles();
        if (contents != null) {
            for (File content : contents) {
                Files.move(content.toPath(), new File(dest, content.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.delete(src.toPath());
    }
}
