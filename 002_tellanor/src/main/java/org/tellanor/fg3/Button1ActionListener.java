/*
 * Relays each action event from the second button to MainFrame.jButton1_actionPerformed, which
 * builds and writes a five-frame movie.
 */
package org.tellanor.fg3;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button1ActionListener implements ActionListener {
    private final MainFrame frame;
    Button1ActionListener(MainFrame frame) {
        this.frame = frame;
    }
    public void actionPerformed(ActionEvent e) {
        frame.jButton1_actionPerformed(e);
    }
}
