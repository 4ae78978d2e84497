/*
 * Keeps one log window, built on the first getInstance call, whose read-only text area gains a
 * line per appendLog call. The append and the show are queued onto the Swing event thread, so any
 * thread may log, and each call shows the window again.
 */
package com.cydelia.windowssdk;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Window that shows each line IrcSdk logs to it; it opens when first used.
 */
public class LogWindow extends JFrame {
    private static LogWindow instance;
    private JTextArea logArea;

    private LogWindow() {
        setTitle("Bluetooth Log");
        setSize(500, 300);
        logArea = new JTextArea();
        logArea.setEditable(false);
        add(new JScrollPane(logArea));
    }

    /**
     * Synchronized so two threads calling at the same moment cannot each build a window.
     */
    public static synchronized LogWindow getInstance() {
        if (instance == null) {
            instance = new LogWindow();
        }
        return instance;
    }

    public void appendLog(String message) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(message + "\n");
            setVisible(true);
        });
    }
}
