package org.tellanor.flashapi.shapes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.tellanor.flashapi.FlashVector;

/**
 * The class FillStyleArray is an array to store FillStyles of a shape.
 */
public class FillStyleArray extends FlashVector implements Serializable {
    /**
	 * Add FillStyle <i>style</i> to array if an object like it doesn't exits there already.
	 *
     * @param style new fill style
     * @return number of added <i>style</i> or equals object.
     * 
     * @see FillStyle
	 */
	public int addFillStyle(FillStyle style) {
		// The index returned is 1-based, matching the fill indices in shape records. An equal
		// existing style is reused, as decided by FillStyle.equals.
		int result = indexOf(style);
		if (result == -1) {
			addElement(style);
			result = size();
		} else {
          result++;
		}

		return result;
	}

	/**
	 * Adds <i>array</i> elements to current array.
	 *
     * @param array array whose elements will added to current.
     * @param charMapping map of character ID's used to convert bitmap ID's of bitmap fills. May be null.
     * @return map between array (key) and result array (value).
	 */
    public Map combine(FillStyleArray array, Map charMapping) {
        Map result = new HashMap();
		int index = 1;
		Iterator iter = array.iterator();
		while (iter.hasNext()) {
			FillStyle item = (FillStyle) iter.next();
			if (charMapping != null && item.isBitmapStyle()) {
				// A copy takes the renumbered bitmap ID, so the source style stays as it was. Every
				// bitmap ID must have an entry in charMapping.
				FillStyle mapped = new FillStyle(item.getType());
				mapped.setBitmapMatrix(item.getBitmapMatrix());
				mapped.setBitmapID(((Integer) charMapping.get(new Integer(item.getBitmapID()))).intValue());
				item = mapped;
			}

			Integer newIndex = new Integer(addFillStyle(item));
			// This maps each old 1-based index to its index in this array.
			result.put(new Integer(index++), newIndex);
		}

        return result;
    }
}
