/*
 * Holds the name read from a named-style XML element and rejects elements whose name is missing or
 * blank.
 */
package org.tellanor.map;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

class SLD_NamedStyle implements SLD_Const {
    String name = null;
    
    SLD_NamedStyle(XmlElement root) throws AlovMapException {
        name = XmlUtils.getElString(_EL_NAME, root, null);
        // A null or blank name aborts construction with error code 312.
        if (Strings.isNullOrBlank(name)) 
            throw new AlovMapException(312, "NamedStyle must have a name");
    }
}
