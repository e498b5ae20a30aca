package org.tellanor.flashapi;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

/**
 * Class for the ExportAssets tag.
 * <P>
 * Tag is usualy placed to the end of movie's tag stream, a loader application call this 
 * movied.
 * </P>
 */
public class ExportAssets extends FlashTag {  // 56

    private Vector items = new Vector();

    /**
	 * Class constructor.
	 */
    public ExportAssets() {
    }
    
    /**
     * Method used to add an tag for exporting
     * @param id          The ID of character being exported
     * @param name        The name that can be used to import a character
     */    	
    public void addItem(int id,String name) {
      items.addElement(new ExportItem(id,name));
    }
    
    /**
     * Method for writing this ExportAssets tag to the output stream.
     * @param fs The stream to write to.
     */
    public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        //item counter
        fs.writeUI16(items.size());
        int c=items.size();
        for(int i=0;i<c;i++) {
          ExportItem item=(ExportItem)items.elementAt(i);
          fs.writeUI16(item.id); 
          fs.writeString(item.name); 
        }
    }
    
    public int getTagCode() {
        return 56;
    }
    
    public long getTagLength() {
        // 2 bytes for the count, then per item 2 for the ID and the name's characters plus one
        // byte, e.g. one item "bg" gives 2 + 2 + 3 = 7. Must agree with write().
        int tl=2;
        int c=items.size();
        for(int i=0;i<c;i++) {
          ExportItem item=(ExportItem)items.elementAt(i);
          tl+=2;
          tl+=item.name.length()+1;
        }
        return tl;
    }    
    
    private class ExportItem implements Serializable {
      int id;
      String name;
      ExportItem(int id,String name) {
        // Null names are refused here, so write() and getTagLength() need not check. The ID is not
        // range-checked.
        if(name == null) throw new NullPointerException("Export item name cannot be null");
        this.id=id;
        this.name=name;
      }
    }  
  
}
