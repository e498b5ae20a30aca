/*
 * Shows records of one vector layer in a four-column LightGrid_MacNet: description, an "On Map"
 * column, a "Visit" column and a zero-width id column. Setup runs in order: setParameters binds
 * the map from the host and registers for status events. afterProjectLoaded then sets the title,
 * looks up the grid named "lightgrid", listens to its cells and adds the window handler.
 * showAttributes fills the grid and shows the frame, and stop unregisters and disposes it.
 * Clicking a cell in column 1 selects the record on the map; column 2 opens the record's web link.
 */
package org.tellanor.tm;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteAttribute;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.map.LayerVector;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Record;
import org.tellanor.map.RecordsArray;
import org.tellanor.map.StatusListener;
import org.tellanor.util.XmlElement;
import org.tellanor.viewer.GridCellEventListener;

public class FrameRes_MacNet extends Frame implements ActionListener, GridCellEventListener, CarteHostListener, CarteAttribute, StatusListener {
    protected Carte map = null;
    protected LayerVector layer;
    private LightGrid_MacNet sg = null;
    private static final Color backColor2 = new Color(232,232,252);

    public FrameRes_MacNet() {
        TopPanel topPanel = new TopPanel(this);

        setLayout (new BorderLayout());

        add(topPanel,"North");

        sg = new LightGrid_MacNet();


        add (sg, "Center");

        sg.setBackground(backColor2);
    }

    public void actionPerformed(ActionEvent evt) {
        Object o = evt.getSource();
        if (o instanceof Component) {
        }
    }

    static class WindowEventHandler extends WindowAdapter {
        private final FrameRes_MacNet frame;

        WindowEventHandler(FrameRes_MacNet frame) {
            this.frame = frame;
        }

        public void windowClosing(WindowEvent evt) {
            frame.setVisible(false);
        }
    };

    /**
     * A null cell returns at once. The record id comes from the hidden last column of the grid's
     * current row, not from cell.y.
     */
    public void gridCellClicked(Point cell, InputEvent cause) {
        if (cell == null)
            return;

        String s = sg.getCell(sg.colCount-1, sg.currRow);
        if (cell.x == 1) {
            map.selectObjectsById(layer.getName(), s);
        } else if (cell.x ==2) {
            // A missing record or an empty web link opens nothing.
            Record rec = layer.findById(s);
            if(rec!=null) {
                String webLink = map.getProject().getWebLink(layer, rec);
                if (webLink == null || webLink.length() <= 0)
                    return;
                map.showURL(webLink);
            }
        }
    }

    /**
     * Remembers lyr as the layer that later clicks resolve ids against.
     */
    private void loadToGrid(LayerVector lyr, RecordsArray records) {
        if (sg == null)
            return;

        int fieldCount = lyr.getFieldCount();
        int recCount = records.size();
        layer = lyr;

        sg.beginUpdate();
        // The grid is first reduced to one cell in its own update. It is then sized to four
        // columns and one header row plus one row per record.
        sg.setDimension(1, 1, 17);
        sg.endUpdate();
        sg.beginUpdate();
        sg.setDimension(4, recCount+1, 17);

        int defHeight = 20;
        Graphics g = sg.getGraphics();
        if(g!=null)
            try{
                FontMetrics fm = g.getFontMetrics();
                defHeight = fm.getHeight()+2;
            } finally {g.dispose();}

        int fieldCountVis = 0;
        int i, j;

        sg.setCell(0, 0, "Description");
        sg.setCell(1, 0, "On Map");
        sg.setCell(2, 0, "Visit Macnet");
        sg.setCell(3, 0, "");
        // Column 3 holds record ids for gridCellClicked; width 0 keeps it out of view.
        sg.setColumnWidth(3, 0);

        // colWidth2 is 120 when the layer or the project has a main link, and 0 otherwise.
        sg.colWidth2 = (lyr.linkMain!=null || map.getProject().linkMain!=null)?  120: 0;
        sg.setRowHeight(0, 30);

        for (i=0; i< recCount; i++) {
            Record rec = records.getRecord(i);
            j = 0;

            String desc = "";
            // A negative description field index means the layer has no description field, so the
            // cell stays empty; a null field value does the same.
            if(layer.fi_description >= 0) {
                Object o = rec.getField(layer.fi_description);
                if(o!=null)
                    desc = o.toString();
            }

            sg.setCell(j, i+1, desc);
            sg.setRowHeight(i+1, 19);

            sg.setCell(3, i+1, String.valueOf(lyr.getId(rec)));
        }

        sg.endUpdate();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        // The frame width is half the screen, but never below 300. A 1280-pixel screen gives 640,
        // and an 500-pixel screen gives 250, raised to 300; the height is always 300.
        i = d.width/2;
        setBounds(10, 10, i+10>d.width? d.width-10 : (i<300? 300 : i), 300);

        gridCellClicked(null, null);
    }

