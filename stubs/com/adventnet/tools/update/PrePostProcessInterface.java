package com.adventnet.tools.update;

import java.util.Properties;

/**
 * Stand-in for the UpdateManager's PrePostProcessInterface: what a pre-install or post-install
 * class named in a patch's inf.xml implements. install and revert return 1 on success.
 */
public interface PrePostProcessInterface {

    int install(Properties props);

    int revert(Properties props);

    Object[] getFilesToModify();

    String getErrorMsg();

    boolean isFilesToBeBackedUp();
}
