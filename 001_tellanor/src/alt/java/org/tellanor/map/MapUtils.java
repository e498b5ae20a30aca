/*
 * Static helpers for a map viewer: they open resources by URL (prefixing relative paths, routing
 * some requests through a servlet, and adding optional authorization and a download counter), read
 * image headers and load images, convert and format distances, compute great-circle lengths and
 * spherical polygon areas, find AWT components and wrap text, test planar intersections, and
 * filter image transparency. The public static fields hold shared configuration, including
 * codeBase, projectBase, servletURL, isApplication, showCounter and the global image observer. Set
 * them before calling openURL, getRealPath or loadImage2, because those methods read the fields on
 * every call. Every member is static and the class cannot be instantiated.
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

public class MapUtils implements Const {
	
	static int TotalImageSize = 0;
	
	/**
	 * Request header name; it is sent only when openURL is given a non-blank authorization value,
	 * and in that case the stream comes from the same URLConnection that carries the header.
	 */
	private static final String _AUTHORIZ="Authorization";
	
	public static Font defaultBoldFont = null;
	public static Font defaultPlainFont = null;
    /**
     * Prefix joined to relative URLs by openURL and getRealPath. While it is null, URLs are used
     * as given and isUrlInCodeBase reports every URL as local, so nothing is sent through the
     * servlet.
     */
    public static String  codeBase = null;
    /**
     * Base handed to Strings.getAbsPath for relative URLs; if that call throws, openURL falls back
     * to prefixing codeBase.
     */
    public static String  projectBase = null;
    public static boolean isRunFromDisk = false;
    /**
     * When true, loadImage2 skips the image-size check against memory or MAX_IMAGE_SIZE.
     */
    public static boolean isApplication = false;
    public static boolean isServerSide = false;
    public static boolean isTipsActive = false;
    public static String language = null;
    
    // override layer parameters
    public static FloatRectangle predefExtent = null;
    public static String predefTheme = null;
    /**
     * Servlet path, resolved through getRealPath, that receives URLs which isUrlInCodeBase reports
     * as outside the code base.
     */
    public static String servletURL = "mapserv";
    public static String predefExtentName = null;
    
    /**
     * Observer passed to every Toolkit image call in prepareImage; it may be null until
     * setGlobalImageObserver is called.
     */
    private static ImageObserver imageObserver = null;
    /**
     * Only when this is true does openURL_ query the content length, which is what enables the
     * per-layer download counter.
     */
    public static boolean showCounter = false;
    
    static {
        // If creating either font throws, both fonts can stay null, and getCurrentFontHeight
        // depends on defaultBoldFont when it has no Graphics.
        try {
        	defaultBoldFont = new Font("SansSerif", Font.BOLD, 12);
        	defaultPlainFont = new Font("SansSerif", Font.PLAIN, 11);
        } catch (Exception e) {
        	System.out.println("Headless environment !"+System.getProperty("java.awt.headless"));
        }
    }
    
    /**
     * Three-state cache: 0 means not yet checked, 1 means the classes are missing, 2 means they
     * loaded. Each flag therefore calls Class.forName at most once.
     */
    private static  byte SLD_Enabled = 0;
    private static  byte MIF_Enabled = 0;
    
	// size of image (width*height)
    public static int MAX_IMAGE_SIZE = 10240000;
    
    private static final String DEGREE_SIGN = "\u00b0";
    /**
     * lengthDegrees multiplies by this radius, so its result is in kilometres.
     */
    private static final double EARTH_RADIUS_KM = 6378.137;
    // degrees per radian
    private static final double Degree = 57.29577951308232;
    
	/**
	 * Private constructor; the class is used only through its static members.
	 */
	private MapUtils() {
	}
	/**
	 * Both SLD classes must load. A failure on either leaves the flag at 1, and because 1 is not 0
	 * the lookup is never retried.
	 */
	protected static boolean isSLD_Enabled() {
		if (SLD_Enabled == 0) {
    		SLD_Enabled = 1;
    		try {
    			Class sld=Class.forName("org.tellanor.map.SLD");
    			sld=Class.forName("org.tellanor.map.SLD_Loader");
    			SLD_Enabled = 2;
    		} catch (Exception ex) {}
    	}
		return SLD_Enabled == 2;
	}
	/**
	 * Same cached three-state check as isSLD_Enabled, applied to a single class.
	 */
	public static boolean isMIF_Enabled() {
		if (MIF_Enabled == 0) {
    		MIF_Enabled = 1;
    		try {
    			Class.forName("org.tellanor.data.Mif");
    			MIF_Enabled = 2;
    		} catch (Exception ex) {}
    	}
		return MIF_Enabled == 2;
	}

	/**
	 * o1 must be non-null, and o2 must be castable to o1's type or a ClassCastException follows.
	 * Numbers compare by doubleValue, and unequal numbers that compare >= still return 1. Strings
	 * use compareTo, Dates return 1 only when o2 is before o1, and any other type returns -2.
	 */
	public static int compare(Object o1, Object o2) {
    	if (o1.equals(o2)) return 0;
    	if (o1 instanceof Number) {
    		if (((Number)o1).doubleValue() >= ((Number)o2).doubleValue()) {
    			return 1;
    		}
    		return -1;
    	}
        if (o1 instanceof String) {
        	return ((String)o1).compareTo((String)o2);
        }
        if (o1 instanceof Date) {
            if (((Date)o2).before((Date)o1)) return 1;
        	return -1;
        }
		return -2;
	}
	
	public static StreamCounter openURL(String baseUrl) 
		throws IOException {
		return openURL(baseUrl, null, null);
	}
	/**
	 * A URL is treated as relative when codeBase is set and the URL contains neither "://" nor
	 * "file:/". Example: "data/a.shp" is first resolved against projectBase, and if that throws it
	 * becomes codeBase + "data/a.shp".
	 */
	public static StreamCounter openURL(String baseUrl, String sAuthorization,Layer lyr)
		throws IOException {
		if (baseUrl != null && codeBase != null && 
				baseUrl.indexOf("://") < 0 && baseUrl.indexOf("file:/") < 0) {
			try {
				String s = Strings.getAbsPath(projectBase, baseUrl);
				return openURL_(s, sAuthorization, lyr);
			} catch (Exception e) {
				return openURL_(codeBase + baseUrl, sAuthorization, lyr);
			}
		}
		return openURL_(baseUrl, sAuthorization, lyr);
	}
	/**
	 * Returns a StreamCounter wrapping the open stream. Its url field holds the final URL, which
	 * may have been rewritten for the servlet.
	 */
	private static StreamCounter openURL_(String baseUrl, String sAuthorization,Layer lyr)
	throws IOException {
		InputStream is;
		long size = 0;
        boolean loadViaServlet = false;
        // A URL outside the code base is fetched through the servlet as
        // <servlet>?rq=GetImage&rd=<url>. The servlet response carries two ints ahead of the data,
        // so loadViaServlet marks that they must be read first.
        if (!isUrlInCodeBase(baseUrl)) {
	        baseUrl = "?rq=GetImage&rd=" + baseUrl;
            baseUrl = MapUtils.getRealPath(MapUtils.servletURL) + baseUrl;
            loadViaServlet = true;
        }
		// Backslashes become forward slashes before the URL object is built, so Windows-style
		// paths also work. Only non-file URLs go through Strings.setObj.
		baseUrl = baseUrl.replace('\\','/');
		URL url;
		if (baseUrl.startsWith("file:/")) {
			url = new URL(baseUrl);
		} else {
			url = new URL(Strings.setObj(baseUrl, ' ',"%20"));
		}
		URLConnection uc = url.openConnection();
		// With no authorization, url.openStream() is used and uc is left unconnected. That is
		// still enough for the getContentLength call below.
		if (!Strings.isNullOrBlank(sAuthorization)) {
			uc.setRequestProperty(_AUTHORIZ, sAuthorization);
			is = uc.getInputStream();
		} else {
			is = url.openStream();
		}
		// size stays 0 unless the counter is enabled and the layer's map is a Carte.
		// getContentLength returns -1 when the length is unknown, which also keeps size under
		// 5000.
		if (lyr != null && lyr.getMap() instanceof Carte && showCounter) {
			size = uc.getContentLength();
		}
        if (loadViaServlet) {
            // skip the two header ints written by the servlet
            Readers.readInt(is);
            Readers.readInt(is);
        }
		StreamCounter sc;
		// The progress counter is attached only for downloads larger than 5000 bytes. Smaller ones
		// get a plain StreamCounter with a 1024 buffer and no map.
		if (lyr != null && size > 5000 && lyr.getMap() instanceof Carte) {
			sc = new StreamCounter(is,1024,(Carte)lyr.getMap());
			sc.setCounter(size,"[ "+lyr.getName()+']');
		} else {
			sc = new StreamCounter(is,1024,null);	
		}
		sc.url = baseUrl;
		return sc;
	}
	
    private static int getUByte(byte a) {
        return ((a) & 0xff);
    }
    /**
     * Little-endian: a is the low byte and b the high byte. The JPEG code passes the bytes in
     * reverse order to read big-endian words; for example, bytes 0x01 then 0x2C read as 0x012C =
     * 300.
     */
    private static int getUWord(byte a, byte b) {
        return ((a) & 0xff) | (((b) &0xff) << 8);
    }
    /**
     * On Java 1.4 or later, the pixel count times 4 must be at most 50% of free memory. Example:
     * 2000x1000 gives 8,000,000, so at least 16,000,000 must be free. Otherwise the plain pixel
     * count must stay below MAX_IMAGE_SIZE.
     */
    private static boolean checkImageSize(byte[] bytes) throws Exception {
    	Dimension d = getImageSize(bytes);
    	long is = (long)d.width*d.height;
    	if (Utils.isJava14) {
    		long free = Utils.getFreeMemorySpace();
    		is *= 4;
    		// If free memory is reported as 0, the float division yields infinity and the check
    		// fails.
    		boolean b = (((float)is)/free*100 <= 50);
    		return b;
    	}
    	return is < MAX_IMAGE_SIZE;
    }
    
    /**
     * Reads width and height from the header bytes without decoding the image: GIF and PNG by
     * fixed offsets, JPEG by walking its markers. Data shorter than the offsets it reads throws
     * ArrayIndexOutOfBoundsException. A JPEG that reaches EOI or runs out of data before a SOF
     * marker yields null.
     */
    static Dimension getImageSize(byte[] bytes) throws Exception {
    	String id87 = "GIF87a";
    	String id89 = "GIF89a";
    	String idPNG = "PNG\r\n";
    	boolean gif89 = false, png = false;
    	int screenWidth = 0, screenHeight = 0;
    	// The first six bytes are decoded with the platform charset; fewer than six bytes throws.
    	String id = new String(bytes, 0, 6);
    	if (id.equals(id87)) {
    		gif89 = false;
    	} else if (id.equals(id89)) {
    		gif89 = true;
    	} else if (id.substring(1).equals(idPNG)) {
    		png = true;
    	} else {
    		final int M_SOF0  = 0xC0;           /* Start Of Frame N             */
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
    		final int M_APP14   = 0xee;

    		// JPEG data must begin with FF D8 (SOI); any other unrecognised header throws "Unknown
    		// image format".
    		if (getUByte(bytes[0]) == 0xFF && getUByte(bytes[1]) == M_SOI) {
    			int start = 2, k = bytes.length;
    			while (start < k) {
    				if (getUByte(bytes[start]) == 0xFF) {
    					int mk = getUByte(bytes[start + 1]);
    					// After each FF, the next byte is the marker and the two bytes after it
    					// are the big-endian segment length, which counts those two length bytes.
    					// Skipping size + 2 therefore lands on the next marker.
    					int size = getUWord(bytes[start + 3], bytes[start + 2]);
    					switch(mk) {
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
    							// In a SOF segment, offsets 5-6 hold the height and 7-8 the width,
    							// both big-endian.
    							screenHeight = getUWord(bytes[start + 6], bytes[start + 5]);
    							screenWidth = getUWord(bytes[start + 8], bytes[start + 7]);
    							return new Dimension(screenWidth, screenHeight);
    						case M_EOI:
    							return null;
    						default:
    							// skip the whole segment up to the next marker
    							start += ((size + 2));
    							continue;
    					}
    				}
    				// A byte that is not FF is not a marker start, so the scan moves on one byte.
    				start++;
    			}
    			return null;
    		} else {
    			throw new Exception("Unknown image format");
    		}
    	}
        
    	if (png) {
    		// PNG width and height are 4-byte big-endian values at 16-19 and 20-23 in IHDR; only
    		// the lower two bytes of each are read.
    		screenWidth = (0xff & bytes[19]) + 256 * (0xff & bytes[18]);
    		screenHeight = (0xff & bytes[23]) + 256 * (0xff & bytes[22]);
    	} else {
    		// GIF logical screen width and height are little-endian words at offsets 6-7 and 8-9.
    		screenWidth = (0xff & bytes[6]) + 256 * (0xff & (int)bytes[7]);
    		screenHeight = (0xff & bytes[8]) + 256 * (0xff & (int)bytes[9]);
    	}
        
    	return new Dimension(screenWidth, screenHeight);
    }
        

	/**
	 * Reads the whole resource into memory, using the layer's provider when there is one and
	 * openURL otherwise. Both streams are closed in finally, even on failure.
	 */
	public static byte[] loadImageToByteArray(Layer layer, String url) throws Exception {
		InputStream is = (layer != null && layer.provider != null ? 
			 					layer.provider.openURL(url) : openURL(url));
		ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
		try {
			byte[] buf = new byte[8192];
		    int read;
		    byte[] bytes = null;
		    // Reading stops at the first read that returns 0 or less, which is -1 at end of
		    // stream.
		    while ((read = is.read(buf)) > 0) {
		        bos.write(buf,0,read);
		    }
		    bytes = bos.toByteArray();
		    return bytes;
		} finally {
		    bos.close();
		    is.close();
		}
		
	}
	/**
	 * Unlike loadImageToByteArray, this checks the decoded dimensions before building the Image.
	 * An image that fails the check throws, with a message that depends on which size rule
	 * applied.
	 */
	public static Image loadImage2(Layer layer, String url) throws Exception {
		InputStream is = (layer != null && layer.provider != null ? 
			 					layer.provider.openURL(url) : openURL(url));
		ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
		try {
			byte[] buf = new byte[8192];
		    int read;
		    byte[] bytes = null;
		    while ((read = is.read(buf)) > 0) {
		        bos.write(buf,0,read);
		    }
		    is.close();
		    bytes = bos.toByteArray();
		    
		    // Applications skip the check, so only non-application runs can be rejected for image
		    // size.
		    if (!isApplication && !checkImageSize(bytes)) {
		    	if (Utils.isJava14) {
		    		throw new Exception("\nImage exceeding threshold size (would use 50% of available memory)");
		    	} else {
		    		throw new Exception("\nImage is too large. Maximum width*height value is "+MAX_IMAGE_SIZE);
		    	}
		    }
		    return createImageFromBytes(bytes);
		} finally {
		    bos.close();
		    is.close();
		}
	}
	/**
	 * Returns null for null input; otherwise the Toolkit decodes the bytes and prepareImage waits
	 * for the result.
	 */
	public static Image createImageFromBytes(byte[] bytes) throws Exception {
		if (bytes != null) {
			Toolkit t = Toolkit.getDefaultToolkit();
			Image image = t.createImage(bytes);
			return prepareImage(t, image);
		}
		return null;
	}
	/**
	 * Toolkit images load asynchronously, so this polls. It first waits up to about 1 second for
	 * width and height to be known, then up to about 10 seconds for ALLBITS or for FRAMEBITS
	 * together with HEIGHT. The image is returned even if loading has not finished.
	 */
	private static Image prepareImage(Toolkit t, Image image) throws Exception {
		t.prepareImage(image, 1000, 1000, imageObserver);
		int imageW = -1, imageH = -1;
		int k=0;
		// Each failed attempt sleeps 100 ms, for at most 10 attempts. An interrupt here is
		// ignored, while an interrupt in the second loop propagates as an exception.
		while ((((imageW = image.getWidth(imageObserver)) < 0) ||
								((imageH = image.getHeight(imageObserver)) < 0)) && k < 10) {
			try {
				k++;
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		// We don't know when the image is loaded. wait for at most 10 seconds.
		for (k = 0; k < 100; k++) {
			int checkResult = t.checkImage(image, imageW, imageH, imageObserver);
			if (((checkResult & ImageObserver.ALLBITS) != 0) ||
					(((checkResult & ImageObserver.FRAMEBITS) != 0) &&
									((checkResult & ImageObserver.HEIGHT) != 0))) {
				break;
			}
			Thread.sleep(100);
		}
		return image;
	}
	
    public static ImageObserver getGlobalImageObserver() {
    	return imageObserver;
    }
    public static void setGlobalImageObserver(ImageObserver io) {
    	imageObserver = io;
    }
    
	/**
	 * Unit codes used across the class: 0 degrees, 1 meters, 2 km, 3 inches, 4 feet, 5 miles, 6
	 * nautical miles. Matching ignores case, and null or unknown text returns def.
	 */
	public static int setUnits(String units, int def) {
		if (units == null) {
			return def;
		}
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
	/**
	 * Converts first, then formats with Strings.doubleToStr using unitsFormat and appends a space
	 * and unitName. The name is not derived from destUnits.
	 */
	public static String formatDistance(double val, int srcUnits, int destUnits, 
										int unitsFormat, String unitName) {
		StringBuffer s = new StringBuffer();
		val = convertDistance(val, srcUnits, destUnits);
		s.append(Strings.doubleToStr(val, unitsFormat));
		s.append(" ");
		s.append(unitName);
		return s.toString();
	}	
	/**
	 * Inches are the pivot unit, so code 3 has no case in either switch and leaves the value
	 * unchanged. Code 0 is scaled the same way as code 2. Example: 2 km gives 2 * 1000 * 39.37 =
	 * 78740 inches, and converting to feet gives 78740 / 12 ≈ 6561.7.
	 */
	public static double convertDistance(double val, int srcUnits, int destUnits) {
		// convert to inches first
		switch(srcUnits) {
			case 0: // degrees
			case 2: // km
				val = val * 1000d * 39.37f;
			break;
			case 1: // meters
				val *= 39.37f;
			break;
			case 4: // feet
				val *= 12d;
			break;
			case 5: // miles
				val *= 63360d;
			break;
			case 6: // nautical miles
				val *= 72913.24f;
			break;
		}
		// convert from inches
		switch(destUnits) {
			case 0: // degrees
			case 2: // km
				val = val / 1000d / 39.37f;
			break;
			case 1: // meters
				val /= 39.37f;
			break;
			case 4: // feet
				val /= 12d;
			break;
			case 5: // miles
				val /= 63360d;
			break;
			case 6: // nautical miles
				val /= 72913.24f;
			break;
		}
		return val;
	}
	
    /**
     * When isHemis is true, the letter comes from the sign and the value is made positive. With
     * isLatitude true, the letter is E or W and magnitudes beyond 180 are folded to 360 - |deg|;
     * with isLatitude false, it is N or S. Zero takes W or S.
     */
    public static String formatDegree(double deg, boolean isLatitude, boolean isHemis) {
        char s;
        if (isHemis) {
            if (isLatitude) {
                s = deg > 0 && deg < 180 ? 'E' : 'W';
                if (Math.abs(deg) > 180) {
                    deg = 360 - Math.abs(deg);
                }
            } else {
                s = deg > 0 ? 'N' : 'S';
            }
            deg = Math.abs(deg);
        } else {
            s = ' ';
        }
        // Example: deg = 12.5125 gives min = 30.75 and sec = round(0.75 * 60) = 45, so the result
        // is 12°30'45'' followed by the letter, or a space when isHemis is false.
        double min = Math.abs((deg - ((int) deg)) * 60);
        int sec = (int) Math.round((min - (int) min) * 60);
        return "" + ((int) deg) + DEGREE_SIGN + ((int) min) + '\'' +
                sec + "'' " + s;
    }	
	
    /**
     * Units 0 gives a great-circle length in km from x and y read as longitude and latitude in
     * degrees. Any other unit gives the plain Euclidean distance in map units.
     */
    public static double getDistance(FloatPoint from, FloatPoint to, int units) {
        if (units == 0) {
        	return lengthDegrees(from.x, from.y, to.x, to.y);
        }
        double dx = to.x - from.x;
        double dy = to.y - from.y;
    	return Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Converts degrees to radians using π/180, then applies the spherical law of cosines. The
     * three terms reduce to cos(a1)cos(a2)cos(b1 - b2) + sin(a1)sin(a2), with the b arguments as
     * longitudes and the a arguments as latitudes.
     */
    private static double lengthDegrees(double b1, double a1, double b2, double a2) {
        a1 *= 0.017453292519943295D;
        b1 *= 0.017453292519943295D;
        a2 *= 0.017453292519943295D;
        b2 *= 0.017453292519943295D;
        double value = Math.acos(Math.cos(a1) * Math.cos(b1) * Math.cos(a2) * Math.cos(b2) +
                                 Math.cos(a1) * Math.sin(b1) * Math.cos(a2) * Math.sin(b2) +
                                 Math.sin(a1) * Math.sin(a2)) * EARTH_RADIUS_KM;
        // For identical or nearly identical points, rounding can push the acos argument just above
        // 1, which makes the result NaN; such cases report 0.
        if (Double.isNaN(value)) {
            value = 0;
        }
        return value;
    }	
	
    
    /**
     *  Calculate the distance in inches or meters of ext according with map and zoomunits
     */
    public static double getDistance(FloatRectangle ext, int MapUnits, int ZoomUnits) {
        if (ext == null) return 0.0d;
        double pz = 0.0;
        double factor = 1.0d;
        switch(MapUnits) 
        {
            case 0: // degrees
	            // The centre latitude is |(y + y2) / 2|; for example, y = 40 and y2 = 60 give 50.
	            // It is capped just below 90 so the cosine stays positive and the degree width
	            // does not collapse to zero.
	            double ycenter = Math.abs(ext.y2 - (ext.y2 - ext.y) / 2d);
	            if (ycenter>=90.0) ycenter=89.9999923706054700d;
	            factor = Math.cos(ycenter * Math.PI / 180d)
	                     * 68.8f * 63360d;
	        break;
	        case 1: // meters
	            factor = 39.37f;
	        break;
	        case 2: // km
	            factor = 39370d;
	        break;
	        case 4: // feet
	            factor = 12d;
	        break;
	        case 5: // miles
	            factor = 63360d;
	        break;
	        case 6: // nautical miles
	            factor = 72913.24f;
	        break;
	    }
	    // pz is the extent width in inches, and zoom unit 3 keeps it in inches. Example: a 1000 m
	    // wide extent gives 1000 * 39.37 = 39370 inches, and meters then gives 39370 * 2.54 / 100
	    // ≈ 1000.
	    pz = Math.abs(ext.x2 - ext.x) * factor;
	    switch(ZoomUnits) 
	    {
	        case 1: // meters
	            pz = pz * 2.54f / 100d;
	        break;
	        case 2: // km
	            pz = pz * 2.54f / 100000d;
	        break;
	        case 4: // feet
	            pz /= 12d;
	        break;
	        case 5: // miles
	            pz /= 63360d;
	        break;
	        case 6: // nautical miles
	            pz /= 72913.24f;
	        break;
	    }
		return pz;
	}
	
    
    /**
     *  Calculate from distance and zoomunits the real distance in map Units
     *  according with extent and mapunits
     */
    public static double toMapUnits(double distance, FloatRectangle ext, int MapUnits, int ZoomUnits) {
        // Reverses getDistance(ext, ...): the distance goes from zoom units to inches, then is
        // divided by the inches per map unit. A distance of zero or less returns 0.
        if (distance <=0) return 0.0d;
        double pz = 0.0;
        double factor = 1.0d;
        double ycenter = 0;
        switch(ZoomUnits) 
        {
            case 1: // meters
	            pz = distance * 100d / 2.54f;
	        break;
	        case 2: // km
	            pz = distance * 100000d / 2.54f;
	        break;
	        case 4: // feet
	            pz = distance * 12d;
	        break;
	        case 5: // miles
	            pz = distance * 63360d;
	        break;
	        case 6: // nautical miles
	            pz = distance * 72913.24f;
	        break;
	    }
	    switch(MapUnits) 
	    {
	        case 0: // degrees
	            if (ext != null) {
		            ycenter = Math.abs(ext.y2 - (ext.y2 - ext.y) / 2d);
		            if (ycenter >= 90.d) ycenter=89.9999923706054700d;
	            }
	            // With a null ext, ycenter stays 0, so the degree width is taken at the equator
	            // (cosine 1).
	            factor = Math.cos(ycenter * Math.PI / 180d) * 68.8f * 63360d; 
	        break;
	        case 1: // meters
	            factor = 39.37f;
	        break;
	        case 2: // km
	            factor = 39370d;
	        break;
	        case 4: // feet
	            factor = 12d;
	        break;
	        case 5: // miles
	            factor = 63360d;
	        break;
	        case 6: // nautical miles
	            factor = 72913.24f;
	        break;
	    }
	    return (pz / factor);    	    
    }
    
    
    public static double toDouble(Object s) {
    	return toDoubleDef(s, 0.0d);
    }
    
    /**
     * Returns def for null, for text that does not parse, and for any object that is neither a
     * Number nor a String, since the failed cast is caught as well.
     */
    public static double toDoubleDef(Object obj, double def) {
    	try {
    		if (obj == null) return def;
    		if (obj instanceof Number) return ((Number)obj).doubleValue();
    		return Double.valueOf((String)obj).doubleValue();
    	} catch (Exception e) {
    		return def;
    	}
    }
	
	
    public static String getRealPath(String url) {
    	if (codeBase == null || url==null ||
    	        url.indexOf("http://") == 0 || url.indexOf("file:/")>=0 || 
    	        url.indexOf("javascript:") >= 0) {
    		return url;
    	}
        // A Windows drive path such as C:\maps\a.gif becomes file:/C:\maps\a.gif.
        if (url.indexOf(":\\")==1) {
            return "file:/" + url;
        }
        if (url.indexOf("\\") == 0) {
            return "file://" + url.substring(2);
        }
    	return codeBase + url;
    	
    }
    
    private static boolean isUrlInCodeBase(String url) {
    	if (codeBase == null || url==null ||
                codeBase.indexOf("file:/") >= 0 || url.indexOf(":\\") == 1 ) return true;
        if (!(url.indexOf("http://") == 0 || url.indexOf("file:/") == 0)) return true;
    	return (url.toLowerCase().startsWith(codeBase.toLowerCase()) && url.indexOf("?rq=GetImage&rd=") < 0);
    	
    }
    
    
    /**
     * Depth-first search in child order: each child's name is compared, ignoring case, before the
     * search descends into it, and the first match wins. sName must not be null; unnamed
     * components never match.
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
    	return v!=null && v.size()>0;
    }
    public static boolean isNotEmptyRecs(RecordsArray v) {
    	return v!=null && v.size()>0;
    }
    
    /**
     * Only a Button or an ImageButton receives the listener; a matching component of another type
     * is ignored.
     */
    public static void addActionListener(ActionListener l, Container container, String sName) {
    	Component bb = findComp(container, sName);
    	if (bb!=null && l != null) {
    		if (bb instanceof Button) {
    			((Button)bb).addActionListener(l);
    		} else if (bb instanceof ImageButton) {
    			((ImageButton)bb).addActionListener(l);
    		}
    	}
    }
    
    /**
     * Walks the whole container tree and attaches l to every Button and ImageButton found.
     */
    public static void addActionListener(ActionListener l, Container container) {
    	int cnt = container.getComponentCount();
    	for (int i = 0; i < cnt; i++) {
    		Component c2 = container.getComponent(i);
    		if (c2 instanceof Button) {
    			((Button)c2).addActionListener(l);
    		} else if (c2 instanceof ImageButton) {
    			((ImageButton)c2).addActionListener(l);
    		} else if (c2 instanceof Container) {
    			addActionListener(l, (Container) c2);
    		}
    	}
    }	
	
	/**
	 * Haversine: (1 - cos X) / 2 equals sin²(X / 2).
	 */
	private	static double Hav(double X) {
	    return (1 - Math.cos(X)) / 2.0;
	}    
	/**
	 * Latitudes and longitudes are in radians, with at least two vertices. Each edge, together
	 * with the pole, forms a spherical triangle whose excess comes from L'Huilier's theorem. The
	 * excesses are signed by the direction of the longitude change, so their sum gives the
	 * enclosed area in degrees, whatever the ring orientation.
	 */
	static double sphericalPolyArea(double[] Lat, double[] Lon) {
		double HalfPi = Math.PI / 2.0;
		int K, N = Lat.length - 1;
		double  Excess = 0.0;
		double  Lam1 =0.0, Lam2 =0.0, Beta1 =0.0, Beta2 =0.0;
		double  CosB1 = 0.0, CosB2 = 0.0, A, B, C, S, T, Sum = 0.0;
	    double  HavA;
		for (int J =  0; J <= N; J++) {
			K = J + 1;
			if (J ==  0) {
				Lam1 = Lon[J];
				Beta1 = Lat[J];
				Lam2 = Lon[J+1];
				Beta2 = Lat[J+1];
				CosB1 = Math.cos(Beta1);
				CosB2 = Math.cos(Beta2);
			}else {
				// The modulus wraps the last vertex back to vertex 0, so the ring is closed even
				// when the first point is not repeated.
				K = (J + 1) % (N+1);
				Lam1 = Lam2;
				Beta1 = Beta2;
				Lam2 = Lon[K];
				Beta2 = Lat[K];
				CosB1 = CosB2;
				CosB2 = Math.cos(Beta2);
			}
			// An edge along a meridian encloses no area with the pole and is skipped.
			if (Lam1 != Lam2) {
				HavA = Hav(Beta2-Beta1) + CosB1 * CosB2 * Hav(Lam2-Lam1);
				A = 2.0 * Math.asin(Math.sqrt(HavA));
				B = HalfPi - Beta2;
				C = HalfPi - Beta1;
				// A is the edge's arc length, and B and C are the colatitudes of its ends; S is
				// the semi-perimeter used by L'Huilier's formula.
				S = 0.5 * (A + B + C);
				T =  Math.tan(S/2.0) * Math.tan((S-A)/2.0) * Math.tan((S-B)/2.0) *
				    Math.tan((S-C)/2.0); //4 funzioni
				Excess = Math.abs(4.0 * Math.atan(Math.sqrt(Math.abs(T)))) * Degree;
				// Edges heading west subtract, so the triangles outside the polygon cancel out.
				if (Lam2 < Lam1) {
					Excess = -Excess;
				}
			    Sum += Excess;
			}
		}    
		return Math.abs(Sum);
	}
	// Computes geodesic surface area of a polygon on a sphere.
	public static double getAreaSqKm(Record rec) {
		double SqMi=273218.4, SqKm=707632.4;
		double sum = 0;
		int shapeCount = rec.getShapeCount();
		for (int i = 0; i < shapeCount; i++) {
			Shape shape = rec.getShape(i);
			int pointCount = shape.xCoords.length;
			// Rings with fewer than three points are skipped. Each remaining ring adds its own
			// unsigned area, so the areas of all rings are summed.
			if(pointCount>2){
				double lat[] = new double[pointCount];
				double lon[] = new double[pointCount];
				for (int j = 0; j < pointCount; j++) {
					// Dividing by degrees per radian converts degrees to radians; x is used as
					// longitude and y as latitude.
					lat[j] = shape.yCoords[j] / Degree; 
					lon[j] = shape.xCoords[j] / Degree;	
				}
				double area = sphericalPolyArea(lat,lon) * SqKm;
				sum += area;
			}
		}
		return sum;
	}	
	
	/**
	 * Greedy word wrap: tokens are split on whitespace and rejoined with single spaces, and a line
	 * is closed when adding the next word would reach width w. A single word wider than w gets a
	 * line of its own and is not broken. Without a Graphics, the whole string is one line.
	 */
	public static Vector wrapString(Graphics g, String s, int w) {
		Vector splitted = new Vector();
		if (g == null) {
			splitted.addElement(s);
			return splitted;
		}
        FontMetrics fm = g.getFontMetrics();
        StringTokenizer tok = new StringTokenizer(s, " \t\n\r");
        String token, testString;
        String nextString = "";
        while (tok.hasMoreTokens()) {
        	testString = nextString;
        	token = tok.nextToken();
        	if (nextString.length() > 0) {
        		testString += " ";
        	}
        	testString += token;
        	int width = fm.stringWidth(testString);
        	// Example: words 40 px wide and a 5 px space, with w = 100. "aa bb" measures 85 and is
        	// kept; "aa bb cc" measures 130, so "aa bb" is emitted and "cc" starts the next line.
        	if (width >= w && nextString.length() > 0) {
        		splitted.addElement(nextString);
        		nextString = token;
        	} else {
        		nextString = testString;
        	}
        }
        // The last line is always added, so blank input yields one empty line.
        if (nextString.length() >= 0) {
        	splitted.addElement(nextString);
        }
		return splitted;
	}
	public static int getCurrentFontHeight(Graphics g) {
		// Without a Graphics, the bold default font's point size stands in for the line height.
		return g != null ? g.getFontMetrics().getHeight() : defaultBoldFont.getSize();
	}
	
	/**
	 * Returns the wrapped line count times the font height, or one line's height when wrap is
	 * false or s is null.
	 */
	public static int textHeight(String s, Graphics g, int w, boolean wrap) {
        int fontHeight = getCurrentFontHeight(g);
        if (wrap && s != null) {
            Vector wrapped = wrapString(g, s, w);
            return fontHeight * wrapped.size();
        }
        return fontHeight;
	}
	
	/**
	 * y is the top of the box; each line is drawn at y plus one line height. The text block is
	 * centred vertically when the box is taller, and any exception, including a null Graphics, is
	 * swallowed.
	 */
	public static void drawString(Graphics g, String s, int x, int y, int width, int height, boolean wrap) {
		if (s == null) return;
		try {
			int th = g.getFontMetrics().getHeight();
			if (wrap) {
				Vector splitted = wrapString(g, s, width);
				int count = splitted.size();
				// Example: height 50 with 2 lines of height 15 shifts y by (50 - 30) / 2 = 10, so
				// the baselines fall at y + 25 and y + 40.
				if (height > count*th) {
					y += ((height-count*th)/2);
				}
				String s2;
				for (int i = 0; i < count; i++) {
					y += th;
					s2 = (String)splitted.elementAt(i);
					if (s2 != null) {
						g.drawString(s2, x, y);
					}
				}
				return;
			}
			if (height > th) {
				y += ((height-th)/2);
			}
			g.drawString(s, x, y + th);
		} catch (Exception e) {}
	}
	
	/**
	 * images maps a URL to a value, and imgUrls maps an Image back to its URL; both are accessed
	 * under the lock on images.
	 */
	private static Hashtable images = new Hashtable(), 
								imgUrls = new Hashtable();
	private static Object zero = new Object();
	private static int requestedImages = 0;

	public static String getImageUrl(Image img) {
	    // Lookup is by the Image object itself, and returns null when that image was never
	    // recorded.
	    synchronized (images) {
	    	return (String)imgUrls.get(img);
	    }
	}
	/**
	 * Records the zero sentinel for the URL in place of an image.
	 */
	public static void imageAborted(String url) {
	    synchronized (images) {
	    	images.put(url, zero);
	    }
	}
	
	
	/**
	 * Returns null instead of throwing on any failure. A name ending in .ttf, when
	 * Utils2D.have2d() is true, is loaded through openURL and closed in finally; any other name is
	 * a logical font. The font is also dropped when Load2D.isInvalidFont rejects it for the test
	 * text.
	 */
	public static Font createAndVerifyFont(String fontName, int fontStyle, int fontSize, String test) {
        Font font = null;
		try {
            if (Utils2D.have2d() && Strings.checkSuffix(fontName, ".ttf")) {
            	InputStream is = openURL(fontName);
            	try {
            		font = Font.createFont(Font.TRUETYPE_FONT, is);
            	} finally {
            		is.close();
            	}
            	// Font.createFont gives a base font; style and size are applied afterwards through
            	// Utils2D.createTTF.
            	font = Utils2D.createTTF(font, fontStyle, fontSize);
            } else {
            	font = new Font(fontName, fontStyle, fontSize);
            }
            if (Utils2D.have2d() && Load2D.isInvalidFont(font, test)) {
            	font = null;
            	return null;
            }
            return font;
        } catch (Exception e) {
            return null;
        }
	}
	
	/**
	 * Rotates the points in place about (x0, y0) by angle in radians: each point goes to polar
	 * form, the angle is added, and the result is rounded back to ints. Example: (10, 0) about the
	 * origin by π/2 becomes (0, 10).
	 */
	static void rotate_coords(int[] x, int[] y, int x0, int y0, float angle) {
		if (angle == 0) return;
		int c = x.length;
		int xc, yc;
		float l, a;
		for (int i=0;i<c;i++) {
			xc = x[i] - x0;
			yc = y[i] - y0;
			l = (float)Math.sqrt(xc*xc+yc*yc);
			a = (float)Math.atan2(yc, xc) + angle;
			x[i] = (int)Math.round(l*Math.cos(a)) + x0; 
			y[i] = (int)Math.round(l*Math.sin(a)) + y0;	
		}
	}
	
	/**
	 * Replaces each [name] with host.getParameter(name, null); names without a value are left as
	 * written, and a null host returns s untouched. Example: "a[x]b" with x = "1" yields "a1b".
	 */
	public static String parameterArgument(CarteHost host, String s) {
		if (host == null) return s;
		String v;
		int toPar;
		int last = -1;
		while((toPar=s.indexOf("[",last))>last) {
			int end=s.indexOf("]", toPar);
			if (end==-1) break;
			v = s.substring(toPar+1,end);
			v = host.getParameter(v, null);
			// The next search starts at the bracket just handled; a [ with no closing ] stops the
			// loop.
			last = toPar;
			if (v==null) continue;
			s = s.substring(0,toPar) + v + s.substring(end+1);
		}
		return s;
		
	}
	
	public static double sqr(double value)
	{
		return value * value;
	}
	
	private static final double SHIFT_COEF = 0.95;
	
	/**
	 * Scales the point toward the origin by SHIFT_COEF until it lies within rad. Example: (10, 0)
	 * with rad 8 goes 9.5, 9.025, 8.574, 8.145, 7.738, so five steps.
	 */
	protected static FloatPoint roundToSphere(double x, double y, double rad) {
		double k = SHIFT_COEF;
		for (double temp = x * x + y * y; temp > rad * rad; temp = x * x + y * y) {
			x *= k;
			y *= k;
		}
		return new FloatPoint(x, y);
	}
	
	/**
	 * Shifts both ends so the circle is centred at the origin, as the three-argument version
	 * requires.
	 */
	static boolean intersectCircle(FloatPoint org, FloatPoint dst, FloatPoint center, double r) {
		return intersectCircle(new FloatPoint(org.x - center.x, org.y - center.y),
								new FloatPoint(dst.x - center.x, dst.y - center.y), r);
	}
	
    /**
	* defines if the segment (line) crosses the circle
	*
	* @param org start of vector
	* @param dst end of vector 
	* @param r radius of circle
	*
	* @return true if yes or false if not
	*/
	static boolean intersectCircle(FloatPoint org, FloatPoint dst, double r)
	{
		double r2=sqr(r);
		double orgX2=sqr(org.x);
		double orgY2=sqr(org.y);
		double dx=dst.x-org.x;
		double dy=dst.y-org.y;

		// change segment to line ->  y=k*x+b
		if(0.0 == dx)   //line is vertical
		{
			if(0.0 == dy)   // this is a point not a line
			{
				return (orgX2+orgY2<=r2);   // is it inside the circle
			}
			else    // there is only one intersection point
			{
				if(Math.abs(org.x)<= r)   // is there intersection point
				{
					// A vertical segment at x meets the circle between -y and y, so the test is
					// whether that range overlaps the segment's y range.
					double y=Math.sqrt(r2 - orgX2);  
					return (Math.min(org.y, dst.y) <= y && Math.max(org.y, dst.y) >= -y);
				}
				else
					return false;  // no
			}
		}
		else
		{
			double k=dy/dx;
			double k2=sqr(k);
			double b=org.y-k*org.x;

			// find intersection point
			double D=r2*(k2+1.)-b*b;
			// Substituting y = kx + b into x² + y² = r² gives (k² + 1)x² + 2kbx + b² - r² = 0,
			// whose quarter-discriminant is D. A negative D means the whole line misses the
			// circle.
			if(0.>D)  // there is no intersection point
				return false;

			double x1=(-k*b+Math.sqrt(D))/(k2+1.);
			double x2=(-k*b-Math.sqrt(D))/(k2+1.);
			// x1. x2 - coordinate of intersection point

			// intersection point  
			double y1=k*x1+b; 
			double y2=k*x2+b;

			// (x - org.x) / dx is the parameter t along the segment, and |t - 0.5| <= 0.5 means 0
			// <= t <= 1. A segment lying fully inside the circle has no crossing, so the endpoint
			// checks cover that case.
			return
				(Math.abs((x1-org.x)/dx-0.5)<=0.5) || Math.abs((x2-org.x)/dx-0.5)<=0.5  //the circumference crossed the line 
				||  (orgX2+orgY2<=r2)    // the first point of the segment is in the circle
				|| (sqr(dst.x)+sqr(dst.y)<=r2)   ; // the second point of the segment is in the circle
			}
	}
	
    /**
	* defines if the segment crosses the shape
	*
	* @param org start of segment 
	* @param dst end of segment
	* @param shape line
	*
	* @return true if yes or false if not
	*/
	static boolean intersectShape(FloatPoint org, FloatPoint dst, Shape shape)
	{
		if( null ==org || null == dst || null == shape)
			return false;
		double [] xc = shape.xCoords;
		double []  yc = shape.yCoords;
		int pointCount = xc.length;
		double dx=dst.x-org.x;   
		double dy=dst.y-org.y;
		// An infinite slope marks a vertical query segment; a zero-length segment falls back to a
		// point-in-shape test.
		double k=Double.POSITIVE_INFINITY;  // that mean line is vertical
		if(0.0 == dx)
		{
			if(0.0 == dy)   // this is a point not a line
				return Shape.containsPoint(shape, org.x, org.y);
		}
		else
			k=dy/dx;
		double b=org.y-k*org.x;   

		double x1,x2,y1,y2, dx1, dy1, k1, b1;
		boolean result = false;
		// Starting from the last vertex makes the first edge tested the closing edge from the last
		// point to the first. shape must have at least one point.
		x1 = xc[pointCount-1];
		y1 = yc[pointCount-1];
		FloatPoint intersectPoint = new FloatPoint(0.0,0.0);
		for(int i=0; i<pointCount; ++i) // loop for lines from previous point to the last point
		{
			x2 = xc[i];
			y2 = yc[i];
			dx1=x2-x1;   
			dy1=y2-y1;
			k1= (0.0 == dx1) ? (Double.POSITIVE_INFINITY) : ( dy1/dx1);
			b1 = y1-k1*x1;
			// A zero-length edge is tested as a point on the query segment; any other edge is
			// tested segment against segment. The first hit returns true.
			if(0.0 == dx1 && 0.0 == dy1)   // this is a point not a line
				result = intersectPoint(x1, y1, org.x, dx, org.y, dy, k, b, intersectPoint);
			else 
				result = intersectsSegments(org.x, dx, org.y, dy, k, b, x1, x2-x1, y1, y2-y1, k1, b1, intersectPoint);

			if (true == result)
				return true;
			x1 = x2;
			y1 = y2;
		}
		return false;
	}
	

	/**
	 * shape is contained only if none of its edges meets container's boundary. With no crossing,
	 * the first vertex decides whether it lies inside or outside. Shapes that touch the boundary
	 * therefore count as not contained.
	 */
	public static boolean shapeContainsShape(Shape container, Shape shape) {
            int ccount = shape.xCoords.length - 1;
            for (int i = 0; i < ccount; i++) {
                if (intersectShape(new FloatPoint(shape.xCoords[i], shape.yCoords[i]),
                                   new FloatPoint(shape.xCoords[i+1], shape.yCoords[i+1]), container)) {
                    return false;
                }
            }
            return Shape.containsPoint(container, shape.xCoords[0], shape.yCoords[0]);
	}
	
    /**
	* defines if the two lines cross each other
	*
	* @param k1   slope coefficient of 1st line y=k1*x + b1
	* @param b1   intercept coefficient of 1st line
	* @param k2   slope coefficient of 2nd line y=k2*x + b2
	* @param b2   intercept coefficient of 2nd line
	* @param intersectPoint  return intersection point 
	*
	* @return true if yes or false if not
	*/
	static boolean intersectsLines(double k1, double b1, double k2, double b2, FloatPoint intersectPoint)
	{
		if( null == intersectPoint)
			return false;
		// Equal slopes mean the lines are parallel; they count as intersecting only when they
		// coincide, and the point is then set to (0, b1).
		if(k1 == k2)  // lines are parallel
		{
			intersectPoint.x=0.;
			intersectPoint.y=b1;
			return (b1 == b2); 
		}
		else
		{
			// The crossing's x comes from k1x + b1 = k2x + b2.
			intersectPoint.x=-(b1-b2)/(k1-k2);
			intersectPoint.y=(Double.POSITIVE_INFINITY == k1) ?    (k1*intersectPoint.x+b1) : (k2*intersectPoint.x+b2);
			return true;
		}
	}
	
    /**
	* check if the point is on the line
	*
	* @param xp   x-coordinate of the point
	* @param yp   y-coordinate of the point
	* @param x   x-coordinate of radius-vector the 1st line point
	* @param dx x-coordinate of direction  
	* @param y   y-coordinate of of radius-vector the 1st line point
	* @param dy y-coordinate of direction
	* @param k	slope coefficient for line y=k*x+b
	* @param b	intercept coefficient for line 
	* @param intersectPoint  x, y return intersection point
	* @return true if yes or false if not
	*/
	static boolean intersectPoint(double xp, double yp, double x, double dx, double y, double dy, double k, double b,
                                        FloatPoint intersectPoint)
	{
		if( null == intersectPoint)
			return false;
		boolean result;
		intersectPoint.x = xp;
		intersectPoint.y= k*intersectPoint.x + b;
		// The point must lie on the line within 1e-5 vertically. The segment test then uses |2(p -
		// x)/dx - 1| <= 1, meaning 0 <= t <= 1; for example, x = 0, dx = 4, p = 3 gives 0.5 and is
		// inside.
		result = (1e-5 >= Math.abs(yp-intersectPoint.y));

		if(0.0 != dx)
			return  (result && (1. >= Math.abs(2.*(intersectPoint.x-x)/dx-1.) ) );
		else
			return  (result && (1. >= Math.abs(2.*(intersectPoint.y-y)/dy-1.) ) );
	}
	
    /**
	* defines if the two lines segments cross  each other
	*
	* @param x1   x-coordinate of radial-vector of the 1st segment point
	* @param dx1  x-coordinate of direction of the 1st segment
	* @param y1   y-coordinate of radial-vector of the 1st segment point
	* @param dy1  y-coordinate of direction of the 1st segment
	* @param k1   slope coefficient of the 1st line y=k1*x + b1
	* @param b1   intercept coefficient of the 1st line
	* @param x2   x-coordinate of radial-vector of the 2nd segment point
	* @param dx2  x-coordinate of direction of the 2nd segment
	* @param y2   y-coordinate of radial-vector of the 2nd segment point
	* @param dy2  y-coordinate of direction of the 2nd segment
	* @param k2   slope coefficient of the 2nd line y=k2*x + b2
	* @param b2   intercept coefficient of the 2nd line
	* @param intersectPoint  return intersection point 
	*
	* @return true if yes or false if not
	*/
	static boolean intersectsSegments(double x1, double dx1, double y1, double dy1, double k1, double b1,
                          double x2, double dx2, double y2, double dy2, double k2, double b2, FloatPoint intersectPoint)
	{
		if( null == intersectPoint)
			return false;

		// The lines must meet, and the crossing must fall within both segments. Each segment is
		// checked by x, or by y when it is vertical.
		boolean result= (intersectsLines(k1, b1, k2, b2, intersectPoint) 
			&& (   ((0.0 != dx1) ? (1.0 >= Math.abs(2.*(intersectPoint.x-x1)/dx1-1.)) : (1. >= Math.abs(2.*(intersectPoint.y-y1)/dy1-1.))  ) )
			&& (   ((0.0 != dx2) ? (1.0 >= Math.abs(2.*(intersectPoint.x-x2)/dx2-1.)) : (1. >= Math.abs(2.*(intersectPoint.y-y2)/dy2-1.))  ) ) );
		return result;
	}
	
	public static boolean intersectSegments(FloatPoint org1, FloatPoint dest1,
			FloatPoint org2, FloatPoint dest2, FloatPoint intersectPoint) {
		double dx1 = dest1.x - org1.x;
		double dy1 = dest1.y - org1.y;
		double dx2 = dest2.x - org2.x;
		double dy2 = dest2.y - org2.y;
		
		// A vertical segment gets an infinite slope here, which then flows through
		// intersectsLines.
		double k1 = dy1 / dx1, k2 = dy2 / dx2;

		return intersectsSegments(org1.x, dx1, org1.y, dy1, k1, org1.y
				- k1 * org1.x, org2.x, dx2, org2.y, dy2, k2, org2.y - k2
				* org2.x, intersectPoint);
	}
	
	public static Image makeColorTransparent(Image im, final Color color, int transparency)
        throws Exception {
		// transparency is masked to 0..255 and inverted into alpha; for example, transparency 64
		// gives alpha 191, so alphaSet is 0xBF000000.
		final int alpha = 255 - (transparency & 0xff);
		ImageFilter filter = new RGBImageFilter() {
			// the color we are looking for... Alpha bits are set to opaque
			public boolean changeColor;
			public int markerRGB;
			public int alphaSet;
			{
				changeColor = color != null;
				// Pixels are matched on RGB alone, because both sides have their alpha forced to
				// FF. A null color disables matching and only changes the alpha.
				markerRGB = changeColor ? color.getRGB() | 0xFF000000 : 0;
				alphaSet = (alpha & 0xff) << 24;
			}
			public final int filterRGB(int x, int y, int rgb) {
				// Never change fully transparent pixels.
				if ((rgb & 0xFF000000) == 0) {
					return rgb;
				}
				if (changeColor && (rgb | 0xFF000000) == markerRGB) {
					// return transparent color
					return 0x00FFFFFF & rgb;
				}
				// The low 24 bits of alphaSet are zero, so adding it sets the alpha byte exactly
				// as OR would, even when alphaSet is negative as an int.
				return alphaSet + (0x00FFFFFF & rgb);
			}
		};
		ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
		Toolkit t = Toolkit.getDefaultToolkit();
		return prepareImage(t, t.createImage(ip));
	}
	
	/**
	 * Joins every name=value pair, defaults included, with delim, in the order propertyNames
	 * returns them. Null gives null and empty properties give "".
	 */
	public static String getPropAsString(Properties prop, char delim) {
		if (prop == null) return null;
		StringBuffer str = new StringBuffer();
		String s;
		for (Enumeration names=prop.propertyNames(); names.hasMoreElements();) {
			s = names.nextElement().toString();
			str.append(s).append('=').append(prop.getProperty(s)).append(delim);
		}
		if (str.length() == 0) return "";
		// Cuts off the delimiter written after the final pair; for example, a=1;b=2; becomes
		// a=1;b=2.
		return str.toString().substring(0,str.length()-1);
	}
}
