package org.tellanor.tm;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.tellanor.map.Carte;
import org.tellanor.map.Layer;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Project;
import org.tellanor.util.Log;
import org.tellanor.util.Strings;

/**
 * Each row's components are named by a one-letter prefix plus the dataset id: "m" for the name
 * label, "l" for the marker, "b" for the button and "t" for the field. Lookups by name and Apply's
 * id extraction rely on these names.
 */
class FramePass extends Frame implements ActionListener, KeyListener {
    Button btnApply, btnClose;
    TextField tfSetAll = new TextField(15);
    Checkbox cbTryForAll = new Checkbox("Try this password for all datasets");
    Label lblEnter, lblCopyright, lblDisabled, lblInvalid;
    Label lblSetAll;
    Panel buttonsPanel = new Panel();
    Panel mainPanel = new Panel();
    Panel tfPanel = new Panel();
    ScrollPane sp = new ScrollPane();
    String _copyright;
    private Carte map;

    public FramePass(Carte map) {
        super(map.getResource("Copyright and Passwords"));
        _copyright=map.getResource("Copyright and Password");
        btnApply = new Button (map.getResource("Apply"));
        btnClose = new Button (map.getResource("Cancel"));
        lblSetAll = new Label (map.getResource("Set all passwords to"));
        lblEnter = new Label (map.getResource("Enter password(s) and click APPLY"));
        lblCopyright = new Label (map.getResource("Click 'Copyright and Password' button to view copyright information and obtain password"));
        lblDisabled = new Label (map.getResource("Layers with incorrect or blank passwords will remain disabled"));
        lblInvalid = new Label (map.getResource("! - Incorrect password(s)"));
        addWindowListener(new WindowEventHandler(this));

        this.map = map;

        mainPanel.setLayout(null);
        tfPanel.setLayout(null);

        int hasPass = 0;
        // y is the total row height, 2 plus 27 per unresolved dataset. For example, three such
        // datasets give y = 83.
        int y = setComponents(false);

        buttonsPanel.setLayout(null);
        buttonsPanel.add(lblEnter);
        buttonsPanel.add(lblCopyright);
        buttonsPanel.add(lblDisabled);
        buttonsPanel.add(lblInvalid);

        btnApply.addActionListener(this);
        btnClose.addActionListener(this);

        int w, h;

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        w=640;
        // The window height follows the rows up to a cap. With y = 83, h = 213; any y above 200
        // gives 330 and leaves the rest to the scroll pane.
        h = y>200? 330 : y + 130;
        // The "set all" field appears only when y exceeds 50, which means at least two rows (2 +
        // 27·2 = 56).
        if(y>50) {
            buttonsPanel.add(lblSetAll);
            lblSetAll.setBounds(434,20,120,15);
            buttonsPanel.add(tfSetAll);
            tfSetAll.setEchoChar('*');
            tfSetAll.setBounds(560,20, 100,17);
        }
        cbTryForAll.setState(true);
        buttonsPanel.add(cbTryForAll);
        cbTryForAll.setBounds(460,2, 200,15);

        buttonsPanel.add(btnApply);
        buttonsPanel.add(btnClose);
        lblInvalid.setBounds(4,2, 200,15);
        lblInvalid.setForeground(Color.red);
        lblEnter.setBounds(4,20,250,15);
        lblCopyright.setBounds(4,37,490,15);
        lblDisabled.setBounds(4,53,450,15);
        int w2=60;
        btnApply.setBounds(w-w2*2,50,w2,20);
        btnClose.setBounds(w-w2,50,w2,20);
        buttonsPanel.setBounds(0,h-80,w,70);

        // The row panel is as tall as all rows so the scroll pane can scroll through them.
        // Password fields sit in their own sub-panel at x = 160, which is the panel Apply scans.
        mainPanel.setBounds(0,0,w-100,y);
        sp.add(mainPanel);
        mainPanel.add(tfPanel);
        tfPanel.setBounds(160,0, 102,y);

        add(sp,"Center");
        add(buttonsPanel,"South");

        pack();

        // The position is computed from w and h, but the frame is 30 pixels wider than w.
        setBounds((d.width-w)/2,(d.height-h)/2,w+30,h);
        setResizable(false);
    }

