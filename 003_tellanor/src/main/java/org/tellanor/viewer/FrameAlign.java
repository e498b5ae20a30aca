/*
 * Docks a frame's named children to its edges, in the way of a border layout. alignL maps
 * component names to top, bottom, left, right or client, and every resize or setBounds runs
 * alignControls again. alignControls builds a free rectangle inside the insets and calls doAlign
 * once per type in a fixed order. Each pass places its components and shrinks that shared
 * rectangle for the next pass. It then recurses into each child with the same table. Within a
 * pass, visible components are ordered by their current positions.
 */
package org.tellanor.viewer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.util.Hashtable;
import java.util.Vector;

/** Класс применяется для выравнивания компонентов
 * в зависимости от заданного аттрибута*/
public class FrameAlign extends Frame
{
    /**
     * Keys are component names and values are alignment strings, compared without regard to case;
     * components without an entry are not moved.
     */
    public Hashtable alignL = new Hashtable();
	public Rectangle bounds = null;

	public FrameAlign()
  {
    enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
  }

  protected void processComponentEvent(ComponentEvent evt)
  {
    switch(evt.getID())
    {
      case ComponentEvent.COMPONENT_RESIZED:
        // Passing the same bounds back through the overridden setBounds re-aligns the children
        // after a resize.
        setBounds(this.getBounds());
        break;
     }
  }

  /** Triggered on component position or size change
   */
  public void setBounds(int x, int y, int w, int h)
  {
    super.setBounds(x,y,w,h);
    alignControls(this,alignL);
  }

 	// **** Aligning component properties ****
	private static final String A_TOP    = "top";
	private static final String A_BOTTOM = "bottom";
	private static final String A_LEFT   = "left";
	private static final String A_RIGHT  = "right";
	private static final String A_CLIENT = "client";
	private static final String A_NONE   = "none";

	private static void doAlign(Container parent, Rectangle bound,
	Hashtable aligningList, String type)
	{
	//Prepare aligned controls in order to its location
		Vector alignedControls = new Vector();
		for (int i=0; i <parent.getComponentCount(); i++){

			Component child = parent.getComponent(i);
			//Get aligning component type
			String alignType = (String)aligningList.get(child.getName());
			if (alignType == null) continue;

			if (alignType.equalsIgnoreCase(type) == false) continue;

			if (type.equalsIgnoreCase(A_NONE)==false) {
				if (child.isVisible() ==  false) continue;
			}

			//Insert the component into vector order by its location
			int idx = 0;
			// Top sorts by ascending y, left by ascending x; bottom and right sort by descending
			// bottom or right edge, so the component nearest that edge docks first.
			while (idx < alignedControls.size()) {
				boolean isBefore = false;
				Component compFor = (Component)alignedControls.elementAt(idx);
				Point aLoc = child.getLocation();
				Point bLoc = compFor.getLocation();
				if (type.equalsIgnoreCase(A_TOP)) {
					isBefore = (aLoc.y < bLoc.y);
				}
				else
				if (type.equalsIgnoreCase(A_BOTTOM)) {
				isBefore = (aLoc.y+child.getSize().height >=
				bLoc.y+compFor.getSize().height);
				}else
				if (type.equalsIgnoreCase(A_LEFT)) {
				isBefore = (aLoc.x < bLoc.x);
				}else
				if (type.equalsIgnoreCase(A_RIGHT)) {
				isBefore = (aLoc.x + child.getSize().width >=
				bLoc.x + compFor.getSize().width);
				}
				if (isBefore) break;
				idx++;
			}
			alignedControls.insertElementAt(child, idx);
		}
		Point bl_Location = bound.getLocation();
		int stx = bl_Location.x;
		int sty = bl_Location.y;
		int boundX = bound.getSize().width;
		int boundY = bound.getSize().height;

		int widthAvail;   // widthAvailable
		int heightAvail;  // heightAvailable
		Component comp;
		for (int i = 0; i < alignedControls.size(); i++) {
			comp   = (Component)alignedControls.elementAt(i);

			// Left and right keep their own width, top and bottom keep their own height, and
			// client takes the whole free area; a negative free extent falls back to the
			// component's size.
			widthAvail  = boundX-stx;
			if (widthAvail  < 0 ||
			type.equalsIgnoreCase(A_LEFT)   ||
			type.equalsIgnoreCase(A_RIGHT) )
				widthAvail  = comp.getSize().width;

			heightAvail = boundY-sty;
			if (heightAvail < 0 ||
			type.equalsIgnoreCase(A_TOP)    ||
			type.equalsIgnoreCase(A_BOTTOM))
				heightAvail = comp.getSize().height;
			int xpos = stx;
			int ypos = sty;

			if (type.equalsIgnoreCase(A_TOP)) {
				ypos = sty;
				sty = ypos + heightAvail;
			}
			else
			if (type.equalsIgnoreCase(A_BOTTOM)) {
				// With a bottom edge of 296 and a component 20 high, ypos is 276 and the edge
				// moves up to 276.
				ypos = boundY - heightAvail;
				boundY -= heightAvail;
			}
			else
			if (type.equalsIgnoreCase(A_LEFT)) {
				xpos = stx;
				stx += widthAvail;
			}
			else
			if (type.equalsIgnoreCase(A_RIGHT)) {
				xpos = boundX - widthAvail;
				boundX -= widthAvail;
			}

			comp.setBounds(xpos, ypos, widthAvail, heightAvail);
			// Writes the shrunk area back into the caller's rectangle, so later passes fit inside
			// it.
			bound.setBounds(stx,sty,boundX, boundY);

		}
	}


	public static void alignControls(Component compAlign, Hashtable hash)
	{
		// Non-containers have no children to align, which also ends the recursion.
		if (!(compAlign instanceof Container)) return;
		Insets insets;
		if (compAlign instanceof Container) {
            insets = ((Container)compAlign).getInsets();
        }
        else insets = new Insets(0,0,0,0);
		// The width and height fields hold the right and bottom edge coordinates, not sizes. For a
		// 400x300 frame with insets of 30 at the top and 4 elsewhere, the rectangle is x=4, y=30,
		// right 396, bottom 296.
		Rectangle freeArea = new Rectangle(insets.left, insets.top,
		compAlign.getSize().width  - insets.right,
		compAlign.getSize().height - insets.bottom);
		Container parentComp = (Container)compAlign;
		// Top and bottom bars span the full width, side bars fit between them, and client fills
		// what remains.
		doAlign(parentComp, freeArea, hash, A_TOP);
		doAlign(parentComp, freeArea, hash, A_BOTTOM);
		doAlign(parentComp, freeArea, hash, A_LEFT);
		doAlign(parentComp, freeArea, hash, A_RIGHT);
		doAlign(parentComp, freeArea, hash, A_CLIENT);

		Component compChild;
		for (int i=0; i <parentComp.getComponentCount(); i++)
		{
			compChild = parentComp.getComponent(i);
			// Nested containers apply the same name table to their own children.
			alignControls(parentComp.getComponent(i), hash);
		}
	}

}
