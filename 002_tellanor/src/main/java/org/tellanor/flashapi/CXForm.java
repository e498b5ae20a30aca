package org.tellanor.flashapi;

import java.io.IOException;
import java.io.Serializable;

/**
 * RGB color and transparency transformation structure
 * <img src="doc-files/CXForm.gif" alt="CXForm structure">
 * This structure is used be to specify the color and transparency transformation applied to 	shape to be displayed, color and transparency transformation is applied to each pixel's color values 	during rendering. A RR value, for instance, represents the percentage of Red color component in 	the range of 0 - 100%, The valid values are -256 to 256, CXFORM can be specified in RGB or 	RGBA form.
 */
public class CXForm implements Serializable{

    /**
     * If <code>true</code> the alpha channel is used.
     */
    private boolean useAlpha;

    /** If <code>true</code> then add members are specified. */    
    private boolean hasAdd = false;
    
    /** If <code>true</code> then mult members are specified. */
    private boolean hasMult = false;

    /** The multiply terms. */
    private int rmt = 256;
    /**
     * 256 is the full 100% factor, so these defaults and the zero add terms below leave colours
     * unchanged.
     */
    private int gmt = 256;
    private int bmt = 256;
    private int amt = 256;

    /** The add terms. */
    private int rat = 0;
    private int gat = 0;
    private int bat = 0;
    private int aat = 0;
    
    /**
     * Constructor
     * 
     * @param withAlpha Use alpha values
     */
    public CXForm(boolean withAlpha) {
        useAlpha = withAlpha;
    }

    /**
     * Flag the use of alpha values
     *  
     * @param v The alpha use flag.
     */
    public void setUseAlpha(boolean v) {
        useAlpha = v;
    }

    /**
     * Test if alpha values are used
     * 
     * @return true if alpha values are used
     */
    public boolean useAlpha() {
        return useAlpha;
    }
    
    /**
     * Set the add terms flag.
     *  
     * @param v The add terms flag.
     */
    public void setHasAdd(boolean v) {
        hasAdd = v;
    }

    /**
     * Return the add terms flag
     * 
     * @return true if add terms present
     */
    public boolean hasAdd() {
        return hasAdd;
    }

    /**
     * Set the multiply terms flag.
     *  
     * @param v The multiply terms flag.
     */
    public void setHasMult(boolean v) {
        hasMult = v;
    }

    /**
     * Return the multiply terms flag
     * 
     * @return true if multiply terms present
     */
    public boolean hasMult() {
        return hasMult;
    }

    /**
     * Set the multiply terms
     *
     * @param r Red
     * @param g Green
     * @param b Blue
     */
    public void setMultTerms(int r, int g, int b) {
        rmt = r;
        gmt = g;
        bmt = b;
    }

    /**
     * Set the multiply terms
     *
     * @param r Red
     * @param g Green
     * @param b Blue
     * @param a Alpha
     */
    public void setMultTerms(int r, int g, int b, int a) {
        // The three-argument form leaves the alpha term as it was.
        setMultTerms(r, g, b);
        amt = a;
    }

    /**
     * Get the multiply terms
     *
     * @return The multiply terms [R,G,B,A]
     */
    public int[] getMultTerms() {
        // A new array on every call; alpha is included even when useAlpha is off.
        int[] terms = {rmt, gmt, bmt, amt};
        return terms;
    }

    /**
     * Set the add terms
     *
     * @param r Red
     * @param g Green
     * @param b Blue
     */
    public void setAddTerms(int r, int g, int b) {
        rat = r;
        gat = g;
        bat = b;
    }

    /**
     * Set the add terms
     *
     * @param r Red
     * @param g Green
     * @param b Blue
     * @param a Alpha
     */
    public void setAddTerms(int r, int g, int b, int a) {
        setAddTerms(r, g, b);
        aat = a;
    }
    
    /**
     * Get the add terms
     *
     * @return The add terms [R,G,B,A]
     */
    public int[] getAddTerms() {
        int[] terms = {rat, gat, bat, aat};
        return terms;
    }

    /**
     * Method for writing this structure to the output stream.
     * @param fs Stream to write to.
     */  
    public void write(FlashOutputStream fs)
            throws IOException {
   
        // 1: indicates add terms
        // 2: indicates multiply terms
        fs.writeBits(hasAdd?1:0,1);
        // Field order follows the SWF CXFORM layout: add flag, multiply flag, a 4-bit field size,
        // multiply terms, then add terms. getLength() must mirror this order.
        fs.writeBits(hasMult?1:0,1);

        // find the max bit field need for any of the terms
        int val = 0;
        // One bit width serves every term written, so it is sized for the widest of them. Terms
        // that will not be written, because their flag or useAlpha is off, are left out.
        if(hasMult){
            val = FlashOutputStream.getMax(val,rmt,gmt,bmt);
            if(useAlpha){
                val = FlashOutputStream.getMax(val,amt);
            }
        }
        if(hasAdd){
            val = FlashOutputStream.getMax(val,rat,gat,bat);
            if(useAlpha){
                val = FlashOutputStream.getMax(val,aat);
            }
        }
        val = FlashOutputStream.getMinBitsS(val);

        // write the number of bits per value (unsigned)
        fs.writeBits(val,4);

        // write the value for the mult terms
        if(hasMult){
            fs.writeBits(rmt,val);
            fs.writeBits(gmt,val);
            fs.writeBits(bmt,val);
            if(useAlpha){
                fs.writeBits(amt,val);
            }       
        }
        // write the value for the add terms
        if(hasAdd){
            fs.writeBits(rat,val);
            fs.writeBits(gat,val);
            fs.writeBits(bat,val);
            if(useAlpha){
                fs.writeBits(aat,val);
            }
        }
    }

    /**
     * Returns the length of this structure.
     *
     * @return The length (in bits) of this structure.
     */
    public int getLength() {
        // Length in bits, not bytes; 6 is the 1 + 1 + 4 header bits.
        int len = 6; 
        
        // find the max bit field need for any of the terms
        int val = 0;
        if(hasMult){
            val = FlashOutputStream.getMax(val,rmt,gmt,bmt);
            if(useAlpha){
                val = FlashOutputStream.getMax(val,amt);
            }
        }
        if(hasAdd){
            val = FlashOutputStream.getMax(val,rat,gat,bat);
            if(useAlpha){
                val = FlashOutputStream.getMax(val,aat);
            }
        }
        val = FlashOutputStream.getMinBitsS(val);

        if(hasMult){
            // e.g. both flags on, with alpha, 9 bits per term: 6 + 4*9 + 4*9 = 78 bits.
            len += 3*val;
            if(useAlpha){
                len += val;
            }       
        }
        if(hasAdd){
            len += 3*val;
            if(useAlpha){
                len += val;
            }
        }
        return len;
    }

}
