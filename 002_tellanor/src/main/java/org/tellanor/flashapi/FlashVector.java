package org.tellanor.flashapi;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents flash vector. It writes the item count as one or
 * three bytes depending on the vector size.
 */
public abstract class FlashVector extends Vector {

    /**
     * Returns the object at the given index.
     *
     * @param index an index in the vector
     */
    public ArrayItem itemAt(int index) {
        // Indices are 1-based: itemAt(1) is the first element.
        return (ArrayItem)elementAt(index - 1);
    }
    
    /**
     * Returns an index of an object. 
     *
     * @param item an object
     */
    public int indexOfItem(ArrayItem item) {
        // Returns 0 when the item is absent, because indexOf gives -1.
        return indexOf(item) + 1;
    }

    public void write(FlashOutputStream fs, int options) 
        throws IOException {
            
        int c = size();
        // 0xFF marks the extended form, so a count of 255 or more is written as 0xFF followed by a
        // 16-bit count.
        if (c < 255) { 
            fs.writeUI8(c);
        } else {
            fs.writeUI8(0xFF);
            fs.writeUI16(c);
        }
        for (int i = 1; i <= c; i++) {
            itemAt(i).write(fs, options);
        }
    }

    /**
     * Returns a vector length.
     *
     * @return the length of flash vector
     */
    public int getLength(int options) {
        int tl = 0;
        int c = size();
        if (c < 255) { 
            // Length is in bits: 8 for the one-byte count or 24 for the extended one, plus the
            // length of each item.
            tl = 8;
        } else {
            tl = 24;
        }
        for (int i = 1; i <= c; i++) {
            tl += itemAt(i).getLength(options); 
        }
        return tl; 
    }

    public boolean equals(Object obj) {
        // Equal only when the concrete class and size match and the items are pairwise equal in
        // order.
        boolean result = obj != null && getClass() == obj.getClass() && 
            size() == ((FlashVector)obj).size();
        if (result) {
            Iterator iter1 = iterator();
            Iterator iter2 = ((FlashVector)obj).iterator();
            while (iter1.hasNext() && iter2.hasNext()) {
                ArrayItem item1 = (ArrayItem)iter1.next();
                ArrayItem item2 = (ArrayItem)iter2.next();
                if (!item1.equals(item2)) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

}
