/*
 * Static helpers for a map client, grouped into five jobs: opening data and image streams, loading
 * and sizing images, converting distance units and measuring on a sphere, wrapping and drawing
 * text in AWT, and planar tests for where segments, circles and shapes intersect. The static
 * fields codeBase, projectBase, isServerSide and servletURL control how openURL and getRealPath
 * resolve a path, so they should be set before any stream is opened. A stream request goes from
 * openURL through getRealPath and isUrlInCodeBase to openURL_, which wraps the stream in a
 * StreamCounter. An image load goes from loadImage2 through checkImageSize and getImageSize to
 * createImageFromBytes and prepareImage, which waits on the global image observer.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.util.Const;
import org.tellanor.util.Readers;
import org.tellanor.util.Strings;
import org.tellanor.util.Utils;
import org.tellanor.viewer.ImageButton;

/**
 * static methods for map objects
 */
public class MapUtils implements Const {
	/**
	 * Running total of image sizes, kept at package scope; nothing in this class updates it.
	 */
	static int TotalImageSize = 0;
	private static final String _AUTHORIZ = "Authorization";
	/**
	 * Created in the static block below; getCurrentFontHeight and getTextDimension fall back to
	 * defaultBoldFont's point size when no Graphics is given.
	 */
	public static Font defaultBoldFont = null, defaultPlainFont = null;
	public static String codeBase = null, projectBase = null;
	public static boolean isRunFromDisk = false, isApplication = false;
	public static boolean isServerSide = false, isTipsActive = false;
	public static String language = null;
    public static FloatRectangle predefExtent = null;
    public static String predefTheme = null, servletURL = "mapserv", predefExtentName = null;
    private static ImageObserver imageObserver = null;
	public static boolean showCounter = false;
	/**
	 * Tri-state caches for the lazy class probes below: 0 means not probed yet, 1 means the
	 * classes are absent, 2 means they are present.
	 */
	private static byte SLD_Enabled = 0, MIF_Enabled = 0;
	/**
	 * Limit on width*height used by checkImageSize when Utils.isJava14 is false.
	 */
	public static int MAX_IMAGE_SIZE = 10240000;
	private static final String DEGREE_SIGN = "\u00B0";
	private static final double EARTH_RADIUS_KM = 6378.137;
	private static final double Degree = 57.29577951308232; // degrees per radian

	static {
		// Font creation can throw in an environment without a display, so the failure is only
		// logged and both fonts stay null.
		try {
			defaultBoldFont = new Font("SansSerif", Font.BOLD, 12);
			defaultPlainFont = new Font("SansSerif", Font.PLAIN, 11);
		} catch(Exception e) {
			System.out.println("Headless environment !"+System.getProperty("java.awt.headless"));
		}
	}

	/**
	 * images maps a URL to a value, and imgUrls maps an Image to its URL; both are read and
	 * written only while holding the images lock.
	 */
	private static Hashtable images = new Hashtable(), imgUrls = new Hashtable();
	/**
	 * Sentinel that imageAborted stores under a URL to mark the load as aborted.
	 */
	private static Object zero = new Object();
	private static int requestedImages = 0;

	private MapUtils() {
	}

	protected static boolean isSLD_Enabled() {
		// Probes only on the first call, setting the flag to 1 before the probe, so a failed
		// lookup is not retried later.
		if (SLD_Enabled == 0) {
			SLD_Enabled = 1;
			try {
				// Both classes must load; if either Class.forName throws, the flag stays at 1 and
				// the method returns false.
				Class sld = Class.forName("org.tellanor.map.SLD");
				sld = Class.forName("org.tellanor.map.SLD_Loader");
				SLD_Enabled = 2;
			} catch (Exception e) {
			}
		}
		return SLD_Enabled == 2;
	}

