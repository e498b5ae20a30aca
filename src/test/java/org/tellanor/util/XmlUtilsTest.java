/*
 * Checks XmlUtils.parseStream on a document with a prolog, a comment holding '>', attributes with
 * entities, non-ASCII text, CDATA, a prefixed element and repeated children. It also checks that a
 * mismatched closing tag raises AlovMapException.
 */
package org.tellanor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class XmlUtilsTest
{
  private static XmlElement parse(String doc) throws Exception
  {
    // The bytes are UTF-8 to match the encoding the prolog declares.
    return XmlUtils.parseStream(new ByteArrayInputStream(doc.getBytes("UTF-8")), "");
  }

  @Test
  public void parsesAttributesNestingCdataCommentAndEncoding() throws Exception
  {
    XmlElement root = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!-- a comment > with a bracket -->\n"
        + "<root id=\"7\">\n"
        + "  <item name=\"x &amp; y\">Gr\u00fc\u00dfe</item>\n"
        + "  <data><![CDATA[<raw> & text]]></data>\n"
        + "  <ns:inner><leaf>v</leaf><leaf>w</leaf></ns:inner>\n"
        + "</root>");
    assertEquals("root", root.getNodeName());
    assertEquals("7", root.getAttributeValue("id"));
    // An absent attribute gives null, not an empty string.
    assertNull(root.getAttributeValue("name"));
    // The comment and the whitespace between tags are not counted, so root has exactly its three
    // elements.
    assertEquals(3, root.getChildren().size());
    XmlElement item = root.getFirstElementByName("item");
    assertEquals("x & y", item.getAttributeValue("name"));
    assertEquals("Gr\u00fc\u00dfe", item.value);
    // The CDATA content comes back as written, with its '<' and '&' untouched.
    assertEquals("<raw> & text", root.getElValue("data", null, true));
    // Asking for "INNER" finds ns:inner, so this lookup ignores both the prefix and the case.
    XmlElement inner = root.getFirstElementByName("INNER");
    assertEquals(2, inner.getElementsByTagName("leaf").size());
    // Children keep document order, so index 1 is the second leaf, "w".
    assertEquals("w", ((XmlElement) inner.getElementsByTagName("leaf").elementAt(1)).value);
    // a string without a prolog is read as the characters it holds
    assertEquals("Gr\u00fc\u00dfe", XmlParser.parseXml("<item>Gr\u00fc\u00dfe</item>").value);
  }

  @Test
  public void malformedDocumentFails() throws Exception
  {
    try
    {
      // <a> is never closed, so </root> arrives where </a> is expected.
      parse("<root><a></root>");
      fail();
    }
    catch (AlovMapException e)
    {
      assertEquals(true, e.getMessage().indexOf("does not correspond") >= 0);
    }
  }
}
