package com.zoho.update.state;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the UpdateManager's StateKeeper: the states of a running patch migration
 * (here the pre-install and post-install classes it has completed), which a re-invoked
 * UpdateManager takes over through the file given with -migrationStates.
 */
public class StateKeeper {

    private static final Properties STATES = new Properties();

    public static boolean isStatesSet() {
        return !STATES.isEmpty();
    }

    public static void setState(String name, String value) {
        STATES.setProperty(name, value);
    }

    public static void writeToFile(String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            STATES.store(out, "Migration states");
        }
    }

    public static void readFromFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            STATES.load(in);
        }
    }
}
