package org.tellanor.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.tellanor.map.StatusListener;

/**
 * The busy animation shows while the layers load and hides afterwards.
 */
public class AnimationTest
{
  private boolean shownWhileLoading = false;

  @Test
  public void showsWhileLayersLoad() throws Exception
  {
    ViewerStart v = new ViewerStart();
    final Animation busy = (Animation) v.find("busy");
    assertFalse(busy.isVisible());
    // told after the animation, which stands before it in the map's listeners
    v.map.statusListeners.addElement(new StatusListener()
    {
      public void notifyStatus(int code, Object status)
      {
        if (code == SP_NET_START)
          shownWhileLoading |= busy.isVisible();
      }

      public void afterProjectLoaded(boolean ok)
      {
      }
    });
    try
    {
      v.viewer.loadProjects();
      assertTrue(shownWhileLoading);
      assertFalse(busy.isVisible());
    }
    finally
    {
      v.stop();
    }
  }
}
