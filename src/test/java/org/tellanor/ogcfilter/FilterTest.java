/*
 * Tests the OGC filter model in both directions. read parses XML into a Filter, and write turns a
 * Filter's element back into UTF-8 text. constructSQL renders an operation tree as the expression
 * text that FilterExpression evaluates on records. like builds a single like comparison by hand,
 * with * as wildcard, . as single character and ! as escape. Malformed documents and patterns must
 * raise FilterException.
 */
package org.tellanor.ogcfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import org.junit.Test;
import org.tellanor.map.FieldDef;
import org.tellanor.map.FilterExpression;
import org.tellanor.map.FloatRectangle;
import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;
import org.tellanor.util.XmlUtils;

public class FilterTest
{
  private static Filter read(String xml) throws Exception
  {
    return new Filter(XmlUtils.parseStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), ""));
  }

  private static String write(Filter f) throws Exception
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    OutputStreamWriter w = new OutputStreamWriter(bos, "UTF-8");
    XmlUtils.writeElement(f.getXml(), w, 0);
    w.close();
    return bos.toString("UTF-8");
  }

  @Test
  public void ogcXmlBecomesValueParserExpression() throws Exception
  {
    Filter f = read("<ogc:Filter xmlns:ogc=\"http://www.opengis.net/ogc\"><ogc:Or><ogc:And>"
        + "<ogc:PropertyIsGreaterThan><ogc:PropertyName>POP</ogc:PropertyName>"
        + "<ogc:Literal>1000</ogc:Literal></ogc:PropertyIsGreaterThan>"
        + "<ogc:PropertyIsLike wildCard=\"*\" singleChar=\".\" escape=\"!\">"
        + "<ogc:PropertyName>NAME</ogc:PropertyName><ogc:Literal>A!*b*</ogc:Literal></ogc:PropertyIsLike>"
        + "</ogc:And><ogc:PropertyIsEqualTo><ogc:PropertyName>CODE</ogc:PropertyName>"
        + "<ogc:Literal>it's</ogc:Literal></ogc:PropertyIsEqualTo>"
        + "<ogc:Not><ogc:PropertyIsLessThan><ogc:Add><ogc:PropertyName>A</ogc:PropertyName>"
        + "<ogc:Literal>-2.5</ogc:Literal></ogc:Add><ogc:Literal>0</ogc:Literal></ogc:PropertyIsLessThan>"
        + "</ogc:Not></ogc:Or></ogc:Filter>");
    String sql = f.operation.constructSQL().toString();
    // The escaped star in A!*b* stays a literal star and the trailing wildcard becomes %, the
    // quote in it's gets a backslash, and -2.5 becomes (0-2.5).
    assertEquals("(((POP>1000) and (NAME like 'A*b%')) or (CODE='it\\'s') or (not ((A+(0-2.5))<0)))", sql);

    LayerVector layer = new LayerVector();
    String[] names = {"POP", "NAME", "CODE", "A"};
    // Each field name is given its column index, which the expression uses to read values from a
    // record.
    FieldDef[] defs = layer.dataStorage.initFields(names.length);
    for (int i = 0; i < names.length; i++)
    {
      defs[i] = new FieldDef();
      defs[i].name = names[i];
      defs[i].index = i;
    }
    Object[][] records = {
      {new Integer(5000), "a*bc", "x", new Double(1)},
      {new Integer(5000), "Ab", "x", new Double(1)},
      {new Integer(500), "A*b", "x", new Double(1)},
      {new Integer(500), "B", "it's", new Double(1)},
      {new Integer(500), "B", "it", new Double(3)},
      {new Integer(500), "B", "it", new Double(2.4)},
    };
    // Record 0 passes on 5000 > 1000 and matches A*b% despite its lower-case a; record 1 lacks the
    // literal star; record 2 has too few people; record 3 passes on CODE; record 4 gives 3 - 2.5 =
    // 0.5, not below 0, so the Not holds; record 5 gives 2.4 - 2.5 = -0.1 and fails.
    boolean[] taken = {true, false, false, true, true, false};
    FilterExpression fe = new FilterExpression(sql, layer);
    for (int i = 0; i < records.length; i++)
    {
      Record rec = new Record(names.length);
      rec.setFieldValues(records[i]);
      assertEquals("record " + i, taken[i], fe.checkRecord(rec));
    }
  }

  private static String like(String pattern) throws Exception
  {
    ComparisonOperation op = new ComparisonOperation(206);
    op.wildCard = '*';
    op.singleChar = '.';
    op.escapeChar = '!';
    op.firstExpression = new Expression(5);
    op.firstExpression.propertyName = "N";
    op.secondExpression = new Expression(6);
    op.secondExpression.literal = pattern;
    return op.constructSQL().toString();
  }

  @Test
  public void likeWildcardsAtTheEndsBecomePercentOthersFail() throws Exception
  {
    // Wildcards at either end become %, an escaped single-character mark stays as ., and a pattern
    // with no wildcard becomes an equality.
    assertEquals("(N like '%ab%')", like("*ab*"));
    assertEquals("(N like 'ab%')", like("ab*"));
    assertEquals("(N like '%a.b')", like("*a!.b"));
    assertEquals("(N='ab')", like("ab"));
    // A wildcard away from the ends, or an unescaped single-character mark, must throw.
    String[] bad = {"a*b", "a.b*", "*a*!b"};
    for (int i = 0; i < bad.length; i++)
    {
      try
      {
        like(bad[i]);
        fail(bad[i]);
      }
      catch (FilterException e)
      {
      }
    }
  }

  @Test
  public void malformedFilterThrows() throws Exception
  {
    String eq = "<PropertyName>A</PropertyName><Literal>1</Literal>";
    // In order: an empty filter, a comparison with one operand, And with one child, two top-level
    // operations, an unknown operator, a like without an escape, an Add with one operand, and a
    // blank property name.
    String[] bad = {
      "<Filter></Filter>",
      "<Filter><PropertyIsEqualTo><PropertyName>A</PropertyName></PropertyIsEqualTo></Filter>",
      "<Filter><And><PropertyIsEqualTo>" + eq + "</PropertyIsEqualTo></And></Filter>",
      "<Filter><PropertyIsEqualTo>" + eq + "</PropertyIsEqualTo><PropertyIsEqualTo>" + eq
          + "</PropertyIsEqualTo></Filter>",
      "<Filter><PropertyIsAbout>" + eq + "</PropertyIsAbout></Filter>",
      "<Filter><PropertyIsLike wildCard=\"*\" singleChar=\".\">" + eq + "</PropertyIsLike></Filter>",
      "<Filter><PropertyIsEqualTo><Add><PropertyName>A</PropertyName></Add><Literal>1</Literal>"
          + "</PropertyIsEqualTo></Filter>",
      "<Filter><PropertyIsEqualTo><PropertyName> </PropertyName><Literal>1</Literal>"
          + "</PropertyIsEqualTo></Filter>",
    };
    for (int i = 0; i < bad.length; i++)
    {
      try
      {
        read(bad[i]);
        fail(bad[i]);
      }
      catch (FilterException e)
      {
      }
    }
  }

  @Test
  public void featureIdsAndBboxAreWrittenForGetFeature() throws Exception
  {
    Filter f = new Filter();
    f.featureIDs.add("roads.1");
    f.featureIDs.add("roads.7");
    String xml = write(f);
    assertTrue(xml, xml.indexOf("<FeatureId fid=\"roads.7\"/>") >= 0);
    // The feature ids come back in the same order after writing and reading.
    assertEquals(f.featureIDs, read(xml).featureIDs);

    SpatialOperation op = new SpatialOperation(310, new FloatRectangle(1, 2, 3.5, 4));
    op.propertyName = "GEOBLOB";
    f = new Filter();
    f.operation = op;
    xml = write(f);
    String[] tags = {"xmlns=\"http://www.opengis.net/ogc\"", "xmlns:gml=\"http://www.opengis.net/gml\"",
        "<BBOX>", "<PropertyName>GEOBLOB</PropertyName>", "<gml:Box>",
        "<gml:coordinates>1.0,2.0 3.5,4.0</gml:coordinates>"};
    for (int i = 0; i < tags.length; i++)
      assertTrue(tags[i] + " in " + xml, xml.indexOf(tags[i]) >= 0);
  }
}