    /**
     * Registers this frame as action listener on the named component. If that component is a
     * Button, it also replaces the label with the map resource looked up by the current label.
     */
    private void setBtn(String sName) {
        MapUtils.addActionListener(this, this, sName);
        Component b = MapUtils.findComp(this, sName);
        if(b!=null && b instanceof Button) {
            ((Button)b).setLabel(map.getResource(((Button)b).getLabel()));
        }
    }


    public void setParameters(CarteHost host, XmlElement layout) {
        map = host.getMapByName(layout);
        map.statusListeners.addElement(this);
    }

    public void stop() {
        if (map != null)
            map.statusListeners.removeElement(this);
        setVisible(false);
        dispose();
    }

    public void showAttributes(LayerVector lyr, RecordsArray records) {
        // An empty record set or null layer leaves the frame as it is.
        if(lyr!=null && MapUtils.isNotEmptyRecs(records)) {
            loadToGrid(lyr, records);
            show();
            requestFocus();
        }
    }

    public void afterProjectLoaded(boolean bSuccess) {
        if(bSuccess) {
            setTitle(map.getResource("Attribute Data"));
            // Replaces the grid built in the constructor with the component named "lightgrid". The
            // cell listener is attached only if that lookup succeeds.
            sg = (LightGrid_MacNet)MapUtils.findComp(this, "lightgrid");
            if(sg!=null)
                sg.setGridCellEventListener(this);
            addWindowListener(new WindowEventHandler(this));
            pack();
        }
    }

    public void notifyStatus(int code, Object obj) {
    }

    void hideForm(){
        setVisible(false);
    }

    static class TopPanel extends Panel implements ActionListener {
        private FrameRes_MacNet parent = null;
        private Image imageCaption = null;
        Image imageClose = null;
        private Image imageBack = null;
        private Panel pnlClose = null;
        final FrameRes_MacNet frame;
        private final Color backColor1 = new Color(235, 239, 213);

        TopPanel(FrameRes_MacNet frame) {
            this.frame = frame;
            // If an image URL cannot be built, the stack trace is printed and that image, along
            // with any later in the block, stays null.
            try {
                imageCaption = Toolkit.getDefaultToolkit().getImage(
                    new URL(MapUtils.getRealPath("images/macnet_caption.gif")));
                imageClose = Toolkit.getDefaultToolkit().getImage(
                    new URL(MapUtils.getRealPath("images/macnet_close.gif")));
                imageBack = Toolkit.getDefaultToolkit().getImage(
                    new URL(MapUtils.getRealPath("images/macnet_edge.gif")));
            } catch(Exception e) {
                e.printStackTrace();
            }

            // close button: hides the frame when clicked
            pnlClose = new Panel() {
                public void setBackground(Color color) {
                    super.setBackground(color);
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
                }
                public void paint(Graphics g) {
                    g.drawImage(imageClose, 0,0, this);
                }
                public Dimension getPreferredSize() {
                    return new Dimension(120, 30);
                }
                public void processMouseEvent(MouseEvent e) {
                    // Only a full click hides the frame; presses and releases are ignored.
                    if(e.getID() == MouseEvent.MOUSE_CLICKED)
                        frame.hideForm();
                }
            };
            pnlClose.setBackground(backColor1);

            setBackground(backColor1);

            setLayout(new BorderLayout());
            add(pnlClose, "East");
        }

        public void actionPerformed(ActionEvent e) {
            Object o = e.getSource();
        }

        public void paint(Graphics g) {
            super.paint(g);
            Dimension size = getSize();
            // The edge image is stretched across the whole panel, and the caption image is drawn
            // unscaled over its top-left corner.
            g.drawImage(imageBack, 0,0, size.width, size.height, 0, 0, imageBack.getWidth(null), imageBack.getHeight(null), null);
            g.drawImage(imageCaption, 0,0, this);
        }
        public Dimension getPreferredSize() {
            return new Dimension(100, 30);
        }
        public Dimension getMinimumSize() {
            return new Dimension (100, 30);
        }
    }
}