	public static boolean isMIF_Enabled() {
		// Same one-time probe as isSLD_Enabled, for a single class.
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
	 * Returns 0 for equal objects. Numbers compare by double value, giving 1 when o1 >= o2 and -1
	 * otherwise. Strings use natural order and Dates use chronological order. -2 marks types this
	 * method cannot order. o2 must be of the same kind as o1, or the cast throws
	 * ClassCastException.
	 */
	public static int compare(Object o1, Object o2) {
		if (o1.equals(o2)) return 0;
		if (o1 instanceof Number) {
			return ((Number)o1).doubleValue() >=
			((Number)o2).doubleValue() ? 1 : -1;
		}
		if (o1 instanceof String) {
			return ((String)o1).compareTo((String)o2);
		}
		if (o1 instanceof Date) {
			return ((Date)o2).before((Date)o1) ? 1 : -1;
		}
		return -2;
	}

	public static StreamCounter openURL(String baseUrl)
		throws IOException {
		return openURL(baseUrl, null, null);
	}
	/**
	 * A relative path is first resolved against projectBase. If that throws, getRealPath resolves
	 * it against codeBase instead.
	 */
	public static StreamCounter openURL(String baseUrl, String sAuthorization, Layer lyr)
		throws IOException {
	    if (baseUrl != null && codeBase != null && baseUrl.indexOf("://") < 0 && baseUrl.indexOf("file:/") < 0) {
		      try {
		          String s = Strings.getAbsPath(projectBase, baseUrl);
		          return openURL_(s, sAuthorization, lyr);
		      } catch(Exception e) {
		          return openURL_(getRealPath(baseUrl), sAuthorization, lyr);
		      }
		      } else
		          return openURL_(baseUrl, sAuthorization, lyr);
		  }

	  private static StreamCounter openURL_(String baseUrl, String sAuthorization, Layer lyr)
	  throws IOException	{
		long size = 0;
			InputStream is;
			// On the server side a file: URL is read directly from disk, and its length supplies
			// the progress size.
			if (baseUrl.startsWith("file:/") && isServerSide) {
			  File f = new File(Strings.decode(baseUrl.substring("file:/".length())));
			  is = new FileInputStream(f);
			  size = f.length();
			} else {
			  boolean loadViaServlet = false;
			  // Any URL outside the code base is fetched through the servlet instead. The original
			  // URL is UTF-8 encoded into the rd parameter of a GetImage request.
			  if (!isUrlInCodeBase(baseUrl)) {
			    baseUrl = "?rq=GetImage&rd="+URLEncoder.encode(baseUrl, "UTF-8");
			    baseUrl = getRealPath(servletURL)+baseUrl;
			    loadViaServlet = true;
			  }
			  baseUrl = baseUrl.replace('\\','/');
			  URL url;
			  if (baseUrl.startsWith("file:/")) {
			      url = new URL(baseUrl);
			   } else {
	                // Spaces are escaped as %20 for non-file URLs only, so the URL constructor
	                // sees a valid URL string.
	                url = new URL(Strings.setObj(baseUrl, ' ', "%20"));
			   }

			  URLConnection uc = url.openConnection();
			  // A non-blank authorization value is sent as a request header. Otherwise the URL is
			  // opened without one.
			  if(!Strings.isNullOrBlank(sAuthorization)) {
			      uc.setRequestProperty(_AUTHORIZ, sAuthorization);
			      is = uc.getInputStream();
			  } else {
			      is = url.openStream();
			  }

			  // The content length is read only when a progress counter could be shown, meaning a
			  // Carte map and showCounter. In every other case size stays 0, or holds the file
			  // length from the server-side branch.
			  if (lyr!= null && lyr.getMap() instanceof Carte && showCounter)
			    size = uc.getContentLength();
			  if (loadViaServlet) {
			      // Reads and discards two int values from the start of a servlet response, so the
			      // caller's stream begins at the payload.
			      Readers.readInt(is);
			      Readers.readInt(is);
			  }
			}
			StreamCounter sc = null;
            // A progress counter is attached only for streams larger than 5000 bytes on a Carte
            // map. Example: a 4000-byte tile gets a StreamCounter with no map.
            if (lyr != null && size > 5000 && lyr.getMap() instanceof Carte) {
              sc = new StreamCounter(is, 1024, (Carte) lyr.getMap());
              sc.setCounter(size, "[ " + lyr.getName() + ']');
            } else
              sc = new StreamCounter(is, 1024, null);
            sc.url = baseUrl;
            return sc;
	}
	/**
	 * Turns a signed byte into its 0..255 value, for example (byte)0xFF becomes 255.
	 */
	private static int getUByte(byte value) {
		return (value & 0xff);
	}
	/**
	 * Builds a 16-bit unsigned value from low and high bytes. Example: low 0x2C and high 0x01 give
	 * 300. The JPEG code passes the later byte as low because JPEG stores values high byte first.
	 */
	private static int getUWord(byte low, byte high) {
		return (low & 0xff) | ((high & 0xff) << 8);
	}

	private static boolean checkImageSize(byte[] bytes)
	throws Exception {
	    // Throws if getImageSize throws. The product is taken in long so large dimensions do not
	    // overflow int.
	    Dimension d = getImageSize(bytes);
	    long is = (long)d.width*d.height;
	    if (Utils.isJava14) {
	        long free = Utils.getFreeMemorySpace();
	        is *= 4; // take in account that 4 bytes will be used for image data 
	        boolean b = Long.valueOf(is).floatValue()/
	                    Long.valueOf(free).floatValue()*100 <= 50;
	        return b;
	        
	    } else
	        return is < MAX_IMAGE_SIZE;
	}
	static Dimension getImageSize(byte[] bytes)
		throws Exception {
		final String id87 = "GIF87a";
		final String id89 = "GIF89a";
		final String idPNG = "PNG\r\n";
		boolean gif89 = false, png = false;
		int screenWidth = 0, screenHeight = 0;
		// The first six bytes decide the format: the GIF87a or GIF89a signature, or "PNG\r\n" in
		// bytes 1..5. Anything else must start with the JPEG start-of-image marker, or the method
		// throws.
		String id = new String(bytes, 0, 6);
		if (id.equals(id87))
		  gif89 = false;
		else if (id.equals(id89))
		  gif89 = true;
		else if (id.substring(1).equals(idPNG))
		  png = true;
		else { // try jpeg

  //JPEG - All multi-byte values are in Motorola byte order (high byte first, low byte last).
			final int M_SOF0  = 0xC0;           /* Start Of Frame N */
			final int M_SOF1  = 0xC1;           /* N indicates which compression process */
			final int M_SOF2  = 0xC2;           /* Only SOF0-SOF2 are now in common use */
			final int M_SOF3  = 0xC3;
			final int M_SOF5  = 0xC5;           /* NB: codes C4 and CC are NOT SOF markers */
			final int M_SOF6  = 0xC6;
			final int M_SOF7  = 0xC7;
			final int M_SOF9  = 0xC9;
			final int M_SOF10 = 0xCA;
			final int M_SOF11 = 0xCB;
			final int M_SOF13 = 0xCD;
			final int M_SOF14 = 0xCE;
			final int M_SOF15 = 0xCF;
			final int M_SOI   = 0xD8;           /* Start Of Image (beginning of datastream) */
			final int M_EOI   = 0xD9;           /* End Of Image (end of datastream) */
			final int M_SOS   = 0xDA;           /* Start Of Scan (begins compressed data) */
			final int M_APP14 = 0xEE;

			if ((getUByte(bytes[0])==0xff) && (getUByte(bytes[1])==M_SOI)) {
			  int type = 1;
			  int p = 2; // skip SOI
			  int end = bytes.length;
			  // Walks the marker segments. At each 0xFF byte the next byte is the marker id, and
			  // the following two bytes are the segment length, stored high byte first.
			  while (p < end) {
			    if (getUByte(bytes[p])==0xff) {
			      int _id = getUByte(bytes[p+1]);
			      int len = getUWord(bytes[p+3], bytes[p+2]);
			        switch (_id) {
				case M_SOF0:
				case M_SOF1:
				case M_SOF2:
				case M_SOF3:
				case M_SOF5:
				case M_SOF6:
				case M_SOF7:
				case M_SOF9:
				case M_SOF10:
				case M_SOF11:
				case M_SOF13:
				case M_SOF14:
				case M_SOF15:
				   type = 0;
				   // A start-of-frame segment stores the precision in one byte, then the height
				   // and the width as two-byte values, so they sit at offsets 5..6 and 7..8 from
				   // the 0xFF byte.
				   screenHeight = getUWord(bytes[p+6], bytes[p+5]);
				   screenWidth = getUWord(bytes[p+8], bytes[p+7]);
				   return new Dimension(screenWidth, screenHeight);
				// Reaching end-of-image, or running off the data, before any frame header gives
				// null instead of a size.
				case M_EOI: // end
				  return null;
				// Skips the marker's two bytes plus the segment length, which counts its own two
				// length bytes, and lands on the next marker.
				default:  p+=len+2;
				  continue; // jump over the marker segment
				}
			  }
			  // Non-0xFF bytes are stepped over one at a time.
			  p++;
			}
			return null;
		} else
		  throw new Exception("Unknown image format");
		}

		if (png) {
          // PNG stores width and height as four-byte big-endian values at offsets 16 and 20. Only
          // the two low bytes are read, so sizes up to 65535 are exact.
          screenWidth = (bytes[19] & 0xFF) + 256*(bytes[18] & 0xFF);
          screenHeight = (bytes[23] & 0xFF) + 256*(bytes[22] & 0xFF);
		} else {
  		  // GIF stores the logical screen width and height as little-endian two-byte values at
  		  // offsets 6 and 8.
  		  screenWidth = (bytes[6] & 0xFF) + 256*(bytes[7] & 0xFF);
		  screenHeight = (bytes[8] & 0xFF) + 256*(bytes[9] & 0xFF);
		}
		return new Dimension(screenWidth, screenHeight);
	}

    public static byte[] loadImageToByteArray(Layer layer, String url)
        throws Exception
    {
        byte[] bytes = null;
        // A layer with its own provider opens the URL through that provider. Otherwise the default
        // openURL resolution applies.
        InputStream is = layer != null && layer.provider != null
            ? layer.provider.openURL(url)
            : MapUtils.openURL(url);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
        try {
            byte[] buf = new byte[8192];
            int howmany;
            // Reads until read returns 0 or -1. The finally block closes both streams even if
            // reading throws.
            while ((howmany = is.read(buf)) > 0)
            {
        bos.write(buf, 0, howmany);
            }
            bytes = bos.toByteArray();
        } finally {
            is.close();
            bos.close();
        }
        return bytes;
    }

    public static Image loadImage2(Layer layer, String url)
        throws Exception
    {
        InputStream is = layer != null && layer.provider != null
            ? layer.provider.openURL(url)
            : MapUtils.openURL(url);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
        try {
            byte[] bytes = null;
            {
                byte[] buf = new byte[8192];
                int howmany;
                while ((howmany = is.read(buf)) > 0) {
        bos.write(buf, 0, howmany); 
                }
                bytes = bos.toByteArray();
            }
			// Applications skip the size check. Other runs refuse oversized images before
			// decoding, using a message that matches whichever limit checkImageSize applied.
			if (!isApplication && !checkImageSize(bytes))
				throw Utils.isJava14 ? new Exception("\nImage exceeding threshold size (would use 50% of available memory)"):
			    new Exception("\nImage is too large. Maximum width*height value is "+MAX_IMAGE_SIZE);
            Image image = createImageFromBytes(bytes);
            return image;
        } finally {
            is.close();
            bos.close();
        }
    }

    public static Image createImageFromBytes(byte[] bytes)
        throws Exception
    {
        // Null bytes give a null image instead of an exception.
        if (bytes != null) {
            Toolkit t=Toolkit.getDefaultToolkit();
            Image image=t.createImage(bytes);
			return prepareImage(t, image);
        }
        return null;
    }

    private static Image prepareImage(Toolkit t, Image image)
        throws Exception
    {
        // Starts decoding at once so the width and height become available to the polling loops
        // below.
        t.prepareImage(image, 1000, 1000, MapUtils.imageObserver);
		int imageW = -1, imageH = -1, k = 0;
		// Polls for both dimensions up to 10 times, 100 ms apart. If they are still unknown, the
		// values stay negative and the next loop runs anyway.
		while ((imageW = image.getWidth(MapUtils.imageObserver)) < 0 ||
		       (imageH = image.getHeight(MapUtils.imageObserver)) < 0) {
		 if (k < 10) { // try again
              try {
                k++;
       	        Thread.sleep(100);
              } catch (InterruptedException e) {}
		 } else
		   break;
         }
        // Waits up to 100 checks, 100 ms apart (about 10 s). It stops once all bits are loaded, or
        // once a frame and its properties are ready. The image is returned even if loading is
        // unfinished.
        for (k = 0; k < 100; k++) {
           int checkResult = t.checkImage(image, imageW, imageH, MapUtils.imageObserver);
           if ((checkResult & ImageObserver.ALLBITS) != 0)
             break;
           if ((checkResult & ImageObserver.FRAMEBITS) != 0 && (checkResult & ImageObserver.PROPERTIES) != 0)
             return image;
           Thread.sleep(100);
         }
        return image;
    }

	public static ImageObserver getGlobalImageObserver() {
		return imageObserver;
	}
	/**
	 * The observer set here is passed to every Toolkit call in prepareImage, so it receives
	 * loading updates for all images created through this class.
	 */
	public static void setGlobalImageObserver(ImageObserver io) {
		imageObserver = io;
	}

	/**
	 * Maps a unit name to the numeric codes used by the conversion methods: degrees 0, meters 1,
	 * km 2, inches 3, feet 4, miles 5, nmi 6. Names match without regard to case. Null or an
	 * unknown name gives def.
	 */
	public static int setUnits(String units, int def) {
	    if (units == null) return def;
		if (units.equalsIgnoreCase("meters")) return 1;
		if (units.equalsIgnoreCase("degrees")) return 0;
		if (units.equalsIgnoreCase("km")) return 2;
		if (units.equalsIgnoreCase("feet")) return 4;
		if (units.equalsIgnoreCase("miles")) return 5;
		if (units.equalsIgnoreCase("inches")) return 3;
		if (units.equalsIgnoreCase("m")) return 1;
		if (units.equalsIgnoreCase("km")) return 2;
		if (units.equalsIgnoreCase("ft")) return 4;
		if (units.equalsIgnoreCase("mi")) return 5;
		if (units.equalsIgnoreCase("nmi")) return 6;
		if (units.equalsIgnoreCase("in")) return 3;
		return def;
	}

	// method to format distance
    public static String formatDistance(double val, int srcUnits, int destUnits, int unitsFormat, String unitName) {
	  // Converts val with convertDistance, then formats it with unitsFormat and appends a space
	  // and unitName. Example: 1500 from meters to km with unitName "km" gives "1.5 km" in the
	  // chosen format.
	  StringBuffer s = new StringBuffer();
      val = convertDistance(val, srcUnits, destUnits);
	  s.append(Strings.doubleToStr(val, unitsFormat));
	  s.append(" ");
	  s.append(unitName);
	  return s.toString();
	}

    /**
     * Converts through inches as the common unit. Example: 2 km becomes 2*1000*39.37 = 78,740
     * inches, then 78,740/63,360 ≈ 1.243 miles. Code 0 uses the same factor as code 2, and code 3
     * or any unlisted code is treated as inches.
     */
    public static double convertDistance(double val, int srcUnits, int destUnits) {
        // convert to inches
	  switch (srcUnits) {
	  case 0:
 	  case 2: val = val * 1000.0 * 39.369998931884766; break;
 	  case 1: val *= 39.369998931884766; break;
 	  case 4: val *= 12.0; break;
 	  case 5: val *= 63360.0; break;
 	  case 6: val *= 72913.2421875; break;
	  default: // inches, do nothing
        }
        // inches to units
		switch (destUnits) {
		  case 0:
		  case 2: val = val / 1000.0 / 39.369998931884766; break;
		  case 1: val /= 39.369998931884766; break;
		  case 4: val /= 12.0; break;
		  case 5: val /= 63360.0; break;
		  case 6: val /= 72913.2421875; break;
		  default: // inches, do nothing
		}
		return val;
	}

    // method to format degrees
	public static String formatDegree(double deg, boolean isLatitude, boolean isHemis) {
	  char s;
      // When isLatitude is true, the letter is E or W and values beyond ±180 are folded to 360
      // minus their magnitude. Otherwise the letter is N for positive values and S for others. The
      // sign is removed in both cases. Without isHemis no letter is shown.
      if (isHemis) {
        if (isLatitude) {
          s = (deg>0&&deg<180) ? 'E' : 'W';
          if (Math.abs(deg) > 180)
                deg = 360 - Math.abs(deg);
        } else
          s = deg>0 ? 'N' : 'S';
        deg = Math.abs(deg);
      } else
        s = ' ';
      // Splits decimal degrees into minutes and seconds. Example: 12.5125 gives 12 degrees, 30.75
      // minutes shown as 30, and 45 seconds. Seconds are rounded, so 59.6 shows as 60.
      double min = Math.abs((deg - (int)deg)*60.);
      int sec = (int)Math.round(((min - (int)min)*60.));
	  return (int)deg+DEGREE_SIGN+(int)min+'\''+sec+"'' "+s;
	}

	public static double getDistance(FloatPoint from, FloatPoint to, int units) {
	  // Degree coordinates use a great-circle distance in km. Every other unit code uses plain
	  // Euclidean distance in map units.
	  if (units == 0) {
          return lengthDegrees(from.x, from.y, to.x, to.y);
		}
	  double dx = to.x - from.x;
	  double dy = to.y- from.y;
	  return Math.sqrt(dx*dx + dy*dy);
	}
	
	private static double lengthDegrees(double lon1,double lat1,double lon2,double lat2)
    {
       lat1 *= Math.PI/180;
       lon1 *= Math.PI/180;
       lat2 *= Math.PI/180;
       lon2 *= Math.PI/180;
       // Spherical law of cosines, written with the dot product of the two points' unit vectors,
       // then scaled by EARTH_RADIUS_KM. Rounding can push the acos argument just past 1 for very
       // close points, which gives NaN, and that case is returned as 0.
       double value=Math.acos(
          Math.cos(lat1)*Math.cos(lon1)*Math.cos(lat2)*Math.cos(lon2)+
          Math.cos(lat1)*Math.sin(lon1)*Math.cos(lat2)*Math.sin(lon2)+
          Math.sin(lat1)*Math.sin(lat2))
          *EARTH_RADIUS_KM;
       if(Double.isNaN(value))
          value=0;
		return value;
    }
	
	
	/**
	 * Returns the horizontal span of ext (x2 - x) in ZoomUnits, passing through inches. Codes 0
	 * and 3 leave the result in inches, and a null extent gives 0. Example: a 5 km span becomes
	 * 196,850 inches, or about 3.107 miles.
	 */
	public static double getDistance(FloatRectangle ext, int MapUnits, int ZoomUnits) {
	      if (ext == null) return 0;
	      double pz = 0, factor = 1;
	      switch (MapUnits) { // convert to inches
	          case 4:   factor = 12; break;
	          case 6:   factor = 72913.2421875; break;
	          case 5:   factor = 63360.0; break;
	          case 1:   factor = 39.369998931884766; break;
	          case 2:   factor = 39370.0; break;
	          // For degrees, the scale depends on the absolute latitude of the extent's vertical
	          // midpoint. It is clamped just below 90 so the cosine does not reach 0 and the
	          // result does not collapse.
	          case 0:  double ycenter = Math.abs(ext.y2-(ext.y2-ext.y)/2);
	                   if (ycenter >= 90) ycenter = 89.99999237060547;
	                   factor = Math.cos(ycenter*Math.PI/180)*68.80000305175781*63360.0;
 	      }
	      pz = Math.abs(ext.x2-ext.x)*factor;
	      switch (ZoomUnits) {
	          case 4:   pz /= 12; break;
	          case 6:   pz /= 72913.2421875; break;
	          case 5:   pz /= 63360.0; break;
	          // Inches times 2.54 gives centimetres; dividing by 100 gives meters, and dividing by
	          // 100,000 gives km.
	          case 1:   pz = pz*2.5399999618530273/100; break;
	          case 2:   pz = pz*2.5399999618530273/100000; break;
	          default: // do nothing
	      }
		  return pz;
	  }

    /**
     * Inverse of getDistance: converts distance in ZoomUnits to inches, then divides by the inches
     * per map unit. ZoomUnits 0 or any unlisted code leaves pz at 0, so the result is 0. A
     * non-positive distance also returns 0.
     */
    public static double toMapUnits(double distance, FloatRectangle ext, int MapUnits, int ZoomUnits) {
	      if (distance <= 0) return 0;
	      double pz = 0, factor = 1, ycenter=0;
	      switch (ZoomUnits) { // convert to inches
	          case 4:   pz = distance*12; break;
	          case 3:   pz = distance; break;
	          case 6:   pz = distance*72913.2421875; break;
	          case 5:   pz = distance*63360; break;
	          case 1:   pz = distance*100/2.5399999618530273; break;
	          case 2:   pz = distance*100000/2.5399999618530273; break;
	          default: // do nothing
	      }
	      switch (MapUnits) { // convert to map units
              case 4:   factor = 12; break;
              case 6:   factor = 72913.2421875; break;
              case 5:   factor = 63360.0; break;
              case 1:   factor = 39.369998931884766; break;
              case 2:   factor = 39370.0; break;
              // For degree maps without an extent, ycenter stays 0, so the cosine factor is 1.
              case 0:  if (ext != null) {
          		           ycenter = Math.abs(ext.y2-(ext.y2-ext.y)/2);
                           if (ycenter >= 90) ycenter = 89.99999237060547;
                       }
                       factor = Math.cos(ycenter*Math.PI/180)*68.80000305175781*63360.0;
          }
	      return pz/factor;
    }
	
	public static double toDouble(Object s) {
	   return toDoubleDef(s, 0);
	}

	/**
	 * Null gives def. A Number gives its double value. A String is parsed. Any other type, or text
	 * that does not parse, raises an exception that is caught and turned into def.
	 */
	public static double toDoubleDef(Object obj, double def) {
	    try {
	     if (obj == null) return def;
	     if (obj instanceof Number) return ((Number)obj).doubleValue();
	     return Double.valueOf((String)obj).doubleValue();
	    } catch(Exception e) {
	      return def;
	    }
	}

    public static String getRealPath(String url) {
        String s = codeBase;
        if (s == null || url == null || url.indexOf("http://") == 0 || 
        		url.indexOf("file:/") >= 0 || url.indexOf("javascript:") >= 0)
            return url;
        if (url.indexOf(":\\") == 1) 
        	return "file:/"+url;
        if (url.indexOf("\\") == 0)
        		return "file://"+url.substring(2);
        if (url.indexOf("/") == 0) // from the root of the code base's host, on disk file:/
        	try { return new URL(new URL(s), url).toString(); } catch (IOException e) {}
        return s + url;
    }

    private static boolean isUrlInCodeBase(String url) {
    	if (codeBase == null || url == null || codeBase.indexOf("file:/") >= 0 || url.indexOf(":\\") == 1 ||
    	    (url.indexOf("http://") != 0 && url.indexOf("file:/") != 0))
    		return true;
        return url.toLowerCase().startsWith(codeBase.toLowerCase()) &&
  		      (url.indexOf("?rq=GetImage&rd=") < 0);
    }

  /**
   * Depth-first search by name, ignoring case. It returns the first match in child order, checks a
   * component's own name before searching inside it, and returns null when nothing matches.
   */
  public static Component findComp(Container cont, String sName) {
    	int cnt = cont.getComponentCount();
    	for (int i = 0; i < cnt; i++) {
    		Component c2 = cont.getComponent(i);
    		if (sName.equalsIgnoreCase(c2.getName())) return c2;
    		if (c2 instanceof Container) {
    			c2 = findComp((Container) c2, sName);
    			if (c2 != null) return c2;
    		}
    	}
    	return null;

    }

	public static boolean isNotEmpty(Vector v) {
		return v != null && v.size() > 0;
	}

	public static boolean isNotEmptyRecs(RecordsArray v) {
		return v != null && v.size() > 0;
	}

	public static void addActionListener(ActionListener l, Container container,
			String sName) {
		// Attaches the listener only when the named component is a Button or an ImageButton. Other
		// component types and a null listener are ignored.
		Component bb = findComp(container, sName);
		if (bb != null && l != null) {
			if (bb instanceof Button)
				((Button) bb).addActionListener(l);
			else if (bb instanceof ImageButton)
				((ImageButton)bb).addActionListener(l);
		}
	}

	public static void addActionListener(ActionListener l, Container container) {
		// Attaches l to every Button and ImageButton in the tree. Recursion happens only into
		// components that are neither of those.
		int cnt = container.getComponentCount();
		for (int i = 0; i < cnt; i++) {
			Component c2 = container.getComponent(i);
			if (c2 instanceof Button)
				((Button)c2).addActionListener(l);
			else if (c2 instanceof ImageButton)
				((ImageButton)c2).addActionListener(l);
			else if (c2 instanceof Container)
				addActionListener(l, (Container) c2);
		}
	}

	/**
	 * Haversine function: hav(X) = (1 - cos X)/2 = sin²(X/2).
	 */
	private static double Hav(double X) {
		return (1. - Math.cos(X)) / 2.;
	}

	static double sphericalPolyArea(double[] Lat, double[] Lon) {
		// Compute geodesic area contained in a polygon assuming a spherical earth model.
		// Lat and Lon are arrays of latitudes and longitudes, in radians, with NO CLOSING POINT
		// (First point=Last Point, implied), and the points must be in traversal order (that is,
		// along either clockwise or counterclockwise sides of the phenomenon being measured).
		final double HalfPi = Math.PI / 2.;
		final double RAD2DEG = 57.29577951308232;
		
 		double Sum, HavA, A, B, C, S, Excess, T;
		// N is the last index, and the loop visits edges J to (J+1) mod (N+1), so the final edge
		// runs from the last point back to point 0. At least two points are needed, because the
		// first pass reads index 1.
		int N = Lat.length - 1; // # of vertices
		
		double Beta1, Beta2, Lam1, Lam2, CosB1, CosB2; // saved trig functions
		Sum = 0;	// initialize
		Beta2 = 0;
		CosB2 = 0;
		Lam2 = 0;
		for (int J = 0; J <= N; J++) {
			int K = J + 1;
			if (J == 0) { // Compute all trig functions at start
				Lam1 = Lon[J];
				Beta1 = Lat[J];
				Lam2 = Lon[J + 1];
				Beta2 = Lat[J + 1];
				CosB1 = Math.cos(Beta1);
				CosB2 = Math.cos(Beta2);
			} else { // trig fuctions of Beta2, Cosb2 already computed
				K = (J + 1) % (N+1);
				// The previous end point becomes the next start point, so each vertex's cosine is
				// computed only once.
				Lam1 = Lam2; // K not 0,(N+1),2(N+1).. works because K can equal N
				Beta1 = Beta2;
				Lam2 = Lon[K];
				Beta2 = Lat[K];
				CosB1 = CosB2;
				CosB2 = Math.cos(Beta2);
			}
			// Each edge forms a triangle with the pole, with sides A (the edge's great-circle
			// length from the haversine) and the two colatitudes B and C. Edges with no change in
			// longitude add nothing.
			if (Lam1 != Lam2) {
				HavA = MapUtils.Hav(Beta2 - Beta1) + (CosB1 * CosB2 * Hav(Lam2 - Lam1));
				A = 2 * Math.asin(Math.sqrt(HavA));
				B = HalfPi - Beta2;
				C = HalfPi - Beta1;
				S = 0.5 * (A + B + C);
				// Given the three sides of a spherical triangle a, b, c,
				// let S = 1/2(a + b + c).  Then Excess is defined by
				// tan(Excess/4) = SQRT(tan(S/2)*tan((S-a)/2)*tan((S-b)/2)*tan((S-c)/2))
				// equivalently: tan^2(Excess/4) = tan(S/2)*tan((S-a)/2)*tan((S-b)/2)*tan((S-c)/2)
				// or, making it easier on our software routines...
				T = Math.tan(S / 2) * Math.tan((S - A) / 2) *
				Math.tan((S - B)/2) * Math.tan((S - C) / 2);
				// Sometimes due to round-off error, T is a very slightly negative number,
				// which gives an error on the sqrt.  Using Abs(T) appears to work in most cases
				Excess = Math.abs(4 * Math.atan(Math.sqrt(Math.abs(T)))) * RAD2DEG;
				
				// The sign of each triangle's excess follows the direction of the longitude step,
				// so triangles outside the polygon cancel. The absolute value of the sum in
				// degrees is returned, which makes the result independent of winding direction.
				if (Lam2 < Lam1) Excess = -Excess;	// have crossed 0/360 longitude
				Sum = Sum + Excess;
			}
		}
		return Math.abs(Sum);
	}

	public static double getAreaSqKm(Record rec) {
		final double EarthAreaSqKm = 707632.4;
		double sum = 0;
		int shapeCount = rec.getShapeCount();
		for(int i = 0; i < shapeCount; i++) {
			Shape shape = rec.getShape(i);
			int pointCount = shape.xCoords.length;
			// Shapes with two or fewer points cannot enclose area and are skipped. Coordinates are
			// taken as degrees and divided by Degree to get radians.
			if (pointCount <= 2) continue;
			double[] lat = new double[pointCount];
			double[] lon = new double[pointCount];
			for(int j = 0; j < pointCount; j++) {
				lat[j] = shape.yCoords[j]/Degree;
				lon[j] = shape.xCoords[j]/Degree;
			}
			
			// The summed spherical excess, in degrees, is scaled by EarthAreaSqKm. Areas of all
			// parts of the record are added together.
			double area = MapUtils.sphericalPolyArea(lat, lon) * EarthAreaSqKm;
			sum += area;
		}
		return sum;
	}

	public static Vector wrapString(Graphics g, String s, int wMax) {
		Vector splitted = new Vector();
		// Without a Graphics no width can be measured, so the whole string is returned as a single
		// line.
		if (g == null) {
			splitted.addElement(s);
			return splitted;
		}
		FontMetrics fm = g.getFontMetrics();

		// Delimiters are returned as tokens, so spaces are kept in the output and each newline
		// token forces a line break.
		StringTokenizer tok = new StringTokenizer(s, " \t\n\r", true);
		String nextString = "";
		int width;
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			if (token.indexOf('\n') == 0) {
				splitted.addElement(nextString);
				nextString = "";
				continue;
			}

			String testString = nextString;
			testString += token;
			width = fm.stringWidth(testString);

			// A token that would reach wMax starts a new line, but only if the current line has
			// text. A single word wider than wMax therefore stays whole on its own line. Example:
			// with wMax 50, "aaa" at 30 plus " bbb" at 60 breaks, and the next line starts with "
			// bbb".
			if (width >= wMax && nextString.length() > 0) {
				splitted.addElement(nextString);
				nextString = token;
			} else {
				nextString = testString;
			}
		}

		// The last pending line is always added, even when it is empty.
		if (nextString.length() >= 0)
			splitted.addElement(nextString);
		return splitted;
	}
	
