/*
 * Decodes a JPEG 2000 image at a URL with the JJ2000 decoder and returns it as an AWT Image. It
 * fills default decoder parameters from the decoder's own table, then sets the resolution and
 * input. The decoder runs on the calling thread into an ImgScrollPane. The method then polls the
 * image status every 100 ms until it is complete, failed or aborted.
 */
package org.tellanor.data;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

import jj2000.disp.ImgScrollPane;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ParameterList;

/**
 * Provides Jpeg decoder for tile images.
 *
 */


public class Jpeg2000 {

  /**
   * Each row gives a parameter name at index 0 and its default value at index 3.
   */
  private static String[][] pinfo = Decoder.getAllParameters();





  public static Image Execute(String url, String base_url, int resolution) throws Exception {


    ParameterList defpl = new ParameterList();
    for (int i = pinfo.length - 1; i >= 0; i--) {
      // Only parameters with a default value are copied.
      if (pinfo[i][3] != null) {
        defpl.put(pinfo[i][0], pinfo[i][3]);
      }
    }

    ParameterList pl = new ParameterList(defpl);
    // A negative resolution is replaced by "10".
    pl.put("res", resolution < 0 ? "10" : String.valueOf(resolution));
    if (url != null) {
      URL imgurl;  
      try {

        if (base_url != null) {
          // A relative url is resolved against base_url.
          imgurl = new URL(new URL(base_url), url);
        } else {
          imgurl = new URL(url);
        }

      } catch (MalformedURLException e) {
        throw new Exception("Malformed URL");
      }
      String param = imgurl.toExternalForm();
      pl.put("i", param);
      pl.put("debug", "on");
      pl.put("verbose", "off");
      ImgScrollPane isp = new ImgScrollPane(0);
      Decoder dec = new Decoder(pl, isp);
      dec.setChildProcess(true);
      dec.run();

      Image img = isp.getImage();

      // The loop ends on ALLBITS, but ERROR and ABORT throw before that point.
      int flags;  
      // wait until the image is complete, failed or aborted
      do {

        flags = isp.checkImage(img, null);

        if ((flags & ImageObserver.ERROR) != 0) {
          throw new Exception("An unknown error occurred while producing the image");
        }

        if ((flags & ImageObserver.ABORT) != 0) {
          throw new Exception("Image production was aborted for some unknown reason");
        }

        if ((flags & ImageObserver.ALLBITS) == 0) {

          try {
            // An interrupt stops polling and is passed on to the caller.
            Thread.currentThread().sleep(100);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
          }
        }
      } while ((flags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0);

      return img;
    } else {

      throw new Exception("Image URL is not defined");
    }
  }

}
