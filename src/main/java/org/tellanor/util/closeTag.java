package org.tellanor.util;

/**
 * An end tag. Its name drops any namespace prefix, as start tag names do, so "</ns:a>" closes
 * "<ns:a>".
 */
class closeTag
{
  String name;

  closeTag(String name)
  {
    this.name = XmlParser.getTagName(name);
  }
}
