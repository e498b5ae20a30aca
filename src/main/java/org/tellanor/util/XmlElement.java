package org.tellanor.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Element of a parsed XML document: its name without namespace prefix, its text, its attributes
 * (name to String) and its child elements in document order. Lookups by name search the direct
 * children; without a case flag they ignore case.
 */
public class XmlElement
{
  public String tagName;
  public String value;
  public Hashtable attributes = new Hashtable();
  public Vector children = new Vector();

  public XmlElement(String tagName)
  {
    this.tagName = tagName;
  }

  public void addAttribute(String name, String value)
  {
    attributes.put(name, value);
  }

  /** Null when the attribute is absent. */
  public String getAttributeValue(String name)
  {
    return (String) attributes.get(name);
  }

  public void addChild(XmlElement el)
  {
    children.addElement(el);
  }

  public void addChildElement(String name, String value)
  {
    XmlElement el = new XmlElement(name);
    el.value = value;
    addChild(el);
  }

  public String getNodeName()
  {
    return tagName;
  }

  public Vector getChildren()
  {
    return children;
  }

  private static boolean sameName(String a, String b, boolean caseSensitive)
  {
    return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
  }

  public XmlElement getFirstElementByName(String name)
  {
    return getFirstElementByName(name, false);
  }

  public XmlElement getFirstElementByName(String name, boolean caseSensitive)
  {
    for (int i = 0; i < children.size(); i++)
    {
      XmlElement el = (XmlElement) children.elementAt(i);
      if (sameName(el.tagName, name, caseSensitive))
        return el;
    }
    return null;
  }

  public Vector getElementsByTagName(String name)
  {
    Vector v = new Vector();
    for (int i = 0; i < children.size(); i++)
    {
      XmlElement el = (XmlElement) children.elementAt(i);
      if (sameName(el.tagName, name, false))
        v.addElement(el);
    }
    return v;
  }

  /** Text of the first child of that name; def when there is none or it has no text. */
  public String getElValue(String name, String def, boolean caseSensitive)
  {
    XmlElement el = getFirstElementByName(name, caseSensitive);
    return el == null || el.value == null ? def : el.value;
  }

  /**
   * First child of that name whose "lang" or "xml:lang" attribute is the language, case ignored.
   */
  public XmlElement getLangElementByName(String name, String lang, boolean caseSensitive)
  {
    for (int i = 0; i < children.size(); i++)
    {
      XmlElement el = (XmlElement) children.elementAt(i);
      if (sameName(el.tagName, name, caseSensitive))
      {
        String l = el.getAttributeValue("lang");
        if (l == null)
          l = el.getAttributeValue("xml:lang");
        if (lang.equalsIgnoreCase(l))
          return el;
      }
    }
    return null;
  }

  /**
   * First child, or with recursive first descendant in document order, named tag (case ignored)
   * whose attribute attr equals value.
   */
  public XmlElement findElementByAttrib(String tag, String attr, String value, boolean recursive)
  {
    for (int i = 0; i < children.size(); i++)
    {
      XmlElement el = (XmlElement) children.elementAt(i);
      if (el.tagName.equalsIgnoreCase(tag) && value.equals(el.getAttributeValue(attr)))
        return el;
      if (recursive)
      {
        XmlElement found = el.findElementByAttrib(tag, attr, value, true);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
