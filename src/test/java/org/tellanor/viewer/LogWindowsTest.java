/*
 * Opens the two log windows from their buttons after loading and reads what they list. The
 * FrameStatus of the viewer package shows the log as text in a TextArea, while the one of the tm
 * package shows each entry as a Label and error codes in blue. Windows are found by class name
 * among all windows.
 */
package org.tellanor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The two log windows list what loading wrote into the map's log.
 */
public class LogWindowsTest
{
  private ViewerStart v;

  @Before
  public void open() throws Exception
  {
    v = ViewerStart.loaded();
  }

  @After
  public void close()
  {
    v.stop();
    // Disposes every FrameStatus window left over, so the next test's search for a visible one
    // cannot find it.
    Window[] all = Window.getWindows();
    for (int i = 0; i < all.length; i++)
      if (all[i].getClass().getName().endsWith(".FrameStatus"))
        all[i].dispose();
  }

  private static Window shown(String className)
  {
    Window[] all = Window.getWindows();
    // Searches from the end of the array, so a later matching visible window wins over an earlier
    // one.
    for (int i = all.length - 1; i >= 0; i--)
      if (all[i].getClass().getName().equals(className) && all[i].isVisible())
        return all[i];
    throw new AssertionError("no " + className);
  }

  private static Label label(Container c, String text)
  {
    // Searches depth-first through nested containers and returns the first Label whose text
    // contains the given text.
    for (int i = 0; i < c.getComponentCount(); i++)
    {
      Component comp = c.getComponent(i);
      if (comp instanceof Label && ((Label) comp).getText().indexOf(text) >= 0)
        return (Label) comp;
      if (comp instanceof Container && (comp = label((Container) comp, text)) != null)
        return (Label) comp;
    }
    return null;
  }

  @Test
  public void logButtonListsTheLoadingMessages()
  {
    ViewerStart.press(v.find("btn_log"));
    TextArea text = (TextArea) shown("org.tellanor.viewer.FrameStatus").getComponent(0);
    // The viewer wrote this message while loading the five cities.
    assertTrue(text.getText().indexOf("Loaded 5 records. Cities.") >= 0);
  }

  @Test
  public void linkLogShowsErrorCodesAsLinks()
  {
    // The entry with code 301 is added before the window opens, so it is listed as "ERROR#301".
    v.map.log.addStatusInfo(301, v.map.getName(), null, "Layer rails. No data");
    ViewerStart.press(v.find("btn_log_links"));
    Window w = shown("org.tellanor.tm.FrameStatus");
    assertTrue(label(w, "Loaded 5 records. Cities.") != null);
    assertEquals(Color.blue, label(w, "ERROR#301").getForeground());
  }
}