	public static int getCurrentFontHeight(Graphics g) {
        // Without a Graphics, the bold default font's point size stands in for the line height.
        return g != null ? g.getFontMetrics().getHeight() : defaultBoldFont.getSize();
	}

	public static int textHeight(String s, Graphics g, int w, boolean wrap) {
		int fontHeight = getCurrentFontHeight(g);
		if (wrap && s != null) {
			Vector wrapped = MapUtils.wrapString(g, s, w);
			// Height is the line count times the font height. Example: 3 wrapped lines at 14 px
			// give 42.
			return fontHeight * wrapped.size();
		}
		return fontHeight;
	}

	public static Dimension getTextDimension(String s, Graphics g, int w, boolean wrap) {
		int fontHeight = getCurrentFontHeight(g);
		if (wrap && s != null) {
			Vector wrapped = MapUtils.wrapString(g, s, w);
			int maxWidth = 0;
			if (g != null) {
				FontMetrics fm = g.getFontMetrics();
				for (int i = 0; i < wrapped.size(); i++)
					maxWidth = Math.max(maxWidth, 
						fm.stringWidth((String)wrapped.elementAt(i)));
			} else {
				// Without a Graphics, width is estimated as character count times font size.
				// Example: a 10-character line at size 12 gives 120.
				int sz = defaultBoldFont.getSize();
				for (int i = 0; i < wrapped.size(); i++)
					maxWidth = Math.max(maxWidth, 
						((String)wrapped.elementAt(i)).length()*sz);
			}
			return new Dimension(maxWidth, fontHeight * wrapped.size());
		}
		// Without wrapping and without a Graphics, the width falls back to a single font size,
		// regardless of string length.
		return new Dimension(
		   g != null ? g.getFontMetrics().stringWidth(s) : defaultBoldFont.getSize(), 
		   fontHeight);
	}
	
