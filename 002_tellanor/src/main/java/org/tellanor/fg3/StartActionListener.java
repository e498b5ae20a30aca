/*
 * Relays each action event from the Start button to MainFrame.btnStart_actionPerformed, which
 * writes the sample drawing as a movie.
 */
package org.tellanor.fg3;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartActionListener implements ActionListener {
    private final MainFrame frame;
    StartActionListener(MainFrame frame) {
        this.frame = frame;
    }
    public void actionPerformed(ActionEvent e) {
        frame.btnStart_actionPerformed(e);
    }
}
