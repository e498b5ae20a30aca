package org.tellanor.map;

import java.util.Vector;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

class SLD_FTS implements SLD_Const {
    String Name = null;
    String Title = null;
    String Abstract = null;
    String typeName = null;
    Vector sti = new Vector();  // Strings
    Vector rules = new Vector();
    
    SLD_FTS(XmlElement root) throws AlovMapException {
        Name         = XmlUtils.getElString(_EL_NAME,     root, null);
        Title        = XmlUtils.getElString(_EL_TITLE,    root, null);
        Abstract     = XmlUtils.getElString(_EL_ABSTRACT, root, null);
        typeName     = XmlUtils.getElString(_EL_FT_NAME,  root, null);
        
        Vector v = root.getElementsByTagName(_EL_SEMANTIC_ID);
        for (int i=0;i<v.size();i++) {
            XmlElement el = (XmlElement)v.elementAt(i);
            String s = el.value;
            // A blank identifier rejects the whole style rather than being skipped.
            if (Strings.isNullOrBlank(s))
                throw new AlovMapException(312, "Invalid semantic type identifier");
            sti.addElement(s);
        }
        
        v = root.getElementsByTagName(_EL_RULE);
        for (int i=0;i<v.size();i++) {
            XmlElement el = (XmlElement)v.elementAt(i);
            rules.addElement(new SLD_Rule(el));
        }
        // This is checked after parsing, so a malformed rule reports its own error first, and a
        // style with zero rules is never built.
        if (rules.size() < 1) 
            throw new AlovMapException(312, "FeatureTypeStyle must have at least one rule");
    }    
}
