package com.adventnet.tools.update.installer;

/**
 * Stand-in for the UpdateManager's ConsoleOut: what the UpdateManager tells its user in console mode.
 */
public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }

    public static void print(String message) {
        System.out.print(message);
        System.out.flush();
    }
}
