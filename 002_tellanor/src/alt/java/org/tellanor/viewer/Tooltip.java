/*
 * Shows a hover tooltip on a map once the pointer rests, driven by a half-second timer. A toolbar
 * button toggles the feature, and setParameters reads the tip style from the layout's "tip"
 * element, registers with the map and starts the timer. mouseMapMoved only records the pointer and
 * removes any shown tip, while timerTick searches the layers and paints, so the two share the
 * point, counter and text fields. A tip stays for about eleven ticks unless the pointer moves or
 * the found text changes.
 */
package org.tellanor.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.map.CarteListener;
import org.tellanor.map.FloatPoint;
import org.tellanor.map.FloatRectangle;
import org.tellanor.map.Layer;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Record;
import org.tellanor.map.Renderer;
import org.tellanor.util.SimpleTimer;
import org.tellanor.util.Strings;
import org.tellanor.util.TimerListener;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

public class Tooltip extends ImageButton
    	implements CarteHostListener, CarteListener, ActionListener, TimerListener
{
	private Carte map;
	private boolean isTipsActive=false;
	public boolean isToolTipsActive(){return isTipsActive;}
	private boolean searchInActiveOnly=true;
	private boolean showInCentroid=false;
	private boolean showWithLayerName=false;

	private TipRect tip=null;
	private String prevTip=null;
	/**
	 * Ticks since the current tip was painted; any value above 10 means the tip must be removed,
	 * which both expiry and pointer movement use.
	 */
	private int showtip=0;
	private boolean fill=true,outline=true;
	private Color fillc=Color.yellow;
	private Color outlc=Color.black;
	private int width=0;
	private Font font;


	/**
	 * Only clicks on this button itself flip the state, and the button's pressed look mirrors it.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource()==this)
		{
			isTipsActive=!isTipsActive;
			setDown(isTipsActive);
		}
	}

	@Override
	public void setParameters(CarteHost host, XmlElement layout)
	{
		XmlElement el=layout.getFirstElementByName("tip");
		if(el!=null)
		{
			searchInActiveOnly=XmlUtils.getBoolean("active_only", el,true);
			showWithLayerName=XmlUtils.getBoolean("layername", el,false);
			showInCentroid=XmlUtils.getBoolean("centroid", el,false);
			fill=XmlUtils.getBoolean("filled", el,true);
			fillc=XmlUtils.getColor("fill", el, Color.yellow);
			outline=XmlUtils.getBoolean("outlined", el,true);
			outlc=XmlUtils.getColor("outline", el, Color.black);
			width=XmlUtils.getInt("width", el, 0);
			if(width<10) width=0;//too small a width is ignored; TipRect then computes its own
			font=XmlUtils.getFont("font", el,MapUtils.defaultPlainFont);
		}
		else
			font=MapUtils.defaultPlainFont;

		// map must be set here because every listener callback and timer tick dereferences it.
		map=host.getMapByName(layout);
		map.mapListeners.addElement(this);
		addActionListener(this);
		super.setParameters(host,layout);

		if (XmlUtils.getBoolean("startup", layout, false)) {
			isTipsActive=true;
			setDown(true);
		}

		// Created last, after map is known, since each tick reads map.
		st=new SimpleTimer(500L, this); //every 0.5 sec
	}
	@Override
	public void stop()
	{
	}

	@Override
	public void mouseMapPressed(MouseEvent e)
	{
	}

	@Override
	public void mouseMapReleased(FloatRectangle selRect,MouseEvent e)
	{
	}

	private Point ptForShow=null;
	private Point ptForSearch=null;

	@Override
	public void mouseMapMoved(MouseEvent e)
	{
		// tips are only handled for tools 5 and 6
		if(map.getTool()!=5 && map.getTool()!=6)
			return;

		Point ppt=e.getPoint();
		FloatPoint xy=map.screenToMap(ppt);
		if(xy==null)
			return;
		if(isTipsActive==false) return;
		// we wish to wait until it is stopped for a certain period
		ptForSearch=ppt;
		// A value of 1 is kept so that a move just before the next tick still searches, using the
		// newest point.
		if(reset!=1)
			reset=0;
		showtip=11;
		//Paslepjam tooltipu.
		if(tip!=null && showtip>10)
		{
			sTip=null;
			tip.dispose();
			tip=null;
		}
	}


	@Override
	public void afterMapDraw(Graphics g)
	{
	}

	/**
	 * Ticks since the last pointer move: a move sets it to 0, the next tick raises it to 1 and the
	 * tick after that searches, so the pointer must rest roughly 0.5 to 1 second.
	 */
	private int reset=0;
	private String sTip=null;
	public void timerTick()
	{
		if(!map.isProjectLoaded()) return;
		Record rec=null;

		Layer lyr=null;
		if(reset==1 && ptForSearch!=null)
		{
			if(searchInActiveOnly)
			{
				lyr=map.getActiveLayer();
				if(lyr!=null && lyr.canSearch==true && lyr.isVisibleNow(map))
				{
					sTip=null;
					rec=lyr.findAtScreenPoint(ptForSearch);
					if(rec!=null)
					{
						// With no tips mask the layer's description field is the text; otherwise
						// the mask is expanded for the record with a zero-size rectangle at the
						// pointer.
						if(Strings.isNullOrBlank(lyr.tipsMask))
						{
							sTip=lyr.getFieldString(rec, lyr.fi_description);
							if(Strings.isNullOrBlank(sTip))
							{
								sTip=null;
							}
							else
								if(showWithLayerName)
									sTip=sTip+" ["+lyr.getName()+"]";
						}
						else
							sTip=lyr.getWebLink(lyr.tipsMask, rec, null, new FloatRectangle(ptForSearch.x,ptForSearch.y,ptForSearch.x,ptForSearch.y), null);
					}
				}
			}
			else
			{
				//Skaties līdz pirmajam trāpījumam. izņemot neredzamos
				Vector levels=map.getProject().renderers;
				// Levels and renderers are walked from the last index down, and the first layer
				// giving non-blank text wins.
				int levelCount=levels.size()-1;
				Renderer rend;
				Vector level;
				// A layer drawn by several renderers is searched only once.
				Vector itWasAlready=new Vector();
				try
				{
					sTip=null;
					for(int i=levelCount;i>=0;i--)
					{
						level=(Vector)levels.elementAt(i);
						int rendCount=level.size()-1;
						for(int j=rendCount;j>=0;j--)
						{
							rend=null;
							// A failing renderer or layer is skipped silently so the rest are
							// still searched.
							try
							{
								rend=(Renderer)level.elementAt(j);
								lyr=rend.getLayer();
								if(lyr.canSearch==true && rend.enabled==true && itWasAlready.indexOf(lyr)<0 && lyr.isVisibleNow(map)
										&& rend.isRendererVisible(map))
								{
									rec=lyr.findAtScreenPoint(ptForSearch);
									if(rec!=null)
									{
										if(Strings.isNullOrBlank(lyr.tipsMask))
										{
											sTip=lyr.getFieldString(rec, lyr.fi_description);
											if(showWithLayerName && !Strings.isNullOrBlank(sTip))
												sTip=sTip+" ["+lyr.getName()+"]";
										}
										else
											sTip=lyr.getWebLink(lyr.tipsMask, rec, null, new FloatRectangle(ptForSearch.x,ptForSearch.y,ptForSearch.x,ptForSearch.y), null);
										// Blank text counts as no hit and the search goes on;
										// otherwise setting both indexes to -1 leaves both loops.
										if(Strings.isNullOrBlank(sTip))
											sTip=null;
										else
											i=j=-1;//izsejam
									}
									itWasAlready.addElement(lyr);
								}
							}
							catch(Exception ee){}
						}
					}
				}finally
				{
					itWasAlready.removeAllElements();
					itWasAlready=null;
				}
			}

			// The search point is consumed, so later ticks only count reset up until the pointer
			// moves again.
			ptForShow=new Point(ptForSearch);
			ptForSearch=null;
			reset=0;
		}
		else
			reset++;

		// Example: after painting, showtip is 1; ten more unchanged ticks raise it to 11, and the
		// following tick disposes the tip and clears the text so it is not repainted.
		if(tip!=null)
		{
			//vai janomeņ tip vērtība?
			if(sTip==null || !sTip.equals(prevTip) || showtip>10)
			{
				if(showtip>10) sTip=null;//noņemsim to
				tip.dispose();
				tip=null;
			}
		}
		if(sTip!=null)
		{
			if(tip==null)
			{
				//parādām
				Graphics g=map.getGraphics();
				if(g!=null)
				{
					try
					{
						// With centroid placement the tip sits at the screen position of the found
						// record's extent centre instead of at the pointer.
						if(showInCentroid && rec!=null)
						{
							ptForShow = new Point(map.mapToScreen(rec.getRecordExtent().getCentre()));
						}
						tip=new TipRect(sTip,font,map,ptForShow,fill,outline,fillc,outlc,width);
						tip.paint(g);
						prevTip=sTip;
					}
					finally
					{
						// The graphics obtained from the map is released even if painting throws.
						g.dispose();
					}
				}
				showtip=0;
			}
			prevTip=sTip;
			showtip++;
		}
	}

	private SimpleTimer st;
}
