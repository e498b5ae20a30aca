package org.tellanor.map;

import java.util.Vector;

import org.tellanor.ogcfilter.Filter;
import org.tellanor.ogcfilter.LogicalOperation;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

class SLD_Layer implements SLD_Const {
    String name = null;
    Vector featureConstraints = new Vector(); // FeatureTypeConstraint
    Vector styles = new Vector();             // SLD_NamedStyle OR SLD_UserStyle
    
    SLD_Layer(XmlElement root) throws AlovMapException {
        name = XmlUtils.getElString(_EL_NAME, root, null);
        if (Strings.isNullOrBlank(name))
            throw new AlovMapException(312, "Missing name in NamedLayer");
        
        XmlElement el = root.getFirstElementByName(_EL_LFC);
        if (el != null) addLayerFeatureConstraints(el);

        // Named styles are added before user styles, so the styles vector is not in document order
        // across the two kinds; the lookups skip named styles anyway.
        Vector v = root.getElementsByTagName(_EL_NAMED_STYLE);
        for (int i=0;i<v.size();i++) {
            el = (XmlElement)v.elementAt(i);
            styles.addElement(new SLD_NamedStyle(el));
        }

        v = root.getElementsByTagName(_EL_USER_STYLE);
        for (int i=0;i<v.size();i++) {
            el = (XmlElement)v.elementAt(i);
            styles.addElement(new SLD_UserStyle(el));
        }
    }
    
    void addLayerFeatureConstraints(XmlElement root) 
                throws AlovMapException {
        // Any exception from SLD_FTC, including a filter parse error, is rewrapped with the same
        // message.
        try {
			Vector v = root.getElementsByTagName(_EL_FT_CONSTRAINT);
			XmlElement el;
			for (int i=0;i<v.size();i++) {
			    el = (XmlElement)v.elementAt(i);
			    featureConstraints.addElement(new SLD_FTC(el));
			}
        } catch (Exception e) {
		    throw new AlovMapException(312, e.getMessage());
		}
    }
    
    SLD_UserStyle getDefStyle() {
        for (int i=0;i<styles.size();i++) {
            // Only a user style can be the default; the first one flagged IsDefault wins, and null
            // means none is flagged.
            if (!(styles.elementAt(i) instanceof SLD_UserStyle)) continue;
            SLD_UserStyle style = (SLD_UserStyle)styles.elementAt(i);
            if (style.IsDefault) return style;
        }
        return null;
    }
    
    SLD_UserStyle getStyle(String nme) {
        for (int i=0;i<styles.size();i++) {
            if (!(styles.elementAt(i) instanceof SLD_UserStyle)) continue;
            SLD_UserStyle style = (SLD_UserStyle)styles.elementAt(i);
            // The match ignores case. A name that matches no user style falls back to the default,
            // so null comes back only when there is no default either.
            if (style.Name.equalsIgnoreCase(nme)) return style;
        }
        // if style not found, use default
        return getDefStyle();
    }
    
    // applies style with "name" to existing layer
    public Layer transform(Project prj, String sname) throws AlovMapException {
        Layer layer = prj.getLayerByName(name);
        
        SLD_UserStyle style = getStyle(sname);
        if (style == null) 
            throw new AlovMapException(312, "Style with name \"" + sname + "\" is not defined");
        if (style.featTypeStyle.size() < 1) 
            throw new AlovMapException(312, "Style \"" + sname + "\" is not described");
        
        // only first <FeatureTypeStyle> is applied TODO: several FeatureTypeStyle
        SLD_FTS fts = (SLD_FTS)style.featTypeStyle.elementAt(0);
        // Existing renderers are discarded, not merged.
        layer.renderers = new Vector();
        int c = fts.rules.size();
        Filter filter = new Filter();
        for (int i=0;i<c;i++) {
            SLD_Rule r = (SLD_Rule)fts.rules.elementAt(i);
            // The else-rule receives the very Filter object that the loop keeps extending, so it
            // ends up seeing every other rule's filter even when it comes first. For example,
            // rules F1, ELSE, F2 leave filter.operation combining F1 and F2 for the else-rule too.
            if (r.isElseFilterPresent) {
                r.elseFilter = filter;
            }
            // Else-rules and rules without a filter operation add nothing to the combined filter.
            if (!r.isElseFilterPresent && 
                    r.filter != null && r.filter.operation != null) {
                
                // collect the filters of all rules into one OR operation
                if (filter.operation != null) {
                    LogicalOperation op = new LogicalOperation(101);
                    op.operations.addElement(filter.operation);
                    op.operations.addElement(r.filter.operation);
                    filter.operation = op;
                } else {
                    filter.operation = r.filter.operation;
                }
            }
        }
        // This is a second pass, so the combined filter is complete before any rule's transform
        // runs.
        for (int i=0;i<c;i++)
            layer.renderers.addAll(((SLD_Rule)fts.rules.elementAt(i)).transform(layer));
        layer.notPrepared = true;
        return layer;
    }
}