	public static void drawString(Graphics g, String s, int x, int y, int width,
			 int height, boolean wrap) {
	  if (s == null) return;
      try {
		// Any exception while drawing, including a null Graphics, is caught and ignored, so
		// nothing is drawn.
		int th = g.getFontMetrics().getHeight();
		String s2 = null;
		if (wrap) {
			Vector splitted = MapUtils.wrapString(g, s, width);
			int count = splitted.size();
			// Centers the block of lines vertically when it is shorter than height. Example:
			// height 60 with two 15 px lines moves y down by (60-30)/2 = 15.
			if (height > count * th)
				y = y + (height - (count * th)) / 2;
			for (int i = 0; i < count; i++) {
				// The y coordinate is moved by a full line height before each line, so line i is
				// drawn with its baseline at y + th*(i+1).
				y += th;
				s2 = (String) splitted.elementAt(i);
				if (s2 != null)
				   g.drawString(s2, x, y);
			}
		} else {
			if (height > th)
				y = y + (height - th) / 2;
			g.drawString(s, x, y+th);
		}
      } catch(Exception e) {}
	}

    public static String getImageUrl(Image img) {
        String s;
        // The lookup holds the same lock as imageAborted, which guards both tables together.
        synchronized(images) {
          s = (String)imgUrls.get(img);
        }
        return s;
    }

