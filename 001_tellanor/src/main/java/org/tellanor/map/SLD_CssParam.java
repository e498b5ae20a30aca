/*
 * Parses one CssParameter element into a required name and an Expression value, which fill and
 * stroke parsing use. An element with no child elements is read as a literal from its text.
 * Otherwise its first child is parsed as an expression. Every failure is reported as
 * AlovMapException.
 */
package org.tellanor.map;

import java.util.Vector;

import org.tellanor.ogcfilter.Expression;
import org.tellanor.ogcfilter.FilterException;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

class SLD_CssParam implements SLD_Const {
    String name;
    Expression value = null;
    
    SLD_CssParam(XmlElement root) throws AlovMapException {
        name = XmlUtils.getString("name", root, null);
        if (Strings.isNullOrBlank(name))
            throw new AlovMapException(312, "Name is required in CssParameter");
        
        Vector v = root.getChildren();
        if (v.size() < 1) {
            // literal expression
            value = new Expression(6);
            value.literal = root.value;
            if (Strings.isNullOrBlank(value.literal)) 
                throw new AlovMapException(312, "Invalid value of CssParameter");
        } else {
			try {
			    // Only the first child is parsed, and a FilterException is rewrapped with its
			    // message kept.
			    value = new Expression((XmlElement)v.firstElement());
			} catch (FilterException e) {
			    throw new AlovMapException(312, e.getMessage());
			}
        }
    }
}
