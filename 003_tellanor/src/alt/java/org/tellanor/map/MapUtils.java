/*
 * Static helpers for a map viewer. They resolve and open resource URLs against a shared code base,
 * read pages and images into memory, convert extent widths between length units, compute spherical
 * polygon areas, wrap and draw text, wire listeners into AWT component trees, and test segments
 * against circles and shapes. codeBase, imageObserver and the image caches are static state that
 * callers set and the loaders read; relative paths are prefixed only once codeBase is non-null.
 * Image loading runs openURL, then buffering, a size check and createImageFromBytes, which polls
 * the Toolkit until the image is ready or its retry limits run out. The intersection helpers store
 * a line as slope k and offset d; an infinite slope marks a vertical line, and then d holds its x.
 */
package org.tellanor.map;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.util.Const;
import org.tellanor.util.Readers;
import org.tellanor.util.Strings;
import org.tellanor.util.Utils;
import org.tellanor.viewer.ImageButton;

public class MapUtils implements Const {
  static int TotalImageSize = 0;

  /**
   * HTTP header name that openURL_ sets when a non-blank authorization value is supplied.
   */
  private static final String _AUTHORIZ = "Authorization";

  public static Font defaultBoldFont = null;
  public static Font defaultPlainFont = null;
  public static String codeBase = null;
  public static String projectBase = null;
  public static boolean isRunFromDisk = false;
  public static boolean isApplication = false;
  public static boolean isTipsActive = false;
  public static String language = null;
  public static FloatRectangle predefExtent = null;
  public static String predefTheme = null;
  public static String predefExtentName = null;
  /**
   * Observer passed to every Toolkit prepare and check call in this class; it stays null until
   * setGlobalImageObserver is called.
   */
  private static ImageObserver imageObserver = null;
  public static boolean showCounter = false;

  /**
   * Three states: 0 means not probed yet, 1 means probed and the classes were missing, 2 means the
   * classes were found.
   */
  private static byte SLD_Enabled = 0;
  private static byte MIF_Enabled = 0;
  /**
   * Pixel-count limit (width times height) that checkImageSize applies when Utils.isJava14 is
   * false.
   */
  public static int MAX_IMAGE_SIZE = 10240000;
  static {
    // Font creation is guarded so that a failure only prints the headless property, and both
    // default fonts then stay null.
    try {
      defaultBoldFont = new Font("SansSerif", Font.BOLD, 12);
      defaultPlainFont = new Font("SansSerif", Font.PLAIN, 11);
    } catch (Exception e) {
      System.out.println("Headless environment !"
              + System.getProperty("java.awt.headless"));
    }
  }

  /**
   * Only static members exist, so the class is never instantiated.
   */
  private MapUtils() {
  }

  /**
   * The state is set to 1 before probing, so a failed Class.forName lookup is remembered and never
   * retried; 2 is reached only if both classes load.
   */
  public static boolean isSLD_Enabled() {
    if (SLD_Enabled == 0) {
      SLD_Enabled = 1;
      try {
        Class.forName("org.tellanor.map.SLD");
        Class.forName("org.tellanor.map.SLD_Loader");
        SLD_Enabled = 2;
      } catch (Exception e) {
      }
    }
    return SLD_Enabled == 2;
  }

  /**
   * Same one-time probe as isSLD_Enabled, here for a single class.
   */
  public static boolean isMIF_Enabled() {
    if (MIF_Enabled == 0) {
      MIF_Enabled = 1;
      try {
        Class.forName("org.tellanor.data.Mif");
        MIF_Enabled = 2;
      } catch (Exception e) {
      }
    }
    return MIF_Enabled == 2;
  }

  /**
   * Equal objects give 0. Numbers compare by doubleValue (compare(3, 5) gives -1), Strings
   * lexicographically, and Dates give 1 when a is after b. Any other type gives -2. b must be the
   * same kind as a, or the cast throws.
   */
  public static int compare(Object a, Object b) {
    if (a.equals(b))
      return 0;
    if (a instanceof Number) {
      return (((Number) a).doubleValue() >= ((Number) b).doubleValue()) ? 1
              : -1;
    } else if (a instanceof String) {
      return ((String) a).compareTo((String) b);
    } else if (a instanceof Date) {
      return ((Date) b).before((Date) a) ? 1 : -1;
    }
    return -2;
  }

  /**
   * Opens with no authorization and no layer, so no progress counter is attached.
   */
  public static StreamCounter openURL(String file) throws IOException {
    return openURL(file, null, null);
  }

  /**
   * Names that contain "://" or "file:/", or any name while codeBase is null, pass through
   * unchanged; other names get codeBase prepended, so "maps/a.shp" becomes codeBase plus
   * "maps/a.shp".
   */
  public static StreamCounter openURL(String file, String authorization,
          Layer lay) throws IOException {
    if (file == null || codeBase == null || file.indexOf("://") >= 0
            || file.indexOf("file:/") >= 0)
      return openURL_(file, authorization, lay);
    return openURL_(codeBase + file, authorization, lay);
  }

