/*
 * Measures path length on a map: each left click with the waypoint tool adds a map point, the sum
 * of distances between consecutive points is shown in an info label, and the path is drawn over
 * the map. setParameters must run first, because it binds the map, registers for status and map
 * events and reads the precision and units. afterProjectLoaded then connects the buttons and the
 * label. Mouse presses add waypoints, mouse moves draw a rubber-band segment in XOR mode, and
 * afterMapDraw redraws the whole path after each map repaint.
 */
package org.tellanor.addon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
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
import org.tellanor.map.MapUtils;
import org.tellanor.map.Shape;
import org.tellanor.map.StatusListener;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;
import org.tellanor.viewer.ImageButton;

/**
 * This is a tool for measuring distances on the Carte.
 */
public class DistanceTool extends Panel
    implements CarteHostListener, CarteListener, ActionListener, StatusListener
{
	private static final String NAME_BTN_ADD	= "distance_add";
	private static final String NAME_BTN_CLEAR	= "distance_clear";
	private static final String NAME_LBL_INFO	= "distance_info";
	/**
	 * Tool id compared with map.getTool(); the add button selects it.
	 */
	private static byte TOOL_ADD_WAYPOINT = 51;
    private Carte map = null;
    private CarteHost host = null;
    private Label lblInfo;	// display for distance

    /**
     * True while the path is being extended; a double click ends it, and the next press after that
     * starts a new path.
     */
    private boolean drawingPath;
    private Vector waypoints = new Vector();
    private double pathLength = 0; // real-world distance of whole line
    /**
     * Together with lastLabel, holds the rubber band currently drawn in XOR mode so it can be
     * erased by drawing it again; null means nothing is on screen to erase.
     */
    private Point lastMousePosition = null;
    private String lastLabel = null; // last distance attached to mouse
    private int distUnits; 		// units of distance
    /**
     * Power of ten taken from the precision option; a negative precision is kept as a negative
     * value.
     */
    private int unitsFormat = 1;	// units precision
    private static final Font font = new Font("SansSerif", Font.BOLD, 14);
    private static final int PATH_OVAL_RADIUS = 4;

    private void addWaypoint(float x, float y)
    {
        addWaypoint(new FloatPoint(x, y));
    }

    /**
     * Draws straight onto the map's graphics instead of repainting, and disposes the context even
     * if drawing throws.
     */
    private void addWaypoint(FloatPoint point)
    {
        waypoints.addElement(point);
        recalculatePathLength();
        Graphics g = map.getGraphics();
        if( g != null )
        {
            try
            {
                drawWholePath(g);
            }
            finally
            {
                g.dispose();
            }
        }
    }

    /**
     * The repaint causes afterMapDraw, which drops the rubber-band state; the recalculation then
     * sets the label to the zero length of an empty path.
     */
    private void clearPath()
    {
        waypoints.removeAllElements();
        map.repaint();
        recalculatePathLength();
    }

   /**
    * implements method from CarteHostListener interface
    * Note that at this time, map is not loaded yet.
    * "layout" may contain following options:
    * precision   number of decimal digits of the displayed distance
    * units       units of the displayed distance
    */
    public void setParameters(CarteHost host, XmlElement layout)
    {
        this.host = host;
        map = host.getMapByName(layout);
        map.statusListeners.addElement(this);
        map.mapListeners.addElement(this);
        Container cont = (Container)host;
        MapUtils.addActionListener(this, cont, NAME_BTN_CLEAR);

        String unitsS = XmlUtils.getString("precision", layout, null);
        try {
	        int rnd = Integer.parseInt(unitsS);
	        // Example: precision 2 gives 100 and -3 gives -1000, while 7 gives 1 because its
	        // absolute value is above 5. If precision is missing or not a number, parseInt throws,
	        // and the catch leaves unitsFormat at 1.
	        unitsFormat = Math.abs(rnd) > 5 ? 1 : (int)Math.pow(10, Math.abs(rnd));
	        if( rnd < 0 ) {
	        	unitsFormat = - unitsFormat;
	        }
        }
        catch( Exception e )
        {}

		unitsS = XmlUtils.getString("units", layout, null);
		// -1 marks the units as unset, so afterProjectLoaded will take them from the project.
		distUnits = MapUtils.setUnits( unitsS, -1 );
    }

    public void stop()
    {}

    /**
     * Screen positions are recomputed from map coordinates on each call, so the path follows zoom
     * and pan.
     */
    private void drawWholePath(Graphics g)
    {
        int waypointCount = waypoints.size();
        if( waypointCount <= 0 )
            return;

        Point previousPoint = null;

        g.setColor(Color.black);

        for( int i = 0; i < waypointCount; i++ )
        {
            Point currentPoint = map.mapToScreen( (FloatPoint)waypoints.elementAt(i) );

            g.drawOval(currentPoint.x - PATH_OVAL_RADIUS, currentPoint.y - PATH_OVAL_RADIUS, PATH_OVAL_RADIUS*2, PATH_OVAL_RADIUS*2);
            if( previousPoint != null )
                Shape.drawBoldLine(g, previousPoint.x, previousPoint.y, currentPoint.x, currentPoint.y);

            previousPoint = currentPoint;
        }
    }

    private void drawPathSegment(Graphics g, Point pointFrom, Point pointTo, boolean drawBoundingCircle)
    {
        g.drawLine(pointFrom.x, pointFrom.y, pointTo.x, pointTo.y);

        double dx = pointTo.x - pointFrom.x;
        double dy = pointTo.y - pointFrom.y;
        // The radius is the segment's pixel length, so the circle around the start point passes
        // through the end point; for example, dx=3 and dy=4 give a radius of 5.
        int radius = (int)Math.sqrt(dx*dx + dy*dy);

        // Draw bounding circles of the current path segment
        g.drawOval(pointFrom.x - radius, pointFrom.y - radius, radius*2, radius*2);
    }

    /**
     * In XOR mode, drawing the same figure twice erases it. This method first redraws the previous
     * segment and label to remove them. Unless clearOnly is set, it then draws a new segment to
     * the cursor, labeled with the committed length plus the distance from the last waypoint. It
     * does nothing while the path has no waypoints.
     */
    private void mouseAt(Point point, boolean clearOnly)
    {
        int waypointCount = waypoints.size();

        if( waypointCount > 0 )
        {
            FloatPoint lastWaypointMap = (FloatPoint)waypoints.elementAt(waypointCount-1);
            Point lastWaypoint = map.mapToScreen(lastWaypointMap);

            Graphics g = map.getGraphics();
            if( g != null )
            {
                try
                {
                    g.setFont(font);
                    g.setColor(Color.black);
                    g.setXORMode( Color.white );

                    if( lastMousePosition != null )
                    {
                        drawPathSegment(g, lastWaypoint, lastMousePosition, true);
                        g.drawString(lastLabel, lastMousePosition.x, lastMousePosition.y);
                    }

                    if( !clearOnly )
                    {
                        FloatPoint newPoint = map.screenToMap(point);
                        lastLabel = formatLength(getPathLength()+distance(lastWaypointMap,newPoint));

                        drawPathSegment(g, lastWaypoint, point, true);
                        g.drawString(lastLabel, point.x, point.y);
                        g.setXORMode( Color.black );
                        lastMousePosition = point;
                    }
                }
                finally
                {
                    g.dispose();
                }
            }
        }
    }

    public void mouseMapPressed(MouseEvent e)
    {
        // Only left-button presses with the waypoint tool active are handled.
        if( map.getTool() == TOOL_ADD_WAYPOINT
        &&  (e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0 ) 
        {
            if( waypoints.size() > 0 && ! drawingPath )
            {
                clearPath();
                drawingPath = true;
            }
            else if( e.getClickCount() > 1 )
            {
                drawingPath = false;
            }
			else {
        	    drawingPath = true;
			}

            Point screenPoint = e.getPoint();
            FloatPoint mapPoint = map.screenToMap( screenPoint );
            // The erase has to come before addWaypoint, because mouseAt starts the segment at the
            // last waypoint; after the add, it would XOR a different segment and leave the old one
            // on screen.
            mouseAt(screenPoint, true);		// clear copy
            addWaypoint( mapPoint );
            // With this null, the next mouse move has nothing to erase and just draws from the new
            // waypoint.
            lastMousePosition = null;	// mark the point not dragged yet
        }
    }

    public void mouseMapReleased(FloatRectangle selRect, MouseEvent e)
    {}

    public void mouseMapMoved(MouseEvent e)
    {
        // Once a double click ends the path, moving the mouse no longer drags a segment.
        if( map.getTool() == TOOL_ADD_WAYPOINT
        && drawingPath ) 
        {
            Point screenPoint = e.getPoint();
            mouseAt(screenPoint, false);
        }
    }

    public void afterMapDraw(Graphics g)
    {
        lastMousePosition = null; // かきなおしになるからもう消せない
        lastLabel = null;
        // Repainting the waypoints after every map draw keeps the path visible across redraws.
        drawWholePath(g);
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
    	// Events are dispatched by the case-insensitive name of the source component.
    	Object o = actionEvent.getSource();
    	if( o instanceof Component ) {
	    	String sName = ((Component)o).getName();
			if( sName.equalsIgnoreCase(NAME_BTN_ADD) ) {
				map.setTool(TOOL_ADD_WAYPOINT);
				if( o instanceof ImageButton ) 
					((ImageButton)o).setDown( true );
			}
			else if( sName.equalsIgnoreCase(NAME_BTN_CLEAR) ) {
				clearPath();
			}
    	}
    }

    /**
     * The add button and the info component get their listeners here, while the clear button got
     * its listener in setParameters. Units come from the project only if the load succeeded and
     * the layout gave none.
     */
    public void afterProjectLoaded(boolean bSuccess)
    {
        Container cont = (Container)host;
        MapUtils.addActionListener(this, cont, NAME_BTN_ADD);
        MapUtils.addActionListener(this, cont, NAME_LBL_INFO);
        lblInfo = (Label)host.findComponent(NAME_LBL_INFO);
        if( bSuccess && distUnits == -1 )	// if not set before
        	distUnits = map.getProject().ZoomUnits;
    }

    public void notifyStatus(int code, Object obj)
    {
        // Status 11 with a non-null object clears the path; any other status while the waypoint
        // tool is active keeps the add button pressed.
        if( code == 11 && obj != null )
            clearPath();
        else if( map.getTool() == TOOL_ADD_WAYPOINT ) {
         	Component c = host.findComponent(NAME_BTN_ADD);
         	if( c instanceof ImageButton )
					((ImageButton)c).setDown( true );
        }
    }

    private void recalculatePathLength()
    {
        pathLength = getPathLength();
        if( lblInfo != null )
            lblInfo.setText( formatLength(pathLength) );
    }

    /**
     * Sums the distances between consecutive waypoints, so A,B,C gives d(A,B)+d(B,C), and zero or
     * one waypoint gives 0.
     */
    private double getPathLength()
    {
        int waypointCount = waypoints.size();

        FloatPoint prevPoint = null;
        double length = 0;
        for( int i = 0; i < waypointCount; i++)
        {
            FloatPoint currentPoint = (FloatPoint)waypoints.elementAt(i);
            if( prevPoint != null )
            {
                length += distance(prevPoint, currentPoint);
            }
            prevPoint = currentPoint;
        }
        return length;
    }

    /**
     * Chooses the unit label from distUnits, with codes 0 and 2 both shown as km and unknown codes
     * given no suffix. The conversion and rounding are done by MapUtils.formatDistance, using the
     * project's map units.
     */
    private String formatLength(double val)
    {
    	String strUnitsLength = null;
		switch( distUnits ) {
			case 0:
			case 2: strUnitsLength = map.getResource("km");	break;
			case 1: strUnitsLength = map.getResource("m");	break;
			case 4: strUnitsLength = map.getResource("ft");	break;
			case 5: strUnitsLength = map.getResource("mi");	break;
			case 6: strUnitsLength = map.getResource("nmi");	break;
			default: strUnitsLength = "";
		}
		return MapUtils.formatDistance( val
			, map.getProject().MapUnits, distUnits, unitsFormat
			, strUnitsLength);
	}

    private double distance(FloatPoint a, FloatPoint b)
    {
        // Map units are read from the project on each call, so a project must be loaded.
        int units = map.getProject().MapUnits;

        return MapUtils.getDistance( a, b, units );
    }

}