    public static void imageAborted(String url) {
        synchronized(images) {
          // Records the abort under the URL with the shared zero sentinel instead of a real value.
          images.put(url, zero);
        }
    }

    public static Font createAndVerifyFont(String fontName, int fontStyle, int fontSize, String test) {
        Font font = null;
        try {
            // Files ending in .ttf are loaded as TrueType from the resolved URL, but only when 2D
            // support exists. Any other name is used as a font family.
            if (Utils2D.have2d() && Strings.checkSuffix(fontName, ".ttf")) {
                InputStream is = openURL(fontName);
                try {
                    font = Font.createFont(Font.TRUETYPE_FONT, is);
                } finally {
                    is.close();
                }
                font = Utils2D.createTTF(font, fontStyle, fontSize);
            } else
                font = new Font(fontName, fontStyle, fontSize);
            // With 2D support, a font that Load2D.isInvalidFont flags for the test text is
            // rejected with null. Without 2D support, the font is returned unchecked. Any
            // exception also gives null.
            if (!Utils2D.have2d() || !Load2D.isInvalidFont(font, test))
                return font;
        } catch(Exception e) {
            return null;
        }
        return null;
    }

    static void rotate_coords(int[] x, int[] y, int x0, int y0, float angle) {
        // Rotates each point in place about (x0, y0) by angle radians, using its polar form and
        // rounding back to int. Example: (10, 0) about (0, 0) by π/2 becomes (0, 10). Angle 0
        // leaves the arrays untouched.
        if (angle != 0.0f) {
            int c = x.length;
            
            for (int i = 0; i < c; i++) {
                int xc = x[i] - x0;
                int yc = y[i] - y0;
                float l = (float)Math.sqrt(xc*xc + yc*yc);
                float a = (float)Math.atan2((double)yc, (double)xc) + angle;
                x[i] = (int)Math.round(l * Math.cos(a)) + x0;
                y[i] = (int)Math.round(l * Math.sin(a)) + y0;
            }
        }
    }

