package org.tellanor.map;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parsed expression, can be evaluated against Record
 */
class ParsedExpression implements Serializable {

  Vector expr;
  Hashtable fieldRefs;
  FieldRef cachedRefs[];

  /*
   * Calculate expression and return true or false
   * @param r Record instance
   * @returns boolean result
   */
  protected boolean isTrue(Record r) throws Exception {
    boolean result = false;
    Object v = ValueParser.calculate(expr,r).getValue(r);
    if(null != v && v instanceof Boolean) {
      result = ((Boolean)v).booleanValue();
    }
    return result;
  }

  /*
   * Resolve referenced field names to field indexes of the layer and cache the references
   */
  protected void resolveFields(Layer lay) throws Exception {
    if(fieldRefs != null) {
      int si,fi;
      Enumeration e = fieldRefs.elements();
      Vector _v = new Vector();
      while(e.hasMoreElements()) {
        FieldRef fr = (FieldRef)e.nextElement();
        String s = fr.fieldName;
        fi = lay.getFieldIndex(s);
        if(fi<0)
          throw new Exception("Field " + s + " not found in layer: " + lay.getName());
        fr.fieldIndex = fi;
        _v.addElement(fr);
      }
      si = _v.size();
      cachedRefs = new FieldRef[si];
      for(fi=0; fi<si; fi++) {
        cachedRefs[fi] = (FieldRef)_v.elementAt(fi);
      }
    }
    else {
      cachedRefs = new FieldRef[0];
    }
  }

}
