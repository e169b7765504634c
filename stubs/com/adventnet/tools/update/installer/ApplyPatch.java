package com.adventnet.tools.update.installer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UpdateManager's ApplyPatch. It copies no patch files: it keeps the record of the
 * installed patches, one line "version context" each in &lt;home&gt;/Patch/installed_patches.txt.
 */
public class ApplyPatch {

    private final List<String> records = new ArrayList<>();
    private final Path recordFile;

    /**
     * @param contexts     the patch's contexts to apply
     * @param home         the server home
     * @param patchVersion the patch's version
     * @param ui           the UI that shows the progress (not used by the stand-in)
     * @param autoApply    whether the patch is applied by auto apply (not used by the stand-in)
     * @param listener     a listener of the patch progress (not used by the stand-in)
     */
    public ApplyPatch(List contexts, String home, String patchVersion, Object ui, boolean autoApply, Object listener) {
        for (Object context : contexts) {
            records.add(patchVersion + " " + context);
        }
        recordFile = Paths.get(home, "Patch", "installed_patches.txt");
    }

    public boolean isPatchAlreadyInstalled() {
        return readRecords().containsAll(records);
    }

    /** Records the patch as installed. */
    void install() throws IOException {
        List<String> installed = readRecords();
        installed.removeAll(records);
        installed.addAll(records);
        Files.createDirectories(recordFile.getParent());
        Files.write(recordFile, installed, StandardCharsets.UTF_8);
    }

    /** Drops the patch's record. */
    void uninstall() throws IOException {
        List<String> installed = readRecords();
        installed.removeAll(records);
        Files.write(recordFile, installed, StandardCharsets.UTF_8);
    }

    private List<String> readRecords() {
        try {
            return Files.exists(recordFile) ? new ArrayList<>(Files.readAllLines(recordFile, StandardCharsets.UTF_8)) : new ArrayList<String>();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