    public static String parameterArgument(CarteHost host, String s) {
       // Replaces each [name] with host.getParameter(name). Names with no value are left as
       // written. Example: "a[x]b" with x = "1" gives "a1b". A null host returns s unchanged.
       if (host == null) return s;
       int last = -1;
       // Each search starts after the last '[' found. A substituted value is scanned too, so
       // brackets inside it are expanded as well. An unclosed '[' ends the loop.
       for(int start; (start = s.indexOf("[", last+1)) > last;) {
           int end = s.indexOf("]", start);
            if (end == -1) break;
           String paramName = s.substring(start+1, end);
           String paramValue = host.getParameter(paramName, null);
            last = start;
            if (paramValue == null) continue;
           s = s.substring(0, start)+paramValue+s.substring(end+1);
       }
       return s;
    }

    public static double sqr(double value) { return value*value; }
// "clips" the intersection of line-segment and circle, if any
static boolean intersectCircle // RETURNS: true iff segment intersects circle
 (FloatPoint org, FloatPoint dst, FloatPoint center, double r) // IN: segment and circle
{
    // Moves the segment into coordinates centered on the circle, then runs the origin-centered
    // test.
    return intersectCircle(new FloatPoint(org.x - center.x, org.y - center.y),
     new FloatPoint(dst.x - center.x, dst.y - center.y), r);
}

static boolean intersectCircle // RETURNS: true iff segment intersects circle
 (													   // (i.e. distance between segment
	FloatPoint org, FloatPoint dst, double r)	   // and center is less then r)

