package org.tellanor.flashapi;

import java.io.IOException;

/**      
 * This class represents the FrameLabel tag
 */
public class FrameLabel extends FlashTag
    {
    private boolean namedAnchor = false;
    private String name;
	
    /**
     * Creates a new frame label tag
     */
    public FrameLabel(boolean namedAnchor, String name) {
        setNamedAnchor(namedAnchor);
        setName(name);        			
    }

    /**
     * Returns a tag code. Each tag has its unique tag code by which flash 
     * player defines the type of the current tag.
     *
     * @return a tag code
     */
    public int getTagCode() {
        return 43;
    }

    /**
     * Computes tag length. 
     *
     * @return tag length
     */
    public long getTagLength() {
        // Name plus the zero terminator, plus one flag byte for a named anchor: "intro" as an
        // anchor gives 5 + 1 + 1 = 7.
        int tl = name.length() + 1;
    	if (isNamedAnchor()) {
            tl++;
        }
        return tl;
    }
    
    /**
     * Writes the tag to the output stream.
     *
     * @param fs OutputStream which the tag will be written to
     * @throws IOException if an I/O error occurs.
     */
    public void write(FlashOutputStream fs) 
        throws IOException {
        super.write(fs);
        fs.writeString(name);
        if (isNamedAnchor()) {
            // The anchor flag byte is left out entirely when the label is not an anchor, which
            // matches getTagLength.
            fs.writeUI8(1);
        }
    }
    
    public boolean isNamedAnchor() 
    {
    	return namedAnchor;
    }
    
    public void setNamedAnchor(boolean namedAnchor) 
    {
    	this.namedAnchor = namedAnchor;
    }
    
    public void setName(String name) 
    {
    	// A null name is stored as empty, so the tag writes a single zero byte and getTagLength
    	// never sees null.
    	if (name == null) {
            name = "";
        }
		this.name = name;
    }
	
    public String getName() 
    {
    	return name;
    }	    	
}
