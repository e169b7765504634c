package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.InstallUI;

import java.awt.Component;

/**
 * Stand-in for the UpdateManager's UpdateManagerUtil: what the running UpdateManager tells the
 * pre-install classes about the patch being installed, and its progress display.
 */
public class UpdateManagerUtil {

    private static String homeDirectory;
    private static String cmdPatchPath;
    private static XmlData xmlData;
    private static InstallUI installUI;
    private static int completedPercentage;

    /**
     * Set by the UpdateManager when it starts on a patch.
     *
     * @param parent the open InstallUI in GUI mode, else {@code null}
     */
    public static void setInstallation(String home, String patchPath, XmlData patchXmlData, InstallUI parent) {
        homeDirectory = home;
        cmdPatchPath = patchPath;
        xmlData = patchXmlData;
        installUI = parent;
    }

    /**
     * @return the open InstallUI, or {@code null} in console mode
     */
    public static Component getParent() {
        return installUI;
    }

    public static String getCMDPatchPath() {
        return cmdPatchPath;
    }

    public static XmlData getXmlData() {
        return xmlData;
    }

    public static String getHomeDirectory() {
        return homeDirectory;
    }

    public static int getCurrentCompletedPercentage() {
        return completedPercentage;
    }

    public static void updateInstallUIProgress(int percentage, String message, String status) {
        completedPercentage = percentage;
        installUI.showProgress(percentage, status + " : " + message);
    }

    public static void updateProgress(int percentage, String message, String status) {
        completedPercentage = percentage;
        ConsoleOut.println("[" + percentage + "%] " + status + " : " + message);
    }
}