    // IN: segment: [org, dst]
{
    // Tests the segment against a circle of radius r centered at the origin. It is true when the
    // line meets the circle inside the segment, or when either end point lies inside the circle.
    final double r2 = MapUtils.sqr(r);

	// check condition that on would exist intersection point
    final double orgX2 = MapUtils.sqr(org.x);
    final double orgY2 = MapUtils.sqr(org.y);
    final double dx = dst.x - org.x; // for l(t) = org+Dir*t, Dir=(dx, dy)
    final double dy = dst.y - org.y;
    if (0. == dx) { // take in account that k=inf
        if (0. == dy)
            return orgX2 + orgY2 <= r2; // segment is a single point
        // For a vertical segment, the circle spans |y| <= sqrt(r² - x²) at that x. The segment
        // hits the circle when its y range overlaps that chord.
        if (Math.abs(org.x) <= r) {
			// circle => |y| <= sqrt(r^2-x^2)
			final double y = Math.sqrt( r2 - orgX2 );
			return Math.min(org.y, dst.y) <= y && Math.max(org.y, dst.y) >= -y;	// segment overlaps the chord
		} else
			return false;
    }

    final double k = dy/dx;
    final double k2 = MapUtils.sqr(k);
    final double b = org.y - k*org.x;

//	putting value of y from line equation into circle equation
    final double D = r2*(k2+1) - b*b;
    if (0. > D)
        return false; // not inter., line places on distance...
	            	  // ... from center, that grater then radius

    final double x1 = (-k*b + Math.sqrt(D))/(k2+1);
    final double x2 = (-k*b - Math.sqrt(D))/(k2+1);
    final double y1 = k*x1 + b;
    final double y2 = k*x2 + b;

	// below: x1 >= org.x <=> t1=(x1-org.x)/dx >= 0,
	//	 	  x2 <= dst.x <=> t2=(x2-org.x)/dx <= 1

    return
       Math.abs((x1-org.x)/dx - 0.5) <= 0.5 ||
	   Math.abs((x2-org.x)/dx - 0.5) <= 0.5 ||
	   orgX2 + orgY2 <= r2 ||
	   sqr(dst.x) + sqr(dst.y) <= r2;	// for case when both
									// (org and dst) into circle
}

	static boolean intersectShape // RETURNS: true iff segment intersects shape
	 (FloatPoint org, FloatPoint dst, Shape shape) // IN: segment and shape
	{
		if (null==org || null==dst || null==shape)
			return false;

		double[] xc = shape.xCoords;
		double[] yc = shape.yCoords;
		// Shape edges run from the last vertex to the first, then between consecutive vertices,
		// and the test returns true on the first edge that touches the segment. A segment that is
		// a single point falls back to a point-in-shape test.
		int pointCount = xc.length;

		final double dx = dst.x - org.x; // for l(t) = org+Dir*t, Dir=(dx, dy)
		final double dy = dst.y - org.y;

		// A vertical segment keeps k infinite, so intersectsSegments handles it through its
		// one-vertical branch.
		double k = Double.POSITIVE_INFINITY;
		if (0. == dx) {
			if (0. == dy)
				return Shape.containsPoint(shape, org.x, org.y); // segment is a single point
		}
		else
			k = dy/dx;

		final double b = org.y - k*org.x;	// for line eqaution: y = k*x+b

		double x1 = xc[pointCount-1];
		double y1 = yc[pointCount-1];
		FloatPoint intersectPoint = new FloatPoint(0, 0);
		double dx1, dy1, k1, b1, x2, y2;
		boolean result;
		for(int i = 0; i < pointCount; i++) {
	      x2 = xc[i];
	      y2 = yc[i];
          dx1 = x2 - x1;
          dy1 = y2 - y1;
		  k1 = (0. != dx1) ? dy1/dx1 : Double.POSITIVE_INFINITY;
		  b1 = y1 - k1*x1;

          // Zero-length edges are tested as points lying on the segment. All other edges use the
          // segment-against-segment test.
          if (0. == dx1 && 0. == dy1)
              result = intersectPoint(x1, y1, org.x, dx, org.y, dy, k, b, intersectPoint);
          else
              result = intersectsSegments(org.x, dx, org.y, dy, k, b, x1, x2-x1, y1, y2-y1, k1, b1, intersectPoint);
			if (result)	// some point of polygon (shape) lies on segment
					return true;	// (from org to dst), so there exist intersection
		  x1 = x2;
		  y1 = y2;
		}

		return false;
	}
	
