package com.zoho.tools.update.installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: scratch server homes and patches, and the UpdateManager stand-in started on them as the README shows.
 */
final class UpdateManagerStart {

    /**
     * Resolved against the working directory, so tests must run from the project root after the
     * installer jar is built.
     */
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    static final Path INSTALLER_JAR = TARGET.resolve("AdventNetUpdateManagerInstaller.jar");
    /**
     * The running JVM's java. Every start and every fake JRE runs on it.
     */
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    /** What a start printed and its exit status. */
    static final class Result {
        final int exit;
        final String output;

        Result(int exit, String output) {
            this.exit = exit;
            this.output = output;
        }
    }

    private UpdateManagerStart() {
    }

    /**
     * Starts the UpdateManager in the working directory dir for the server home on the patch, with the given
     * installer jar, and waits for it and the JVMs it re-invokes (they share its output).
     */
    static Result start(Path dir, Path installerJar, Path home, Path ppm, String option, String input, String mode) throws Exception {
        // The mode goes right before -ppmPath. GuiModeTest looks for that order in the re-invoked
        // command.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", installerJar + File.pathSeparator + TARGET.resolve("classes"),
                "com.adventnet.tools.update.installer.UpdateManager", "-u", "conf", "-h", home.toString(), mode, "-ppmPath", ppm.toString(), "-option", option));
        // Stderr is merged into stdout, so that reading one stream to its end cannot stall on a
        // full stderr pipe.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin after the input gives any prompt end of input once the typed lines are
        // used up. An empty input closes it at once.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The stream ends only when every JVM sharing it has closed it, so re-invoked JVMs are
        // waited for too. Reading before waitFor keeps a full pipe from blocking the child.
        try (InputStream out = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = out.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
        }
        return new Result(process.waitFor(), output.toString("UTF-8"));
    }

    static Result start(Path home, Path ppm, String option) throws Exception {
        return start(home, INSTALLER_JAR, home, ppm, option, "", "-c");
    }

    static boolean isInstalled(Path home, String version) throws IOException {
        Path record = home.resolve("Patch/installed_patches.txt");
        // The record holds one line "<version> NoContext" per installed patch.
        return Files.exists(record) && Files.readAllLines(record).contains(version + " NoContext");
    }

    static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** A jar holding one entry with the given text. */
    static Path jar(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            // Only the text differs between jars, so changed content means a changed jar.
            out.putNextEntry(new ZipEntry("content.txt"));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The built UpdateManager stand-in jar with another UpdateManager-Version. */
    static Path installerJar(Path file, int version) throws IOException {
        Files.createDirectories(file.getParent());
        // JarInputStream reads the manifest apart and does not return it as an entry. So it is
        // written once, with the new version.
        try (JarInputStream in = new JarInputStream(Files.newInputStream(INSTALLER_JAR))) {
            Manifest manifest = in.getManifest();
            manifest.getMainAttributes().putValue("UpdateManager-Version", String.valueOf(version));
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file), manifest)) {
                for (JarEntry entry; (entry = in.getNextJarEntry()) != null; ) {
                    // A fresh entry carries over only the name. Copying the source entry's
                    // compressed size would not match the re-deflated data.
                    out.putNextEntry(new JarEntry(entry.getName()));
                    for (int b; (b = in.read()) != -1; ) {
                        out.write(b);
                    }
                }
            }
        }
        return file;
    }

    /**
     * A JRE, laid out in the folder jre, archived to file: its bin/java, one folder down, reports the version
     * to -fullversion and else runs this JVM's java.
     */
    static Path jreArchive(Path jre, Path file, String version) throws IOException {
        write(jre.resolve("jdk/LICENSE"), "licence");
        // The version goes to stderr on -fullversion. Anything else is handed to this JVM's java,
        // so the fake JRE can run the installer.
        write(jre.resolve("jdk/bin/java"), "#!/bin/sh\nif [ \"$1\" = -fullversion ]; then echo 'openjdk full version \"" + version + "\"' >&2; exit 0; fi\nexec '" + JAVA + "' \"$@\"\n");
        return zip(jre, file);
    }

    /** Copies the 7-Zip tool on the PATH into the home's tools/archiver, where JREUpdator looks for it. */
    static void add7za(Path home) throws IOException {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (Files.isRegularFile(Paths.get(dir, "7za"))) {
                Files.createDirectories(home.resolve("tools/archiver"));
                Files.copy(Paths.get(dir, "7za"), home.resolve("tools/archiver/7za"));
                return;
            }
        }
        throw new IllegalStateException("7za is not installed (Debian's p7zip-full)");
    }

    /** A pre-install class entry of inf.xml with its properties, given as name, value, ... */
    static String preInstall(String className, String... properties) {
        // The class is named by its path with .class, e.g.
        // com/zoho/tools/update/installer/JREUpdator.class.
        StringBuilder entry = new StringBuilder("<PreInstall class=\"com/zoho/tools/update/installer/" + className + ".class\">");
        // properties must have an even length. An odd one fails on the missing value.
        for (int i = 0; i < properties.length; i += 2) {
            entry.append("<Property name=\"").append(properties[i]).append("\" value=\"").append(properties[i + 1]).append("\"/>");
        }
        return entry.append("</PreInstall>").toString();
    }

    /** Writes the inf.xml of the classes into the patch folder and zips the folder to a .ppm beside it. */
    static Path patch(Path folder, String version, String... preInstalls) throws IOException {
        // Values go into the XML unescaped, so they must not hold quotes, < or &.
        write(folder.resolve("inf.xml"), "<Patch version=\"" + version + "\"><Context name=\"NoContext\">" + String.join("", preInstalls) + "</Context></Patch>");
        // The .ppm is named after the folder, e.g. patch becomes patch.ppm beside it.
        return zip(folder, folder.resolveSibling(folder.getFileName() + ".ppm"));
    }

    private static Path zip(Path folder, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file)); Stream<Path> files = Files.walk(folder)) {
            // Only regular files are zipped, so empty folders do not reach the archive. Entry
            // names are relative, e.g. PreInstall/jre_new/jre_lin_64.zip.
            for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(folder.relativize(path).toString()));
                Files.copy(path, out);
            }
        }
        return file;
    }
}
