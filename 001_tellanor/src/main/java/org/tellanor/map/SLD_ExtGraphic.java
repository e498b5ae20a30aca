package org.tellanor.map;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

class SLD_ExtGraphic implements SLD_Const {
    static final String[] supp_formats = {"image/gif","image/jpeg"};
    
    String resource;
    String format;
    
    SLD_ExtGraphic(XmlElement root) throws AlovMapException {
        XmlElement el = root.getFirstElementByName(_EL_OL_RES);
        if (el != null) {
            resource = XmlUtils.getString(_AT_HREF, el, null);
        }
        format = XmlUtils.getElString(_EL_FORMAT, root, null);
    }
    
    public boolean loadGraphic(Symbol sym) {
        // Only GIF and JPEG pass; for "image/png" this returns false and leaves sym untouched, so
        // the caller moves on to its next graphic.
        if (Strings.arrayContains(format, supp_formats) < 0) return false;
        sym.imageUrl = resource;
        return true;
    }
}