	public static boolean shapeContainsShape(Shape container, Shape shape) {
		// Skips the repeated closing vertex. If any edge of shape crosses the container's
		// boundary, the result is false. Otherwise the first vertex decides whether shape lies
		// inside or entirely outside.
		int ccount = shape.xCoords.length-1; // last point == first point in MapInfo
		for(int i = 0; i < ccount; i++) {
			if(intersectShape(new FloatPoint(shape.xCoords[i], shape.yCoords[i]), 
							  new FloatPoint(shape.xCoords[i+1], shape.yCoords[i+1]), container))
				return false;
		}		 
		return Shape.containsPoint(container, shape.xCoords[0], shape.yCoords[0]);
	}
	
static boolean intersectsLines // RETURNS: true iff non-parallel lines have
 // intersection point
 (double k1, double b1, double k2, double b2,  // IN: lines: y=k1*x+b1, y=k2*x+b2
 FloatPoint intersectPoint)	// OUT: optional
									   // intersection
		 // NOTE: method supposes that line does not parallel y-axis
 {
	 // Without an output point the result is always false. Parallel lines count as intersecting
	 // only when identical, in which case (0, b1) is reported. Example: y = x and y = -x + 2 meet
	 // at (1, 1).
	 if (null != intersectPoint) {
		 if (k1 == k2) { // parallel lines
			 intersectPoint.x = 0;
			 intersectPoint.y = b1; // or b2
			 return b1 == b2; // lines are the same
		 } else {
			 intersectPoint.x = -(b1-b2)/(k1-k2);
			 intersectPoint.y = (Double.POSITIVE_INFINITY == k1) ? k1*intersectPoint.x + b1 : k2*intersectPoint.x + b2;
			 return true;
		 }
	 }
	 return false;
 }

static boolean intersectPoint // RETURNS: true iff point has an intersection
 // (at this point) with the segment (which actually means, that
 // the point lies on the segment)
 (double xp, double yp, double x, double dx, double y, double dy, double k, double b, // IN: for point: (xp, yp)
 FloatPoint intersectPoint)				// for line: y = k*x+b);
								// for segment: from (org.x, org.y) to (org.x+dx, org.y+dy)
								// OUT: return the point(parameter) of d
								// which intesects vector
 {
	 // Puts the candidate at x = xp on the line. It requires the line's y there to be within 1e-5
	 // of yp, and the segment parameter to lie in [0, 1] via |2t - 1| <= 1. The parameter uses y
	 // when the segment is vertical.
	 if (null != intersectPoint) {
		 intersectPoint.x  = xp;
		 intersectPoint.y = k*intersectPoint.x + b;
		 return 1e-5 >= Math.abs(yp-intersectPoint.y) && // point lies on line
				((0. != dx) ? 1. >= Math.abs(2.*(intersectPoint.x - x)/dx - 1.) : // point lies on segment
				 				 1. >= Math.abs(2.*(intersectPoint.y - y)/dy - 1.));
	 }
	 return false;
 }

static boolean intersectsSegments // RETURNS: true iff non-parallel segments have
 // intersection point
 (double x1, double dx1, double y1, double dy1, double k1, double b1, // IN: 1st segment: [(x1, y1);(x1+dx1, y1+dy1)]
  double x2, double dx2, double y2, double dy2, double k2, double b2, // IN: 2d segment: ...
  FloatPoint intersectPoint) // IN, OUT: optional: intersection point
 				// of the lines given with the segments
 {
	 // When exactly one segment is vertical, the crossing is at that segment's x, with y taken
	 // from the other line, so the slope test is skipped.
	 final boolean oneVertical = (0. == dx1) != (0. == dx2);
	 if (null != intersectPoint && oneVertical) {
		 intersectPoint.x = (0. == dx1) ? x1 : x2;
		 intersectPoint.y = (0. == dx1) ? k2*x1 + b2 : k1*x2 + b1;
	 }
	 // A true result needs the lines to meet and the crossing to fall within both segments, each
	 // checked by |2t - 1| <= 1 along x, or along y for a vertical segment. A null intersectPoint
	 // always gives false.
	 return (null != intersectPoint) ?
			 (oneVertical || intersectsLines(k1, b1, k2, b2, intersectPoint)) &&	// lines are given
			 ((0. != dx1) ? 1. >= Math.abs(2.*(intersectPoint.x - x1)/dx1 - 1.) : // point lies on segment from segment1
			  				 1. >= Math.abs(2.*(intersectPoint.y - y1)/dy1 - 1.)) &&
			 ((0. != dx2) ? 1. >= Math.abs(2.*(intersectPoint.x - x2)/dx2 - 1.) : // point lies on segment from segment2
			  				 1. >= Math.abs(2.*(intersectPoint.y - y2)/dy2 - 1.))
			 : false;
 }

public static boolean intersectSegments // RETURNS: true iff non-parallel segments have intersection point
 (FloatPoint org1, FloatPoint dest1, FloatPoint org2, FloatPoint dest2, // IN: segments
  FloatPoint intersectPoint) // IN, OUT: optional: intersection point
 {
 	final double dx1 = dest1.x - org1.x;
 	final double dy1 = dest1.y - org1.y;
 	final double dx2 = dest2.x - org2.x;
 	final double dy2 = dest2.y - org2.y;

	// A vertical segment yields an infinite slope (NaN if it has zero length), which the
	// lower-level test routes through its vertical handling. intersectPoint must be non-null for
	// any true result.
	final double k1 = dy1 / dx1;
	final double k2 = dy2 / dx2;

	return intersectsSegments(org1.x, dx1, org1.y, dy1, k1, org1.y-k1*org1.x,
		org2.x, dx2, org2.y, dy2, k2, org2.y-k2*org2.x, intersectPoint);	
 }

public static Image makeColorTransparent(Image im, final Color color, int transparency) throws Exception {
  // Alpha comes from the low byte of transparency. Example: transparency 64 gives alpha 191.
  final int alpha = 255 - (transparency & 0xFF);
  ImageFilter filter = new RGBImageFilter() {
    public boolean changeColor = color != null;
    // the color we are looking for... Alpha bits are set to opaque
    public int markerRGB = changeColor ? color.getRGB() | 0xFF000000 : 0;
    public int alphaSet = (alpha & 0xFF) << 24;
    
    public final int filterRGB(int x, int y, int rgb) {
       // Fully transparent source pixels are passed through unchanged.
       if((rgb & 0xFF000000) == 0)
          return rgb;
        // A pixel matching the given color, ignoring its alpha, becomes fully transparent. Every
        // other visible pixel keeps its RGB and gets the fixed alpha.
        if (changeColor && (rgb | 0xFF000000) == markerRGB) {
           // Mark the alpha bits as zero - transparent
           return 0x00FFFFFF & rgb;
        } else 
          return alphaSet+(0x00FFFFFF & rgb);
      }
    };

    ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
    Toolkit t=Toolkit.getDefaultToolkit();
    // The filtered image is decoded and waited on like any loaded image.
    return MapUtils.prepareImage(t, t.createImage(ip));
  }

  public static String getPropAsString(Properties prop, char delim) {
    if (prop == null) return null;
    StringBuffer str = new StringBuffer();
    // Builds pairs such as "a=1;b=2" for delim ';', in the order of the property-name enumeration,
    // then cuts the trailing delimiter. Null properties give null, and empty ones give "".
    for (Enumeration names = prop.propertyNames(); names.hasMoreElements();) {
      String s = names.nextElement().toString();
      str.append(s).append('=').append(prop.getProperty(s)).append(delim);
    }
      return str.length() > 0 ? str.toString().substring(0, str.length()-1) : "";
  }
  
  protected static FloatPoint roundToSphere(double x, double y, double rad) {
	    // Shrinks the point toward the origin by 5% per step until it lies within rad. Example:
	    // (3, 4) with rad 4 takes five steps, ending near (2.321, 3.095).
	    double k = 0.95;
	    double temp = x*x+y*y;
	    while(temp > (rad*rad)) {
	        x = k*x;
	        y = k*y;
	        temp = x*x+y*y;
	    }
	    return new FloatPoint(x, y);
	  } 
}
