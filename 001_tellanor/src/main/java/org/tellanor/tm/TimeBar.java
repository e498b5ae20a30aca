/*
 * A date-range picker panel built on AWT that shows a time scale above a draggable slider, with
 * all positions held as doubles in days from ExDate.getDays. Shared state lives in TimeBar's
 * fields and the Scale, Slider and PickerPanel classes read and write it directly: full bounds
 * dateMin..dateMax, the selection curMin..curMax, and the visible window
 * scaleOrigin..scaleOrigin+scaleLength spread over scaleWidth pixels. dateAt and pixelOf convert
 * between days and pixels using these fields. Changes to the selection or the window fire
 * ActionEvents with id EVENT_SLIDER or EVENT_SCALE, and the selection is also handed to the linked
 * map's setTimeInterval. setParameters builds the layout and links the map, so it must run before
 * afterProjectLoaded or notifyStatus.
 */
package org.tellanor.tm;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.map.Domain;
import org.tellanor.map.Project;
import org.tellanor.map.StatusListener;
import org.tellanor.util.ExDate;
import org.tellanor.util.TimeInterval;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
 * Top-level panel that listens to its own buttons as ActionListener and to the host map's
 * project-load and status callbacks.
 */
public class TimeBar
extends Panel
implements CarteHostListener, ActionListener, StatusListener {
	/* display levels */
	public static final int DL_UNKNOWN = -1;
	/**
	 * Levels run from finest to coarsest and their numeric order matters: zooming steps the level
	 * by plus or minus one, calculateScale compares with >=, and values above DL_YEAR stand for
	 * powers of ten of years.
	 */
	public static final int DL_SEC = 0;
	public static final int DL_MIN = 1;
	public static final int DL_HALF_HOUR = 2;
	public static final int DL_HOUR = 3;
	public static final int DL_HALF_DAY = 4;
	public static final int DL_DAY = 5;
	private static final int DL_HALF_MONTH = 6;
	public static final int DL_MONTH = 7;
	public static final int DL_HALF_YEAR = 8;
	public static final int DL_YEAR = 9;

	/**
	 * Used as the id of the ActionEvent sent to listeners, so a receiver can tell a selection
	 * change from a visible-window change.
	 */
	public static final int EVENT_SLIDER = 1;
	public static final int EVENT_SCALE = 2;

	/**
	 * Visible window length in days. It is kept consistent with dateScale (days per pixel) by
	 * setScale and Scale.setBounds, and every starting value below is overwritten when addComp
	 * calls setBoundaries and setCurrent.
	 */
	private double scaleLength = 1. / 2;
	private double dateScale = 1;
	private double dateMin = 1000000, dateMax = 1000001;
	private double curMin = 1000000+.25f, curMax = 1000000+.75f;
	private double scaleOrigin = 1000000+.25f, scaleWidth = 100;

	private Scale scale;
	private Slider slider;
	private PickerPanel panel;
	/**
	 * Created only when labelsVis is true.
	 */
	private Panel rightPanel = null;

	/**
	 * Chain built by AWTEventMulticaster; null while no listener is registered.
	 */
	private ActionListener actListener = null;

	/**
	 * Lazily built by getTimeInterval and cleared by sliderMoved. The rounded flag passed on the
	 * first call after a reset decides the form that stays cached until the next reset.
	 */
	private TimeInterval timeInterval = null;

	private Button btnZoomFull;
	private Button btnZoomIn;
	private Button btnZoomOut;
	private Button btnZoomCurrent;
	private Button btnCenterLeft;
	private Button btnCenterRight;
	private Label lblFull;
	private Label lblCurrent;

	/**
	 * Set false by setScale and true at the end of Scale.calculateScale; Scale.paint recalculates
	 * the labels while it is false.
	 */
	private boolean scaleCalculated = false;
	/**
	 * Read by addComp; setParameters loads them from the layout XML before calling addComp.
	 */
	private boolean labelsVis, buttonsVis;

	/**
	 * Set in setParameters when a host is given; sliderMoved(true) pushes the new selection to it.
	 */
	private Carte map = null;

	/**
	 * Only creates the children, and nothing is added to the panel until addComp runs. scale and
	 * slider must exist before the PickerPanel is built, because its constructor reads and adds
	 * both.
	 */
	public TimeBar() {
		this.scale = new Scale(this);
		this.slider = new Slider(this);
		this.panel = new PickerPanel(this);
		this.btnZoomFull = new Button("<->");
		this.btnZoomIn = new Button("+");
		this.btnZoomOut = new Button("-");
		this.btnZoomCurrent = new Button(">-<");
		this.btnCenterLeft = new Button("<");
		this.btnCenterRight = new Button(">");
		this.lblFull = new Label();
		this.lblCurrent = new Label();

		this.labelsVis = true;
		this.buttonsVis = true;

		setBackground(Color.white);
	}

	/**
	 * Builds a GridBag row: an optional 2x3 button grid, the picker panel, and an optional column
	 * with the two labels. It then seeds a one-day range so that the scale has valid numbers
	 * before any project is loaded.
	 */
	private void addComp() {
		try {
			GridBagLayout gbl = new GridBagLayout();

			setLayout(gbl);

			GridBagConstraints c = new GridBagConstraints();

			c.weighty = 1;

			c.fill = GridBagConstraints.BOTH;

			if (buttonsVis) {
				Panel leftPanel = new Panel();

				leftPanel.setLayout(new GridLayout(2, 3));

				leftPanel.add(btnZoomFull);
				leftPanel.add(btnZoomIn);
				leftPanel.add(btnZoomOut);
				leftPanel.add(btnZoomCurrent);
				leftPanel.add(btnCenterLeft);
				leftPanel.add(btnCenterRight);

				btnZoomFull.addActionListener(this);
				btnZoomIn.addActionListener(this);
				btnZoomOut.addActionListener(this);
				btnZoomCurrent.addActionListener(this);
				btnCenterLeft.addActionListener(this);
				btnCenterRight.addActionListener(this);

				gbl.setConstraints(leftPanel, c);
				add(leftPanel);
			}

			// Set after the button panel has been added, so that panel keeps weightx 0 and does
			// not grow sideways.
			c.weightx = 1;

			gbl.setConstraints(panel, c);
			add(panel);

			if (labelsVis) {
				c.weightx = .5;
				// REMAINDER closes the row with the label column.
				c.gridwidth = GridBagConstraints.REMAINDER;

				rightPanel = new Panel();

				rightPanel.setLayout(new GridLayout(2, 1));
				rightPanel.add(lblFull);
				rightPanel.add(lblCurrent);

				gbl.setConstraints(rightPanel, c);
				add(rightPanel);
			}

			// Bounds 0..1 day and a selection of .25...5. setCurrent zooms to the selection first,
			// and zoomFull then widens the view back to the whole range.
			setBoundaries(new ExDate(0), new ExDate(1));
			setCurrent(new ExDate(.25), new ExDate(.5), true);
			zoomFull();

			panel.updateAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty or inverted bounds are ignored. Otherwise the selection is clamped inside the new
	 * bounds, and reset to the full range if clamping makes it empty. Example: bounds 10..20 with
	 * a selection of 5..8 gives curMin 10; 8 <= 10, so the selection becomes 10..20.
	 */
	public void setBoundaries(ExDate min, ExDate max) {
		double d1 = min.getDays();
		double d2 = max.getDays();

		if (d2 <= d1)
			return;

		dateMin = d1;
		dateMax = d2;

		boolean moved = false;

		if (curMin < dateMin) {
			curMin = dateMin;
			moved = true;
		}

		if (curMax > dateMax) {
			curMax = dateMax;
			moved = true;
		}

		if (curMax <= curMin) {
			curMin = dateMin;
			curMax = dateMax;
		}

		// Listeners and the map are notified only when clamping changed the selection.
		if (moved)
			sliderMoved(true);

		// The window is first slid left so that it ends at dateMax. If that moves its start before
		// dateMin, it becomes the whole range instead.
		if (scaleOrigin + scaleLength > dateMax)
			scaleOrigin = dateMax - scaleLength;

		if (scaleOrigin < dateMin) {
			scaleOrigin = dateMin;
			scaleLength = dateMax - dateMin;
		}

		lblFull.setText("Full: " + min + " - " + max);

		panel.updateAll();
	}

	/**
	 * Clamps the request to the bounds, stores it and notifies listeners. With zoomTo the view is
	 * padded by 10% of the selection on each side: 100..120 gives d=2 and setScale(98, 24), which
	 * setScale then clamps.
	 */
	public void setCurrent(ExDate min, ExDate max, boolean zoomTo) {
		double d1 = min.getDays();
		double d2 = max.getDays();

		if (d2 <= d1)
			return;

		if (d1 < dateMin)
			d1 = dateMin;

		if (d2 > dateMax)
			d2 = dateMax;

		curMin = d1;
		curMax = d2;

		sliderMoved(true);

		if (zoomTo) {
			double d = (curMax - curMin) * .1;

			setScale(curMin - d, curMax - curMin + d + d);
		}
	}

	/**
	 * Shows the whole bounded range; setScale fires EVENT_SCALE only if the window actually
	 * changed.
	 */
	public void zoomFull() {
		setScale(dateMin, dateMax - dateMin);
	}

	public void addActionListener(ActionListener l) {
		actListener = AWTEventMulticaster.add(actListener, l);
	}

	public void removeActionListener(ActionListener l) {
		actListener = AWTEventMulticaster.remove(actListener, l);
	}

	/**
	 * The rounded form truncates both ends to the scale's current display level through roundTo,
	 * so at DL_DAY the hours, minutes and seconds are dropped. The unrounded form converts curMin
	 * and curMax as they are.
	 */
	public TimeInterval getTimeInterval(boolean rounded) {
		if (timeInterval == null) {
			if (rounded) {
				ExDate min, max;

				double res = scale.getDeltaForLevel(scale.displayLevel);

				min = roundTo(curMin, scale.displayLevel);
				max = roundTo(curMax, scale.displayLevel);

				timeInterval = new TimeInterval(min, max);
			} else
				timeInterval = new TimeInterval(new ExDate(curMin), new ExDate(curMax));
		}

		return timeInterval;
	}

	public int getDisplayLevel() {
		return scale.displayLevel;
	}

	/**
	 * A new interval built from the current window on each call.
	 */
	public TimeInterval getVisibleArea() {
		return new TimeInterval(new ExDate(scaleOrigin), new ExDate(scaleOrigin + scaleLength));
	}

	/**
	 * Index 0..5 of ymdhms holds year, month, day, hour, minute and second, the same order the
	 * ExDate constructor takes. Each level zeroes the fields finer than itself: month 7, day 15,
	 * 13:45:10 at DL_MONTH becomes day 1, 00:00:00. The half levels round like their whole
	 * partners, and the default case (years and DL_UNKNOWN) rounds to the first of January.
	 */
	private ExDate roundTo(double value, int level) {
		long[] ymdhms = ExDate.getYMDHMS(value);

		switch (level) {
		default:
			ymdhms[3] = ymdhms[4] = ymdhms[5] = 0;
			ymdhms[1] = ymdhms[2] = 1;

			break;
		case DL_HALF_YEAR:
		case DL_MONTH:
			ymdhms[3] = ymdhms[4] = ymdhms[5] = 0;
			ymdhms[2] = 1;

			break;

		case DL_HALF_MONTH:
		case DL_DAY:
			ymdhms[3] = ymdhms[4] = ymdhms[5] = 0;

			break;

		case DL_HALF_DAY:
		case DL_HOUR:
			ymdhms[4] = ymdhms[5] = 0;

			break;

		case DL_MIN:
		case DL_HALF_HOUR:
			ymdhms[5] = 0;
			break;

		case DL_SEC:
			break;
		}

		ExDate result = new ExDate(ymdhms[0], ymdhms[1], ymdhms[2],
								   ymdhms[3], ymdhms[4], ymdhms[5]);

		return result;
	}

	/**
	 * Returns a fixed 400x32 whatever the children ask for.
	 */
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		dim.height = 32;
		dim.width = 400;

		return dim;
	}


	/**
	 * The bar marking the selection. Presses within gripSize pixels of either end drag that end,
	 * and presses elsewhere move the whole range. PickerPanel places it from pixelOf(curMin) to
	 * pixelOf(curMax).
	 */
	protected static class Slider
	extends Panel {
		private final static int DRAG_LEFT = 1;
		private final static int DRAG_RIGHT = 2;
		private final static int DRAG_CENTER = 3;

		private int gripSize;
		private boolean dragging;
		private int dragType;
		/**
		 * Kept in PickerPanel coordinates (local x plus the slider's own x). The slider moves
		 * while it is dragged, so its own coordinates would not be a stable reference.
		 */
		private int dragPos;
		private double dragDate;
		/**
		 * Selection at the press; each drag step is applied to these rather than to the last
		 * position, so rounding does not pile up.
		 */
		private double dragMin, dragMax;
		private Color gripColor;

		private final TimeBar timeBar;

		Slider(TimeBar timeBar) {
			this.timeBar = timeBar;
			gripSize = 10;
			dragging = false;
			gripColor = Color.red;

			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		/**
		 * Converts the pixel distance from the press point into days with dateScale. Example: at
		 * .5 days per pixel, dx 10 gives a delta of 5 days, so the left grip moves from dragMin
		 * 100 to 105, held at least minDelta below curMax.
		 */
		protected void processMouseMotionEvent(MouseEvent e) {
			Point pt = e.getPoint();

			switch (e.getID()) {
				case MouseEvent.MOUSE_DRAGGED: {
					if (!dragging)
						return;

					Rectangle rect = getBounds();

					int dx = pt.x + rect.x - dragPos;
					double oldMin = timeBar.curMin;
					double oldMax = timeBar.curMax;

					double delta = timeBar.dateScale * dx;
					float minDelta = 1f / 8640;

					switch (dragType) {
						case DRAG_LEFT:
							timeBar.curMin = dragMin + delta;

							if (timeBar.curMin < timeBar.dateMin)
								timeBar.curMin = timeBar.dateMin;
							else if (timeBar.curMin > timeBar.curMax-minDelta)
								timeBar.curMin = timeBar.curMax-minDelta;

							break;

						case DRAG_RIGHT:
							timeBar.curMax = dragMax + delta;

							if (timeBar.curMax > timeBar.dateMax)
								timeBar.curMax = timeBar.dateMax;
							else if (timeBar.curMax < timeBar.curMin + minDelta)
								timeBar.curMax = timeBar.curMin + minDelta;

							break;

						// When a bound is hit, the other end is set from the width at the press,
						// so moving never shrinks the selection.
						case DRAG_CENTER:
							timeBar.curMin = dragMin + delta;
							timeBar.curMax = dragMax + delta;

							if (timeBar.curMin < timeBar.dateMin) {
								timeBar.curMin = timeBar.dateMin;
								timeBar.curMax = timeBar.curMin +
											(dragMax - dragMin);
							} else if (timeBar.curMax > timeBar.dateMax) {
								timeBar.curMax = timeBar.dateMax;
								timeBar.curMin = timeBar.curMax -
											(dragMax - dragMin);
							}

							break;
					}

					// Repositions the bar directly from the new dates. sliderMoved(false) only
					// refreshes the label; listeners and the map are told on mouse release.
					if (timeBar.curMin != oldMin || timeBar.curMax != oldMax) {
						double x1 = timeBar.pixelOf(timeBar.curMin);
						double x2 = timeBar.pixelOf(timeBar.curMax);

						// Keeps the bar at least 2 pixels wide; setSlider widens it again if it is
						// still too narrow.
						if (x2 - x1 < 2) {
							x2 += 1;
							x1 -= 1;
						}

						timeBar.panel.setSlider(x1, x2);

						timeBar.sliderMoved(false);
					}
				}

				break;
			}
		}


		/**
		 * Picks the drag mode from the local x. With width 80 and gripSize 10, x 5 drags the left
		 * end, x 75 the right end, and x 40 the whole range.
		 */
		protected void processMouseEvent(MouseEvent e) {
			Point pt = e.getPoint();

			switch (e.getID()) {
				case MouseEvent.MOUSE_PRESSED: {
					Dimension size = getSize();
					int x = pt.x;

					Rectangle rect = getBounds();

					dragDate = timeBar.dateAt(rect.x + x);
					dragPos = rect.x + x;
					dragMin = timeBar.curMin;
					dragMax = timeBar.curMax;

					if (x < gripSize)
						dragType = DRAG_LEFT;
					else if (x > size.width - gripSize)
						dragType = DRAG_RIGHT;
					else
						dragType = DRAG_CENTER;

					dragging = true;
				}

				break;

				// Each release, even without movement, fires EVENT_SLIDER and passes the selection
				// to the map.
				case MouseEvent.MOUSE_RELEASED:
					dragging = false;

					timeBar.sliderMoved(true);
					break;

			}
		}

		/**
		 * Draws two triangles pointing outward at the ends. The left triangle's tip is at x 1 and
		 * mid-height, and its base is at x gripSize; the right one mirrors it.
		 */
		public void paint(Graphics g) {
			Rectangle rect = getBounds();

			g.setColor(gripColor);

			int[] xc = { 1, gripSize, gripSize };
			int[] yc = { (rect.height - 1) / 2, 1, rect.height - 2 };

			g.fillPolygon(xc, yc, 3);

			int[] xc2 = { rect.width, rect.width - gripSize, rect.width - gripSize };

			g.fillPolygon(xc2,yc,3);}
	} // eof slider

	/**
	 * The strip above the slider. It draws a units caption and tick labels from labels, and
	 * dragging it scrolls the window (scaleOrigin) without changing its length.
	 */
	protected static class Scale
	extends Panel {
		/**
		 * Pixels left out of scaleWidth at each side; dateAt and pixelOf shift by this amount so
		 * that pixel margin maps to scaleOrigin.
		 */
		static final int margin = 24; // margin on both sides

		private boolean dragging;
		private int dragPos;

		/**
		 * ScaleLabel entries filled by calculateScale; location is in days, and a null text draws
		 * a short unlabelled tick.
		 */
		private Vector labels;

		private final static double MIN_SEC = 2.3148148148148147e-05;
		private final static double MIN_MIN = 0.002083333333333333;
		private final static double MIN_HOUR = 3. / 24;
		private final static double MIN_DAY = 2;
		private final static double MIN_MONTH = 31 + 31;
		private final static double MIN_YEAR = 365 * 2;

		private final TimeBar timeBar;

		/**
		 * When false, the next calculateScale keeps displayLevel as set by zooming or dragging.
		 * calculateScale sets it back to true, so the effect lasts for one calculation.
		 */
		boolean recalcDisplayLevel;
		/**
		 * DL_UNKNOWN until the first calculateScale.
		 */
		private int displayLevel;
		private String unitsString;

		Scale(TimeBar timeBar) {
			this.timeBar = timeBar;
			dragging = false;
			labels = new Vector();

			recalcDisplayLevel = true;
			displayLevel = DL_UNKNOWN;

			unitsString = "";

			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		/**
		 * Sets the width of this panel.
		 */
		public void setBounds(int x, int y, int w, int h) {
			// Also derives the scale geometry: scaleWidth excludes both margins and dateScale is
			// days per pixel. Example: w 448 gives scaleWidth 400; with scaleLength 2 days,
			// dateScale is .005.
			int w2;

			w2 = w - margin * 2;

			timeBar.scaleWidth = w2;

			if (w > 0)
				timeBar.dateScale = timeBar.scaleLength / w2;
			else
				timeBar.dateScale = 1;

			super.setBounds(x, y, w, h);
		}

		/**
		 * Paints the scale.
		 */
		public void paint(Graphics g) {
			// Labels are rebuilt lazily here after setScale has marked them stale.
			if (!timeBar.scaleCalculated)
				calculateScale();

			double leftDate = timeBar.dateAt(0);
			double rightDate = timeBar.dateAt(timeBar.scaleWidth);

			FontMetrics fm = g.getFontMetrics();

			// draw scale units
			g.setColor(Color.gray);
			// The caption is centred across scaleWidth, with its baseline one font height down.
			g.drawString(unitsString,
						 (int) ((timeBar.scaleWidth - fm.stringWidth(unitsString)) / 2.),
						 fm.getHeight());

			// draw ticks
			g.setColor(Color.black);
			// Each label is placed with pixelOf. Text is centred over a tall tick from y 12 to 20,
			// and a null text gives a short tick from y 16 to 20.
			for (int i = 0; i < labels.size(); i++) {
				ScaleLabel lbl = (ScaleLabel) labels.elementAt(i);

				if (lbl.location < leftDate) {
					if (lbl.location > rightDate)
						break;
					else
						continue;
				}

				int x = (int) timeBar.pixelOf(lbl.location);

				if (lbl.text != null) {
					int x2 = x - fm.stringWidth(lbl.text) / 2;
					g.drawString(lbl.text, x2, 10);
					g.drawLine(x, 12, x, 20);
				} else
					g.drawLine(x, 16, x, 20);
			}
		}

		/**
		 * Rebuilds the labels at once and then schedules a repaint.
		 */
		public void updateScale() {
			calculateScale();
			repaint();
		}

		/**
		 * Nominal length of one step at a level, in days. Levels above DL_YEAR multiply a year by
		 * 10^(level-DL_YEAR): level 11 gives 365.25*100 = 36525 days. Unmatched levels, DL_UNKNOWN
		 * included, give 1 day.
		 */
		double getDeltaForLevel(int level) {
			if (level > DL_YEAR) {
				double power = Math.exp(Math.log(10) * (level - DL_YEAR));

				return getDeltaForLevel(DL_YEAR) * power;
			}

			switch (level) {
				case DL_SEC:return 1. / (24 * 60 * 60);

				case DL_MIN:return 1. / (24 * 60);

				case DL_HALF_HOUR:return .5 / 24;

				case DL_HOUR:return 2. / 24;

				case DL_HALF_DAY:return 1. / 2;

				case DL_DAY:return 1.;

				case DL_HALF_MONTH:return 15.;

				case DL_MONTH:return 31.;

				case DL_HALF_YEAR:return 365.25 / 2;

				case DL_YEAR:return 365.25;
			}

			return 1.;
		}

		/**
		 * Moves displayLevel one step and returns the step length of the next coarser level as the
		 * new window. Example: at DL_DAY, zooming in sets level 4 and returns 1 day. Zooming out
		 * checks 15 days against the full range: if 15 is wider, it returns 15 and keeps the
		 * level; otherwise it sets level 6 and returns 31.
		 */
		double getNewScaleLength(boolean zoomIn) {
			if (zoomIn) {
				if (displayLevel > 0)
					displayLevel--;
			} else {
				// we cannot zoom out too much
				double curDelta = getDeltaForLevel(displayLevel + 1);

				if (curDelta > timeBar.dateMax - timeBar.dateMin)
					return curDelta;

				displayLevel++;
			}

			return getDeltaForLevel(displayLevel + 1);
		}

		/**
		 * Picks a level from the visible range with rising thresholds in days. From 730 days up it
		 * counts decades: 7305 days is 20 years, floor(log10 20) = 1, so the level is DL_YEAR+1.
		 */
		private int findDisplayLevel(double range) {
			if (range < MIN_MIN)
				return DL_SEC;
			else if (range < 0.062499999999999986)
				return DL_MIN;
			else if (range < MIN_HOUR)
				return DL_HALF_HOUR;
			else if (range < 1.5)
				return DL_HOUR;
			else if (range < MIN_DAY)
				return DL_HALF_DAY;
			else if (range < 30)
				return DL_DAY;
			else if (range < 31 + 31)
				return DL_HALF_MONTH;
			else if (range < 12 * 31)
				return DL_MONTH;
			else if (range < 365 * 2)
				return DL_HALF_YEAR;
			else {
				double d1 = range / getDeltaForLevel(DL_YEAR);

				return DL_YEAR + (int) Math.floor(Math.log(d1) / Math.log(10));
			}
		}

		/**
		 * For whole numbers this rounds down to a multiple of d, so 1987 with d 10 gives 1980;
		 * fractional input instead takes the next multiple above.
		 */
		private double roundTo(double initial, double d) {
			if (Math.ceil(initial) != initial)
				initial = Math.floor(initial / d) + 1;
			else
				initial = Math.floor(initial / d);

			return initial * d;
		}

		private double log10(double d) {
			return Math.log(d) / Math.log(10);
		}

		/**
		 * Selects the label text built by formatDateTime; FORMAT_NONE yields null, which draws an
		 * unlabelled tick.
		 */
		private static final int FORMAT_NONE = -1;
		private static final int FORMAT_HH_MM = 1;
		private static final int FORMAT_DD_MMM = 2;
		private static final int FORMAT_MMM = 3;
		private static final int FORMAT_SS = 4;
		private static final int FORMAT_DD = 5;
		private static final int FORMAT_YYYY = 6;
		private static final int FORMAT_HH = 7;

		/**
		 * Pads 0..9 to two digits (5 becomes "05"); negatives and values of 10 or more stay as
		 * they are.
		 */
		private String formatNumber(long n) {
			if (n < 10 && n >= 0)
				return "0" + n;
			else
				return "" + n;
		}

		private final String[] MONTH_NAMES =
					{ "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
					  "Aug", "Sep", "Oct", "Nov", "Dec" };

		/**
		 * Takes a 1-based month; an index out of range is caught and gives null.
		 */
		private String monthToStr(long n) {
			try {
				return MONTH_NAMES[((int) n) - 1];
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Uses only the fields the format needs. Any unlisted format gives null, and hours are
		 * padded for FORMAT_HH_MM but not for FORMAT_HH.
		 */
		private String formatDateTime(long y, long m, long d, long h,
									  long min, long s, int format) {
			String result;

			switch (format) {
				default:
				case FORMAT_NONE:
					result = null;
					break;

				case FORMAT_HH_MM:
					result = formatNumber(h) + ":" + formatNumber(min);
					break;

				case FORMAT_DD_MMM:
					result = formatNumber(d) + " " + monthToStr(m);
					break;

				case FORMAT_MMM:
					result = monthToStr(m);
					break;

				case FORMAT_SS:
					result = formatNumber(s);
					break;

				case FORMAT_DD:
					result = formatNumber(d);
					break;

				case FORMAT_YYYY:
					result = String.valueOf(y);
					break;

				case FORMAT_HH:
					result = String.valueOf(h);
					break;
			}

			return result;
		}

		/**
		 * Rebuilds the tick labels from 500 pixels before the left edge to 500 pixels past the
		 * right edge, clipped to the full bounds. The per-field formats are chosen from the
		 * visible range, the first tick is truncated to the display level, and the loop steps by
		 * that level. Each tick is labelled by the largest date field that changed since the
		 * previous tick.
		 */
		void calculateScale() {
			labels.removeAllElements();

			/* determine format by initial delta */
			int formatY = FORMAT_YYYY, formatM = FORMAT_NONE,
						formatD = FORMAT_NONE, formatH = FORMAT_NONE,
						formatMin = FORMAT_NONE, formatS = FORMAT_NONE;
			long delta = 0;

			// A scale drag only repaints and recalculates on release, so ticks prepared past the
			// edges remain available while the window scrolls.
			double ymin = timeBar.dateAt(-500);
			double ymax = timeBar.dateAt(timeBar.scaleWidth + 500);

			if (ymin < timeBar.dateMin)
				ymin = timeBar.dateMin;

			if (ymax > timeBar.dateMax)
				ymax = timeBar.dateMax;

			// Days between the pixels at margin and at scaleWidth-margin; this drives both the
			// level and the formats.
			double dateRange = timeBar.dateAt(timeBar.scaleWidth - margin) - timeBar.dateAt(margin);

			if (displayLevel == DL_UNKNOWN || recalcDisplayLevel)
				displayLevel = findDisplayLevel(dateRange);

			recalcDisplayLevel = true;

			// The smaller the range, the more fields get a label format; a change of year is
			// always labelled with the year.
			if (dateRange < 0.0001736111111111111) {
				// min,s
				formatMin = FORMAT_HH_MM;
				formatH = FORMAT_HH_MM;

				formatD = FORMAT_DD_MMM;
				formatM = FORMAT_MMM;

				formatS = FORMAT_SS;
			} else if (dateRange < 0.006944444444444444) {
				formatMin = FORMAT_HH_MM;
				formatD = FORMAT_DD_MMM;
				formatM = FORMAT_MMM;

				formatH = FORMAT_HH_MM;
			} else if (dateRange < 0.003472222222222222) {
				// min,s
				formatMin = FORMAT_HH_MM;
				formatH = FORMAT_HH_MM;

				formatD = FORMAT_DD_MMM;
				formatM = FORMAT_MMM;
			} else if (dateRange < 1. / 24) {
				// h
				formatH = FORMAT_HH_MM;

				formatD = FORMAT_DD_MMM;
				formatM = FORMAT_MMM;
			} else if (dateRange < .5) {
				formatH = FORMAT_HH_MM;

				formatD = FORMAT_DD_MMM;
				formatM = FORMAT_MMM;
			} else if (dateRange < 2) {
				formatD = FORMAT_DD_MMM;
				formatM = FORMAT_MMM;
			} else if (dateRange < 40) {
				formatM = FORMAT_MMM;
				formatD = FORMAT_DD;
			} else if (dateRange < 60) {
				formatM = FORMAT_MMM;
			} else if (dateRange < 365 * 2) {
				formatM = FORMAT_MMM;
			}

			// At year levels the tick spacing is the pixel width of a formatted date plus 30, in
			// years, rounded up to a power of ten. Example: 1800 days rounds to 5 years,
			// ceil(log10 5) is 1, so delta is 10; a rounded 0 becomes 1.
			if (displayLevel >= DL_YEAR) {
				/* find power of ten to show labels every Xth year */
				Graphics g = getGraphics();

				// Before the panel can be drawn there is no Graphics, so this returns with labels
				// empty and scaleCalculated still false, and paint tries again.
				if (g == null)
					return;

				FontMetrics fm = g.getFontMetrics();

				long i = fm.stringWidth(ExDate.toString((ymin + ymax) / 2));

				// getGraphics made a new context, so it is released here.
				g.dispose();

				double dyMin = timeBar.dateAt(i + 30.) - timeBar.dateAt(0);

				delta = Math.round(dyMin / 365);

				if (delta == 0) {
					delta += 1;
				} else {
					double r = Math.ceil(log10(delta));

					i = Math.round(Math.exp(Math.log(10) * r));
					delta = i;
				}
			}

			/* calculate delta,origin for each format */
			long py, pm, pd, ph, pmin, psec;
			// The caption describes the date at the middle of the labelled span.
			long[] ymdhms = ExDate.getYMDHMS((ymin + ymax) / 2);

			py = ymdhms[0];
			pm = ymdhms[1];
			pd = ymdhms[2];
			ph = ymdhms[3];
			pmin = ymdhms[4];

			switch (displayLevel) {
				case DL_SEC:
					unitsString = "S E C O N D S" +
								  formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_YYYY) +
								  " " + formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_MMM) +
								  " " + formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_DD) +
								  ", " + formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_HH_MM);

					break;

				case DL_MIN:
				case DL_HALF_HOUR:
					unitsString = "M I N U T E S of " +
								  formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_YYYY) +
								  " " +
								  formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_MMM) +
								  " " +
								  formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_DD) +
								  ", " +
								  formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_HH) +
								  " hour(s)";

					break;

				case DL_HOUR:
				case DL_HALF_DAY:
					unitsString = "H O U R S of " +
								  formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_YYYY) +
								  " " +
								  formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_MMM) +
								  " " + formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_DD);
					break;

				case DL_DAY:
				case DL_HALF_MONTH:
					unitsString = "D A Y S of " + formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_YYYY) +
								  " " + formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_MMM);
					break;

				case DL_MONTH:
				case DL_HALF_YEAR:
					unitsString = "M O N T H S of " + formatDateTime(py, pm, pd, ph, pmin, 0, FORMAT_YYYY);
					break;

				default:
					unitsString = "Y E A R S";
					break;
			}

			// The first tick starts at ymin, with fields finer than the display level cleared, and
			// at year levels the year is rounded down to a multiple of delta.
			ymdhms = ExDate.getYMDHMS(ymin);

			py = ymdhms[0];
			pm = ymdhms[1];
			pd = ymdhms[2];
			ph = ymdhms[3];
			pmin = ymdhms[4];

			if (dateRange > 365 * 2)
				py = (long) Math.floor(roundTo(py, delta));

			psec = 0;

			if (displayLevel >= DL_HOUR)
				pmin = 0;

			if (displayLevel >= DL_DAY)
				ph = 0;

			if (displayLevel >= DL_MONTH)
				pd = 1;

			if (displayLevel >= DL_YEAR)
				pm = 1;

			double curDate = ExDate.encode(py, pm, pd, ph, pmin, psec);

			curDate += 1.1574074074074074e-06;		// avoid too early rounding

			long ny = py, nm = pm, nd = pd, nh = ph, nmin = pmin, nsec = psec;
			long smallDelta = delta;

			// When fewer than four major steps fit, years are stepped by a quarter of delta, at
			// least 1. Example: delta 100 over 20000 days gives dd 0.55, so smallDelta is 25.
			if (displayLevel >= DL_YEAR) {
				// year distance between smaller marks
				double dd = dateRange / (timeBar.scale.getDeltaForLevel(DL_YEAR) * delta);

				if (dd < 4) {
					smallDelta = delta / 4;

					if (smallDelta <= 0)
						smallDelta = 1;
				}
			}

			// On the first tick the previous fields are set one below the current ones, so every
			// field differs and the first tick gets the year format.
			boolean first = true;

			while (curDate <= ymax) {
				ScaleLabel scaleLabel = new ScaleLabel();
				ymdhms = ExDate.getYMDHMS(curDate);

				ny = ymdhms[0];
				nm = ymdhms[1];
				nd = ymdhms[2];
				nh = ymdhms[3];
				nmin = ymdhms[4];
				nsec = ymdhms[5];

				if (first) {
					first = false;
					py = ny - 1;
					pm = nm - 1;
					pd = nd - 1;
					ph = nh - 1;
					pmin = nmin - 1;
					psec = nsec - 1;
				}

				int fmt;

				// The largest field that differs from the previous tick decides the format.
				if (ny != py)
					fmt = formatY;
				else if (nm != pm)
					fmt = formatM;
				else if (nd != pd)
					fmt = formatD;
				else if (nh != ph)
					fmt = formatH;
				else if (nmin != pmin)
					fmt = formatMin;
				else if (nsec != psec)
					fmt = formatS;
				else
					fmt = FORMAT_NONE;

				py = ny;
				pm = nm;
				pd = nd;
				ph = nh;
				pmin = nmin;
				psec = nsec;

				labels.addElement(scaleLabel);

				scaleLabel.location = curDate;
				scaleLabel.text = null;

				/* mark 15th second, 15th minute, 6th hour */
				if (fmt == FORMAT_NONE)
					switch (displayLevel) {
						// When no field above the step changed, every 15th second or minute, every
						// 6th hour, every 10th day and months 1, 5 and 9 still get a label;
						// seconds are written unpadded.
						case DL_SEC:

							if (psec % 15 == 0)
								scaleLabel.text = String.valueOf(psec);

							break;

						case DL_MIN:
						case DL_HALF_HOUR:

							if (pmin % 15 == 0)
								fmt = FORMAT_HH_MM;

							break;

						case DL_HOUR:
						case DL_HALF_DAY:

							if (ph % 6 == 0)
								fmt = FORMAT_HH;

							break;

						case DL_DAY:
						case DL_HALF_MONTH:

							if (pd % 10 == 0)
								fmt = FORMAT_DD;

							break;

						case DL_MONTH:
						case DL_HALF_YEAR:

							if (pm % 4 == 1)
								fmt = FORMAT_MMM;

							break;
					}

				// py..psec now hold the current tick's fields, so the text describes this tick.
				if (scaleLabel.text == null)
					scaleLabel.text = formatDateTime(py, pm, pd, ph, pmin, psec, fmt);

				// Below a month the step is a fixed fraction of a day. Months advance through the
				// calendar and are re-encoded, and years advance by smallDelta.
				switch (displayLevel) {
					case DL_SEC:
						curDate += 1. / 86400;
						break;

					case DL_MIN:
					case DL_HALF_HOUR:
						curDate += 60. / 86400;
						break;

					case DL_HOUR:
					case DL_HALF_DAY:
						curDate += 3600. / 86400;
						break;

					case DL_DAY:
					case DL_HALF_MONTH:
						curDate += 1.;
						break;

					case DL_MONTH:
					case DL_HALF_YEAR:
						nm += 1;

						if (nm > 12) {
							ny += 1;
							nm = 1;
						}

						curDate = ExDate.encode(ny, nm, nd, nh, nmin, nsec);

						break;

					default:
						ny += smallDelta;
						curDate = ExDate.encode(ny, nm, nd, nh, nmin, nsec);
						break;
				}
			}

			timeBar.scaleCalculated = true;
		}

		/**
		 * Moves the window by the change in pointer position since the last event, in reverse so
		 * that dragging right brings earlier dates into view. Example: 10 pixels right at .5 days
		 * per pixel moves the origin 5 days earlier. The window is clamped inside the bounds, the
		 * slider is repositioned, and EVENT_SCALE is fired.
		 */
		protected void processMouseMotionEvent(MouseEvent e) {
			Point pt = e.getPoint();

			switch (e.getID()) {
				case MouseEvent.MOUSE_DRAGGED: {
					if (!dragging)
						return;

					int delta = -pt.x + dragPos;
					dragPos = pt.x;

					double date = timeBar.dateAt(delta + margin);

					if (date < timeBar.dateMin)
						date = timeBar.dateMin;

					if (date + timeBar.scaleLength > timeBar.dateMax)
						date = timeBar.dateMax - timeBar.scaleLength;

					if (timeBar.scaleOrigin != date) {
						timeBar.scaleOrigin = date;
						timeBar.panel.updateSlider();

						repaint();
						timeBar.scaleMoved();
					}
				}

				break;
			}
		}

		protected void processMouseEvent(MouseEvent e) {
			switch (e.getID()) {
				case MouseEvent.MOUSE_PRESSED: {
					Dimension size = getSize();
					Point pt = e.getPoint();
					int x = pt.x;

					dragPos = x;
					dragging = true;
				}

				break;

				// Keeps the current level and rebuilds labels for the window the drag left behind.
				case MouseEvent.MOUSE_RELEASED:
					dragging = false;

					recalcDisplayLevel = false;
					updateScale();

					break;
			}
		}
	} // eof Scale


	/**
	 * Pixel margin maps to scaleOrigin and margin+scaleWidth to its end. Example: origin 100,
	 * length 2, width 400: pixel 224 gives 100 + 2/400*200 = 101.
	 */
	private double dateAt(double pixel) {
		pixel -= Scale.margin;

		return scaleOrigin + scaleLength / scaleWidth * pixel;
	}

	/**
	 * Inverse of dateAt, giving fractional pixels.
	 */
	private double pixelOf(double date) {
		return (date - scaleOrigin) * scaleWidth / scaleLength + Scale.margin;
	}

	/**
	 * The command string is null, unlike the "adjust" sent for slider changes.
	 */
	private void scaleMoved() {
		if (actListener != null) {
			ActionEvent event = new ActionEvent(this, EVENT_SCALE, null);

			actListener.actionPerformed(event);
		}
	}

	/**
	 * Drops the cache, rebuilds the interval unrounded and updates the "Sel:" label. Only with
	 * bAction are listeners told and the map updated, which lets mouse drags update the label live
	 * without flooding them.
	 */
	private void sliderMoved(boolean bAction) {
		timeInterval = null;

		TimeInterval newInterval = getTimeInterval(false);

		lblCurrent.setText("Sel: " + newInterval.date1() + " - " + newInterval.date2());

		if (actListener != null && bAction) {
			ActionEvent event = new ActionEvent(this, EVENT_SLIDER, "adjust");

			actListener.actionPerformed(event);
		}

		if (map != null && bAction)
			map.setTimeInterval(newInterval);
	}

	/**
	 * Slides the window inside the bounds and shortens it only when it is longer than the full
	 * range: bounds 0..10 turn setScale(8,5) into 5..10 and setScale(-2,20) into 0..10. Listeners
	 * hear EVENT_SCALE only when origin or length differ from the last values sent.
	 */
	public void setScale(double origin, double length) {
		if (origin < dateMin) {
			origin = dateMin;

			if (origin + length > dateMax)
				length = dateMax - origin;
		} else if (origin + length > dateMax) {
			origin = dateMax - length;

			if (origin < dateMin) {
				origin = dateMin;
				length = dateMax - dateMin;
			}
		}

		scaleOrigin = origin;
		scaleLength = length;
		dateScale = scaleLength / scaleWidth;
		scaleCalculated = false;

		panel.updateAll();

		if (!lastValid || lastOrigin != scaleOrigin || lastLength != scaleLength) {
			lastValid = true;
			lastOrigin = scaleOrigin;
			lastLength = scaleLength;

			scaleMoved();
		}
	}

	/**
	 * Values from the last EVENT_SCALE, used by setScale to skip repeat events.
	 */
	private boolean lastValid = false;
	private double lastOrigin = 0, lastLength = 0;

	/**
	 * Includes both margins, unlike scaleWidth.
	 */
	public int getScaleWidth() {
		return scale.getSize().width;
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);

		doLayout();
		doLayout();
		doLayout();
	}

	/**
	 * Centres a window of the given length on the middle of the selection; setScale clamps it to
	 * the bounds.
	 */
	private void setScaleLength(double len) {
		double center = (curMin + curMax) / 2;

		setScale(center - len / 2, len);
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();

		if (o == btnZoomFull)
			zoomFull();
		else if (o == btnZoomIn) {
			// Keeps the level chosen by getNewScaleLength from being replaced by findDisplayLevel
			// during the next calculation.
			scale.recalcDisplayLevel = false;

			setScaleLength(scale.getNewScaleLength(true));
		} else if (o == btnZoomOut) {
			scale.recalcDisplayLevel = false;

			setScaleLength(scale.getNewScaleLength(false));
		} else if (o == btnZoomCurrent) {
			// Zero padding, so the window matches the selection exactly.
			double d = 0;

			setScale(curMin - d, curMax - curMin + d + d);
		} else if (o == btnCenterLeft) {
			// Centres the window on the start of the selection, keeping its length.
			double origin = curMin - scaleLength / 2;

			setScale(origin, scaleLength);
		} else if (o == btnCenterRight) {
			double origin = curMax - scaleLength / 2;

			setScale(origin, scaleLength);
		}
	}




	/**
	 * Hides the panel, reads the layout options, builds the components and links the map found by
	 * name. With a layout, the grip triangles take the panel's background colour, and the optional
	 * colours override those set by PickerPanel.
	 */
	public void setParameters(CarteHost host, XmlElement layout) {
		setVisible(false);

		if (layout != null) {
			buttonsVis = XmlUtils.getBoolean("buttons", layout, true);
			labelsVis = XmlUtils.getBoolean("labels", layout, true);

			slider.gripColor = getBackground();

			Color c = XmlUtils.getColor("ScaleColor", layout, null);

			if (c != null)
				scale.setBackground(c);

			c = XmlUtils.getColor("SliderColor", layout, null);

			if (c != null)
				slider.setBackground(c);
		}

		addComp();

		if (host != null) {
			map = host.getMapByName(layout);

			// Registers for notifyStatus callbacks from the map.
			map.statusListeners.addElement(this);
		} else
			map = null;
	}

	public void stop() {
	}

	public void updateSlider() {
		panel.updateSlider();
	}

	/**
	 * Needs map to be set. When time is enabled, the bounds come from the project and the
	 * selection from the named start domain, or from the whole project. Without buttons, the
	 * padded zoom from setCurrent is replaced by the full view.
	 */
	public void afterProjectLoaded(boolean bSuccess) {
		Project project = map.getProject();

		if (project.isTimeEnabled) {
			setBoundaries(project.startDate, project.endDate);

			Domain d = null;

			if (project.startExtentName != null)
				d = (Domain) project.domains.get(project.startExtentName);

			if (d != null)
				setCurrent(d.minDate, d.maxDate, true);
			else
				setCurrent(project.startDate, project.endDate, true);

			if (!buttonsVis)
				zoomFull();
		}

		setVisible(project.isTimeEnabled);
	}

	/**
	 * Only code 102 is handled: obj is used as a key into the project's domains, and a domain that
	 * is found becomes the selection and is zoomed to.
	 */
	public void notifyStatus(int code, Object obj) {
		if (code == 102) {
			Domain d = (Domain) map.getProject().domains.get((String) obj);
			Project project = map.getProject();

			if (d != null && project.isTimeEnabled)
				setCurrent(d.minDate, d.maxDate, true);
		}
	}

	/**
	 * Container with no layout manager holding the scale in its top half and the slider below. A
	 * press outside the selection moves the nearer end to the pressed date.
	 */
	private static class PickerPanel
	extends Panel {
		private final TimeBar timeBar;

		PickerPanel(TimeBar timeBar) {
			this.timeBar = timeBar;

			setLayout(null);

			// Default colours; setParameters may replace them afterwards.
			timeBar.scale.setBackground(new Color(0xd0, 0xd0, 0xee));
			timeBar.slider.setBackground(new Color(0xff, 0xc0, 0xde));

			enableEvents(AWTEvent.MOUSE_EVENT_MASK);

			add(timeBar.scale);
			add(timeBar.slider);
		}

		protected void processMouseEvent(MouseEvent e) {
			Point pt = e.getPoint();

			switch (e.getID()) {
				case MouseEvent.MOUSE_PRESSED: {
					int x = pt.x;
					// The scale starts at x 0 here, so panel pixels convert with the same dateAt.
					double date = timeBar.dateAt(x);

					// Presses inside the selection are ignored; outside it, the end is clamped to
					// the bounds and listeners and the map are told.
					if (date < timeBar.curMin) {
						if (date < timeBar.dateMin)
							date = timeBar.dateMin;

						timeBar.curMin = date;
						updateSlider();
						timeBar.sliderMoved(true);
					} else if (date > timeBar.curMax) {
						if (date > timeBar.dateMax)
							date = timeBar.dateMax;

						timeBar.curMax = date;
						updateSlider();
						timeBar.sliderMoved(true);
					}
				}

				break;
			}
		}

		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, h);

			// Scale gets the top half. The slider's first bounds are replaced below by its real
			// position from curMin and curMax.
			timeBar.scale.setBounds(0, 0, w, h / 2);
			timeBar.slider.setBounds(2, (h / 2) + 8, w - 4, h - 4);

			double x1 = timeBar.pixelOf(timeBar.curMin), x2 = timeBar.pixelOf(timeBar.curMax);

			// Clamped so that far-zoomed dates do not overflow the int casts.
			if (x1 < -500)
				x1 = -500;

			if (x2 > 5000)
				x2 = 5000;

			timeBar.slider.setBounds((int) x1, (h / 2) + 2, (int) (x2 - x1), (h / 2) - 4);
		}

		/**
		 * Repositions the slider first, then rebuilds and repaints the scale.
		 */
		void updateAll() {
			updateSlider();
			timeBar.scale.updateScale();
		}

		void updateSlider() {
			setSlider(timeBar.pixelOf(timeBar.curMin), timeBar.pixelOf(timeBar.curMax));
		}

		/**
		 * Clamps the ends, widens bars under 2 pixels by 2 on each side and floors to whole
		 * pixels. Example: 10.7..10.9 becomes 8.7..12.9, so x is 8 and width is 12-8+1 = 5.
		 */
		void setSlider(double x1, double x2) {
			// overflow protection
			if (x1 < -500)
				x1 = -500;

			if (x2 > 5000)
				x2 = 5000;

			if (x2 - x1 < 2) {
				x2 += 2;
				x1 -= 2;
			}

			Rectangle rect = timeBar.slider.getBounds();

			rect.x = (int) Math.floor(x1);
			rect.width = ((int) (Math.floor(x2) - Math.floor(x1))) + 1;

			timeBar.slider.setBounds(rect);
		} // setSlider
	} // eof inner private class PickerPanel
} // eof class TimeBar
