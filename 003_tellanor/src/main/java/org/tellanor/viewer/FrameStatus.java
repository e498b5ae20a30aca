/*
 * A log window that shows text lines in a text area, with a help button and a close button beneath
 * it. The constructor builds the layout from map resources and centers a 620 by 400 window on the
 * screen. load replaces the text with one line per vector element. The help button takes the first
 * error or warning marker found on or after the caret's line and opens an errors page at that
 * code. Closing the window, by its button or its title bar, disposes it.
 */
package org.tellanor.viewer;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import org.tellanor.map.Carte;

class FrameStatus extends Frame implements ActionListener {
   protected Carte map = null;
   Button btnClose;
   Button btnHelp;
   TextArea taMain = new TextArea();

   public FrameStatus(Carte map) {
      this.map = map;
      this.setTitle(map.getResource("LOG"));
      Label icCopyClip = new Label(map.getResource_("CopyClip"));
      this.btnClose = new Button(map.getResource("Close"));
      this.btnHelp = new Button(map.getResource("Explanation of error codes"));
      Panel pControlPanel = new Panel();
      pControlPanel.add(icCopyClip);
      pControlPanel.add(this.btnHelp);
      pControlPanel.add(this.btnClose);
      this.add(this.taMain, "Center");
      this.addWindowListener(new WindowEventHandler(this));
      this.add(pControlPanel, "South");
      this.btnHelp.addActionListener(this);
      this.btnClose.addActionListener(this);
      this.pack();
      // The font is read after pack, once the frame has one; the copy label is then set two points
      // smaller.
      Font f = this.getFont();
      icCopyClip.setFont(new Font(f.getName(), f.getStyle(), f.getSize() - 2));
      int dialogW = 620;
      int dialogH = 400;
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      int guiDlX = (d.width - dialogW) / 2;
      int guiDlY = (d.height - dialogH) / 2;
      this.setBounds(guiDlX, guiDlY, dialogW, dialogH);
   }

   /**
    * Every element must be a String; each is appended with a trailing newline, and the row count
    * is set to the line count.
    */
   public void load(Vector v) {
      int rows = v.size();
      this.taMain.setRows(rows);
      this.taMain.setText("");

      for(int i = 0; i < rows; ++i) {
         this.taMain.append((String)v.elementAt(i) + '\n');
      }

   }

   public void actionPerformed(ActionEvent ev) {
      Object target = ev.getSource();
      String err_N;
      if (target == this.btnClose) {
         this.dispose();
      } else if (target == this.btnHelp) {
         // Searches forward from the start of the caret's line, a position of -1 when no newline
         // precedes it, and prefers "ERROR#" over "WARNING#".
         int crPos = this.taMain.getCaretPosition();
         String text = this.taMain.getText();
         int startPos = text.lastIndexOf(10, crPos);
         int markPos = text.indexOf("ERROR#", startPos);
         int varPos = markPos - 2;
         if (markPos < 0) {
            markPos = text.indexOf("WARNING#", startPos);
            varPos = markPos;
         }

         if (markPos >= 0 && markPos > startPos) {
            // Both markers yield '#' plus the next three characters: for "ERROR#042", varPos is
            // the marker position minus 2, so the slice starts at the '#' and gives "#042". When
            // no marker is found, the plain "errors.html" page is opened.
            err_N = text.substring(varPos + 7, Math.min(varPos + 11, text.length())).trim();
         } else {
            err_N = "";
         }

         this.map.showURL("errors.html" + err_N);
      }

   }

   private static class WindowEventHandler extends WindowAdapter {
      private final FrameStatus owner;

      private WindowEventHandler(FrameStatus owner) {
         this.owner = owner;
      }

      public void windowClosing(WindowEvent e) {
         this.owner.dispose();
      }
   }
}
