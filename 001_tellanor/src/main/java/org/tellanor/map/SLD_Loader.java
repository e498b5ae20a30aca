package org.tellanor.map;

import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.ogcfilter.Expression;
import org.tellanor.ogcfilter.FilterException;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlParser;

public class SLD_Loader {

    public static boolean containStyle(SLD sld, String layer, String style) {
        for (int i=0;i<sld.layers.size();i++) {
            SLD_Layer l = (SLD_Layer)sld.layers.elementAt(i);
            // Because getStyle falls back to the default style, this also returns true when the
            // requested style is absent but the layer has a default.
            if (!l.name.equalsIgnoreCase(layer)) continue;
            if (l.getStyle(style) != null) return true;
        }
        return false;
    }
    
    private static String COMMA = ",";
    private static String EMPTY = "";
    /**
     * Returns one {layer, style} pair per layer name. The style tokenizer returns its delimiters
     * so that empty entries show up: layers "a,b,c" with styles "s1,,s3" give a/s1, b/"" and c/s3,
     * and layers left over after the styles run out get "". Empty layer entries are skipped.
     */
    public static Vector getStylesTable(String layers, String styles) {
        if (Strings.isNullOrBlank(layers)) return null;
        Vector res = new Vector();
        StringTokenizer tok = new StringTokenizer(layers, COMMA);
        StringTokenizer tok2 = null;
        if (!Strings.isNullOrBlank(styles)) {
            tok2 = new StringTokenizer(styles, COMMA, true);
        }
        String s2 = EMPTY;
        while (tok.hasMoreTokens()) {
            String s = tok.nextToken().trim();
            if (tok2 != null) {
                if (tok2.hasMoreTokens()) { 
                    s2 = tok2.nextToken().trim(); 
                    // A comma where a style was expected marks an empty entry and serves as its
                    // own separator; after a real style, the comma that follows is skipped.
                    if (s2.equals(COMMA)) s2 = EMPTY; // empty style
                    else if (tok2.hasMoreTokens()) tok2.nextToken(); // reads delimiter
                } else s2 = EMPTY;  // empty style
            }
            res.addElement(new String[] {s, s2});
        }
        return res;
    }
    
    public static String getLayerStyle(String name, Vector stls) {
        for (int i=0;i<stls.size();i++) {
            String[] s = (String[])stls.elementAt(i);
            if (s[0].equalsIgnoreCase(name)) return s[1];
        }
        return null;
    }
    
    public static void setStyleForProject(Project prj, String sUrl, Vector stls) throws Exception {
        SLD sld = getSLD(sUrl);
        sld.transform(prj, stls);
    }
    

    public static SLD getSLD(String sUrl) throws AlovMapException {
        try {
            // Any failure, whether from a bad URL, from I/O or from parsing, becomes an
            // AlovMapException carrying the original message.
            XmlElement el = XmlParser.parseXml(new URL(sUrl).openStream());
            return getSLD(el);
        } catch (Exception e) {
            throw new AlovMapException(312, e.getMessage());
        }
    }
    
    public static SLD getSLD(XmlElement root) throws AlovMapException {
        return new SLD(root);
    }
    
    public static Expression loadExpression(String name, XmlElement root)
                throws AlovMapException {
        Expression expr = null;
        XmlElement el = root.getFirstElementByName(name);
        // Returns null when the element is absent. If it has a child, its first child is parsed;
        // if it has none, its non-blank text becomes a literal.
        if (el != null) {
            Vector v = el.getChildren();
            if (v.size() > 0) {
                el = (XmlElement)v.firstElement();
                try {
                    expr = new Expression(el);
                } catch (FilterException e) {
                    throw new AlovMapException(312, e.getMessage());
                }
            } else {
                if (Strings.isNullOrBlank(el.value)) 
                    throw new AlovMapException(312, "Invalid expression.");
                // literal expression
                expr = new Expression(6);
                expr.literal = el.value;
            }
        }
        return expr;
    }
    
    public static String loadGeometry(XmlElement root) throws AlovMapException {
        Expression expr = loadExpression("Geometry", root);
        if (expr != null) {
            // Only a property reference counts as geometry; a literal or a missing Geometry yields
            // null.
            if (!Strings.isNullOrBlank(expr.propertyName))
                return expr.propertyName;
        }
        return null;
    }   
}
