/*
 * Parses SQL-like text with SQLParser.getFilter and renders the result back with constructSQL.
 * Each filter is then sent inside a WfsQuery as XML, parsed again, and must render to the same
 * text. sendAndRead keeps the XML it wrote in the static field written for the tag checks at the
 * end.
 */
package org.tellanor.serv.wfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import org.junit.Test;
import org.tellanor.ogcfilter.Filter;
import org.tellanor.util.XmlUtils;

public class SQLParserTest
{
  private static String written;

  /** The filter sent in a WFS query as XML text and read back from it. */
  private static Filter sendAndRead(Filter f) throws Exception
  {
    WfsQuery q = new WfsQuery();
    q.dsId = "roads";
    q.filter = f;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    OutputStreamWriter w = new OutputStreamWriter(bos, "UTF-8");
    XmlUtils.writeElement(q.getXml(), w, 0);
    w.close();
    written = bos.toString("UTF-8");
    return new WfsQuery(XmlUtils.parseStream(new ByteArrayInputStream(bos.toByteArray()), "")).filter;
  }

  @Test
  public void parsedQuerySaysTheSameAsXmlAndAsExpression() throws Exception
  {
    // and binds tighter than or, and * and / bind tighter than + and -; a string keeps its escaped
    // quote as it was.
    String[][] cases = {
      {"POP > 1000 and NAME like 'A%'", "((POP>1000) and (NAME like 'A%'))"},
      {"A = 1 or B <> 'x' and C <= 2.5", "((A=1) or ((B<>'x') and (C<=2.5)))"},
      {"POP / AREA >= 10 - 2 * 3", "((POP/AREA)>=(10-(2*3)))"},
      {"NAME = 'O\\'Brien & <Co>'", "(NAME='O\\'Brien & <Co>')"},
      // operators of one priority group from the left; a sign may follow an operator
      {"POP - 10 + 5 > 0", "(((POP-10)+5)>0)"},
      {"POP > -5 and ID = 3000000000", "((POP>(0.0-5)) and (ID=3000000000))"},
    };
    for (int i = 0; i < cases.length; i++)
    {
      Filter f = SQLParser.getFilter(cases[i][0]);
      assertEquals(cases[i][1], f.operation.constructSQL().toString());
      // Sending and reading the XML must not change the grouping or the literals, including the
      // quote, < and & inside a string.
      assertEquals(cases[i][1], sendAndRead(f).operation.constructSQL().toString());
    }
    // Run again so that written holds the XML of the first case; like is written as PropertyIsLike
    // with % as its wildcard.
    sendAndRead(SQLParser.getFilter("POP > 1000 and NAME like 'A%'"));
    String[] tags = {"<And>", "<PropertyIsGreaterThan>", "<PropertyName>POP</PropertyName>",
        "<Literal>1000</Literal>", "<PropertyIsLike ", "wildCard=\"%\"", "<Literal>A%</Literal>"};
    for (int i = 0; i < tags.length; i++)
      assertTrue(tags[i] + " in " + written, written.indexOf(tags[i]) >= 0);
  }
}
