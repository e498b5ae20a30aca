package org.tellanor.flashapi.shapes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.tellanor.flashapi.FlashVector;

/**
 * The class LineStyleArray is an array to store LineStyles of a shape.
 */
public class LineStyleArray extends FlashVector implements Serializable {
    /**
	 * Add LineStyle <i>style</i> to array if an object like it doesn't exits there already. 
	 *
     * @param style new Line style
     * 
     * @return number of added <i>style</i> or equal object.
     * 
     * @see LineStyle
	 */
    public int addLineStyle(LineStyle style) {
		// The index returned is 1-based, and an equal existing style is reused.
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
     * @return map between array (key) and result array (value).
     */
    public Map combine(LineStyleArray array) {
        Map result = new HashMap();
		// Keys start at 1 to match the line indices in shape records.
		int index = 1;
		Iterator iter = array.iterator();
		while (iter.hasNext()) {
			LineStyle item = (LineStyle) iter.next();
			Integer newIndex = new Integer(addLineStyle(item));
			result.put(new Integer(index++), newIndex);
		}

        return result;
    }
}
