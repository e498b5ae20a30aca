/*
 * Holds one WFS query: a feature type id, the requested property names and an optional filter. The
 * XmlElement constructor reads them from the typeName attribute, the PropertyName elements and the
 * first Filter element. getXml writes them back in the same shape, and setFieldList passes a field
 * list on to the filter when one exists.
 */
package org.tellanor.serv.wfs;

import java.util.List;
import java.util.Vector;

import org.tellanor.ogcfilter.Filter;
import org.tellanor.ogcfilter.FilterConst;
import org.tellanor.ogcfilter.FilterException;
import org.tellanor.ogcfilter.WfsFieldList;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;

public class WfsQuery implements FilterConst {
  public String dsId;
  public List   properties = new Vector();
  public Filter filter     = null;

  public void setFieldList(WfsFieldList fl) {
    if (filter != null) {
      filter.setFieldList(fl);
    }
  }
  
  public WfsQuery() {
  }

  public WfsQuery(XmlElement root) throws FilterException {

    dsId = root.getAttributeValue("typeName");
    // A missing or blank typeName fails the whole query.
    if (Strings.isNullOrBlank(dsId))
      throw new FilterException("Invalid feature type");
    // strip the prefix only when the remainder is numeric
    if (dsId.startsWith("ECAI_")) {
      // Example: "ECAI_12" becomes "12", while "ECAI_x" keeps its prefix because the remainder is
      // not an integer.
      String s = dsId;
      dsId = dsId.substring("ECAI_".length());
      try {
        Integer.valueOf(dsId).intValue();
      } catch (NumberFormatException e) {
        dsId = s;
      }
    }
    
    Vector props = new Vector();
    Vector v = root.getElementsByTagName("PropertyName");
    if (v != null) {
      // Property names keep the order of their elements.
      for (int i = 0; i < v.size(); i++)
        props.addElement(((XmlElement) v.elementAt(i)).value);
    }
    properties = props;

    XmlElement elFilter = root.getFirstElementByName("Filter");
    if (elFilter != null) {
      filter =  new Filter(elFilter);
    }
    
  }
  
  public XmlElement getXml() {
    XmlElement root = new XmlElement("Query");
    root.addAttribute("typeName", dsId);
    for(int i = 0; i < properties.size(); i++) {
      // Each entry in properties must be a String, or this cast fails.
      root.addChildElement("PropertyName", (String)properties.get(i));
    }
    if(filter != null) {
      root.addChild(filter.getXml()); 
    }
    return root;
  }
}
