/*
 * Shows a scrollable log of status strings as labels in a null-layout panel. Lines that contain
 * "ERROR#" after position 0 are split into three parts. The leading text comes first, then a blue
 * ten-character code label that links to a help page. The rest follows, split on newlines, one row
 * each. Hovering turns a code label red, and clicking opens the help page with the code appended.
 */
package org.tellanor.tm;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.map.Carte;

class FrameStatus extends Frame implements MouseListener, ActionListener {
    protected Carte map = null;
    Button btnClose;
    Panel mainPanel = new Panel();
    ScrollPane sp = new ScrollPane();

    /**
     * The frame is 620 by 400 pixels, centred on the screen.
     */
    public FrameStatus(Carte map) {
        this.map = map;
        setTitle(map.getResource("LOG"));

        btnClose = new Button (map.getResource("Close"));
        Panel buttonsPanel = new Panel();
        buttonsPanel.add(btnClose);
        add(sp,"Center");
        add(buttonsPanel,"South");
        addWindowListener(new WindowEventHandler(this));

        btnClose.addActionListener(this);

        pack();
        int w=620;
        int h=400;
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        setBounds((d.width-w)/2,(d.height-h)/2,w,h);
    }

    /**
     * Widths and line height come from the frame's font metrics. If getGraphics returns null, no
     * label is added and the panel is not placed in the scroll pane.
     */
    public void load(Vector status) {
        int count = status.size();

        mainPanel.setLayout(null);
        String s, s2;
        int k2, y=2, h, w, w1, w2, w3, x=0;
        Label lbl;
        boolean bCont;
        Graphics g = getGraphics();
        if(g!=null)
            try{
                FontMetrics fm = g.getFontMetrics();
                h = fm.getHeight();

                for(int i=0; i<count; i++) {
                    s = (String)status.elementAt(i);

                    // The check requires the marker after position 0, so a line that begins with
                    // "ERROR#" takes the plain branch.
                    if((k2=s.indexOf("ERROR#"))>0) {
                        s2 = s.substring(0, k2);
                        lbl = new Label(s2);
                        w1 = fm.stringWidth(s2);
                        mainPanel.add(lbl);
                        lbl.setBounds(2, y, w1, h);

                        // The code label is the ten characters starting at the marker, and it
                        // listens for mouse events.
                        s2 = s.substring(k2, k2+10);
                        lbl = new Label(s2);
                        lbl.setForeground(Color.blue);
                        lbl.addMouseListener(this);
                        w2 = fm.stringWidth(s2)+10;
                        mainPanel.add(lbl);
                        lbl.setBounds(2+w1, y, w2, h);
                        y=y+h+2;

                        s2 = s.substring(k2+10);

                        StringTokenizer tok = new StringTokenizer(s2, "\n");
                        bCont = true;
                        // Each newline-separated piece of the remaining text goes on its own row,
                        // aligned with the code label at x = 2 + w1.
                        do {
                            if(tok.hasMoreTokens())
                                s2 = tok.nextToken();
                            else
                                bCont = false;
                            lbl = new Label(s2);
                            w3 = fm.stringWidth(s2)+40;
                            mainPanel.add(lbl);
                            lbl.setBounds(2+w1, y, w3, h);
                            y=y+h+2;
                        } while(bCont && tok.hasMoreTokens());

                    } else {

                        lbl = new Label(s);
                        w = fm.stringWidth(s)+40;
                        mainPanel.add(lbl);
                        lbl.setBounds(2, y, w, h);
                        y=y+h+2;
                    }
                }
                sp.add(mainPanel);
            }finally {g.dispose();}
    }

    public void actionPerformed(ActionEvent evt) {
        Object o = evt.getSource();
        if (o == btnClose) {
            dispose();
        }
    }

    public void mouseEntered(MouseEvent evt) {
        Component src = (Component) evt.getSource();
        src.setForeground(Color.red);
    }

    public void mouseExited(MouseEvent evt) {
        Component src = (Component) evt.getSource();
        src.setForeground(Color.blue);
    }
    public void mousePressed(MouseEvent evt) {}
    public void mouseReleased(MouseEvent evt){}
    public void mouseClicked(MouseEvent evt) {
        Label src = (Label)evt.getSource();
        // Code label text begins with "ERROR#". Dropping the first five characters leaves "#" and
        // the rest, which is appended to the help page path as a fragment.
        String s = src.getText().substring(5);
        map.showURL("TMJavaResources/error_solutions.html"+s);
    }

    static class WindowEventHandler extends WindowAdapter {
        private final FrameStatus frame;

        WindowEventHandler(FrameStatus frame){
            this.frame= frame;
        }

        public void windowClosing(WindowEvent evt) {
            frame.dispose();
        }
    };
}
