package com.adventnet.tools.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the UpdateManager's UpdateData: the pre-install and post-install classes of one
 * context of a patch, in inf.xml order. Each class takes four slots: slot 0 is the class entry as
 * inf.xml writes it (com/zoho/tools/update/installer/JarsPreInvoke.class), slot 1 its Properties;
 * the stand-in leaves slots 2 and 3 empty.
 */
public class UpdateData {

    private final List<Object> preInstall = new ArrayList<>();
    private final List<Object> postInstall = new ArrayList<>();

    void addPreInstall(String classEntry, Properties props) {
        add(preInstall, classEntry, props);
    }

    void addPostInstall(String classEntry, Properties props) {
        add(postInstall, classEntry, props);
    }

    private static void add(List<Object> list, String classEntry, Properties props) {
        list.add(classEntry);
        list.add(props);
        list.add(null);
        list.add(null);
    }

    public Object[] getPreInstallArray() {
        return preInstall.toArray();
    }

    public Object[] getPostInstallArray() {
        return postInstall.toArray();
    }
}
