/*
 * Reads a type name from an XML element and, when the element has a Filter child, parses that
 * child into a Filter.
 */
package org.tellanor.map;

import org.tellanor.ogcfilter.Filter;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

class SLD_FTC implements SLD_Const {  
    String  typeName = null;
    Filter filter = null;
    
    SLD_FTC(XmlElement root) throws Exception {
        typeName  = XmlUtils.getElString(_EL_FT_NAME, root, null);
        XmlElement el = root.getFirstElementByName("Filter");
        // filter stays null when no Filter child exists.
        if (el != null) filter = new Filter(el);        
    } 
}