  /**
   * A URL outside the code base is rewritten into a mapserv GetImage request that carries the
   * target URL-encoded in rd. That response begins with two ints, which are skipped before the
   * stream is handed back.
   */
  private static StreamCounter openURL_(String file, String authorization,
          Layer lay) throws IOException {
    long total = 0;
    boolean giprs = false;
    if (!isUrlInCodeBase(file)) {
      String rq = "?rq=GetImage&rd=" + URLEncoder.encode(file, "UTF-8");
      file = getRealPath("mapserv") + rq;
      giprs = true;
    }
    // Backslashes become slashes so Windows paths form valid URLs; non-file URLs also get spaces
    // escaped as %20.
    file = file.replace('\\', '/');
    URL url = file.startsWith("file:/") ? new URL(file)
            : new URL(Strings.setObj(file, ' ', "%20"));
    URLConnection conn = url.openConnection();
    InputStream in = null;
    // With an authorization value the header is set on conn and conn is read; without one,
    // url.openStream() is used instead.
    if (!Strings.isNullOrBlank(authorization)) {
      conn.setRequestProperty(_AUTHORIZ, authorization);
      in = conn.getInputStream();
    } else {
      in = url.openStream();
    }
    // Content length is fetched only when the layer's map is a Carte and showCounter is on;
    // otherwise total stays 0.
    if (lay != null && lay.getMap() instanceof Carte && showCounter)
      total = conn.getContentLength();
    if (giprs) {
      Readers.readInt(in);
      Readers.readInt(in);
    }
    StreamCounter dw;
    // Only bodies larger than 5000 bytes get a progress-reporting counter; an unknown length (-1)
    // or 0 falls to the plain branch.
    if (lay == null || total <= 5000 || !(lay.getMap() instanceof Carte))
      dw = new StreamCounter(in, 1024, null);
    else {
      dw = new StreamCounter(in, 1024, (Carte) lay.getMap());
      dw.setCounter(total, "[ " + lay.getName() + ']');
    }
    dw.url = file;
    return dw;
  }

  /**
   * The layer's provider opens the page if there is one, and openURL otherwise. The whole body is
   * read and decoded with the platform default charset. An empty body returns null, and both
   * streams are closed even when reading fails.
   */
  public static String loadPage(Layer lay, String page) throws Exception {
    InputStream in = lay != null && lay.provider != null ? lay.provider
            .openURL(page) : openURL(page);
    Toolkit tp = Toolkit.getDefaultToolkit();
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(8192);
    try {
      byte data[] = null;
      byte buf[] = new byte[8192];
      int read;
      while ((read = in.read(buf)) > 0) {
        byteOut.write(buf, 0, read);
      }
      if (byteOut.size() > 0)
        return byteOut.toString();
    } finally {
      byteOut.close();
      in.close();
    }
    return null;
  }

  private static int getUByte(byte b) {
    return (b & 0xFF);
  }

  /**
   * Little-endian: b0 is the low byte. The JPEG code passes bytes in swapped order to read
   * big-endian values, so bytes 0x01, 0x2C give getUWord(0x2C, 0x01) = 300.
   */
  private static int getUWord(byte b0, byte b1) {
    return (b0 & 0xFF) | ((b1 & 0xFF) << 8);
  }

  /**
   * On the Java 1.4 path the decoded size is estimated at 4 bytes per pixel and compared with free
   * memory: 1000x1000 pixels is 4,000,000 bytes, which is 40% of 10,000,000 free and is accepted,
   * since the limit is 50%. Otherwise the pixel count must stay below MAX_IMAGE_SIZE. An unknown
   * format throws from getImageSize.
   */
  private static boolean checkImageSize(byte buffer[]) throws Exception {
    Dimension size = getImageSize(buffer);
    long pms = (long) size.width * size.height;
    if (Utils.isJava14) {
      // 4 bytes per pixel: { red, green, blue, alpha}.
      float workFreeMemory = (float) (pms * 4)
              / (long) Utils.getFreeMemorySpace() * 100.F;
      return workFreeMemory <= 50.0F;
    }
    return (pms < MAX_IMAGE_SIZE);
  }

  /**
   * A GIF signature sends control to the header read at the end. A JPEG start (FF D8) walks the
   * marker segments until a start-of-frame marker. Any other data throws, and reaching EOI or the
   * buffer end gives null.
   */
  static Dimension getImageSize(byte buffer[]) throws Exception {
    int nBitmapHeight = 0;
    int nBitmapWidth = 0;
    int nRow = 0;
    boolean isGif = false;

    // The signature check needs at least 6 bytes and decodes them with the default charset.
    String head = new String(buffer, 0, 6);
    if (head.equals("GIF87a")) {
      isGif = false;
    } else if (head.equals("GIF89a")) {
      isGif = true;  
    } else if (getUByte(buffer[0]) == 0xFF && getUByte(buffer[1]) == 0xD8) { // jpeg
      isGif = true;
      int pos = 2;
      int nLimit = buffer.length;
      // Cycle thru buffer until we find a SOF marker
      while (pos < nLimit) {
        // See if this is a marker code
        if (getUByte(buffer[pos]) == 0xFF) {
          int code = getUByte(buffer[pos + 1]);
          // The segment length is big-endian at pos+2..pos+3 and counts its own two bytes, so pos
          // += len + 2 lands on the next marker.
          int len = getUWord(buffer[pos + 3], buffer[pos + 2]);

          switch (code) {
            // These codes cover C0 to CF except C4, C8 and CC, which are not frame headers. Height
            // sits at offsets 5..6 and width at 7..8, both big-endian.
            case 0xC0: // Is this the SOF0 marker used in Baseline DCT files?
            case 0xC1:
            case 0xC2:
            case 0xC3:
            case 0xC5:
            case 0xC6:
            case 0xC7:
            case 0xC9:
            case 0xCA:
            case 0xCB:
            case 0xCD:
            case 0xCE:
            case 0xCF:
              nRow++;
              nBitmapHeight = getUWord(buffer[pos + 6], buffer[pos + 5]);
              nBitmapWidth = getUWord(buffer[pos + 8], buffer[pos + 7]);
              return new Dimension(nBitmapWidth, nBitmapHeight);
            case 0xD9:
              return null; // eof
            default:
              // Not an SOF marker, so skip this segment
              pos += (len + 2);
              continue;
          }
        }
        // A byte other than 0xFF is skipped one position at a time until a marker appears.
        pos++;
      }
      return null;
    } else {
      throw new Exception("Unknown image format");
    }
    // GIF: little-endian width and height at bytes 6-9
    nBitmapWidth = (buffer[6] & 0xFF) + 256 * (buffer[7] & 0xFF);
    nBitmapHeight = (buffer[8] & 0xFF) + 256 * (buffer[9] & 0xFF);
    return new Dimension(nBitmapWidth, nBitmapHeight);
  }

