/*
 * Reads an SLD UserStyle element: its name, title, abstract, default flag and one SLD_FTS for each
 * FeatureTypeStyle element, kept in the order returned.
 */
package org.tellanor.map;

import java.util.Vector;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

class SLD_UserStyle implements SLD_Const {

  String Name = null;
  String Title = null;
  String Abstract = null;
  boolean IsDefault = false;
  Vector featTypeStyle = new Vector();

  SLD_UserStyle(XmlElement root) throws AlovMapException {
    // init from XML
    Name = XmlUtils.getElString("Name", root, null);
    Title = XmlUtils.getElString("Title", root, null);
    Abstract = XmlUtils.getElString("Abstract", root, null);
    // Only the text 1 marks the style as default; a missing element falls back to 0, and values
    // such as true count as not default.
    IsDefault = XmlUtils.getElString("IsDefault", root, "0").equalsIgnoreCase("1");
    Vector v;
    // read FeatureTypeStyle
    v = root.getElementsByTagName("FeatureTypeStyle");
    for (int i = 0; i < v.size(); i++) {
      XmlElement el = (XmlElement) v.elementAt(i);
      featTypeStyle.addElement(new SLD_FTS(el));
    }
  }

}