    /**
     * With bRepaint false, this creates and registers the row components. With it true, it finds
     * the existing ones by name and hides rows whose password has since been resolved. Either way
     * it returns the next free y.
     */
    private int setComponents(boolean bRepaint) {
        Label lbl=null, lbl_i=null;
        TextField tf=null;
        Button btnCp=null;
        Project prj = map.getProject();
        String layerIds="";
        int layerCount = prj.getLayerCount();
        int y=2;
        boolean hasInvalid = false; // has invalid passes

        for(int i=0; i<layerCount; i++) {
            Layer lyr = prj.getLayerByIndex(i);
            if(bRepaint) {
                lbl = (Label) MapUtils.findComp(mainPanel, "m"+lyr.datasetId);
                tf = (TextField) MapUtils.findComp(tfPanel, "t"+lyr.datasetId);
                btnCp = (Button) MapUtils.findComp(mainPanel, "b"+lyr.datasetId);
                lbl_i = (Label) MapUtils.findComp(mainPanel, "l"+lyr.datasetId);
            }

            // layerIds is a comma-terminated list of ids already given a row, and prefixing a
            // comma makes the match exact. For example, ",12,7," contains ",7," but not ",17,".
            // Several layers that share a dataset therefore get one row.
            if( lyr.isPassResolved() || ((","+layerIds).indexOf(","+lyr.datasetId+",")>=0) )  {
                if(bRepaint && lbl!=null && lyr.isPassResolved() )  {
                    lbl.setVisible(false);
                    lbl_i.setVisible(false);
                    tf.setVisible(false);
                    btnCp.setVisible(false);
                }
            } else {
                layerIds+=(lyr.datasetId+",");

                if(bRepaint==false)  {
                    // Building the row clears the layer's passFirstTime flag.
                    lyr.metadata.passFirstTime=false;
                    lbl = new Label(lyr.datasetId + "  "  + lyr.getName());
                    lbl.setName("m"+lyr.datasetId);
                    mainPanel.add(lbl);
                    lbl_i = new Label ("!");
                    lbl_i.setName("l"+lyr.datasetId);
                    lbl_i.setForeground(Color.red);
                    mainPanel.add(lbl_i);
                    btnCp = new Button(_copyright);
                    btnCp.setName("b"+lyr.datasetId);
                    btnCp.addActionListener(this);
                    mainPanel.add(btnCp);
                    tf = new TextField(15);
                    tf.setName("t"+lyr.datasetId);
                    tf.setEchoChar('*');
                    tf.addKeyListener(this);
                    tfPanel.add(tf);
				}

                // The marker shows whenever the field still holds text, so a fresh, empty field
                // starts without it. Any visible marker also turns on the "Incorrect password(s)"
                // label below.
                lbl_i.setVisible(!tf.getText().equals(""));
                hasInvalid = hasInvalid || lbl_i.isVisible();
                btnCp.setBounds(4,y,150,15);
                tf.setBounds(1,y+2,99,17);
                lbl_i.setBounds(265,y,350,25);
                lbl.setBounds(270,y,350,25);

                y+=27;
            }
        }

        lblInvalid.setVisible(hasInvalid);

        return y;
    }

    /**
     * Focuses the first visible password field in panel order. The window handler calls it once
     * the window has opened.
     */
    void setFocusToFirstVisibleTextExit() {
        int cnt = tfPanel.getComponentCount();
        for(int i=0; i<cnt; i++) {
            Component c = tfPanel.getComponent(i);
            if((c instanceof TextField) && c.isVisible()) {
                c.requestFocus();
                break;
            }
        }
    }

    /**
     * Does nothing unless Log.debugLevel is 0. Otherwise it turns off legend visibility for every
     * layer whose password is unresolved, leaving resolved layers unchanged, then broadcasts
     * message 110 to the map.
     */
    void setUnresolvedInvisibleInLegend(){
        if(Log.debugLevel==0)  {
            Project prj = map.getProject();
            int layerCount = prj.getLayerCount();
            for(int i=0; i<layerCount; i++) {
                Layer lyr = prj.getLayerByIndex(i);
                lyr.legendVisible = lyr.legendVisible && lyr.isPassResolved();
            }
            map.broadcastMessage(110, null);
        }
    }

    public void keyPressed(KeyEvent evt) {
        int key = evt.getKeyCode();

        // Pressing Enter in a password field acts like clicking Apply; 1001 is
        // ActionEvent.ACTION_PERFORMED.
        if(key==KeyEvent.VK_ENTER) {
            actionPerformed(new ActionEvent(btnApply, 1001, null));
        }
    }

    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}

    public void actionPerformed(ActionEvent evt) {
        Object o = evt.getSource();


        if (o == btnApply) {
            boolean b=false;
            Project prj = map.getProject();
            String passAll = tfSetAll.getText().trim();
            String lyrList = "";
            String passList = "";
            // A blank "set all" value leaves the default password null until the first non-empty
            // field supplies one.
            String defaultPassword = Strings.isNullOrBlank(passAll) ? null : passAll;
            int i, totLayers=0, totResolv=0;
            Layer lyr;
            String pass;


            int cnt = tfPanel.getComponentCount();
            for(i=0; i<cnt; i++) {
                Component c = tfPanel.getComponent(i);
                if((c instanceof TextField) && c.isVisible()) {
                    // Drops the "t" prefix from the field name to get the dataset id.
                    String datasetId = c.getName().substring(1);
                    lyr = prj.getLayerByDsId(datasetId);

                    // A non-empty "set all" value overrides every individual field.
                    pass = passAll.length()==0? ((TextField)c).getText() : passAll;
                    if(pass.length()>0) {
                        lyr.metadata.put(303, pass);
                        map.getProject().datasetPasswords.put(datasetId, pass);
                        TextField tf = (TextField)MapUtils.findComp(tfPanel, "t"+lyr.datasetId);
                        // Writes the applied value back into the field, so it shows the "set all"
                        // password when that was used.
                        if(tf!=null) tf.setText(pass);
                        if(defaultPassword==null) defaultPassword = pass;
                    }

                    totLayers++;
                }
            }

            // The default is replaced only when the checkbox is ticked, and it may be set to null
            // if no password was entered anywhere.
            if (cbTryForAll.getState())
                map.getProject().defaultPassword = defaultPassword;

            map.extentChanged();

            dispose();
        } else if (o == btnClose) {
            // Unlike Apply, closing without applying may also hide unresolved layers from the
            // legend.
            dispose();
            setUnresolvedInvisibleInLegend();
        } else {
            String s = ((Component)o).getName();
            if(s.startsWith("b")) {
                map.showURL("http://www.clearinghouse.example/clearinghouse/html/search_results_detail.php?datasetid="+s.substring(1));
            }
        }
    }

    static class WindowEventHandler extends WindowAdapter {
        private final FramePass frame;

        WindowEventHandler(FramePass frame) {
            this.frame = frame;
        }

        /**
         * Window closing behaves like Cancel: it disposes the frame and may hide unresolved layers
         * in the legend.
         */
        public void windowClosing(WindowEvent evt) {
            frame.dispose();
            frame.setUnresolvedInvisibleInLegend();
        }

        public void windowOpened(WindowEvent e) {
            frame.setFocusToFirstVisibleTextExit();
        }
    };
}
