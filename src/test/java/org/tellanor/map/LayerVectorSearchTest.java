package org.tellanor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tellanor.data.DataProviderFile;
import org.tellanor.data.ShapeFiles;

/**
 * Text and expression searches find exactly the matching records.
 */
public class LayerVectorSearchTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private LayerVector towns() throws Exception
  {
    File dbf = ShapeFiles.write(tmp.getRoot(), "towns.dbf", ShapeFiles.dbf(
        new String[] {"NAME:C:10:0", "POP:N:8:0", "X:N:4:0", "Y:N:4:0"},
        new String[][] {{"Arden", "12000", "1", "1"}, {"Amble", "800", "2", "2"}, {"Calder", "4500", "3", "3"},
            {"Avon", "1500", "4", "4"}}));
    LayerVector lyr = new LayerVector();
    lyr.f_description = "NAME";
    ShapeFiles.load(lyr, new DataProviderFile(lyr), dbf);
    return lyr;
  }

  private static String names(LayerVector lyr, RecordsArray recs)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < recs.size(); i++)
      sb.append(recs.getRecord(i).getField(0)).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void searchFieldAndExpression() throws Exception
  {
    LayerVector lyr = towns();
    assertEquals("Calder", names(lyr, lyr.findBySearchField("ALD")));
    assertEquals("Arden Avon", names(lyr, lyr.findByExpression("POP > 1000 and NAME like 'A%'")));
    assertEquals("Amble Calder", names(lyr, lyr.findByExpression("(POP < 1000) or NAME = 'Calder'")));
    assertEquals("Arden", names(lyr, lyr.findByExpression("POP * 2 >= 20000 + 4000")));
  }

  @Test
  public void expressionErrorsGoToTheMapsLog() throws Exception
  {
    LayerVector lyr = towns();
    Carte map = new Carte(null);
    lyr.setParentMap(map);
    assertEquals(0, lyr.findByExpression("NOSUCH > 1").size());
    String log = map.log.getText();
    assertTrue(log, log.indexOf("ERROR#305") >= 0 && log.indexOf("NOSUCH") >= 0);
  }
}
