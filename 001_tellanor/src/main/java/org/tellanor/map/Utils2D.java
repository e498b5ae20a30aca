/*
 * Draws map shapes and text through Java 2D features reached only by reflection, so the class
 * loads even where Graphics2D is absent. A static initializer looks the Graphics2D,
 * AffineTransform, Toolkit and Font methods up once and sets have2d only if every lookup succeeds.
 * Each setter returns, and each getter returns null, when its method was not found, and invocation
 * errors are swallowed. polygon and line apply a Symbol's paint, stroke list and composite, draw,
 * then restore the previous state. textAlongLine projects a shape's world coordinates to screen
 * pixels and places one rotated glyph per cell along the line.
 */
package org.tellanor.map;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class Utils2D
{ private Graphics graphics;

  	private static boolean have2d = false;
  	private static Method  setStroke = null, setPaint = null, setComposite = null, setTransform = null,
                      		getStroke = null, getPaint = null, getComposite = null, getTransform = null,
                      		setRenderingHint = null, rotate = null, createCustomCursor = null;
  	private static Class   Graphics2dClass = null, RenderingHintsClass = null;
  	/**
  	 * Shared argument buffer for the reflective setters, which is why setStroke, setComposite,
  	 * setTransform and setPaint are synchronized.
  	 */
  	private static Object[] OneArgument = new Object[1];
  	private static Method deriveFont =null;

  	// the Java 2D methods are looked up by reflection
  	static
  	{
  		String sV = System.getProperty("java.version");


  		System.out.println("Java v."+sV);
  		StringTokenizer st  = new StringTokenizer(sV,".");
  		// Reads major and minor from java.version: "1.8.0_292" gives 1 and 8, "17" gives 17 and
  		// the default 3; only versions of 1.2 or below skip the lookups.
  		int verM = st.hasMoreTokens()?Integer.parseInt(st.nextToken()):1;
  		int verS = st.hasMoreTokens()?Integer.parseInt(st.nextToken()):3;


  		if(verM >1 || verS>2)
  			try
                {
      			Graphics2dClass = Class.forName("java.awt.Graphics2D");
      			RenderingHintsClass = Class.forName("java.awt.RenderingHints");
      			Class PaintClass = Class.forName("java.awt.Paint");
      			Class StrokeClass = Class.forName("java.awt.Stroke");
      			Class CompositeClass = Class.forName("java.awt.Composite");
      			Class TransformClass = Class.forName("java.awt.geom.AffineTransform");
      			Class[] Arg   = new Class[1];

      			Arg[0] = StrokeClass;
      			setStroke = Graphics2dClass.getMethod("setStroke", Arg);
      			Arg[0] = PaintClass;
      			setPaint = Graphics2dClass.getMethod("setPaint", Arg);
      			Arg[0] = CompositeClass;
      			setComposite = Graphics2dClass.getMethod("setComposite", Arg);
      			Arg[0] = TransformClass;
               	setTransform = Graphics2dClass.getMethod("setTransform", Arg);
      			getStroke = Graphics2dClass.getMethod("getStroke", null);
      			getPaint = Graphics2dClass.getMethod("getPaint",  null);
      			getComposite = Graphics2dClass.getMethod("getComposite", null);
      			getTransform = Graphics2dClass.getMethod("getTransform", null);
      			Class RenderingHintKey = Class.forName("java.awt.RenderingHints$Key");
      			setRenderingHint = Graphics2dClass.getMethod("setRenderingHint", new Class[]{RenderingHintKey, new Object().getClass()});
      			Method[] methods = TransformClass.getMethods();
      			int count = methods.length;
      			for(int i = 0; i < count; i++)
                    {
        				Method m = methods[i];
        				// Takes the three-argument rotate, rotate(theta, anchorx, anchory);
        				// do_rotate passes its arguments in that order.
        				if("rotate".equals(m.getName()))
                        {
        					Class[] params = m.getParameterTypes();
        					if(params != null && params.length == 3)
                            {
        						rotate = m;
        						break;
        					}
          		  	}
      			}

      			Class ToolkitClass = Class.forName("java.awt.Toolkit"),
                	  ImageClass = Class.forName("java.awt.Image");

      			createCustomCursor = ToolkitClass.getMethod("createCustomCursor", new Class[] { ImageClass, new Point().getClass(), new String().getClass() });

      			Class FontClass = Class.forName("java.awt.Font");

      			deriveFont = FontClass.getMethod("deriveFont",new Class[] {Integer.TYPE, Float.TYPE} );

      			// Reached only when every lookup succeeded; a failure prints the stack trace and
      			// leaves have2d false, though methods found before it stay set.
      			have2d = true;
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
    }

    private Utils2D()
    {
	}

    public static boolean have2d()
    {
        return have2d;
    }

    /**
     * hintName and hintValue name static fields of RenderingHints, e.g. "KEY_ANTIALIASING" and
     * "VALUE_ANTIALIAS_ON"; an unknown name or missing Java 2D makes this a silent no-op.
     */
    static void setRenderingHint(Graphics g, String hintName, String hintValue)
    {
        if(setRenderingHint == null || RenderingHintsClass == null)
            return;
        try
        {
            Object hintKey = RenderingHintsClass.getField(hintName).get(null);
            Object hintValueObject = RenderingHintsClass.getField(hintValue).get(null);
            setRenderingHint.invoke(g, new Object[] {hintKey, hintValueObject});
        }
        catch(Exception e)
        {
        }
    }

    private static synchronized void setStroke(Graphics g, Object Stroke)
    { if(setStroke == null)
      	return;
      	OneArgument[0] = Stroke;
      	try
      	{ setStroke.invoke(g, OneArgument); } catch(Exception e)
      	{}
	}

	private static synchronized void setComposite(Graphics g, Object Composite)
   	{
    	if(setComposite == null)
        	return;
        OneArgument[0] = Composite;
        try
        {
            setComposite.invoke(g, OneArgument);
        } catch(Exception e)
        {
        }
	}

	public static synchronized void setTransform(Graphics g, Object Transform)
  	{
    	if(setTransform == null)
      		return;
    	OneArgument[0] = Transform;
    	try
    	{
      		setTransform.invoke(g, OneArgument);
    	} catch(Exception e)
    	{
    	}
    }

  	private static synchronized void setPaint(Graphics g, Object Paint)
  	{
    	if(setPaint == null)
      		return;
    	OneArgument[0] = Paint;
    	try
    	{
      		setPaint.invoke(g, OneArgument);
    	} catch(Exception e)
    	{
    	}
  	}

  	/**
  	 * The getters use no shared buffer, so they need no lock.
  	 */
  	private static Object getStroke(Graphics g)
  	{
    	if(getStroke == null)
      		return null;
    	try
    	{
      		return getStroke.invoke(g, null);
    	} catch(Exception e)
    	{
      		return null;
    	}
  	}

  	private static Object getComposite(Graphics g)
  	{
    	if(getComposite == null)
      		return null;
    	try
    	{
      		return getComposite.invoke(g, null);
    	} catch(Exception e)
    	{
      		return null;
    	}
	}

  	public static Object getTransform(Graphics g)
	{ if(getTransform == null)
      	return null;
      	try
      	{ return getTransform.invoke(g, null); } catch(Exception e)
      	{ return null; }
  	}

  	private static Object getPaint(Graphics g)
  	{ if(getPaint == null)
      	return null;
      	try
      	{ return getPaint.invoke(g, null); } catch(Exception e)
      	{ return null; }
  	}

  	/**
  	 * A non-zero angle replaces, not combines, the current transform with a rotation about (rx,
  	 * ry) for this one drawString, then puts it back; angle 0 draws unchanged.
  	 */
  	static void drawStringRotated(Graphics g, String s, int x, int y, double rx, double ry, double angle)
  	{ Object trans = null;
      	if(angle  != 0.0)
      	{trans = Utils2D.getTransform(g);
       	  	Object rot = AffineTransform.getRotateInstance(angle, rx, ry);

       	  	Utils2D.setTransform(g, rot);
      	}
      	g.drawString(s, x, y);
      	if(trans != null)
        	Utils2D.setTransform(g, trans);
  	}

  	public static void rotateGraphics(Graphics g, double x, double y, double angle)
  	{
  		if(have2d)
  		   do_rotate(g, x, y, angle);
    }

  	/**
  	 * Graphics2D.getTransform returns a copy, so the rotated copy must be set back for the
  	 * rotation to take effect.
  	 */
  	private static void do_rotate(Graphics g, double x, double y, double angle)
  	{ if(rotate == null) return;
      	try
      	{ Object trans = Utils2D.getTransform(g);
       		rotate.invoke(trans, new Object[] {new Double(angle), new Double(x), new Double(y)});
      		Utils2D.setTransform(g, trans);
      	} catch(Exception e) { return; }
  	}

  	/**
  	 * Fills with the texture paint when one was loaded, else fillColor; the outline is drawn once
  	 * per stroke in g2dStroke, each in the colour at the same index of g2dStrokeColours, or once
  	 * in outlineColor. Stroke, paint and composite are restored so the next shape starts from the
  	 * caller's state.
  	 */
  	static void polygon(Graphics g, int[] xCoords, int[] yCoords, int ptCount, Symbol sym)
  	{ Object oldStroke = getStroke(g);
  	  Object oldPaint = getPaint(g);
  	  Object oldComposite = getComposite(g);
      if(sym.fill){
        if (sym.g2dPaint != null){
        	Utils2D.setPaint(g, sym.g2dPaint);
        }else{
        	g.setColor(sym.fillColor);
        }
        if (sym.g2dPaintComposite != null){
        	Utils2D.setComposite(g, sym.g2dPaintComposite);  
        }
        g.fillPolygon(xCoords, yCoords, ptCount);
      }
      if(sym.outline)
     	{ if(sym.g2dStrokeComposite != null){
     		Utils2D.setComposite(g, sym.g2dStrokeComposite);
     	  }
        if(MapUtils.isNotEmpty(sym.g2dStroke))
        {		int cnt=sym.g2dStroke.size(); 
        		for(int i=0;i<cnt;i++){
	            Utils2D.setStroke(g, sym.g2dStroke.elementAt(i));
	            g.setColor((Color)sym.g2dStrokeColours.elementAt(i)); 
	            g.drawPolygon(xCoords, yCoords, ptCount);
                }
        }
    	else
    	{ g.setColor(sym.outlineColor);
        	g.drawPolygon(xCoords, yCoords, ptCount);
      	}
    }
    Utils2D.setStroke(g, oldStroke);
    Utils2D.setPaint(g, oldPaint);
    Utils2D.setComposite(g, oldComposite);
  }

  /**
   * Unlike polygon, nothing is drawn without outline, and the composite is saved and restored only
   * when the symbol sets one.
   */
  static void line(Graphics g, int[] xCoords, int[] yCoords, int ptCount, Symbol sym)
  {      if(sym.outline)
        	{ Object oldStroke = null, oldComposite = null;
         	if (sym.g2dStrokeComposite != null){
     			oldComposite = Utils2D.getComposite(g);
     			Utils2D.setComposite(g, sym.g2dStrokeComposite);
            }
         	if(MapUtils.isNotEmpty(sym.g2dStroke)){
         		oldStroke = Utils2D.getStroke(g);
         		for(int i = 0; i <sym.g2dStroke.size(); i++)
         		{ Utils2D.setStroke(g, sym.g2dStroke.elementAt(i));
         		
     	            g.setColor((Color)sym.g2dStrokeColours.elementAt(i));
         		  	g.drawPolyline(xCoords, yCoords, ptCount);         		  
         		}
         	}
            else
         	{ g.setColor(sym.outlineColor);
         	  	g.drawPolyline(xCoords, yCoords, ptCount);
         	}
         	Utils2D.setStroke(g, oldStroke);
         	if (oldComposite != null)
         		Utils2D.setComposite(g, oldComposite);
        }
  }

    /**
     * Delegates with bounds checking on; the overload returns false without drawing for null text
     * or shape, fewer than two points, empty text, or a font with zero height and width.
     */
    static void textAlongLine(Graphics g, Shape shp, String text, Projection prj, Symbol sym, Dimension extent){
    	textAlongLine( g,  shp,  text,  prj,  sym,  extent,true);
    }
  	/** @return whether a whole copy of the text was drawn */
  	static boolean textAlongLine(Graphics g, Shape shp, String text, Projection prj, Symbol sym, Dimension extent,boolean checkBounds)
  	{ if(text == null || shp == null || shp.xCoords == null)
      		return false;
    	double[] xCoords = shp.xCoords;
      	int ptCount = xCoords.length;
       	if(ptCount < 2)
      	  	return false;
     	int textLength = text.length();
       	if(textLength<=0)
       		return false;
       	char[] ch = new char[textLength];
       	int lindex = 0 , x0, y0, x, y, startLetter,deltaLetter,curLetter;
       	int[] lx = new int[textLength]
       	       ,ly = new int[textLength]
       	       ,xs,ys;
       	double[] angles = new double[textLength];
		float [] centerX=new float[textLength];
	   	float [] centerY=new float[textLength];
       	
       	int maxX = extent.width;
       	int maxY = extent.height;
       	
		double[] yCoords = shp.yCoords;
    	xs = new int[ptCount];
    	ys = new int[ptCount];
    	for(int i = 0; i < ptCount; i++ ){
  	  	  // World to screen with y negated: shift (10, 50) and zoom 2 put the point (5, 20) at
  	  	  // (30, 60).
  	  	  x = (int)((xCoords[i] + prj.shift.x) * prj.zoom);
  	  	  y = (int)((-yCoords[i] + prj.shift.y) * prj.zoom);
	      xs[i] = x;
	      ys[i] = y;
        }
       	FontMetrics fm = g.getFontMetrics();
		
       	int h1 = fm.getAscent() + fm.getLeading();
       	char[] ca = new char[textLength];
       	int[] iw = new int[textLength];
       	int max_w = 0;
        for(int i = 0; i < textLength; i++)
        { ca[i] = text.charAt(i);
          int ew = fm.charWidth(ca[i]);
          iw[i] = ew;
          if(max_w < ew)
 	  	max_w = ew;
		}

        // Each character gets a square cell whose side is the larger of line height and widest
        // character, keeping spacing equal at any angle.
        int t_h1 = h1 > max_w?h1:max_w;
        if(t_h1 <= 0)
         return false;
        double p_len, t_len = 0, s_p = 0, k;
        
        int e_ind = 0, y_add = 0;
        // total length of the line on screen
        for(int i = 0; i < ptCount - 1; i++)
        { t_len += Math.sqrt( (xs[i + 1] - xs[i]) * (xs[i + 1] - xs[i]) + (ys[i + 1] - ys[i]) * (ys[i + 1] - ys[i]));
        }

        // distance from the line start to the first character
        switch(sym.position)
        	{	case 0:
        		case 4:
        		// Positions 0, 4 and 8 centre the text; 1, 2 and 3 end it one cell before the
        		// line's end; others keep s_p at 0. E.g. a 200-pixel line, 5 letters and a
        		// 10-pixel cell give s_p = (200 - 50) / 2 = 75.
        		case 8: s_p = (t_len - textLength * t_h1) / 2.0; break;

        		case 1:
        		case 2:
        		case 3: s_p = t_len - (textLength + 1) * t_h1; break;
        		default: break;
        	}

        // With bounds checking, text longer than the line skips the walk and starts at the first
        // point. Otherwise whole segments are subtracted from s_p: with s_p 75 and segments of 60
        // and 100, e_ind becomes 1 and point 1 moves 15 pixels (k = 0.15) toward point 2.
        if(s_p > 0 || !checkBounds)
        for(int i = 0; i < ptCount - 1; i++)
 	    { p_len = Math.sqrt( (xs[i + 1] - xs[i]) * (xs[i + 1] - xs[i]) + (ys[i + 1] - ys[i]) * (ys[i + 1] - ys[i]));
  	      if(s_p > p_len)
  	          s_p -= p_len;
          else
          { 	 e_ind = i;
	            if(p_len != 0)
	            {   k = s_p / p_len;
	                xs[i] = (int) (xs[i] + (xs[i + 1] - xs[i] ) * k);
	                ys[i] = (int) (ys[i] + (ys[i + 1] - ys[i] ) * k);
                  	break;
                }
         }
       }

		switch(sym.position)
        	{	case 1:
        		case 7:
        		// Negative y_add lifts the text half a line above the line on screen; positive
        		// drops it half a line below.
        		case 8: y_add=-h1/2; break;

        		case 3:
        		case 4:
        		case 5: y_add=h1/2; break;
        		default: break;
        		 }
              // text on a right-to-left segment is drawn reversed and flipped
              if (xs[e_ind]>xs[e_ind+1]) {deltaLetter=-1; startLetter=textLength-1;} else {deltaLetter=1; startLetter=0;}
              // Direction is decided once from the starting segment: when it runs right to left,
              // letters are taken last to first and each glyph is flipped later so the text stays
              // upright.
              curLetter=startLetter;
              

  Color c1=null 
       ,c2=sym.fillColor; 
  if(sym.outline) c1=sym.outlineColor;
  // Captured before the loop and restored in finally, because each glyph below replaces the
  // transform outright.
  Object oT = Utils2D.getTransform(g);
  try{  
      boolean output = false;
      float segCount = 0, remainder = 0;
      
      for(int i = e_ind; i < ptCount - 1; i ++ ){
   	      x0 = xs[i]; y0 = ys[i];
          float dx = xs[i+1] - x0;
          float dy = ys[i+1] - y0;
          // Steps one cell along whichever axis the segment covers more of, carrying the leftover
          // fraction into the next segment. E.g. dx 35, dy 0 and a 10-pixel cell give nx 3.5:
          // letters at x0 + 5, 15 and 25, remainder 0.5.
          float nx = Math.abs(dx)/t_h1;
          float ny = Math.abs(dy)/t_h1;
          float dx1, dy1;
          segCount = remainder;
          if(nx > ny)
          { dx1 = dx/nx; dy1 = dy/nx; segCount += nx;
          }
          else
          { dx1 = dx/ny; dy1 = dy/ny; segCount += ny;
          }
   	 
          // Taken from world coordinates with y reversed to match the screen, so it follows the
          // drawn segment.
          double angle = Math.atan2(yCoords[i] - yCoords[i+1] , xCoords[i+1] - xCoords[i]);
          int nChar = (int)segCount;        // number of characters to draw
          float prevRemainder = remainder;
          remainder = segCount - nChar;     // part of a character cell carried to the next segment
          for( int j = 0; j < nChar; j++ ){
          	float x_j= x0 + dx1 * (j + .5f - prevRemainder);
          	float y_j= (float)y0 + y_add + dy1 * (j + .5f - prevRemainder);

	          // A zero extent width or height means no limit on that axis. A centre outside the
	          // extent drops the partial copy, and the next visible cell restarts at the first
	          // letter, so only a whole copy inside is drawn.
	          if(checkBounds && !(x_j > 0 && ( maxX==0 || x_j < maxX) &&  y_j > 0 && (maxY==0 || y_j < maxY)))
              { output = false;
				continue;
              }
	                  
              if(!output)
              { curLetter=startLetter;
                lindex = 0;
                output = true;
              }
              
              centerX[lindex]=x_j;
			  centerY[lindex]=y_j;
              // Centres the glyph horizontally on its cell; ly lowers the baseline by 0.3 of the
              // line height so the glyph sits near the cell centre.
              lx[lindex] = (int)(x_j - iw[curLetter] / 2);
              ly[lindex] = (int)( y_j  + h1 * .3);
              ch[lindex] = ca[curLetter];
              angles[lindex]= angle;
              

              // Wraps the letter index at both ends, needed when a right-to-left run steps below
              // zero.
              curLetter+=deltaLetter;
              if (curLetter>=textLength) curLetter=0;
              else if(curLetter<0) curLetter=textLength-1;
              lindex++;
              if(lindex >= textLength)
              {
                  for(int m = 0; m < lindex; m ++ )
                  {
                	  
                	  AffineTransform T = new AffineTransform();
                	  
                	  // Scaling by -1 then translating by twice the centre maps each point p to 2c
                	  // - p, reflecting the glyph through its centre before the rotation about it.
                	  if (deltaLetter < 0){
                		  T.scale(-1.0d,-1.0d);
                          T.translate(-centerX[m]*2,-centerY[m]*2);
                	  }
                	  T.rotate(angles[m],centerX[m],centerY[m]);

                	  Utils2D.setTransform(g,T);
                	  // The outline colour is drawn one pixel down and right as a shadow beneath
                	  // the fill-coloured glyph.
                	  if(c1!=null){
                		  g.setColor(c1);
                		  g.drawChars(ch, m, 1, lx[m] + 1, ly[m] + 1);
                	  }
                	  g.setColor(c2);
                      g.drawChars(ch, m, 1, lx[m], ly[m]);

                }
                break;
              }
          }
          if(lindex >=textLength)
           break;
      }
    }finally{
    	Utils2D.setTransform(g, oT);
    }
    // True only when a full copy was buffered and drawn; glyphs are never drawn in partial copies.
    return lindex >= textLength;
  }
    public static Cursor createCursor(Image img, String s) throws Exception {
		Cursor cr =null;
		if (img != null){
			Toolkit tk=Toolkit.getDefaultToolkit();
   	    	// The cursor hotspot is fixed at (1, 1); a null image gives a null cursor.
   	    	Point pnt=new Point(1,1);
   	    	cr = (Cursor)createCustomCursor.invoke(tk,new Object[]{img,pnt,s});
			
		}
		return cr;
    }
    
    public static Font createTTF(Font font,int style,float size) throws Exception {
    	Font fontRes =null;
    	if(font != null){
    		// Calls Font.deriveFont(int style, float size); a null font returns null.
    		fontRes = (Font)deriveFont.invoke(font,new Object[]{new Integer(style), new Float(size) });
    	}
    	return fontRes;
    }
}
