package com.adventnet.tools.update.installer;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the UpdateManager's install dialog in GUI mode: a progress bar and a status line,
 * owned by the {@link UpdateManagerUI}.
 */
public class InstallUI extends JDialog {

    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JLabel statusLine = new JLabel("Installing the patch");

    public InstallUI(UpdateManagerUI owner) {
        super(owner, "Installing " + owner.getPPMPath(), false);
        progressBar.setStringPainted(true);
        add(progressBar, BorderLayout.CENTER);
        add(statusLine, BorderLayout.SOUTH);
        setSize(500, 120);
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    public Frame getTopFrame() {
        return (Frame) getOwner();
    }

    public void showProgress(final int percentage, final String status) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setValue(percentage);
                statusLine.setText(status);
            }
        });
    }
}
