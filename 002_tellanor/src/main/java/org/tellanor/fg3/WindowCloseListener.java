/*
 * Relays the window-closed event to MainFrame.this_windowClosed, which only requests garbage
 * collection.
 */
package org.tellanor.fg3;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
    private final MainFrame frame;
    WindowCloseListener(MainFrame frame) {
        this.frame = frame;
    }
    public void windowClosed(WindowEvent e) {
        frame.this_windowClosed(e);
    }
}
