package org.tellanor.map;

import java.awt.Dimension;
import java.util.Vector;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;

/**
 * A StyledLayerDescriptor: its NamedLayers, each styling the project layer of the same name.
 */
public class SLD implements SLD_Const {
    Vector layers = new Vector(); // SLD_Layer

    SLD(XmlElement root) throws AlovMapException {
        Vector v = root.getElementsByTagName(_EL_NAMED_LAYER);
        for (int i=0;i<v.size();i++) {
            layers.addElement(new SLD_Layer((XmlElement)v.elementAt(i)));
        }
    }

    // stls: {layer, style} pairs of the layers to style; null styles every layer with its default style
    void transform(Project prj, Vector stls) throws AlovMapException {
        for (int i=0;i<layers.size();i++) {
            SLD_Layer l = (SLD_Layer)layers.elementAt(i);
            String style = stls == null ? null : SLD_Loader.getLayerStyle(l.name, stls);
            if (prj.getLayerByName(l.name) == null || (stls != null && style == null)) continue;
            Layer lyr = l.transform(prj, style);
            // the legend draws each symbol's sample in its sample size
            for (int j=0;j<lyr.renderers.size();j++) {
                Vector syms = ((Renderer)lyr.renderers.elementAt(j)).symbolsUnprepared;
                for (int k=0;syms!=null && k<syms.size();k++) {
                    Symbol sym = (Symbol)syms.elementAt(k);
                    if (sym.sampleSize.width == 0) sym.sampleSize = new Dimension(16, 16);
                }
            }
        }
        prj.sortRenderersByLevels();
    }
}
