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

public class Tooltip extends ImageButton implements CarteHostListener,
		CarteListener, ActionListener, TimerListener {
	private Carte map;

	// boolean to define if user which to show tooltips
	private boolean isTipsActive = false;

	// boolean to define searching mode
	// if it's true then search will be only on active layer
	// if it's false then search will be on ALL layers !!!
	private boolean searchInActiveOnly = true;
	private String searchInLayerOnly = null;

	// if it's true, then tooltip will have layer name
	private boolean showWithLayerName = false;
	// if it's true, then tooltip is shown at the object's centroid
	private boolean showInCentroid = false;

	// variable for current tooltip instance
	private TipRect tooltipInstance = null;
	// value for previous found tip's text
	private String previousTip = null;

	// number of search timer ticks the current tip has been shown;
	// above 10 the tip gets closed
	private int showTips = 0;

	// draw mode of tips
	private boolean fill = true;
	private boolean outline = true;

	private Color fillColor = Color.yellow;
	private Color outlineColor = Color.black;

	private int maxWidth = 0;

	// font for drawing text
	private Font font;

	// class for handling timer
	private SimpleTimer searchTimer;

	// point which is now visible for user
	private Point ptForShow = null;
	// point for search
	private Point ptForSearch = null;
	// reset counter for search timer --> not so often
	private int reset = 0;

	/* Tip text */
	private String tipText = null;

	public boolean isToolTipsActive() {
		return isTipsActive;
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == this) {
			isTipsActive = !isTipsActive;
			setDown(isTipsActive);
			return;
		}
	}

	public void setParameters(CarteHost ch, XmlElement xel) {
		// read tip settings from xml
		XmlElement sub = xel.getFirstElementByName("tip");
		if (sub != null) {
			this.searchInActiveOnly = XmlUtils.getBoolean("active_only", sub,
					true);
			this.searchInLayerOnly = XmlUtils.getString("layer_only", sub, null);
			// A named layer forces the single-layer branch, whatever active_only says.
			this.searchInActiveOnly = this.searchInActiveOnly
					|| !Strings.isNullOrBlank(this.searchInLayerOnly);
			this.showWithLayerName = XmlUtils.getBoolean("layername", sub,
					false);
			this.showInCentroid = XmlUtils.getBoolean("centroid", sub, false);
			this.fill = XmlUtils.getBoolean("filled", sub, true);
			this.fillColor = XmlUtils
					.getColor("fill", sub, java.awt.Color.yellow);
			this.outline = XmlUtils.getBoolean("outlined", sub, true);
			this.outlineColor = XmlUtils.getColor("outline", sub,
					java.awt.Color.black);
			// maximum pixels for tooltip - must be at least 10
			this.maxWidth = XmlUtils.getInt("width", sub, 0);
			// Widths below 10 are stored as 0, meaning no limit was given.
			if (maxWidth < 10) {
				// if width is not defined, must be zero
				this.maxWidth = 0;
			}
			// Font
			this.font = XmlUtils.getFont("font", sub, MapUtils.defaultPlainFont);
		} else
			this.font = MapUtils.defaultPlainFont;
		this.map = ch.getMapByName(xel);
		this.map.mapListeners.addElement(this);
		this.addActionListener(this);
		super.setParameters(ch, xel);
		boolean startup = XmlUtils.getBoolean("startup", xel, false);
		if (startup) {
			isTipsActive = true;
			this.setDown(true);
		}
		searchTimer = new SimpleTimer(500L, this);
	}

	public void stop() {
	}

	public void mouseMapPressed(MouseEvent me) {
	}

	public void mouseMapReleased(FloatRectangle ext, MouseEvent me) {
	}

	public void mouseMapMoved(MouseEvent me) {
		if (map.getTool() == 5
				|| map.getTool() == 6) {
			Point pt = me.getPoint();
			if (map.screenToMap(pt) != null && isTipsActive) {
				ptForSearch = pt;
				// If a search is already due on the next tick, it keeps that slot rather than
				// starting the wait again.
				if(reset != 1)
					reset = 0;
				// Any value above 10 closes the current tip here and also makes the next tick
				// clear tipText, so a moved cursor never keeps an old tip.
				showTips = 11;
				// Close tooltip if mouse was moved
				if (tooltipInstance != null && showTips > 10) {
					tipText = null;
					tooltipInstance.dispose();
					tooltipInstance = null;
				}
			}
		}
	}

	public void afterMapDraw(Graphics g) {
	}

	/**
	 * Runs every 500 ms. A search needs reset == 1 and a pending point, so after a move resets the
	 * counter it waits one full tick (reset 0 -> 1) and searches on the next, about 0.5 to 1 s
	 * after the mouse stops.
	 */
	public void timerTick() {
		if (!map.isProjectLoaded()) {
			return;
		}
		Record r = null;
		Layer layerForFind = null;
		// --- searching
		if (reset == 1 && ptForSearch != null) {
			if (searchInActiveOnly) {
				// under active layer
				if (!Strings.isNullOrBlank(searchInLayerOnly)) {
					layerForFind = map.getLayer(searchInLayerOnly);
				} else {
					layerForFind = map.getActiveLayer();
				}
				if (layerForFind != null) {
					if (layerForFind.canSearch) {
						if (layerForFind.isVisibleNow(map)) {
							tipText = null;
							r = layerForFind.findAtScreenPoint(ptForSearch);
							if (r != null) {
								if (Strings.isNullOrBlank(layerForFind.linkTips)) {
									tipText = layerForFind.getFieldString(r,
											layerForFind.fi_description);
									if (Strings.isNullOrBlank(tipText)) {
										tipText = null;
									} else if (showWithLayerName) {
										// if this flag was set and description
										// of the layer was found
										tipText = tipText + " ["
												+ layerForFind.getName() + "]";
									}
								} else {
									// A mask builds the text from the record, with a zero-size
									// rectangle at the cursor as the extent.
									tipText = layerForFind.getWebLink(
											layerForFind.linkTips, r, null,
											new FloatRectangle(ptForSearch.x,
													ptForSearch.y,
													ptForSearch.x,
													ptForSearch.y), null);
								}
							}
						}
					}
				}
			} else {
				// under ALL layers
				Vector projectRenderers = map.getProject().renderers;
				Renderer renderer = null;
				Vector v = null;
				int i = projectRenderers.size() - 1;
				Vector vecOfLayers = new Vector();
				Layer candidate = null;
				try {
					tipText = null;
					// Walks groups and renderers from the last to the first; the first non-blank
					// tip wins.
					for (; i >= 0; i--) {
						v = (Vector) projectRenderers.elementAt(i);
						for (int j = v.size() - 1; j >= 0; j--) {
							renderer = null;
							// A renderer that throws (for instance one with no layer) is skipped,
							// and the search goes on.
							try {
								renderer = (Renderer) v.elementAt(j);
								candidate = renderer.getLayer();
								if (candidate.canSearch) {
									if (renderer.enabled
											&& vecOfLayers.indexOf(candidate) < 0) {
										if (candidate.isVisibleNow(map) && renderer.isRendererVisible(map)) {
											r = candidate
													.findAtScreenPoint(ptForSearch);
											if (r != null) {
												// if we find this object on some
												// layer
												if (Strings.isNullOrBlank(candidate.linkTips)) {
													tipText = candidate
															.getFieldString(r,
																	candidate.fi_description);
													if (showWithLayerName
															&& !Strings.isNullOrBlank(tipText)) {
														// if this flag was set
														// and description of the
														// layer was found
														tipText = tipText
																+ " ["
																+ candidate.getName()
																+ "]";
													}
												} else {
													tipText = candidate.getWebLink(
															candidate.linkTips, r,
															null,
															new FloatRectangle(
																	ptForSearch.x,
																	ptForSearch.y,
																	ptForSearch.x,
																	ptForSearch.y),
															null);
												}
												// A blank tip counts as no match, so lower layers
												// are still searched.
												if (Strings.isNullOrBlank(tipText)) {
													tipText = null;
												} else {
													// exit from both loops
													i = -1;
													// With j at -1 the inner loop ends; i-- then makes
													// -2 and ends the outer loop.
													j = -1;
												}
											}
											vecOfLayers.addElement(candidate);
										}
									}
								}
							} catch (Exception e) {
								// ignore, no renderer
							}
						}
					}
				} finally {
					// clean some vars
					vecOfLayers.removeAllElements();
				} // end finally
			} // end else
			// change search point to show point, but don't touch the
			// original point
			ptForShow = new Point(ptForSearch);
			// Cleared so no new search runs until the mouse moves again.
			ptForSearch = null;
			reset = 0;
		} else {
			reset++;
		}
		// Tips preparation
		// Do NOT use SEPARATE else-ifs!
		if (tooltipInstance != null
				&& (tipText == null || !tipText.equals(previousTip) || showTips > 10)) {
			// tip was shown long enough or mouse was moved
			if (showTips > 10) {
				tipText = null;
			}
			tooltipInstance.dispose();
			tooltipInstance = null;
		}
		// -- creating
		if (tipText != null) {
			if (tooltipInstance == null) {
				Graphics g = map.getGraphics();
				// Without a graphics context nothing is drawn; tooltipInstance stays null, so
				// creation is retried next tick.
				if (g != null) {
					try {
						// before tooltip creating, let's check the flag for
						// centroid
						// so tooltip will be not under cursor,
						// but in objects centroid
						if (showInCentroid && r != null) {
							ptForShow = new Point(
									map.mapToScreen(r.getRecordExtent()
											.getCentre()));
						}
						tooltipInstance = new TipRect(tipText, font, map,
								ptForShow, fill, outline, fillColor,
								outlineColor, maxWidth);
						tooltipInstance.paint(g);
						previousTip = tipText;
					} finally {
						g.dispose();
					}
				}
				showTips = 0;
			}
			// An unchanged text from a new search keeps the tip already shown instead of redrawing
			// it.
			previousTip = tipText;
			// Creation sets 0 and this makes 1, so a tip reaches 11 after eleven ticks (about 5.5
			// s) and is closed on the following tick.
			showTips++;

		}
	}
}
