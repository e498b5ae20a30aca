package org.tellanor.util;

/**
 * A processing instruction such as <?xml version="1.0" encoding="UTF-8"?>, with its pseudo
 * attributes; XmlParser reads its encoding.
 */
class infoTag extends XmlElement
{
  infoTag(String name)
  {
    super(name);
  }
}
