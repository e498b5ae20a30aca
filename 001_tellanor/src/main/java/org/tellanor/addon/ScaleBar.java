package org.tellanor.addon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Project;
import org.tellanor.map.StatusListener;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
* Implements a scale-bar.
* Top-level parameters (given in the layout for this plugin) are:<p>
* <i>map</i>: name of map for which this bar will represent a scale<p>
* <i>style</i>: text position: 0-no text 1-on sides 2-on top 3-on bottom<p>
* <i>size</i>: pixel height of the bar<p>
* <i>color1</i> color of odd, and...<p>
* <i>color2</i> color of even bars. That includes the color of the bar outlines<p>
*/

public class ScaleBar extends Panel
	implements CarteHostListener, StatusListener
{
	private Carte map = null;
	private final String _TEST_STR = "999999";
	private boolean metric = true;
	// Text position: 0-none, 1-on sides, 2-top, 3-bottom
	private static final int TP_NOTEXT = 0;
	private static final int TP_ONSIDES = 1;
	private static final int TP_TOP = 2;
	private static final int TP_BOTTOM = 3;
	private int textPosition = TP_BOTTOM;

	private int border = 2;
	private int barThickness = 8;
	private boolean barFullLength = false;
	private Color color1 = Color.white;
	private Color color2 = Color.black;
	private double barExtent;					// real world extent of the bar, just to know dimensions
	private double roundBarExtent;				// rounded to the nearest unit
	private String unitsString; 				// size unit string
	private double pixelsPerTic;
	private double unitsPerTic; 		    	// number of size units per tic
	private int ticCount;		 				// How many tics to draw
	private int barWidth;		 				// pixel width available for the bar
	

	public void setMap(Carte carte)
	{
		map = carte;
		updateBar();
	}

	public void updateBar()
	{
		repaint();
	}

	private double getBarExtent()
	{
		if (map == null || ! map.isProjectLoaded() )
			return 0;

		Dimension dim = map.getSize();
		double mapControlWidth = dim.width;   // width of map window in pixels
		if ( mapControlWidth < 1 || !map.isProjectLoaded() )
			return 0;   // map not ready yet

		Project project = map.getProject();
		double mapWidth  = MapUtils.getDistance( map.getExtent(), project.MapUnits, 1 );
		if (metric)	//	map metric units is meters ... 1 cm = 100 units
			mapWidth *= 100;
		else 	// 1 inch = 2.54 cm
			mapWidth = mapWidth * 100 / 2.54f;
		// Scales the map's width by the ratio of bar width to map width. E.g. a 1000 px map
		// spanning 500000 cm and a 200 px bar give 100000 cm.
		return mapWidth*(barWidth / mapControlWidth); // barWidth

	}

	private void calculateProperties()
	{
		barExtent = getBarExtent();
		// The digit count of the extent picks the label: more than 5 digits km, 3 to 5 m,
		// otherwise cm.
		int i = String.valueOf( Math.round(barExtent) ).length();
		if ( i > 5 )
			unitsString = map.getResource("km");
		else if ( i > 2 )
			unitsString = map.getResource("m");
		else
			unitsString = map.getResource("cm");
		int k;
		switch ( i )
		{
			case 2: k = 1; break;
			case 3: k = 0; break;
			case 4: k = 1; break;
			case 5: k = 2; break;
			case 6: k = 0; break;
			case 7: k = 1; break;
			case 8: k = 2; break;
			case 9: k = 3; break;
			default:
				k = (i > 9)?4:0;
		}
		// calculate an initiol tic-dividend:
		double d = barExtent / Math.pow(10,i-1); // real world barExtent
		roundBarExtent = Math.floor(d)*Math.pow(10,i-1); // which is more readable
		i = (int)Math.floor(Math.floor(d)*Math.pow(10,k));
		if (i!=1 && i!=10 && i!=100 && i!=1000 && i!=10000)
		{
			if (i>10000)
				k = (int)Math.floor(i/10000.0);
			else if (i>1000)
				k = (int)Math.floor(i/1000.0);
			else if (i>100)
				k = (int)Math.floor(i/100.0);
			else if (i>10)
				k = (int)Math.floor(i/10.0);
			else
				k = i;
		}
		else
		{
			// An exact power of ten, e.g. 123456 giving i=1, is split into 10 tics. unitsPerTic is
			// then 0.1 and the label reads "1 km".
			k = 10;
		}
		// this is what we got:
		// Tics cover only the rounded extent. E.g. a 200 px bar with 40000 of 45678 and 4 tics
		// gives floor(43.78)=43 px per tic.
		pixelsPerTic = Math.floor(barWidth*roundBarExtent/barExtent/k);
		unitsPerTic = (double)i/k;
		ticCount = k;
	}

	/**
	* This method paints a bar.
	*/
	public void paint(Graphics g)
	{
		super.paint( g );
		if (map == null || ! map.isProjectLoaded() )
			return;
		// At first let's calculate some things:
		Dimension mapDim = map.getSize();
		if (mapDim.width < 50)
			return;	// not enough space for drawing
		FontMetrics fm = g.getFontMetrics();
		int maxFontWidth = fm.stringWidth( _TEST_STR );
		Dimension myDim = getSize();
		int width = myDim.width;
		int height = myDim.height;

		barWidth = (textPosition == TP_ONSIDES)?
			width - 2 * maxFontWidth : width;
		calculateProperties();
		// An extent of 0, from an unloaded or zero-width map, yields i=0 and thus ticCount 0.
		if (ticCount < 1)
			return; // not enough space for drawing

		// Ok. Let's draw the bar
		int xmin, xmax, ymin = 0;
		int ymax = 0;
		int yfont = 0;
		int offset;
		switch( textPosition )
		{
		case TP_NOTEXT:
		case TP_ONSIDES:
			ymin = (height-2*border)/2 - barThickness/2;
			ymax = ymin + barThickness;
			yfont = (height-2*border)/2 - fm.getHeight()/2;
			break;
		case TP_TOP:
			ymin = border + fm.getHeight();
			ymax = ymin + barThickness;
			yfont = border;
			break;
		case TP_BOTTOM:
			ymin = border;
			ymax = ymin + barThickness;
			yfont = ymax + 1;
			break;
		}

		if (barFullLength)
			offset = border;
		else
			offset = border + (int)Math.round((width-ticCount*pixelsPerTic)/2.0);
		// In full-length mode the loop only ends through the break once xmax reaches the right
		// margin.
		for (int i=0; barFullLength || i<ticCount; ++i )
		{
			// Fills alternate colors, but every outline uses color2.
			if (( i&1) != 0)
				g.setColor(color1);
			else
				g.setColor(color2);
			xmin = offset + (int)(i * pixelsPerTic);
			xmax = offset + (int)((i+1) * pixelsPerTic);
			if (xmax > width - offset)
				xmax = width - offset;

			if (barThickness == 1)
				g.drawLine(xmin, ymin, xmax, ymax);
			else
			{
				g.fillRect(xmin, ymin, xmax - xmin, ymax - ymin);
				g.setColor(color2);
				g.drawRect(xmin, ymin, xmax - xmin, ymax - ymin);
			}
			if (xmax >= width - offset)
				break;
		}
		if (textPosition != TP_NOTEXT)
		{
			yfont += fm.getHeight();
			// The end label is the total rounded length, floor(unitsPerTic*ticCount), e.g. 4*100 =
			// 400.
			String s = String.valueOf((int)Math.floor(unitsPerTic*ticCount)) + " " + unitsString;

			g.setColor(getForeground());
			if (textPosition == TP_ONSIDES)
			{
				// On-sides mode right-aligns "0" against the bar's left end.
				g.drawString("0", offset - fm.charWidth('0'), yfont);
				g.drawString(s, width - offset + 1, yfont);
			}
			else
			{
				g.drawString("0", offset + 1, yfont);
				g.drawString(s,
					(int)(offset + pixelsPerTic*ticCount - fm.stringWidth(s) - 1), yfont);
			}
		}

	}

	/**
	* implements method from CarteHostListener interface
	* Note that at this time, map is not loaded yet.
	* "layout" should contain following options:
	* style       text position: 0-no text 1-on sides 2-on top 3-on bottom
	* size        pixel height of the bar
	* color1      color of odd, and
	* color2      color of even bars. That includes the color of the bar outlines
	*/
	public void setParameters(CarteHost host, XmlElement layout)
	{
		textPosition = XmlUtils.getInt("style", layout, TP_BOTTOM);
		barThickness = XmlUtils.getInt("size", layout, barThickness);
    	color1 = XmlUtils.getColor("color1", layout, color1);
    	color2 = XmlUtils.getColor("color2", layout, color2);
    	map = host.getMapByName(layout);
    	map.statusListeners.addElement(this);
	}

	public void stop()
	{}

	public void afterProjectLoaded(boolean bSuccess)
	{
	}

	public void notifyStatus(int nStatusCode, Object status) 
	{
		switch (nStatusCode) 
		{
		// Only status 109 triggers a repaint; other codes are ignored.
		case 109:
			updateBar();
		}
	}
}
