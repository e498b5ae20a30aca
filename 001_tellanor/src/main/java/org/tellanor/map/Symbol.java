/*
 * Holds the drawing attributes of a map symbol for points, lines or polygons: colours, fill and
 * outline flags, size, label placement, and an optional image or texture. A caller sets the
 * symbol's value with setValue, binds the rotation and size field names to column indices with
 * prepare, and loads images with loadSymbolImages. Utils2D.polygon, line and textAlongLine then
 * read the colours, flags, position and g2d fields while drawing. Images and paint objects are
 * transient, so readObject reloads them after deserialization, without a layer.
 */
package org.tellanor.map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Vector;

import org.tellanor.util.Log;
import org.tellanor.util.Strings;

/**
 * Symbol class, incapsulating drawing attributes for point, line or poly objects.
 */
public class Symbol implements Serializable {
    int SymType;
    public int style = 0;
    public boolean drawMarker = false;
    public boolean fill;  // filled or transparent symbol
    public boolean outline;  // show symbol border
    public Color fillColor;
    public Color outlineColor;
    public int size = 0;
    public int minSize, maxSize;
    public boolean useZoom = false;
    public int step = 20;

    public int align = 2;
    public int position = 1;  // label position relative to the point or line
    public int xOffset = 0, yOffset = 0;  // start offset

    public boolean legendVisible = true;  // display symbol in legend
    public boolean visible = true;  // display symbol on map
    public Object value = null ;
    public String valueStr;
    public String label ;
    public String imageUrl = null;  // image url
    public String fontName = null;  // true type font name - for true type symbol
    public Font font = null;  // true type font - for true type symbol
    public int fontStyle = Font.PLAIN;  // true type font style
    public String charMarker = null;  // the char to draw in TTF symbol

    public Dimension sampleSize = new Dimension(0, 0);
    public Font sampleFont = null;

    public String rotationFieldName = null;  // for possible rotation of symbol
    public String sizeFieldName = null;  // for proportional scaling
    /**
     * Both indices stay -1 until prepare looks the field names up on a layer.
     */
    protected int rotationFieldIndex = -1;
    protected int sizeFieldIndex = -1;
    protected float factor = 1;  // scaling factor
    public float rotation = 0;

	/**
	 * Not serialized; readObject rebuilds them from imageUrl, and image may differ from
	 * imageOriginal once the fill alpha is applied.
	 */
	public transient Image image = null;
	public transient Image imageOriginal = null;
	public boolean imageAnimated = false;
	public int imageAnimationDelay = 1000;

	public double offsetMin = 0, offsetMax = 0;
    protected Shape symbolShape = null;

	public Symbol(){
    	this(Color.white,Color.black,true,true,1);
    }

    public Symbol(Color fillColor, Color outlineColor, boolean bFill, boolean bLine, int size) {
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        fill = bFill;
        outline = bLine;
        this.size = size;
    }

	/**
	 * A negative type with a layer makes value a FilterExpression parsed against that layer and
	 * fills an unset label from valueStr; a positive type converts the string with
	 * Strings.strToObject. A zero type, or a negative type without a layer, leaves value
	 * unchanged.
	 */
	public void setValue(String strValue, int type,Layer l) throws Exception{
		if (l != null && type <0){
			value = new FilterExpression(strValue,l);
			if (label==null) label=valueStr;
		}else{
			if(type >0)
				value = Strings.strToObject(strValue,type);
		}
	}
	/**
	 * Gives the fill colour of s the alpha 0 (clear) to 255 (opaque).
	 */
	public static void setTransparency(Symbol s, int alpha){
		Color c = s.fillColor;
		// Only alpha changes, clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
		s.fillColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
	}
	public Color getColor(String strValue) throws Exception{
		return (Color)Strings.strToObject(strValue, 1004);
	}


    protected void prepare(Layer l) throws Exception {
        rotationFieldIndex = l.getFieldIndex( rotationFieldName);
        sizeFieldIndex = l.getFieldIndex(sizeFieldName);
        // A field name that is set but not found on the layer fails with a message holding the
        // label and that name; unset names never fail.
        if (rotationFieldName != null &&  rotationFieldIndex < 0)
            throw new Exception("  Symbol: " + label + "  " + rotationFieldName);
        if (sizeFieldName != null && sizeFieldIndex < 0) {
            throw new Exception("  Symbol: " + label + "  " + sizeFieldName);
        }
    }
	
	/**
	 * Built at run time and never serialized. Utils2D.polygon and line read them, pairing
	 * g2dStroke and g2dStrokeColours by index.
	 */
	transient Object g2dPaint =null;
	transient Vector g2dStroke =null;
	transient Vector g2dStrokeColours =null;
	transient Object g2dPaintComposite =null;
	transient Object g2dStrokeComposite =null;
	protected void loadSymbolImages(Layer parentLayer){
		if (imageUrl != null) {
			try {
				image = MapUtils.loadImage2(parentLayer, imageUrl);
				imageOriginal=image;
				
				// apply the alpha of the fill colour to the image, if the VM supports it
				try{
					// getAlpha is reached by reflection and any Throwable is swallowed, leaving
					// image as loaded.
					Method m = fillColor.getClass().getMethod("getAlpha",null);
					Integer i = (Integer)m.invoke(fillColor,null);
					int alpha = i.intValue();
					// Passes 255 minus the fill alpha, so a fill alpha of 200 passes 55; an opaque
					// fill leaves image equal to imageOriginal.
					if (alpha < 255) image=MapUtils.makeColorTransparent(imageOriginal,null,255 - alpha);
				}catch(java.lang.Throwable e){};				
				
			} catch (java.lang.Exception e) {
				// Only a layer whose map is a Carte logs to the map log; otherwise, including the
				// null layer from readObject, the error goes to standard output.
				if (parentLayer != null && parentLayer.parentMap instanceof Carte){
					Log.addMessage(306,"Map",parentLayer,"Can't load raster image "+imageUrl+"  "+ e.getMessage());
				}else{
					System.out.println("Can't load image "+ imageUrl);
					e.printStackTrace();
				}
			}
		}
		if (textureUrl!=null){
			try{
				Image textureImage=MapUtils.loadImage2(parentLayer, textureUrl);
				int w=textureImage.getWidth(null);
				int h=textureImage.getHeight(null);
				// An unset anchor takes the texture size minus one, e.g. 32 by 32 gives
				// Rectangle(0,0,31,31); if the size is not yet known an 8 by 8 anchor is used.
				if (textureAnchor==null){
					if(w>0 && h>0)
						textureAnchor=new Rectangle(0,0,w-1,h-1);
					else
						textureAnchor=new Rectangle(0,0,8,8);
				}
			
				g2dPaint =Load2D.getTexturePaint(textureImage,w,h,textureAnchor);
				
			}catch(Exception e){
				e.printStackTrace();
				if (parentLayer !=null)
					Log.addMessage(306,"Map",parentLayer,"Can't load raster image "+textureUrl+"  "+ e.getMessage());
			}
		}
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
			s.defaultWriteObject();
	}
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
			s.defaultReadObject();
			// Restores the transient images after default deserialization.
			loadSymbolImages(null);
	}

	Rectangle textureAnchor=null;
	String textureUrl=null;
}
