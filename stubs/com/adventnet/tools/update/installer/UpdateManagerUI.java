package com.adventnet.tools.update.installer;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Stand-in for the UpdateManager's main window in GUI mode: it shows the patch being installed.
 */
public class UpdateManagerUI extends JFrame {

    private final String ppmPath;

    public UpdateManagerUI(String ppmPath) {
        super("UpdateManager");
        this.ppmPath = ppmPath;
        add(new JLabel("Installing " + ppmPath));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(600, 400);
        setVisible(true);
    }

    public String getPPMPath() {
        return ppmPath;
    }
}
