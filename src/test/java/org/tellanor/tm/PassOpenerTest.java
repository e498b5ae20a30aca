/*
 * Checks that a password-protected layer, served by the loopback servers that StandIns starts,
 * stays unresolved and empty after a wrong password and loads its records after the right one. The
 * test builds a TestHost and attaches a PassOpener to it before loading the project. It then finds
 * the open FramePass, types into the row of the dataset, and fires the Apply action directly
 * instead of clicking.
 */
package org.tellanor.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tellanor.map.Layer;
import org.tellanor.map.MapUtils;
import org.tellanor.map.TestHost;
import org.tellanor.stub.StandIns;
import org.tellanor.util.XmlElement;

/**
 * A protected dataset of the map server: refused with a wrong password, shown with the right one.
 */
public class PassOpenerTest
{
  /**
   * One pair of servers is started once and shared by every test of the class.
   */
  private static StandIns standIns;

  @BeforeClass
  public static void start() throws Exception
  {
    standIns = new StandIns();
  }

  @AfterClass
  public static void stop()
  {
    standIns.stop();
  }

  /** The password window open now, with the password typed into the row of the dataset. */
  private static FramePass typeInto(String datasetId, String password)
  {
    FramePass open = null;
    // Frame.getFrames also returns frames that were disposed, so only displayable ones count; if
    // several are open, the last one in the array wins.
    Frame[] frames = Frame.getFrames();
    for (int i = 0; i < frames.length; i++)
      if (frames[i] instanceof FramePass && frames[i].isDisplayable())
        open = (FramePass) frames[i];
    assertNotNull("no password window", open);
    ((TextField) MapUtils.findComp(open.tfPanel, "t" + datasetId)).setText(password);
    return open;
  }

  @Test
  public void passwordIsRefusedThenAccepted() throws Exception
  {
    TestHost host = standIns.host("demo");
    PassOpener opener = new PassOpener();
    opener.setParameters(host, new XmlElement("component"));
    // The opener is attached before loading, so the protected layer meets it while the project
    // loads.
    host.map.loadProject();
    Layer wells = host.map.getLayer("wells");
    assertFalse(wells.isPassResolved());

    FramePass frame = typeInto("wells", "wrong");
    // Calling actionPerformed directly runs the Apply handling on this thread before the next
    // assertion.
    frame.actionPerformed(new ActionEvent(frame.btnApply, ActionEvent.ACTION_PERFORMED, null));
    assertFalse(wells.isPassResolved());
    // A refused password leaves the layer with no records at all.
    assertEquals(0, wells.dataStorage.size());

    // The window is looked up again after the refusal, so it does not matter whether the same one
    // stays open or a new one appears.
    frame = typeInto("wells", "aquifer");
    frame.actionPerformed(new ActionEvent(frame.btnApply, ActionEvent.ACTION_PERFORMED, null));
    assertTrue(wells.isPassResolved());
    // The right password gives the three records of the served dataset.
    assertEquals(3, wells.dataStorage.size());
    assertTrue(wells.isVisibleNow(host.map));
    opener.stop();
  }
}
