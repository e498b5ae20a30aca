package org.tellanor.util;

import java.util.Hashtable;

/**
 * A markup declaration "<!...>". A CDATA section has no name and its text under the attribute
 * "CDATA"; a comment is named "--"; any other declaration, such as DOCTYPE, is named by its
 * keyword. Only the CDATA text is used.
 */
class defTag
{
  String name;
  Hashtable attributes = new Hashtable();

  /**
   * buf holds the tag without its '<' and '>'; start is the index after the '!'.
   */
  static defTag parseBuf(StringBuffer buf, int start) throws AlovMapException
  {
    String s = buf.substring(start);
    defTag def = new defTag();
    if (s.startsWith("--"))
      def.name = "--";
    else if (s.startsWith("[CDATA["))
    {
      if (!s.endsWith("]]"))
        throw new AlovMapException("CDATA section not closed by \"]]>\".");
      def.name = "";
      def.attributes.put("CDATA", s.substring(7, s.length() - 2));
    }
    else
    {
      int i = 0;
      while (i < s.length() && !Character.isWhitespace(s.charAt(i)))
        i++;
      def.name = s.substring(0, i);
    }
    return def;
  }
}
