package com.adventnet.tools.update;

import java.util.Hashtable;

/**
 * Stand-in for the UpdateManager's XmlData: what a patch's inf.xml holds.
 */
public class XmlData {

    private final String patchVersion;
    private final Hashtable<String, UpdateData> contextTable = new Hashtable<>();

    XmlData(String patchVersion) {
        this.patchVersion = patchVersion;
    }

    /**
     * @return context name (NoContext or a sub product's name) to its {@link UpdateData}
     */
    public Hashtable getContextTable() {
        return contextTable;
    }

    public String getPatchVersion() {
        return patchVersion;
    }
}