  /**
   * The entire image is buffered in memory before decoding. The size check is skipped when
   * isApplication is set, and the rejection message names whichever limit applied. Streams are
   * closed in the finally block whether decoding succeeds or throws.
   */
  public static Image loadImage2(Layer lay, String file) throws Exception {
    InputStream in = lay != null && lay.provider != null ? lay.provider
            .openURL(file) : openURL(file);
    Toolkit tp = Toolkit.getDefaultToolkit();
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(8192);
    try {
      byte data[] = null;
      byte buf[] = new byte[8192];
      int read;
      while ((read = in.read(buf)) > 0) {
        byteOut.write(buf, 0, read);
      }
      data = byteOut.toByteArray();
      if (!isApplication && !checkImageSize(data)) {
        String ss = Utils.isJava14 ? "\nImage exceeding threshold size (would use 50% of available memory)"
                : ("\nImage is too large. Maximum width*height value is "
                        + MAX_IMAGE_SIZE);
        throw new Exception(ss);
      }
      return createImageFromBytes(tp, data);
    } finally {
      byteOut.close();
      in.close();
    }
  }

  /**
   * First waits up to 10 x 100 ms for the width and height to become known. Then it polls
   * checkImage up to 100 times, 100 ms apart. The image is returned even if loading never
   * completed, so the worst case is about 11 seconds.
   */
  public static Image createImageFromBytes(Toolkit tp, byte[] data)
          throws Exception {
    Image img = tp.createImage(data);
    tp.prepareImage(img, 1000, 1000, imageObserver);
    int status = -1, width = -1, height = -1;
    int i = 0;
    while (((height = img.getHeight(imageObserver)) < 0
            || (width = img.getWidth(imageObserver)) < 0) && i < 10) {
      try {
        i++;
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
    for (i = 0; i < 100; i++) {
      status = tp.checkImage(img, height, width, imageObserver);
      // && binds tighter than ||, so the loop stops on ALLBITS, or on FRAMEBITS together with
      // PROPERTIES.
      if ((status & ImageObserver.ALLBITS) != 0
              || ((status & ImageObserver.FRAMEBITS) != 0)
              && ((status & ImageObserver.PROPERTIES) != 0))
        break;
      // Unlike the first loop, an interruption here is not caught; it propagates out of the
      // method.
      Thread.sleep(100);
    }
    return img;
  }

  public static ImageObserver getGlobalImageObserver() {
    return imageObserver;
  }

  public static void setGlobalImageObserver(ImageObserver observer) {
    imageObserver = observer;
  }

  /**
   * Maps a unit name, ignoring case, to the codes used by getDistance and toMapUnits: 0 degrees, 1
   * meters, 2 km, 3 inches, 4 feet, 5 miles. Null or an unknown name gives def.
   */
  public static int setUnits(String strUnits, int def) {
    if (strUnits == null)
      return def;
    if (strUnits.equalsIgnoreCase("meters"))
      return 1;
    if (strUnits.equalsIgnoreCase("degrees"))
      return 0;
    if (strUnits.equalsIgnoreCase("km"))
      return 2;
    if (strUnits.equalsIgnoreCase("feet"))
      return 4;
    if (strUnits.equalsIgnoreCase("miles"))
      return 5;
    if (strUnits.equalsIgnoreCase("inches"))
      return 3;
    return def;
  }

  /**
   * The extent width x2 - x is converted to inches through coef and then into outUnits. A degrees
   * or inches output returns the inch figure unchanged, and an unknown inUnits keeps coef at 1.
   * For example, a 2 km width gives 78740 inches, and as meters 78740 * 2.54 / 100 = 2000.
   */
  public static double getDistance(FloatRectangle fr, int inUnits, int outUnits) {
    double coef = 1.0;
    if (fr == null)
      return 0.0d;
    switch (inUnits) {
      case 1: // meters
        coef = 39.37f;
        break;
      case 2: // km
        coef = 1000d * 39.37d;
        break;
      case 0: { // degrees
        // |y2 - (y2 - y) / 2| equals |(y + y2) / 2|, the extent's middle latitude. It is clamped
        // below 90 so the cosine stays positive when scaling 68.8 miles per degree of longitude
        // into inches.
        double y0 = Math.abs(fr.y2 - (fr.y2 - fr.y) / 2);
        if (y0 >= 90)
          y0 = 89.99999237060546875d;
        coef = Math.cos((double) (y0) * Math.PI / 180.) * 68.8f * (12d * 5280d);
      }
        break;
      case 5: // miles
        coef = 12 * 5280;
        break;
      case 4: // feet
        coef = 12d;
        break;
      case 3: // inches
        coef = 1;
        break;
    }
    double size = 0.0d;
    size = Math.abs(fr.x2 - fr.x) * coef;
    switch (outUnits) {
      case 1: // meters
        size = size * 2.54f / 100.;
        break;
      case 2: // km
        size = size * 2.54f / 100_000.;
        break;
      case 0: // degrees
        break;
      case 4: // feet
        size /= 12;
        break;
      case 5: // miles
        size /= (12 * 5280);
        break;
      case 3: // inches
        break;
    }
    return size;
  }

  /**
   * The inverse of getDistance: value in inUnits becomes inches (coef), which are divided by
   * inches per map unit (size). A value of 0 or less returns 0, and degrees input leaves coef at
   * 0, so the result is 0. For example, 1 km into meters gives 39370.08 / 39.37, about 1000.
   */
  public static double toMapUnits(double value, FloatRectangle fr,
          int mapUnits, int inUnits) {
    if (value <= 0.0d)
      return 0.0d;
    double coef = 0.0d;
    double size = 1.0d;
    double y0 = 0.0;
    switch (inUnits) {
      case 1: // meters
        coef = value * 100.0 / 2.54f;
        break;
      case 2: // km
        coef = value * (1000.0 * 100.0) / 2.54f;
        break;
      case 0: // degrees
        break;
      case 5: // miles
        coef = value * (12.0 * 5280.0);
        break;
      case 4: // feet
        coef = value * 12.0;
        break;
      case 3: // inches
        coef = value;
        break;
    }
    switch (mapUnits) {
      case 1: // meters
        size = 39.37f;
        break;
      case 2: // km
        size = 1000d * 39.37d;
        break;
      case 0: { // degrees
        // With fr null, y0 stays 0 and the equator scale is used.
        if (fr != null) {
          y0 = Math.abs(fr.y2 - (fr.y2 - fr.y) / 2.0d);
          if (y0 >= 90)
            y0 = 89.99999237060546875d;
        }
        size = Math.cos((double) (y0) * Math.PI / 180.) * 68.8f * (12d * 5280d);
      }
        break;
      case 5: // miles
        size = 12d * 5280d;
        break;
      case 4: // feet
        size = 12d;
        break;
      case 3: // inches
        size = 1;
        break;
    }
    return coef / size;
  }

  /**
   * Null or unparsable text gives 0.0, the same as a literal "0".
   */
  public static double toDouble(String text) {
    if (text == null)
      return 0.0d;
    try {
      return Double.valueOf(text);
    } catch (NumberFormatException fe) {
    }
    return 0.0d;
  }

  public static String getRealPath(String file) {
    if (codeBase != null && file != null && file.indexOf("http://") != 0
            && file.indexOf("file:/") < 0) {
      if (file.indexOf(":\\") == 1)
        file = "file:/" + file;
      else
        file = codeBase + file;
    }
    return file;
  }

  private static boolean isUrlInCodeBase(String url) {
    if (codeBase == null || url == null || codeBase.indexOf("file:/") >= 0
            || url.indexOf(":\\") == 1)
      return true;
    int pos = url.indexOf("http://");
    if (pos != 0)
      return true;
    if (url.indexOf("file:/") >= 0)
      return true;
    return (url.toLowerCase().startsWith(codeBase.toLowerCase()))
            && url.indexOf("?rq=GetImage&rd=") < 0;
  }

  /**
   * Depth-first search: each child's name is tested before its subtree is searched, so the first
   * match in component order wins. name must not be null.
   */
  public static Component findComp(Container cont, String name) {
    for (int i = 0, ni = cont.getComponentCount(); i < ni; i++) {
      Component comp = cont.getComponent(i);
      if (name.equalsIgnoreCase(comp.getName()))
        return comp;
      if (comp instanceof Container) {
        comp = findComp((Container) comp, name);
        if (comp != null)
          return comp;
      }
    }
    return null;
  }

  public static boolean isNotEmpty(Vector v) {
    return v != null && v.size() > 0;
  }

  /**
   * Only a Button or ImageButton gets the listener; other types, a missing name or a null listener
   * are ignored.
   */
  public static void addActionListener(ActionListener act, Container cont,
          String name) {
    Component comp = findComp(cont, name);
    if (comp == null || act == null)
      return;
    if (comp instanceof Button) {
      ((Button) comp).addActionListener(act);
    } else if (comp instanceof ImageButton) {
      ((ImageButton) comp).addActionListener(act);
    }
  }

  /**
   * Adds act to every Button and ImageButton in the tree. An ImageButton is matched before the
   * Container test, so its own children are not searched.
   */
  public static void addActionListener(ActionListener act, Container cont) {
    for (int i = 0, ni = cont.getComponentCount(); i < ni; i++) {
      Component comp = cont.getComponent(i);
      if (comp instanceof Button) {
        ((Button) comp).addActionListener(act);
      } else if (comp instanceof ImageButton) {
        ((ImageButton) comp).addActionListener(act);
      } else if (comp instanceof Container) {
        addActionListener(act, (Container) comp);
      }
    }
  }

  // Degrees per radian.
  private static final double Degree = 180 / Math.PI;

  /**
   * Haversine, equal to sin^2(x / 2).
   */
  private static double Hav(double x) {
    return (1 - Math.cos(x)) / 2;
  }

  /**
   * Inputs are radians. Each edge, including the closing edge from the last point back to index 0,
   * forms a triangle with the pole, and its excess is found with L'Huilier's theorem. The excess
   * is signed by the edge's longitude direction, summed, and returned as an absolute value in
   * degrees. Edges with equal longitudes add nothing. At least two points are required.
   */
  static double sphericalPolyArea(double[] lat, double[] lng) {
    double totalAngle = 0;
    int n = lat.length - 1;
    double lng1 = 0, lat1 = 0;
    double lng2 = 0, lat2 = 0;
    double c2 = 0;
    for (int i = 0; i <= n; i++) {
      if (i == 0) {
        lng1 = (double) lng[i];
        lat1 = (double) lat[i];
        lng2 = (double) lng[i + 1];
        lat2 = (double) lat[i + 1];
        c2 = Math.cos(lat2);
      } else {
        int iOff1 = (i + 1) % (n + 1);
        lng1 = lng2;
        lat1 = lat2;
        lng2 = (double) lng[iOff1];
        lat2 = (double) lat[iOff1];
        c2 = Math.cos(lat2);
      }
      if (lng1 != lng2) {
        double a = Hav(lat2 - lat1);
        double b = c2 * Math.cos(lat1) * Hav(lng2 - lng1);
        // Side c comes from the haversine distance between the endpoints; A and B are their
        // colatitudes.
        double c = 2 * (Math.asin(Math.sqrt(a + b)));
        double A = Math.PI / 2 - lat2;
        double B = Math.PI / 2 - lat1;
        double s = (c + A + B) * 0.5;
        double q = Math.tan(s / 2) * Math.tan((s - c) / 2)
                * Math.tan((s - A) / 2) * Math.tan((s - B) / 2);
        double angle = 4 * Math.atan(Math.sqrt(Math.abs(q)));
        angle = Math.abs(angle) * Degree;
        if (lng2 < lng1) {
          angle = -angle;
        }
        totalAngle = totalAngle + angle;
      }
    }
    return Math.abs(totalAngle);
  }

  /**
   * x is treated as longitude and y as latitude in degrees, both converted to radians. Shapes with
   * two or fewer points are skipped, and every other shape's excess times 707632.4 is added to the
   * total, so no part is subtracted.
   */
  public static double getAreaSqKm(Record exi) {
    double area = 0.0;
    int sn = exi.shapes.size();
    for (int k = 0; k < sn; k++) {
      Shape shp = (Shape) exi.shapes.elementAt(k);
      int jp = shp.xCoords.length;
      if (jp <= 2)
        continue;
      double[] lat = new double[jp];
      double[] lng = new double[jp];
      for (int j = 0; j < jp; j++) {
        lat[j] = shp.yCoords[j] / Degree; // TO LAT/LON
        lng[j] = shp.xCoords[j] / Degree;
      }
      double s = sphericalPolyArea(lat, lng);
      double r = 707632.4;
      double area_sqkm = s * r;
      area += area_sqkm;
    }
    return area;
  }

  /**
   * Greedy wrap on whitespace. A word joins the current line unless the combined width would reach
   * wid; then the line is emitted and the word starts the next one. A single word wider than wid
   * stays whole on its own line. Without a Graphics the text is one line, and the final line is
   * always added, so empty text yields one empty line.
   */
  private static Vector wrapString(Graphics gc, String text, int wid) {
    FontMetrics fm;
    Vector out = new Vector();
    if (gc == null) {
      out.addElement(text);
      return out;
    }
    fm = gc.getFontMetrics();
    StringTokenizer tkn = new StringTokenizer(text, " \t\n\r");
    String line = "";
    while (tkn.hasMoreTokens()) {
      String word = tkn.nextToken();
      String next = line;
      if (line.length() > 0) {
        next += " ";
      }
      next += word;
      if (fm.stringWidth(next) >= wid) {
        if (line.length() > 0) {
          out.addElement(line);
          line = word;
          continue;
        }
      }
      line = next;
    }
    if (line.length() >= 0) {
      out.addElement(line);
    }
    return out;
  }

  /**
   * Without a Graphics, the point size of defaultBoldFont stands in for the line height.
   */
  public static int getCurrentFontHeight(Graphics gc) {
    if ( gc != null) {
       FontMetrics fm = gc.getFontMetrics(); 
       return fm.getHeight();
    } 
    return defaultBoldFont.getSize();
  }

  /**
   * Line height times the number of wrapped lines; unwrapped or null text counts as one line.
   */
  public static int textHeight(String text, Graphics gc, int wid, boolean wrap) {
    int h = getCurrentFontHeight(gc);
    if (wrap && text != null) {
      Vector v = wrapString(gc, text, wid);
      return h * v.size();
    }
    return h;
  }

  /**
   * The text block is centred vertically in hgt. AWT draws at the baseline, so y1 is advanced by h
   * before each line. For hgt 50, h 15 and two lines, the offset is (50 - 30) / 2 = 10. Any
   * exception, such as a null Graphics, leaves the call drawing nothing.
   */
  public static void drawString(Graphics gc, String text, int x1, int y1,
          int wid, int hgt, boolean wrap) {
    if (text == null)
      return;
    try {
      FontMetrics fm = gc.getFontMetrics();
      int h = (int) fm.getHeight();
      if (wrap) {
        Vector v = wrapString(gc, text, wid);
        // From here on wid holds the line count, not the pixel width.
        wid = v.size();
        if (hgt > wid * h)
          y1 += (hgt - wid * h) / 2;
        for (int i = 0; i < wid; i++) {
          y1 += h;
          String s = (String) v.elementAt(i);
          if (s != null)
            gc.drawString(s, x1, y1);
        }
      } else {
        if (hgt > h)
          y1 += (hgt - h) / 2;
        gc.drawString(text, x1, y1 + h);
      }
    } catch (Exception fe) {
    }
  }

  /**
   * Maps a URL to its Image, or to the zero marker once loading failed or was aborted, so getImage
   * returns null without retrying. imgUrls is the reverse map, and both tables are guarded by
   * locking images.
   */
  private static Hashtable images = new Hashtable();
  private static Hashtable imgUrls = new Hashtable();
  private static Object zero = new Object();
  private static int requestedImages = 0;

  public static String getImageUrl(Image img) {
    synchronized (images) {
      return (String) imgUrls.get(img);
    }
  }

  /**
   * Later getImage calls for this URL return null; the imgUrls entry for the old image is kept.
   */
  public static void imageAborted(String url) {
    synchronized (images) {
      images.put(url, zero);
    }
  }

  /**
   * The first request for a URL creates the image, records the reverse mapping, counts it and
   * starts asynchronous preparation. A malformed URL caches zero, so every later request returns
   * null.
   */
  public static Image getImage(String url) {
    Toolkit tp = Toolkit.getDefaultToolkit();
    Object img = null;
    synchronized (images) {
      img = images.get(url);
      if (img == null) {
        try {
          img = tp.getImage(new URL(url));
          imgUrls.put(img, url);
          requestedImages++;
          Toolkit.getDefaultToolkit().prepareImage((Image) img, 1000, 1000,
                  imageObserver);
        } catch (Exception me) {
          img = zero;
        }
        images.put(url, img);
      }
    }
    if (img instanceof Image) {
      return (Image) img;
    }
    return null;
  }

  /**
   * A ".ttf" name is loaded through openURL, so it resolves against codeBase, and derived to the
   * style and size. Any other name is a family name. When 2D support is present, a font that
   * Load2D rejects for customText gives null, as does any exception.
   */
  static Font createAndVerifyFont(String fontName, int style, int fontSize, String customText) {
    Font font = null;
    try {
      if (Strings.checkSuffix(fontName, ".ttf")) {
        InputStream fin = MapUtils.openURL(fontName);
        try {
          font = Font.createFont(Font.TRUETYPE_FONT, fin).deriveFont(style, fontSize);
        } finally {
          fin.close();
        }
      } else {
        font = new Font(fontName, style, fontSize);
      }
      // Reject a font that can't be used for the given text.
      if (Utils2D.have2d() && Load2D.isInvalidFont(font, customText)) 
        return null;
      return font;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Rotates points in place about (cx, cy) by angle radians, using polar form with rounding to
   * ints. For example, (cx+10, cy) at pi/2 becomes (cx, cy+10).
   */
  static void rotate_coords(int[] x, int[] y, int cx, int cy, float angle) {
    if (angle == 0.0f)
      return;
    for (int ii = 0, nj = x.length; ii < nj; ii++) {
      int px = x[ii] - cx;
      int py = y[ii] - cy;
      float p = (float) Math.sqrt(px * px + py * py);
      float a = (float) Math.atan2(py, px) + angle;
      x[ii] = (int) Math.round(p * Math.cos(a)) + cx;
      y[ii] = (int) Math.round(p * Math.sin(a)) + cy;
    }
  }

  /**
   * Index of the first entry equal to strValue ignoring case, or -1 when there is none or either
   * argument is null.
   */
  public static int arrayContains(String strValue, String[] strArr) {
    if (strValue == null || strArr == null)
      return -1;
    for (int i = 0; i < strArr.length; i++) {
      if (strValue.equalsIgnoreCase(strArr[i]))
        return (i);
    }
    return (-1);
  }

  /**
   * Each "[name]" is replaced with host.getParameter(name). An unknown name is left in place and
   * the scan resumes after its "]", and an unterminated "[" stops the scan. For example,
   * "x=[W]&y=[H]" with W=800 and H unknown becomes "x=800&y=[H]".
   */
  public static String parameterArgument(CarteHost host, String inStr) {
    if (host == null) {
      return inStr;
    }
    String str = inStr;
    int lastParamPos = -1;
    int paramPos1;
    while ((paramPos1 = str.indexOf("[", lastParamPos)) > lastParamPos) {
      int paramPos2 = str.indexOf("]", paramPos1);
      String paramName;
      if (paramPos2 == -1)
        break;
      paramName = str.substring(paramPos1 + 1, paramPos2);
      String paramValue = host.getParameter(paramName, null);
      lastParamPos = paramPos1;
      if (paramValue == null) {
        lastParamPos = paramPos2;
        continue;
      }
      str = str.substring(0, paramPos1) + paramValue
              + str.substring(paramPos2 + 1);
    }
    return str;
  }

  public static double sqr(double x) {
    return x * x;
  }

  /**
   * Shifts both endpoints so the circle is centred at the origin.
   */
  static boolean intersectCircle(FloatPoint p1, FloatPoint p2, FloatPoint center, double circle_rds) {
    return intersectCircle(new FloatPoint(p1.x - center.x, p1.y - center.y),
            new FloatPoint(p2.x - center.x, p2.y - center.y), circle_rds);
  }

  /**
   * Substituting y = bx + c into x^2 + y^2 = R^2 gives (b^2+1)x^2 + 2bcx + c^2 - R^2 = 0, whose
   * quarter-discriminant is D. A root hits the segment when its parameter t lies in [0, 1]. For p1
   * (-2,0), p2 (2,0) and R 1, x = +/-1 and t = 0.75, so the result is true.
   */
  static boolean intersectCircle(FloatPoint p1, FloatPoint p2, double circle_rds) {
    // Решение системы уравнения прямой и кривой 2-го порядка
    double nR2 = sqr(circle_rds), nP1X2 = sqr(p1.x), nP1Y2 = sqr(p1.y);
    double a = p2.x - p1.x, b = p2.y - p1.y;
    if (0.0 == a) { // vertical segment
      if (0.0 == b) { // segment is a point
        return (nP1X2 + nP1Y2 <= nR2);
      }
      // A vertical segment at x = p1.x meets the circle when its y range overlaps +/-sqrt(R^2 -
      // x^2).
      if (Math.abs(p1.x) <= circle_rds) {
        return (Math.max(p1.y, p2.y) >= -Math.sqrt(nR2 - nP1X2)
                && Math.min(p1.y, p2.y) <= Math.sqrt(nR2 - nP1X2));
      }
      return false;
    }
    b /= a;
    double nB2 = sqr(b), c = p1.y - b * p1.x;
    double D = nR2 * (nB2 + 1) - c * c;
    if (0.0 > D)
      return false;
    double x1 = (-b * c + Math.sqrt(D)) / (nB2 + 1);
    double x2 = (-b * c - Math.sqrt(D)) / (nB2 + 1);
    double y1 = b * x1 + c, y2 = b * x2 + c;
    double t1 = (x1 - p1.x) / a, t2 = (x2 - p1.x) / a;
    // |t - 0.5| <= 0.5 means 0 <= t <= 1. An endpoint inside the circle also counts, which covers
    // a segment lying wholly inside.
    return Math.abs(t1 - 0.5) <= 0.5 || Math.abs(t2 - 0.5) <= 0.5
            || (nP1X2 + nP1Y2 <= nR2)
            || (sqr(p2.x) + sqr(p2.y) <= nR2);
  }

  /**
   * The segment is kept as slope kl and offset d (x when vertical). It is tested against every
   * shape edge, starting with the closing edge, and the first hit returns true. Zero-length edges
   * are tested as points, and a zero-length segment becomes a containment test. p is reused as
   * scratch output.
   */
  static boolean intersectShape(FloatPoint p1, FloatPoint p2, Shape sh) {
    if (null == p1 || null == p2 || null == sh)
      return false;
    double[] pX = sh.xCoords;
    double[] pY = sh.yCoords;
    int n = pX.length; // == pY.length
    double a1 = p2.x - p1.x;
    double b1 = p2.y - p1.y;
    double kl = Double.POSITIVE_INFINITY;
    if (0.0 == a1 && 0.0 == b1)
      return sh.containsPoint(p1);
    if (0.0 != a1)
      kl = b1 / a1;
    double d = 0.0 != a1 ? p1.y - kl * p1.x : p1.x;
    // Check the segment against each edge of the shape, starting with the closing edge.
    double pX1 = pX[n - 1];
    double pY1 = pY[n - 1];
    FloatPoint p = new FloatPoint(0.0, 0.0);
    for (int i = 0; i < n; i++) {
      double pX2 = pX[i];
      double pY2 = pY[i];
      double a2 = pX2 - pX1;
      double b2 = pY2 - pY1;
      double kl2 = 0f != a2 ? b2 / a2 : Double.POSITIVE_INFINITY;
      boolean isIntersect = false;
      if (0.0 == a2 && 0.0 == b2)
        isIntersect = intersectPoint(pX1, pY1, p1.x, a1, p1.y, b1, kl, d, p);
      else
        isIntersect = intersectsSegments(p1.x, a1, p1.y, b1, kl, d,
                pX1, pX2 - pX1, pY1, pY2 - pY1, kl2, 0.0 != a2 ? pY1 - kl2 * pX1 : pX1, p);
      if (isIntersect)
        return true;
      pX1 = pX2;
      pY1 = pY2;
    }
    return false;
  }

  /**
   * inner is inside shape only if none of its consecutive edges touches or crosses the outer
   * boundary and its first vertex lies inside.
   */
  public static boolean shapeContainsShape(Shape shape, Shape inner) {
    Vector coords = inner.getCoordinates();
    int n = coords.size();
    for (int i = 0; i < n - 1; i++) {
      if (intersectShape((FloatPoint) coords.elementAt(i),
              (FloatPoint) coords.elementAt(i + 1), shape))
        return false;
    }
    return shape.containsPoint((FloatPoint) coords.elementAt(0));
  }

  // Intersection of the lines y = k1*x + d1 and y = k2*x + d2 (d holds x when k is infinite); the point is stored in p.
  static boolean intersectsLines(double k1, double d1, double k2, double d2,
          FloatPoint p) {
    // Equal slopes include two vertical lines. There p is set to (0, d1) and the result is true
    // only for identical lines.
    if (null != p) {
      if (k1 == k2) {
        p.x = 0;
        p.y = d1;
        // parallel lines coincide only when the offsets match.
        return (d1 == d2);
      }
      // For k1 = 1, d1 = 0, k2 = -1, d2 = 2: x = -(0 - 2) / 2 = 1 and y = 1. A vertical line
      // supplies x from its d, and y then comes from the other line.
      p.x = Double.POSITIVE_INFINITY == k1 ? d1 : Double.POSITIVE_INFINITY == k2 ? d2 : -(d1 - d2) / (k1 - k2);
      p.y = (Double.POSITIVE_INFINITY == k1) ? p.x * k2 + d2 : p.x * k1 + d1;
      return true;
    }
    return false;
  }

  /**
   * True when the point lies on the line within 1e-5 (horizontal distance for a vertical line) and
   * inside the segment's range. The range is measured along x, or along y when dx is 0; |2(t) - 1|
   * <= 1 means 0 <= t <= 1.
   */
  static boolean intersectPoint(
          double x1, double y1, // x2,y2 - same x1,y1 
          double x0, double dx,
          double y0, double dy,
          double k0, double d0,
          FloatPoint p) {
    if (null != p) {
      p.x = x1;
      p.y = Double.POSITIVE_INFINITY == k0 ? y1 : k0 * p.x + d0;
      return (1e-5 >= Math.abs(Double.POSITIVE_INFINITY == k0 ? x1 - d0 : y1 - p.y)
              && (0.0 != dx
              ? 1.0 >= Math.abs(2.0 * (p.x - x0) / dx - 1.0)
              : 1.0 >= Math.abs(2.0 * (p.y - y0) / dy - 1.0)));
    }
    return false;
  }

  /**
   * The lines' crossing point must fall inside both segments' parameter ranges, using the same [0,
   * 1] test as intersectPoint; for coincident lines that test uses the point (0, d1).
   */
  static boolean intersectsSegments(
          double x1, double dx1, double y1, double dy1, double k1, double d1,
          double x2, double dx2, double y2, double dy2, double k2, double d2,
          FloatPoint p) {
    if (null != p) {
      return intersectsLines(k1, d1, k2, d2, p)
              && (0.0 != dx1
              ? 1.0 >= Math.abs(2.0 * (p.x - x1) / dx1 - 1.0)
              : 1.0 >= Math.abs(2.0 * (p.y - y1) / dy1 - 1.0))
              && (0.0 != dx2
              ? 1.0 >= Math.abs(2.0 * (p.x - x2) / dx2 - 1.0)
              : 1.0 >= Math.abs(2.0 * (p.y - y2) / dy2 - 1.0));
    }
    return false;
  }

  /**
   * Derives the slope-offset form of both segments and delegates; the crossing point is written
   * into ret, and a null ret gives false.
   */
  public static boolean intersectSegments(FloatPoint p1, FloatPoint p2,
          FloatPoint z1, FloatPoint z2,
          FloatPoint ret) {
    double a1 = p2.x - p1.x;
    double b1 = p2.y - p1.y;
    double a2 = z2.x - z1.x;
    double b2 = z2.y - z1.y;
    double k1 = b1 / a1;
    double k2 = b2 / a2;
    double d1 = p1.y - k1 * p1.x;
    double d2 = z1.y - k2 * z1.x;
    return intersectsSegments(p1.x, a1, p1.y, b1, k1, d1, z1.x, a2, z1.y, b2, k2, d2, ret);
  }

  // Makes the given color fully transparent and applies the alpha to the other pixels.
  public static Image makeColorTransparent(Image im, final Color color, int alphaVal) {
    // alphaVal is inverted: 0 gives alpha 255 (opaque), and 64 gives 191.
    final int alpha = 0xFF - (alphaVal & 0xFF);
    ImageFilter filter = new RGBImageFilter() {
      public boolean changeColor = color != null;
      // The marker's alpha is forced to FF so the match against each pixel ignores alpha.
      public int markerRGB = changeColor ? (color.getRGB() | 0xFF000000) : 0;
      public int alphaSet = ((alpha & 0xFF) << 24);
      public final int filterRGB(int x, int y, int rgb) {
        // Fully transparent pixels are returned untouched.
        if ((rgb & 0xFF000000) == 0)
          return (rgb);
        if (changeColor && (rgb | 0xFF000000) == markerRGB) {
          // Mark the alpha bits as zero - transparent
          return 0x00FFFFFF & rgb;
        }
        // apply the requested alpha
        return alphaSet + (0x00FFFFFF & rgb);
      }
    };
    // The filter runs lazily, when the new image's pixels are produced.
    ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
    return Toolkit.getDefaultToolkit().createImage(ip);
  }
}
