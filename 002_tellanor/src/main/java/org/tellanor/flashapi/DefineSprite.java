package org.tellanor.flashapi;

import java.util.Iterator;
import java.util.Vector;

/**
 * Class for definition of MovieClip.
 * <P>
 * </P>
 */
 
public class DefineSprite extends DefinitionTag{        // 39
    
    /** Tag count */
	private int tagCount;
    
    /** Stored tags */
    private Vector tags = new Vector();
    
    /** Frame count */
    private int frameCount;
    
    /**
     * Class constructor.
     *
     * @param spriteID Sprite ID
     */
    public DefineSprite(int spriteID) {
        // Throws IllegalArgumentException for IDs outside 1..65535.
        setCharacterID(spriteID);
    }

    /**
     * Method returns the tag code of DefineSprite (39).
     * Overrides FlashTag.getTagCode().
     *
     * @return Tag code of this sprite tag
     */
    public int getTagCode() {
        return 39;
    }

    /**
     * Returns the tag length without tag header (2 bytes) in bytes. Overrides FlashTag.getTagLength().
     *
     * @return Tag length without tag header (2 bytes)
     */
    public long getTagLength() {
        // 4 bytes for the sprite ID and the frame count, both UI16, as written by write().
        long tl=4;
        Iterator i = tags.iterator();
        while(i.hasNext()) {
          FlashTag item=(FlashTag)i.next();
          long sz=item.getTagLength();
          // Each nested tag adds its header: 2 bytes for a body below 0x3f bytes, else 6 with a
          // 32-bit length. e.g. a body of 10 gives 12, a body of 100 gives 106.
          if (sz>=0x3f)
            tl+=sz+6;
          else
            tl+=sz+2;
        }
        return tl;
    }

    /**  
     * Returns count of frames in this MovieClip.
     *
     */    
    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Method for adding tags to this sprite. Only the control tags allowed inside 
     * a sprite are supported - all others causes the exception.
     * @param tag Tag to add.
     */
    public void addTag(FlashTag tag) {
      // tag codes accepted inside a sprite
    	int[] valid_tags={
          1,
          4,
          26,
          5,
          28,
          12,
          15,
          43,
          18,
          19,
          0,
          };
      // A code outside the list throws UnsupportedOperationException, and the tag is not stored.
      int code=tag.getTagCode();
      for(int i=0;i<valid_tags.length;i++) {
        if (code==valid_tags[i]) {
          // Frames are counted by class, so only ShowFrame instances raise the count that write()
          // emits.
          if (tag instanceof ShowFrame)
            frameCount++;
          tags.addElement(tag);
          tagCount++;
          return;
        }
      }
      throw new UnsupportedOperationException("You can't add the tag with code '"+code+"' into sprite. Please read Macromedia Flash (SWF) File Format "+
                                              "Specification");
    }

    /**
     * Method for writing the tag in SWF format to the output stream. Overrides FlashTag.write(FlashOutputStream).
     * @param fs Output stream to write to.
     */
    public void write(FlashOutputStream fs) throws java.io.IOException {
        // After the header come the ID, the frame count, then the nested tags in insertion order;
        // getTagLength() assumes this layout.
        super.write(fs);
        fs.writeUI16(getCharacterID());
        fs.writeUI16(getFrameCount());
        // Write the tags of the sprite
        Iterator i = tags.iterator();
        while(i.hasNext()) {
            FlashTag item = (FlashTag)i.next();
            item.write(fs);
        }
    }
}
